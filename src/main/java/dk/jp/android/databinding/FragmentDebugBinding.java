// Hand-written view binding for layout/fragment_debug.xml, in the form the view-binding generator gives it
// (this build has no generator). Fields: the views the app reads.
package dk.jp.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import com.google.android.material.button.MaterialButton;
import dk.jp.android.R;

/**
 * Holds nineteen required children of a ScrollView root. bind either finds every one of them or
 * throws, so no field is null in a built instance.
 */
public final class FragmentDebugBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView languageText;

  @NonNull
  public final TextView versionText;

  /**
   * debugSwitch, grantAccessSwitch and grantAccessLightSwitch are typed SwitchCompat, so the
   * layout must use that widget or a subclass under those ids.
   */
  @NonNull
  public final SwitchCompat debugSwitch;

  @NonNull
  public final MaterialButton clearDataButton;

  @NonNull
  public final MaterialButton userInfoButton;

  @NonNull
  public final EditText numberInput;

  @NonNull
  public final MaterialButton applyNumberButton;

  @NonNull
  public final MaterialButton appDetailsButton;

  @NonNull
  public final MaterialButton devSettingsButton;

  @NonNull
  public final MaterialButton snowplowButton;

  @NonNull
  public final MaterialButton refreshButton;

  @NonNull
  public final MaterialButton refreshConsentButton;

  @NonNull
  public final Spinner loginStateSpinner;

  @NonNull
  public final Spinner consentStateSpinner;

  @NonNull
  public final Spinner environmentSpinner;

  @NonNull
  public final TextView consentStatusText;

  @NonNull
  public final SwitchCompat grantAccessSwitch;

  @NonNull
  public final SwitchCompat grantAccessLightSwitch;

  /**
   * Parameters arrive in the same order as the fields and as bind's lookups. Adding or removing a
   * view means changing the field list, this signature and bind's final call together.
   */
  private FragmentDebugBinding(@NonNull ScrollView rootView, @NonNull TextView languageText, @NonNull TextView versionText, @NonNull SwitchCompat debugSwitch, @NonNull MaterialButton clearDataButton, @NonNull MaterialButton userInfoButton, @NonNull EditText numberInput, @NonNull MaterialButton applyNumberButton, @NonNull MaterialButton appDetailsButton, @NonNull MaterialButton devSettingsButton, @NonNull MaterialButton snowplowButton, @NonNull MaterialButton refreshButton, @NonNull MaterialButton refreshConsentButton, @NonNull Spinner loginStateSpinner, @NonNull Spinner consentStateSpinner, @NonNull Spinner environmentSpinner, @NonNull TextView consentStatusText, @NonNull SwitchCompat grantAccessSwitch, @NonNull SwitchCompat grantAccessLightSwitch) {
    this.rootView = rootView;
    this.languageText = languageText;
    this.versionText = versionText;
    this.debugSwitch = debugSwitch;
    this.clearDataButton = clearDataButton;
    this.userInfoButton = userInfoButton;
    this.numberInput = numberInput;
    this.applyNumberButton = applyNumberButton;
    this.appDetailsButton = appDetailsButton;
    this.devSettingsButton = devSettingsButton;
    this.snowplowButton = snowplowButton;
    this.refreshButton = refreshButton;
    this.refreshConsentButton = refreshConsentButton;
    this.loginStateSpinner = loginStateSpinner;
    this.consentStateSpinner = consentStateSpinner;
    this.environmentSpinner = environmentSpinner;
    this.consentStatusText = consentStatusText;
    this.grantAccessSwitch = grantAccessSwitch;
    this.grantAccessLightSwitch = grantAccessLightSwitch;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDebugBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent is used only so the root gets matching layout parameters. Attaching is left to
    // addView so the return value stays the ScrollView root, and a null parent with attachToParent
    // true fails at addView.
    View root = inflater.inflate(R.layout.fragment_debug, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDebugBinding bind(@NonNull View rootView) {
    // id is overwritten before each lookup and never reset, so after a break it still holds the id
    // of the view that was not found.
    int id;
    // Each break leaves this labelled block and falls through to the error path below. Only the
    // return inside the block skips that path.
    missingId: {
      id = R.id.language_text;
      // findViewById searches the root and its descendants. Assigning the result to TextView casts
      // it, so a view of another type under this id throws ClassCastException instead of yielding
      // null.
      TextView languageText = rootView.findViewById(id);
      if (languageText == null) {
        break missingId;
      }

      id = R.id.version_text;
      TextView versionText = rootView.findViewById(id);
      if (versionText == null) {
        break missingId;
      }

      id = R.id.debug_switch;
      SwitchCompat debugSwitch = rootView.findViewById(id);
      if (debugSwitch == null) {
        break missingId;
      }

      id = R.id.clear_data_button;
      MaterialButton clearDataButton = rootView.findViewById(id);
      if (clearDataButton == null) {
        break missingId;
      }

      id = R.id.user_info_button;
      MaterialButton userInfoButton = rootView.findViewById(id);
      if (userInfoButton == null) {
        break missingId;
      }

      // The checks run in a fixed order. If numberInput and environmentSpinner are both absent,
      // only number_input is reported, and the later lookups never run.
      id = R.id.number_input;
      EditText numberInput = rootView.findViewById(id);
      if (numberInput == null) {
        break missingId;
      }

      id = R.id.apply_number_button;
      MaterialButton applyNumberButton = rootView.findViewById(id);
      if (applyNumberButton == null) {
        break missingId;
      }

      id = R.id.app_details_button;
      MaterialButton appDetailsButton = rootView.findViewById(id);
      if (appDetailsButton == null) {
        break missingId;
      }

      id = R.id.dev_settings_button;
      MaterialButton devSettingsButton = rootView.findViewById(id);
      if (devSettingsButton == null) {
        break missingId;
      }

      id = R.id.snowplow_button;
      MaterialButton snowplowButton = rootView.findViewById(id);
      if (snowplowButton == null) {
        break missingId;
      }

      id = R.id.refresh_button;
      MaterialButton refreshButton = rootView.findViewById(id);
      if (refreshButton == null) {
        break missingId;
      }

      id = R.id.refresh_consent_button;
      MaterialButton refreshConsentButton = rootView.findViewById(id);
      if (refreshConsentButton == null) {
        break missingId;
      }

      id = R.id.login_state_spinner;
      Spinner loginStateSpinner = rootView.findViewById(id);
      if (loginStateSpinner == null) {
        break missingId;
      }

      id = R.id.consent_state_spinner;
      Spinner consentStateSpinner = rootView.findViewById(id);
      if (consentStateSpinner == null) {
        break missingId;
      }

      id = R.id.environment_spinner;
      Spinner environmentSpinner = rootView.findViewById(id);
      if (environmentSpinner == null) {
        break missingId;
      }

      id = R.id.consent_status_text;
      TextView consentStatusText = rootView.findViewById(id);
      if (consentStatusText == null) {
        break missingId;
      }

      id = R.id.grant_access_switch;
      SwitchCompat grantAccessSwitch = rootView.findViewById(id);
      if (grantAccessSwitch == null) {
        break missingId;
      }

      id = R.id.grant_access_light_switch;
      SwitchCompat grantAccessLightSwitch = rootView.findViewById(id);
      if (grantAccessLightSwitch == null) {
        break missingId;
      }

      // The root is cast to ScrollView only here, after all children were found, so a layout with
      // another root type passes every lookup and then fails at this cast.
      return new FragmentDebugBinding((ScrollView) rootView, languageText, versionText, debugSwitch, clearDataButton, userInfoButton, numberInput, applyNumberButton, appDetailsButton, devSettingsButton, snowplowButton, refreshButton, refreshConsentButton, loginStateSpinner, consentStateSpinner, environmentSpinner, consentStatusText, grantAccessSwitch, grantAccessLightSwitch);
    }
    // getResourceName gives the full resource name. For example, when debug_switch is absent the
    // message ends with "dk.jp.android:id/debug_switch".
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means a caller never receives a partly filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

// Hand-written view binding for layout/drawer_header.xml, in the form the view-binding generator gives it
// (this build has no generator). Fields: the views the app reads.
package dk.jp.android.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import dk.jp.android.R;

/**
 * Typed references for the drawer_header layout, rooted at a LinearLayoutCompat: three image
 * buttons, a user name text, its divider and an image view. All six are required.
 */
public final class DrawerHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final ImageButton accountButton;

  @NonNull
  public final ImageButton settingsButton;

  @NonNull
  public final ImageButton debugButton;

  @NonNull
  public final TextView userName;

  @NonNull
  public final View userNameDivider;

  @NonNull
  public final ImageView ipAccessIndicator;

  private DrawerHeaderBinding(@NonNull LinearLayoutCompat rootView, @NonNull ImageButton accountButton, @NonNull ImageButton settingsButton, @NonNull ImageButton debugButton, @NonNull TextView userName, @NonNull View userNameDivider, @NonNull ImageView ipAccessIndicator) {
    this.rootView = rootView;
    this.accountButton = accountButton;
    this.settingsButton = settingsButton;
    this.debugButton = debugButton;
    this.userName = userName;
    this.userNameDivider = userNameDivider;
    this.ipAccessIndicator = ipAccessIndicator;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static DrawerHeaderBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run account, settings, debug, user name, divider, then indicator. The first null
    // breaks out with id naming it, and nothing after it is searched.
    missingId: {
      id = R.id.account_button;
      ImageButton accountButton = rootView.findViewById(id);
      if (accountButton == null) {
        break missingId;
      }

      id = R.id.settings_button;
      ImageButton settingsButton = rootView.findViewById(id);
      if (settingsButton == null) {
        break missingId;
      }

      // debug_button is required like the others. A layout without it makes bind throw with its
      // name; bind never returns a binding with a null debugButton.
      id = R.id.debug_button;
      ImageButton debugButton = rootView.findViewById(id);
      if (debugButton == null) {
        break missingId;
      }

      id = R.id.user_name;
      TextView userName = rootView.findViewById(id);
      if (userName == null) {
        break missingId;
      }

      id = R.id.user_name_divider;
      View userNameDivider = rootView.findViewById(id);
      if (userNameDivider == null) {
        break missingId;
      }

      // The assignment to ImageView throws ClassCastException if the view with this id is a
      // different type.
      id = R.id.ip_access_indicator;
      ImageView ipAccessIndicator = rootView.findViewById(id);
      if (ipAccessIndicator == null) {
        break missingId;
      }

      // The root is cast to LinearLayoutCompat and throws ClassCastException if it is another
      // type.
      return new DrawerHeaderBinding((LinearLayoutCompat) rootView, accountButton, settingsButton, debugButton, userName, userNameDivider, ipAccessIndicator);
    }
    // Reached only through a break; the message carries the resource name of the id that was not
    // found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

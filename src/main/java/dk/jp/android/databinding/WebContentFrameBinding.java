// Hand-written view binding for layout/web_content_frame.xml, in the form the view-binding generator gives it
// (this build has no generator). Fields: the views the app reads.
package dk.jp.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import com.google.android.material.button.MaterialButton;
import dk.jp.android.R;

/**
 * Holds a web content frame's placeholders for consent, loading and offline states, with the error
 * text and the retry and consent buttons, under a ConstraintLayout root.
 */
public final class WebContentFrameBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout consentPlaceholder;

  @NonNull
  public final FrameLayout loadingPlaceholder;

  @NonNull
  public final LinearLayout offlinePlaceholder;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final MaterialButton retryButton;

  @NonNull
  public final MaterialButton consentButton;

  /**
   * Private, so instances come only from bind or inflate and all six views are present.
   */
  private WebContentFrameBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout consentPlaceholder, @NonNull FrameLayout loadingPlaceholder, @NonNull LinearLayout offlinePlaceholder, @NonNull TextView errorText, @NonNull MaterialButton retryButton, @NonNull MaterialButton consentButton) {
    this.rootView = rootView;
    this.consentPlaceholder = consentPlaceholder;
    this.loadingPlaceholder = loadingPlaceholder;
    this.offlinePlaceholder = offlinePlaceholder;
    this.errorText = errorText;
    this.retryButton = retryButton;
    this.consentButton = consentButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Builds the frame from its layout and binds it; attachToParent true needs a non-null parent,
   * because addView is called on it.
   */
  @NonNull
  public static WebContentFrameBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing parent with false lets the inflater make the root's layout params for that parent
    // while adding the view is left to the step below.
    View root = inflater.inflate(R.layout.web_content_frame, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attaching, so a missing view throws only once the root is already in
    // the parent.
    return bind(root);
  }

  /**
   * Looks up the six views in order: consent placeholder, loading placeholder, offline
   * placeholder, error text, retry button, consent button; if the first three exist and error_text
   * does not, id is R.id.error_text when the block is left, and that name is reported.
   */
  @NonNull
  public static WebContentFrameBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.consent_placeholder;
      LinearLayout consentPlaceholder = rootView.findViewById(id);
      if (consentPlaceholder == null) {
        break missingId;
      }

      id = R.id.loading_placeholder;
      // The loading placeholder must be a FrameLayout or a subclass of it, unlike the two
      // LinearLayout placeholders.
      FrameLayout loadingPlaceholder = rootView.findViewById(id);
      if (loadingPlaceholder == null) {
        break missingId;
      }

      id = R.id.offline_placeholder;
      LinearLayout offlinePlaceholder = rootView.findViewById(id);
      if (offlinePlaceholder == null) {
        break missingId;
      }

      id = R.id.error_text;
      TextView errorText = rootView.findViewById(id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.retry_button;
      // Both buttons must be MaterialButtons; a plain Button under these ids fails the assignment
      // with ClassCastException.
      MaterialButton retryButton = rootView.findViewById(id);
      if (retryButton == null) {
        break missingId;
      }

      id = R.id.consent_button;
      MaterialButton consentButton = rootView.findViewById(id);
      if (consentButton == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout; all six children were found by now.
      return new WebContentFrameBinding((ConstraintLayout) rootView, consentPlaceholder, loadingPlaceholder, offlinePlaceholder, errorText, retryButton, consentButton);
    }
    // Turns the id of the first missing view into its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

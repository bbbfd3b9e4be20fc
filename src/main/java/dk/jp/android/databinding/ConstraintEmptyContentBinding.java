// Hand-written view binding for layout/constraint_empty_content.xml, in the form the view-binding generator gives it
// (this build has no generator). Fields: the views the app reads.
package dk.jp.android.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import com.google.android.material.button.MaterialButton;
import dk.jp.android.R;

/**
 * Typed references for the constraint_empty_content layout: a LinearLayout with a title, a
 * description, two MaterialButtons, a secondary container and extra text. ArticleViewBinding and
 * BottomSheetDialogBinding each build one for their own included copy.
 */
public final class ConstraintEmptyContentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView description;

  @NonNull
  public final MaterialButton primaryButton;

  @NonNull
  public final MaterialButton secondaryButton;

  @NonNull
  public final LinearLayout secondaryContainer;

  @NonNull
  public final TextView extraText;

  private ConstraintEmptyContentBinding(@NonNull LinearLayout rootView, @NonNull TextView title, @NonNull TextView description, @NonNull MaterialButton primaryButton, @NonNull MaterialButton secondaryButton, @NonNull LinearLayout secondaryContainer, @NonNull TextView extraText) {
    this.rootView = rootView;
    this.title = title;
    this.description = description;
    this.primaryButton = primaryButton;
    this.secondaryButton = secondaryButton;
    this.secondaryContainer = secondaryContainer;
    this.extraText = extraText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ConstraintEmptyContentBinding bind(@NonNull View rootView) {
    int id;
    // Six lookups run in order. The first null breaks out with id naming that view, and the
    // lookups after it are skipped.
    missingId: {
      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      id = R.id.description;
      TextView description = rootView.findViewById(id);
      if (description == null) {
        break missingId;
      }

      id = R.id.primary_button;
      MaterialButton primaryButton = rootView.findViewById(id);
      if (primaryButton == null) {
        break missingId;
      }

      // secondary_button and secondary_container are each searched from the root, so bind succeeds
      // whether or not the button sits inside the container.
      id = R.id.secondary_button;
      MaterialButton secondaryButton = rootView.findViewById(id);
      if (secondaryButton == null) {
        break missingId;
      }

      id = R.id.secondary_container;
      LinearLayout secondaryContainer = rootView.findViewById(id);
      if (secondaryContainer == null) {
        break missingId;
      }

      id = R.id.extra_text;
      TextView extraText = rootView.findViewById(id);
      if (extraText == null) {
        break missingId;
      }

      // The root is cast to LinearLayout; another root type throws ClassCastException.
      return new ConstraintEmptyContentBinding((LinearLayout) rootView, title, description, primaryButton, secondaryButton, secondaryContainer, extraText);
    }
    // Turns the id of the first missing view into its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

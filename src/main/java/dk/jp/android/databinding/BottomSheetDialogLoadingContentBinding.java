// Hand-written view binding for layout/bottom_sheet_dialog_loading_content.xml, in the form the view-binding generator gives it
// (this build has no generator). Fields: the views the app reads.
package dk.jp.android.databinding;

import android.view.View;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import dk.jp.android.R;

/**
 * Binds the bottom_sheet_dialog_loading_content layout, a FrameLayout whose children the app does
 * not read, so the binding holds only the root.
 */
public final class BottomSheetDialogLoadingContentBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private BottomSheetDialogLoadingContentBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetDialogLoadingContentBinding bind(@NonNull View rootView) {
    // With no child lookups there is no missing-id path. A null root is the only failure checked,
    // and it throws NullPointerException with the message rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // The cast throws ClassCastException if the view is not a FrameLayout.
    return new BottomSheetDialogLoadingContentBinding((FrameLayout) rootView);
  }
}

// Hand-written view binding for layout/bottom_sheet_dialog.xml, in the form the view-binding generator gives it
// (this build has no generator). Fields: the views the app reads.
package dk.jp.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import dk.jp.android.R;

/**
 * Typed references for the bottom_sheet_dialog layout: a close button and three included panels,
 * each bound through its own binding class. All four are required, so all three panels must be
 * present in the layout at the same time.
 */
public final class BottomSheetDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton closeButton;

  /**
   * Reuses ConstraintEmptyContentBinding, so this panel must contain every view that class
   * requires: title, description, both buttons, the secondary container and the extra text.
   */
  @NonNull
  public final ConstraintEmptyContentBinding bottomSheetDialogContent;

  @NonNull
  public final BottomSheetDialogGiftContentBinding bottomSheetDialogContentGift;

  @NonNull
  public final BottomSheetDialogLoadingContentBinding bottomSheetDialogContentLoading;

  private BottomSheetDialogBinding(@NonNull LinearLayout rootView, @NonNull ImageButton closeButton, @NonNull ConstraintEmptyContentBinding bottomSheetDialogContent, @NonNull BottomSheetDialogGiftContentBinding bottomSheetDialogContentGift, @NonNull BottomSheetDialogLoadingContentBinding bottomSheetDialogContentLoading) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.bottomSheetDialogContent = bottomSheetDialogContent;
    this.bottomSheetDialogContentGift = bottomSheetDialogContentGift;
    this.bottomSheetDialogContentLoading = bottomSheetDialogContentLoading;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetDialogBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflates unattached and adds the root to parent only when attachToParent is true. In that
    // case parent must not be null.
    View root = inflater.inflate(R.layout.bottom_sheet_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomSheetDialogBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup breaks out with id holding the missing id. The nested bind calls run in
    // between, so a failure inside a panel throws from that panel's bind, not through this block.
    missingId: {
      id = R.id.close_button;
      ImageButton closeButton = rootView.findViewById(id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.bottom_sheet_dialog_content;
      View bottomSheetDialogContent = rootView.findViewById(id);
      if (bottomSheetDialogContent == null) {
        break missingId;
      }
      // bind on this panel searches only below it. Its description view and the gift panel's view
      // with the same description id therefore never get mixed up.
      ConstraintEmptyContentBinding binding_bottomSheetDialogContent = ConstraintEmptyContentBinding.bind(bottomSheetDialogContent);

      id = R.id.bottom_sheet_dialog_content_gift;
      View bottomSheetDialogContentGift = rootView.findViewById(id);
      if (bottomSheetDialogContentGift == null) {
        break missingId;
      }
      BottomSheetDialogGiftContentBinding binding_bottomSheetDialogContentGift = BottomSheetDialogGiftContentBinding.bind(bottomSheetDialogContentGift);

      id = R.id.bottom_sheet_dialog_content_loading;
      View bottomSheetDialogContentLoading = rootView.findViewById(id);
      if (bottomSheetDialogContentLoading == null) {
        break missingId;
      }
      BottomSheetDialogLoadingContentBinding binding_bottomSheetDialogContentLoading = BottomSheetDialogLoadingContentBinding.bind(bottomSheetDialogContentLoading);

      // The cast of the root to LinearLayout throws ClassCastException if the root is another
      // type.
      return new BottomSheetDialogBinding((LinearLayout) rootView, closeButton, binding_bottomSheetDialogContent, binding_bottomSheetDialogContentGift, binding_bottomSheetDialogContentLoading);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

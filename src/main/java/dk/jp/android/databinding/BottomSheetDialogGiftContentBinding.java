// Hand-written view binding for layout/bottom_sheet_dialog_gift_content.xml, in the form the view-binding generator gives it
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
 * Typed references for the bottom_sheet_dialog_gift_content layout: four MaterialButtons and a
 * description text. BottomSheetDialogBinding binds it from the view it finds under
 * bottom_sheet_dialog_content_gift.
 */
public final class BottomSheetDialogGiftContentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton clipboardButton;

  @NonNull
  public final MaterialButton smsButton;

  @NonNull
  public final MaterialButton messengerButton;

  @NonNull
  public final MaterialButton emailButton;

  @NonNull
  public final TextView description;

  private BottomSheetDialogGiftContentBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton clipboardButton, @NonNull MaterialButton smsButton, @NonNull MaterialButton messengerButton, @NonNull MaterialButton emailButton, @NonNull TextView description) {
    this.rootView = rootView;
    this.clipboardButton = clipboardButton;
    this.smsButton = smsButton;
    this.messengerButton = messengerButton;
    this.emailButton = emailButton;
    this.description = description;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomSheetDialogGiftContentBinding bind(@NonNull View rootView) {
    int id;
    // The checks run clipboard, sms, messenger, email, then description. The first one absent
    // breaks out with its id kept in id, and the later lookups are skipped.
    missingId: {
      id = R.id.clipboard_button;
      MaterialButton clipboardButton = rootView.findViewById(id);
      if (clipboardButton == null) {
        break missingId;
      }

      id = R.id.sms_button;
      MaterialButton smsButton = rootView.findViewById(id);
      if (smsButton == null) {
        break missingId;
      }

      id = R.id.messenger_button;
      MaterialButton messengerButton = rootView.findViewById(id);
      if (messengerButton == null) {
        break missingId;
      }

      id = R.id.email_button;
      MaterialButton emailButton = rootView.findViewById(id);
      if (emailButton == null) {
        break missingId;
      }

      // constraint_empty_content also uses the description id. This search starts at this panel's
      // root, so it returns only the description inside this panel.
      id = R.id.description;
      TextView description = rootView.findViewById(id);
      if (description == null) {
        break missingId;
      }

      // The root is cast to LinearLayout; any other root type throws ClassCastException here.
      return new BottomSheetDialogGiftContentBinding((LinearLayout) rootView, clipboardButton, smsButton, messengerButton, emailButton, description);
    }
    // Reached only after a break; the resource name of the missing id goes into the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

// Hand-written view binding for layout/fragment_paywall.xml, in the form the view-binding generator gives it
// (this build has no generator). Fields: the views the app reads.
package dk.jp.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import com.google.android.material.button.MaterialButton;
import dk.jp.android.R;

/**
 * Binds a LinearLayout root holding a loading indicator, a content group, a message text and an
 * action button, all four required.
 */
public final class FragmentPaywallBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar loadingView;

  @NonNull
  public final LinearLayout contentView;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final MaterialButton actionButton;

  private FragmentPaywallBinding(@NonNull LinearLayout rootView, @NonNull ProgressBar loadingView, @NonNull LinearLayout contentView, @NonNull TextView messageText, @NonNull MaterialButton actionButton) {
    this.rootView = rootView;
    this.loadingView = loadingView;
    this.contentView = contentView;
    this.messageText = messageText;
    this.actionButton = actionButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPaywallBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflating against the parent supplies layout parameters only. addView attaches the view when
    // asked, and that step needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_paywall, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPaywallBinding bind(@NonNull View rootView) {
    int id;
    // Leaving the block by break carries no other state. The value left in id is the one whose
    // lookup returned null.
    missingId: {
      id = R.id.loading_view;
      ProgressBar loadingView = rootView.findViewById(id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.content_view;
      // Here content_view is cast to LinearLayout, while FragmentServicePageBinding casts the same
      // id to ScrollView. The type must match this layout's own XML.
      LinearLayout contentView = rootView.findViewById(id);
      if (contentView == null) {
        break missingId;
      }

      id = R.id.message_text;
      TextView messageText = rootView.findViewById(id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.action_button;
      MaterialButton actionButton = rootView.findViewById(id);
      if (actionButton == null) {
        break missingId;
      }

      // The root cast comes last, so a wrong root type is reported only after every child was
      // found.
      return new FragmentPaywallBinding((LinearLayout) rootView, loadingView, contentView, messageText, actionButton);
    }
    // For example, a missing action_button produces "Missing required view with ID:
    // dk.jp.android:id/action_button".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

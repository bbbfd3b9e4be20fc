// Hand-written view binding for layout/fragment_service_page.xml, in the form the view-binding generator gives it
// (this build has no generator). Fields: the views the app reads.
package dk.jp.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import dk.jp.android.R;

/**
 * Binds a FrameLayout root holding a progress bar, an error frame, a scrolling content area with a
 * body text, and an included layout bound by ConstraintEmptyContentBinding.
 */
public final class FragmentServicePageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ProgressBar progressView;

  @NonNull
  public final FrameLayout errorView;

  @NonNull
  public final ScrollView contentView;

  @NonNull
  public final TextView bodyTextView;

  @NonNull
  public final ConstraintEmptyContentBinding constraintEmptyContent;

  private FragmentServicePageBinding(@NonNull FrameLayout rootView, @NonNull ProgressBar progressView, @NonNull FrameLayout errorView, @NonNull ScrollView contentView, @NonNull TextView bodyTextView, @NonNull ConstraintEmptyContentBinding constraintEmptyContent) {
    this.rootView = rootView;
    this.progressView = progressView;
    this.errorView = errorView;
    this.contentView = contentView;
    this.bodyTextView = bodyTextView;
    this.constraintEmptyContent = constraintEmptyContent;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentServicePageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent is passed only for layout parameters. addView attaches the view when asked, so
    // the returned binding is built on the FrameLayout root, and a non-null parent is needed for
    // attaching.
    View root = inflater.inflate(R.layout.fragment_service_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentServicePageBinding bind(@NonNull View rootView) {
    int id;
    // The lookups run progress_view, error_view, content_view, body_text_view, then
    // constraint_empty_content. The first null result ends the search and decides the reported
    // name.
    missingId: {
      id = R.id.progress_view;
      ProgressBar progressView = rootView.findViewById(id);
      if (progressView == null) {
        break missingId;
      }

      id = R.id.error_view;
      FrameLayout errorView = rootView.findViewById(id);
      if (errorView == null) {
        break missingId;
      }

      id = R.id.content_view;
      // In this layout content_view is a ScrollView, whereas FragmentPaywallBinding casts the same
      // id to LinearLayout. Each cast follows its own layout.
      ScrollView contentView = rootView.findViewById(id);
      if (contentView == null) {
        break missingId;
      }

      id = R.id.body_text_view;
      // body_text_view is searched from the root, not from contentView, so it may sit at any depth
      // below the root.
      TextView bodyTextView = rootView.findViewById(id);
      if (bodyTextView == null) {
        break missingId;
      }

      id = R.id.constraint_empty_content;
      View constraintEmptyContent = rootView.findViewById(id);
      if (constraintEmptyContent == null) {
        break missingId;
      }
      // The include is wrapped after all plain lookups have passed. Only the root cast to
      // FrameLayout follows it.
      ConstraintEmptyContentBinding binding_constraintEmptyContent = ConstraintEmptyContentBinding.bind(constraintEmptyContent);

      return new FragmentServicePageBinding((FrameLayout) rootView, progressView, errorView, contentView, bodyTextView, binding_constraintEmptyContent);
    }
    // If body_text_view is the missing one, the message ends with
    // "dk.jp.android:id/body_text_view".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

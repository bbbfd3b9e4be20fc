// Hand-written view binding for layout/article_content_related.xml, in the form the view-binding generator gives it
// (this build has no generator). Fields: the views the app reads.
package dk.jp.android.databinding;

import android.view.View;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import dk.jp.android.R;

/**
 * Binds a layout whose root is the related-content container itself, so both fields hold the same
 * LinearLayout.
 */
public final class ArticleContentRelatedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout relatedContainer;

  private ArticleContentRelatedBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout relatedContainer) {
    this.rootView = rootView;
    this.relatedContainer = relatedContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Only bind is offered; the caller inflates the layout and passes its root here.
   */
  @NonNull
  public static ArticleContentRelatedBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // The same root fills both fields, and a root that is not a LinearLayout throws
    // ClassCastException.
    return new ArticleContentRelatedBinding((LinearLayout) rootView, (LinearLayout) rootView);
  }
}

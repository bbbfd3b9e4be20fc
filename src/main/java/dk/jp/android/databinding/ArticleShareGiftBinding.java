// Hand-written view binding for layout/article_content_share_gift.xml, in the form the view-binding generator gives it
// (this build has no generator). Fields: the views the app reads.
package dk.jp.android.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import dk.jp.android.R;

/**
 * Typed references to the views of the article_content_share_gift layout, rooted at a
 * LinearLayout. There is only bind, so the caller must first inflate the layout or get its view
 * from an enclosing layout.
 */
public final class ArticleShareGiftBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout shareClickArea;

  @NonNull
  public final LinearLayout giftClickArea;

  @NonNull
  public final ImageView giftIcon;

  @NonNull
  public final TextView giftLabel;

  @NonNull
  public final View giftDivider;

  private ArticleShareGiftBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout shareClickArea, @NonNull LinearLayout giftClickArea, @NonNull ImageView giftIcon, @NonNull TextView giftLabel, @NonNull View giftDivider) {
    this.rootView = rootView;
    this.shareClickArea = shareClickArea;
    this.giftClickArea = giftClickArea;
    this.giftIcon = giftIcon;
    this.giftLabel = giftLabel;
    this.giftDivider = giftDivider;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ArticleShareGiftBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in declaration order and stop at the first null. The break leaves id set to that
    // view's id, which the code after the block turns into the exception message.
    missingId: {
      id = R.id.share_click_area;
      // findViewById searches rootView and all its descendants, so these views may sit at any
      // depth below the root.
      LinearLayout shareClickArea = rootView.findViewById(id);
      if (shareClickArea == null) {
        break missingId;
      }

      id = R.id.gift_click_area;
      LinearLayout giftClickArea = rootView.findViewById(id);
      if (giftClickArea == null) {
        break missingId;
      }

      id = R.id.gift_icon;
      ImageView giftIcon = rootView.findViewById(id);
      if (giftIcon == null) {
        break missingId;
      }

      id = R.id.gift_label;
      TextView giftLabel = rootView.findViewById(id);
      if (giftLabel == null) {
        break missingId;
      }

      id = R.id.gift_divider;
      View giftDivider = rootView.findViewById(id);
      if (giftDivider == null) {
        break missingId;
      }

      // The root is cast to LinearLayout and throws ClassCastException if it is another type. The
      // five children only need to match the types they were assigned to.
      return new ArticleShareGiftBinding((LinearLayout) rootView, shareClickArea, giftClickArea, giftIcon, giftLabel, giftDivider);
    }
    // Reached only through a break; getResourceName supplies the readable name of the missing id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

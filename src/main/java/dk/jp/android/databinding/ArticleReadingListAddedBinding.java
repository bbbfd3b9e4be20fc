// Hand-written view binding for layout/article_reading_list_added.xml, in the form the view-binding generator gives it
// (this build has no generator). Fields: the views the app reads.
package dk.jp.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.viewbinding.ViewBinding;
import com.google.android.material.card.MaterialCardView;
import dk.jp.android.R;

/**
 * Typed references to the views of the article_reading_list_added layout, whose root is a
 * MotionLayout. ArticleListBinding builds one of these for its pop_up include.
 */
public final class ArticleReadingListAddedBinding implements ViewBinding {
  @NonNull
  private final MotionLayout rootView;

  @NonNull
  public final MaterialCardView card;

  @NonNull
  public final ImageView ivPopUp;

  private ArticleReadingListAddedBinding(@NonNull MotionLayout rootView, @NonNull MaterialCardView card, @NonNull ImageView ivPopUp) {
    this.rootView = rootView;
    this.card = card;
    this.ivPopUp = ivPopUp;
  }

  @Override
  @NonNull
  public MotionLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ArticleReadingListAddedBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The inflater is never told to attach, so parent only supplies layout parameters. When
    // attachToParent is true the root is added on the next lines instead, and parent must then be
    // non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.article_reading_list_added, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ArticleReadingListAddedBinding bind(@NonNull View rootView) {
    int id;
    // A null lookup breaks to the throw with id still set to that view's id. card is checked
    // before ivPopUp, so if both are absent the message names card.
    missingId: {
      id = R.id.card;
      MaterialCardView card = rootView.findViewById(id);
      if (card == null) {
        break missingId;
      }

      id = R.id.iv_pop_up;
      ImageView ivPopUp = rootView.findViewById(id);
      if (ivPopUp == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a MotionLayout.
      return new ArticleReadingListAddedBinding((MotionLayout) rootView, card, ivPopUp);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

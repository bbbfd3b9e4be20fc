// Hand-written view binding for layout/article_content_fact.xml, in the form the view-binding generator gives it
// (this build has no generator). Fields: the views the app reads.
package dk.jp.android.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import com.google.android.material.button.MaterialButton;
import dk.jp.android.R;

/**
 * Gives typed access to the fact box's button, its collapsible content list, the gradient frame
 * and the type and title text views, all found once in bind.
 */
public final class ArticleFactboxBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnFactbox;

  @NonNull
  public final RecyclerView rvFactboxCollapsibleContent;

  @NonNull
  public final FrameLayout foregroundGradient;

  @NonNull
  public final TextView tvFactboxType;

  @NonNull
  public final TextView tvFactboxTitle;

  private ArticleFactboxBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnFactbox, @NonNull RecyclerView rvFactboxCollapsibleContent, @NonNull FrameLayout foregroundGradient, @NonNull TextView tvFactboxType, @NonNull TextView tvFactboxTitle) {
    this.rootView = rootView;
    this.btnFactbox = btnFactbox;
    this.rvFactboxCollapsibleContent = rvFactboxCollapsibleContent;
    this.foregroundGradient = foregroundGradient;
    this.tvFactboxType = tvFactboxType;
    this.tvFactboxTitle = tvFactboxTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Only bind exists; callers inflate the layout themselves and pass its root.
   */
  @NonNull
  public static ArticleFactboxBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id first and breaks out of the labelled block on a miss. The error below
    // therefore reports the first absent view in this order: button, list, gradient, type, title.
    missingId: {
      id = R.id.btn_factbox;
      // The assigned type fixes the generic findViewById, so a view of another type under this id
      // throws ClassCastException rather than breaking out.
      MaterialButton btnFactbox = rootView.findViewById(id);
      if (btnFactbox == null) {
        break missingId;
      }

      id = R.id.rv_factbox_collapsible_content;
      RecyclerView rvFactboxCollapsibleContent = rootView.findViewById(id);
      if (rvFactboxCollapsibleContent == null) {
        break missingId;
      }

      id = R.id.foreground_gradient;
      FrameLayout foregroundGradient = rootView.findViewById(id);
      if (foregroundGradient == null) {
        break missingId;
      }

      id = R.id.tv_factbox_type;
      TextView tvFactboxType = rootView.findViewById(id);
      if (tvFactboxType == null) {
        break missingId;
      }

      id = R.id.tv_factbox_title;
      TextView tvFactboxTitle = rootView.findViewById(id);
      if (tvFactboxTitle == null) {
        break missingId;
      }

      // Reached only when all five views exist; the root must be a LinearLayout or the cast
      // throws.
      return new ArticleFactboxBinding((LinearLayout) rootView, btnFactbox, rvFactboxCollapsibleContent, foregroundGradient, tvFactboxType, tvFactboxTitle);
    }
    // getResourceName turns the stored id into readable text, so a layout without tv_factbox_title
    // throws with a message naming that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

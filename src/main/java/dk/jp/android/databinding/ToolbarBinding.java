// Hand-written view binding for layout/toolbar.xml, in the form the view-binding generator gives it
// (this build has no generator). Fields: the views the app reads.
package dk.jp.android.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import dk.jp.android.R;

/**
 * Holds the toolbar's two logos, search view and content row; the root is the Toolbar itself, not
 * a wrapper around it.
 */
public final class ToolbarBinding implements ViewBinding {
  @NonNull
  private final Toolbar rootView;

  @NonNull
  public final ImageView toolbarLogo;

  @NonNull
  public final ImageView toolbarLocalLogo;

  @NonNull
  public final SearchView searchView;

  @NonNull
  public final LinearLayout toolbarContent;

  /**
   * Private, so every binding comes from bind with all four views present.
   */
  private ToolbarBinding(@NonNull Toolbar rootView, @NonNull ImageView toolbarLogo, @NonNull ImageView toolbarLocalLogo, @NonNull SearchView searchView, @NonNull LinearLayout toolbarContent) {
    this.rootView = rootView;
    this.toolbarLogo = toolbarLogo;
    this.toolbarLocalLogo = toolbarLocalLogo;
    this.searchView = searchView;
    this.toolbarContent = toolbarContent;
  }

  @Override
  @NonNull
  public Toolbar getRoot() {
    return rootView;
  }

  /**
   * Checks toolbar_logo, toolbar_local_logo, search_view and toolbar_content in that order; if
   * only search_view and toolbar_content are absent, the message names search_view, since id holds
   * the id of the first lookup that failed.
   */
  @NonNull
  public static ToolbarBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.toolbar_logo;
      ImageView toolbarLogo = rootView.findViewById(id);
      if (toolbarLogo == null) {
        break missingId;
      }

      id = R.id.toolbar_local_logo;
      ImageView toolbarLocalLogo = rootView.findViewById(id);
      if (toolbarLocalLogo == null) {
        break missingId;
      }

      id = R.id.search_view;
      // The search view must be the androidx.appcompat SearchView; a platform
      // android.widget.SearchView under this id would fail the assignment with ClassCastException.
      SearchView searchView = rootView.findViewById(id);
      if (searchView == null) {
        break missingId;
      }

      id = R.id.toolbar_content;
      LinearLayout toolbarContent = rootView.findViewById(id);
      if (toolbarContent == null) {
        break missingId;
      }

      // The root must be an androidx.appcompat Toolbar, or the cast throws.
      return new ToolbarBinding((Toolbar) rootView, toolbarLogo, toolbarLocalLogo, searchView, toolbarContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

// Hand-written view binding for layout/article_list.xml, in the form the view-binding generator gives it
// (this build has no generator). Fields: the views the app reads.
package dk.jp.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import dk.jp.android.R;

/**
 * Holds typed references to the views of the article_list layout, whose root is a DrawerLayout.
 * The constructor is private, so instances come only from inflate or bind. Every field is set once
 * and is never null.
 */
public final class ArticleListBinding implements ViewBinding {
  /**
   * The root that getRoot returns; bind passes this same object to drawerLayout as well.
   */
  @NonNull
  private final DrawerLayout rootView;

  /**
   * Same object as rootView, exposed as a public field; bind casts the root itself instead of
   * looking up a drawer id.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final CoordinatorLayout coordinatorLayout;

  @NonNull
  public final AppBarLayout appBarLayout;

  /**
   * Binding for the included toolbar, built by ToolbarBinding.bind from the view found under
   * toolbar_layout.
   */
  @NonNull
  public final ToolbarBinding toolbarLayout;

  @NonNull
  public final BottomNavigationView bottomNavigation;

  @NonNull
  public final ImageView brandingHeader;

  @NonNull
  public final View dividerBrand;

  @NonNull
  public final View dividerBrandStatusMessage;

  @NonNull
  public final TextView titleView;

  @NonNull
  public final LinearLayout headerView;

  @NonNull
  public final View anchor;

  /**
   * Binding for the included pop_up view; ArticleReadingListAddedBinding.bind casts the root of
   * that view to MotionLayout.
   */
  @NonNull
  public final ArticleReadingListAddedBinding popUp;

  /**
   * Binding for the included badge view, built by ReadingListBadgeBinding.bind from the view found
   * under badge.
   */
  @NonNull
  public final ReadingListBadgeBinding badge;

  /**
   * Only bind calls this, and only after every lookup has succeeded, so no argument is null here.
   */
  private ArticleListBinding(@NonNull DrawerLayout rootView, @NonNull DrawerLayout drawerLayout, @NonNull CoordinatorLayout coordinatorLayout, @NonNull AppBarLayout appBarLayout, @NonNull ToolbarBinding toolbarLayout, @NonNull BottomNavigationView bottomNavigation, @NonNull ImageView brandingHeader, @NonNull View dividerBrand, @NonNull View dividerBrandStatusMessage, @NonNull TextView titleView, @NonNull LinearLayout headerView, @NonNull View anchor, @NonNull ArticleReadingListAddedBinding popUp, @NonNull ReadingListBadgeBinding badge) {
    this.rootView = rootView;
    this.drawerLayout = drawerLayout;
    this.coordinatorLayout = coordinatorLayout;
    this.appBarLayout = appBarLayout;
    this.toolbarLayout = toolbarLayout;
    this.bottomNavigation = bottomNavigation;
    this.brandingHeader = brandingHeader;
    this.dividerBrand = dividerBrand;
    this.dividerBrandStatusMessage = dividerBrandStatusMessage;
    this.titleView = titleView;
    this.headerView = headerView;
    this.anchor = anchor;
    this.popUp = popUp;
    this.badge = badge;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ArticleListBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's XML layout parameters are not resolved against any container.
    // The view comes back unattached, and the caller must place it in the view hierarchy.
    View root = inflater.inflate(R.layout.article_list, null, false);
    return bind(root);
  }

  @NonNull
  public static ArticleListBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so after a break the thrown message names exactly
    // the first view that was not found.
    int id;
    // Each null lookup breaks out of this labeled block to the throw below. The block returns only
    // when all twelve lookups succeed, so a partly filled binding is never built.
    missingId: {
      id = R.id.coordinator_layout;
      CoordinatorLayout coordinatorLayout = rootView.findViewById(id);
      if (coordinatorLayout == null) {
        break missingId;
      }

      id = R.id.app_bar_layout;
      AppBarLayout appBarLayout = rootView.findViewById(id);
      if (appBarLayout == null) {
        break missingId;
      }

      id = R.id.toolbar_layout;
      View toolbarLayout = rootView.findViewById(id);
      if (toolbarLayout == null) {
        break missingId;
      }
      // The nested binding is built as soon as its view is found. A view missing inside the
      // toolbar therefore throws from ToolbarBinding.bind before the remaining ids here are
      // checked.
      ToolbarBinding binding_toolbarLayout = ToolbarBinding.bind(toolbarLayout);

      id = R.id.bottom_navigation;
      BottomNavigationView bottomNavigation = rootView.findViewById(id);
      if (bottomNavigation == null) {
        break missingId;
      }

      id = R.id.branding_header;
      ImageView brandingHeader = rootView.findViewById(id);
      if (brandingHeader == null) {
        break missingId;
      }

      id = R.id.divider_brand;
      View dividerBrand = rootView.findViewById(id);
      if (dividerBrand == null) {
        break missingId;
      }

      id = R.id.divider_brand_status_message;
      View dividerBrandStatusMessage = rootView.findViewById(id);
      if (dividerBrandStatusMessage == null) {
        break missingId;
      }

      id = R.id.title_view;
      TextView titleView = rootView.findViewById(id);
      if (titleView == null) {
        break missingId;
      }

      id = R.id.header_view;
      LinearLayout headerView = rootView.findViewById(id);
      if (headerView == null) {
        break missingId;
      }

      id = R.id.anchor;
      View anchor = rootView.findViewById(id);
      if (anchor == null) {
        break missingId;
      }

      id = R.id.pop_up;
      View popUp = rootView.findViewById(id);
      if (popUp == null) {
        break missingId;
      }
      ArticleReadingListAddedBinding binding_popUp = ArticleReadingListAddedBinding.bind(popUp);

      id = R.id.badge;
      View badge = rootView.findViewById(id);
      if (badge == null) {
        break missingId;
      }
      ReadingListBadgeBinding binding_badge = ReadingListBadgeBinding.bind(badge);

      // rootView fills both the root slot and the drawerLayout slot. The casts throw
      // ClassCastException if bind is given a view that is not a DrawerLayout.
      return new ArticleListBinding((DrawerLayout) rootView, (DrawerLayout) rootView, coordinatorLayout, appBarLayout, binding_toolbarLayout, bottomNavigation, brandingHeader, dividerBrand, dividerBrandStatusMessage, titleView, headerView, anchor, binding_popUp, binding_badge);
    }
    // Turns the numeric id into its package:type/entry resource name, so the message names the
    // missing view instead of showing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

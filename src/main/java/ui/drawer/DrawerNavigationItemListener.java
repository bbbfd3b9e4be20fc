/*
 * Implements NavigationView.d_2. Its a method passes the stored menu item list, the fragment and
 * the selected MenuItem to DrawerMenuFragment.onNavigationItemSelected and returns that boolean
 * result unchanged.
 */
package ui.drawer;

import android.view.MenuItem;

import com.google.android.material.navigation.NavigationView;

import dk.jp.android.features.drawerMenu.DrawerMenuFragment;

import java.util.List;

public final class DrawerNavigationItemListener implements NavigationView.d_2 {
  public final List menuItems;

  public final DrawerMenuFragment fragment;

  public DrawerNavigationItemListener(List menuItems, DrawerMenuFragment fragment) {
    this.menuItems = menuItems;
    this.fragment = fragment;
  }

  @Override
  public final boolean a(MenuItem w) {
    return DrawerMenuFragment.onNavigationItemSelected(menuItems, fragment, w);
  }
}

/*
 * Click listener that forwards each click, with the view, to DrawerMenuFragment's static
 * onSettingsButtonClick for the fragment captured at construction.
 */
package ui.drawer;

import android.view.View;

import dk.jp.android.features.drawerMenu.DrawerMenuFragment;

public final class DrawerToggleClickListener implements View.OnClickListener {
  public final DrawerMenuFragment fragment;

  public DrawerToggleClickListener(DrawerMenuFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void onClick(View it) {
    DrawerMenuFragment.onSettingsButtonClick(fragment, it);
  }
}

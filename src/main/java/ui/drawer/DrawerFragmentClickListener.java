/*
 * Click listener that forwards each click, with the clicked view, to DrawerMenuFragment's static
 * onAccountButtonClick for the fragment captured at construction.
 */
package ui.drawer;

import android.view.View;

import dk.jp.android.features.drawerMenu.DrawerMenuFragment;

public final class DrawerFragmentClickListener implements View.OnClickListener {
  public final DrawerMenuFragment fragment;

  public DrawerFragmentClickListener(DrawerMenuFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public final void onClick(View view) {
    DrawerMenuFragment.onAccountButtonClick(fragment,view);
  }
}

/*
 * Click listener that forwards each click, with the clicked view, to DrawerMenuFragment's static
 * onDebugButtonClick for the fragment captured at construction.
 */
package ui.drawer;

import android.view.View;

import dk.jp.android.features.drawerMenu.DrawerMenuFragment;

public final class DrawerActionClickListener implements View.OnClickListener {
    public final DrawerMenuFragment fragment;

    public DrawerActionClickListener(DrawerMenuFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View it) {
        DrawerMenuFragment.onDebugButtonClick(fragment, it);
    }
}

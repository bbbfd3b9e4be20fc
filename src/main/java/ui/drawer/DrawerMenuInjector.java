/*
 * One-method contract taking a DrawerMenuFragment, implemented by AbstractFullComponent.
 */
package ui.drawer;

import dk.jp.android.features.drawerMenu.DrawerMenuFragment;

public interface DrawerMenuInjector {
  void inject(DrawerMenuFragment fragment);
}

/*
 * One-method contract taking a Menu model; implementers decide what render does.
 */
package ui.drawer;

import dk.jp.android.entities.capi.menu.Menu;

public interface MenuRenderer {
  void render(Menu model);
}

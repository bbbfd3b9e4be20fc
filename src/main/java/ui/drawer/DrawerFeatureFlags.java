/*
 * isEnabled returns true unconditionally, so every check on it passes.
 */
package ui.drawer;

public abstract class DrawerFeatureFlags {
    public static boolean isEnabled() {
        return true;
    }
}

/*
 * Static wrapper that returns the radius of the given RoundedCorner.
 */
package ui.insets;

import android.view.RoundedCorner;

public abstract class CornerRadiusHelper {
    public static int getRadius(RoundedCorner roundedCorner) {
        return roundedCorner.getRadius();
    }
}

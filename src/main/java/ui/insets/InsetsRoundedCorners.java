/*
 * Static wrapper that asks the given WindowInsets for its rounded corner at the given position.
 */
package ui.insets;

import android.view.RoundedCorner;
import android.view.WindowInsets;

public abstract class InsetsRoundedCorners {
  public static RoundedCorner getRoundedCorner(WindowInsets insets, int position) {
    return insets.getRoundedCorner(position);
  }
}

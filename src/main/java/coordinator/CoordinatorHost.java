/*
 * Contract for a host that supplies a CoordinatorLayout and an anchor View to callers.
 */
package coordinator;

import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public abstract interface CoordinatorHost {
    abstract public CoordinatorLayout getCoordinatorLayout();

    abstract public View getAnchorView();
}

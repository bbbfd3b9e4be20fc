/*
 * Forwards each click to the static DebugFragment.onClearAppDataClick handler, passing only the
 * clicked view.
 */
package melrabex;

import android.view.View;

import dk.jp.android.features.debug.DebugFragment;

public final class DebugClickListener implements View.OnClickListener {
    @Override
    public final void onClick(View view) {
        DebugFragment.onClearAppDataClick(view);
    }
}

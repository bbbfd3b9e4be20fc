/*
 * Click listener that holds a DebugFragment and sends each click, together with the clicked view,
 * to the static DebugFragment.onOpenDevSettingsClick.
 */
package melrabex;

import android.view.View;

import dk.jp.android.features.debug.DebugFragment;

public final class OpenDevSettingsClickListener implements View.OnClickListener {
    public final DebugFragment fragment;

    public OpenDevSettingsClickListener(DebugFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        DebugFragment.onOpenDevSettingsClick(fragment, view);
    }
}

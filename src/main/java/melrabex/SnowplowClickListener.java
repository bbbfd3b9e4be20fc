/*
 * Click listener that holds a DebugFragment and sends each click, together with the clicked view,
 * to the static DebugFragment.onSnowplowClick.
 */
package melrabex;

import android.view.View;

import dk.jp.android.features.debug.DebugFragment;

public final class SnowplowClickListener implements View.OnClickListener {
    public final DebugFragment fragment;

    public SnowplowClickListener(DebugFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        DebugFragment.onSnowplowClick(fragment, view);
    }
}

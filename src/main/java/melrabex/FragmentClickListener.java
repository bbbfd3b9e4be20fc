/*
 * Click listener that holds a DebugFragment and sends each click, with the clicked view, to the
 * static DebugFragment.onLogUserInfoClick.
 */
package melrabex;

import android.view.View;

import dk.jp.android.features.debug.DebugFragment;

public final class FragmentClickListener implements View.OnClickListener {
    public final DebugFragment fragment;

    public FragmentClickListener(DebugFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        DebugFragment.onLogUserInfoClick(fragment, view);
    }
}

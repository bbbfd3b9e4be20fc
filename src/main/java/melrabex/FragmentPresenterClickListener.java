/*
 * Click listener that holds a fragment and a presenter and passes both, with the view, to
 * DebugFragment.onApplyEnvironmentClick. Its constructor takes the fragment first, unlike
 * PresenterClickListener, which takes the presenter first.
 */
package melrabex;

import android.view.View;

import dk.jp.android.features.debug.DebugFragment;

import debugpresenter.DebugPresenter;

public final class FragmentPresenterClickListener implements View.OnClickListener {
    public final DebugFragment fragment;
    public final DebugPresenter presenter;

    public FragmentPresenterClickListener(DebugFragment fragment, DebugPresenter presenter) {
        this.fragment = fragment;
        this.presenter = presenter;
    }

    @Override
    public final void onClick(View view) {
        DebugFragment.onApplyEnvironmentClick(fragment, presenter, view);
    }
}

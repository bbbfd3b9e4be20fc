/*
 * Click listener that holds a presenter and a fragment and passes both, in that order with the
 * view, to DebugFragment.onApplyNumberClick. Its constructor takes the presenter first.
 */
package melrabex;

import android.view.View;

import dk.jp.android.features.debug.DebugFragment;

import debugpresenter.DebugPresenter;

public final class PresenterClickListener implements View.OnClickListener {
    public final DebugPresenter presenter;
    public final DebugFragment fragment;

    public PresenterClickListener(DebugPresenter presenter, DebugFragment fragment) {
        this.presenter = presenter;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        DebugFragment.onApplyNumberClick(presenter, fragment, view);
    }
}

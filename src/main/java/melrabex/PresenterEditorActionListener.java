/*
 * Editor-action listener that passes the presenter, the fragment and every event argument
 * unchanged to DebugFragment.onNumberEditorAction.
 */
package melrabex;

import android.view.KeyEvent;
import android.widget.TextView;

import dk.jp.android.features.debug.DebugFragment;

import debugpresenter.DebugPresenter;

public final class PresenterEditorActionListener implements TextView.OnEditorActionListener {
    public final DebugPresenter presenter;
    public final DebugFragment fragment;

    public PresenterEditorActionListener(DebugPresenter presenter, DebugFragment fragment) {
        this.presenter = presenter;
        this.fragment = fragment;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        // Android treats a true return as the action having been consumed, so this handler's
        // result decides whether the default editor behaviour still runs.
        return DebugFragment.onNumberEditorAction(presenter, fragment, view, actionId, event);
    }
}

/*
 * Click listener that forwards the clicked view and the ConsentViewModel captured at construction
 * to ConsentButtonActions.onAcceptAllClick.
 */
package app.consent.ui;

import android.view.View;

import ui.layer.ConsentViewModel;

public final class AcceptAllClickListener implements View.OnClickListener {

    public final ConsentViewModel viewModel;

    public AcceptAllClickListener(ConsentViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public final void onClick(View view) {
        ConsentButtonActions.onAcceptAllClick(viewModel, view);
    }
}

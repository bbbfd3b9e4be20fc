/*
 * Click listener that forwards the clicked view and the ConsentViewModel captured at construction
 * to ConsentButtonActions.onRejectAllClick.
 */
package app.consent.ui;

import android.view.View;

import ui.layer.ConsentViewModel;

public final class RejectAllClickListener implements View.OnClickListener {

    public final ConsentViewModel viewModel;

    public RejectAllClickListener(ConsentViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    public final void onClick(View view) {
        ConsentButtonActions.onRejectAllClick(viewModel, view);
    }
}

/*
 * Click listener that passes the consent view model and the settings store captured at
 * construction, plus the clicked view, to SettingsActions.onSaveClick; it keeps no state of its
 * own.
 */
package app.consent.ui;

import android.view.View;

import app.settings.SettingsStore;
import ui.layer.ConsentViewModel;

public final class SaveClickListener implements View.OnClickListener {

    public final ConsentViewModel viewModel;

    public final SettingsStore settingsStore;

    public SaveClickListener(ConsentViewModel viewModel, SettingsStore settingsStore) {
        this.viewModel = viewModel;
        this.settingsStore = settingsStore;
    }

    @Override
    public final void onClick(View view) {
        SettingsActions.onSaveClick(viewModel, settingsStore, view);
    }
}

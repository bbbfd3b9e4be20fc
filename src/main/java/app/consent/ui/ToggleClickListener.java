/*
 * Click listener that forwards the clicked view and the UCToggle captured at construction to
 * ToggleActions.onToggleClick.
 */
package app.consent.ui;

import android.view.View;

import com.usercentrics.sdk.ui.components.UCToggle;

public final class ToggleClickListener implements View.OnClickListener {

    public final UCToggle toggle;

    public ToggleClickListener(UCToggle toggle) {
        this.toggle = toggle;
    }

    @Override
    public final void onClick(View view) {
        ToggleActions.onToggleClick(toggle, view);
    }
}

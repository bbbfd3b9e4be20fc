/*
 * Forwards every switch toggle, with its button and new checked state, to the static
 * DebugFragment.onSwitchChanged handler.
 */
package melrabex;

import android.widget.CompoundButton;

import dk.jp.android.features.debug.DebugFragment;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        DebugFragment.onSwitchChanged(button, isChecked);
    }
}

package melrabex;

import dk.jp.android.features.debug.DebugFragment;

/**
 * Callback that performs one action on a given DebugFragment.
 */
public interface FragmentAction {
    void accept(DebugFragment fragment);
}

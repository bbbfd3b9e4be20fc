/*
 * Deferred action that, when executed, hands its Runnable back to the owning ActionScheduler
 * through ActionScheduler.executeAction instead of running it directly.
 */
package app.lifecycle;

import app.actions.DeferredAction;

public final class ActionRunner implements DeferredAction {

    public final ActionScheduler owner;

    public final Runnable action;

    public ActionRunner(ActionScheduler owner, Runnable action) {
        this.owner = owner;
        this.action = action;
    }

    @Override
    public final void execute() {
        ActionScheduler.executeAction(owner, action);
    }
}

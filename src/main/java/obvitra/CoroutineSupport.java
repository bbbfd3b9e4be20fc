package obvitra;

import continuations.Continuation;

import functions.SuspendBlock;
import functions.SuspendFunction2;

/**
 * Every method hands its arguments unchanged to CoroutineStarters or ObviTraBase; this
 * class adds no logic of its own.
 */
public abstract class CoroutineSupport extends ObviTraBase {
    public static Continuation createCoroutineUnchecked(SuspendBlock block, Object receiver, Continuation completion) {
        return CoroutineStarters.createCoroutineUnchecked(block, receiver, completion);
    }

    public static Continuation intercepted(Continuation continuation) {
        return CoroutineStarters.intercepted(continuation);
    }

    public static Object startCoroutineUnchecked(SuspendBlock block, Object receiver, Continuation completion) {
        return CoroutineStarters.startCoroutineUnchecked(block, receiver, completion);
    }

    public static Object startCoroutineTwoArg(SuspendFunction2 block, Object receiver, Object param, Continuation completion) {
        return CoroutineStarters.startCoroutineTwoArg(block, receiver, param, completion);
    }

    /**
     * Goes through ObviTraBase, so both classes return the same marker object.
     */
    public static Object getCoroutineSuspended() {
        return ObviTraBase.getCoroutineSuspended();
    }
}

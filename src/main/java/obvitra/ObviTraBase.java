package obvitra;

/**
 * Adds only the suspension marker accessor on top of CoroutineStarters.
 */
public abstract class ObviTraBase extends CoroutineStarters {

    /**
     * Marker value returned by a suspending function that has suspended.
     */
    public static Object getCoroutineSuspended() {
        return CoroutineMarkers.COROUTINE_SUSPENDED;
    }
}

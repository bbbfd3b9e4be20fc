/*
 * Exception handler that keeps a debug flag and a thread name, and forwards each handled throwable
 * with both of them to Executor.a.
 */
package tracking;

import com.snowplowanalytics.core.emitter.Executor;

public final class ExecutorErrorHandler implements Executor.ExceptionHandler {
    public final boolean debugEnabled;

    public final String threadName;

    public ExecutorErrorHandler(boolean debugEnabled, String threadName) {
        this.debugEnabled = debugEnabled;
        this.threadName = threadName;
    }

    @Override
    public final void handle(Throwable throwable) {
        Executor.a(debugEnabled, threadName, throwable);
    }
}

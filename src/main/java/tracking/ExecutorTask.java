/*
 * Runnable that pairs a task with an exception handler; running it passes both to Executor.b
 * instead of calling the task itself.
 */
package tracking;

import com.snowplowanalytics.core.emitter.Executor;

public final class ExecutorTask implements Runnable{

    public final Runnable task;

    public final Executor.ExceptionHandler handler;

    public ExecutorTask(Runnable task, Executor.ExceptionHandler handler) {
        this.task = task;
        this.handler = handler;
    }

    @Override
    public final void run(){
        Executor.b(task, handler);
    }


}

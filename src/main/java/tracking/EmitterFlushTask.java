/*
 * Runnable that captures one emitter and, when run, hands it to Emitter.b.
 */
package tracking;

import com.snowplowanalytics.core.emitter.Emitter;

public final class EmitterFlushTask implements Runnable {

    public final Emitter emitter;

    public EmitterFlushTask(Emitter emitter) {
        this.emitter = emitter;
    }

    @Override
    public final void run() {
        Emitter.b(emitter);
    }
}

/*
 * Runnable that captures an emitter and a payload at construction and, when run, passes both to
 * Emitter.a in that order.
 */
package tracking;

import com.snowplowanalytics.core.emitter.Emitter;
import com.snowplowanalytics.snowplow.payload.Payload;

public final class EmitterPayloadTask implements Runnable{

    public final Payload payload;

    public final Emitter emitter;


    public EmitterPayloadTask(Emitter emitter, Payload payload) {
        this.emitter = emitter;
        this.payload = payload;
    }
    @Override
    public final void run() {
        Emitter.a(emitter, payload);
    }
}

/*
 * Delivers one event map to the engine's eventSink, but only if the engine's generation still
 * matches the event's generation. Unless force is set, the engine must also still be running. The
 * check runs under the lock and the emit runs outside it.
 */
package app.audio;

import app.util.ImageFactory;

public final class ResultDelivery implements Runnable {
    public final AudioEngine engine;
    public final java.util.HashMap payload;
    public final long generation;
    public final boolean force;

    public ResultDelivery(AudioEngine engine, java.util.HashMap payload, long generation, boolean force) {
        this.engine = engine;
        this.payload = payload;
        this.generation = generation;
        this.force = force;
    }

    @Override
    public final void run() {
        boolean deliver = false;
        synchronized (engine.lock) {
            if (engine.generation == generation && (force || engine.running)) {
                deliver = true;
            }
        }
        // A null eventSink drops the event silently.
        if (deliver) {
            ImageFactory sink = engine.eventSink;
            if (sink != null) {
                sink.send(payload);
            }
        }
    }
}

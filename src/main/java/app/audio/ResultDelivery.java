/*
 * Delivers one event map to the engine's eventSink, but only if the engine's generation still
 * matches the event's generation. Unless force is set, the engine must also still be running. The
 * check runs under the lock and the emit runs outside it.
 */
package app.audio;

import app.util.ImageFactory;

public final class ResultDelivery implements Runnable {
    public final AudioEngine service;
    public final java.util.HashMap payload;
    public final long generation;
    public final boolean force;

    public ResultDelivery(AudioEngine audioEngine, java.util.HashMap map, long generation, boolean force) {
        this.service = audioEngine;
        this.payload = map;
        this.generation = generation;
        this.force = force;
    }

    @Override
    public final void run() {
        AudioEngine audioEngine = this.service;
        java.util.HashMap map = this.payload;
        long generation = this.generation;
        boolean force = this.force;
        boolean deliver = false;
        synchronized (audioEngine.lock) {
            if (audioEngine.generation == generation && (force || audioEngine.running)) {
                deliver = true;
            }
        }
        // A null eventSink drops the event silently.
        if (deliver) {
            ImageFactory imageFactory = audioEngine.eventSink;
            if (imageFactory != null) {
                imageFactory.send(map);
            }
        }
    }
}

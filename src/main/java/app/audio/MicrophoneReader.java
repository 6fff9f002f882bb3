/*
 * Runs as the capture thread for one engine generation, turning AudioRecord reads into fixed
 * 3200-byte frames. It loops while that generation is current, and sleeps 20 ms per pass while
 * outputPaused is set. Each read is appended to a pending buffer. Every whole frame is posted as
 * an "inputFrame" event, then an "inputLevel" event with its RMS and peak. A read returning zero
 * or less ends the thread and posts an AudioWorker of kind 1 to the main handler, which reports
 * the failure.
 */
package app.audio;

import android.media.AudioRecord;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class MicrophoneReader implements Runnable {
    public final long generation;
    public final AudioEngine engine;
    public final AudioRecord recorder;

    public MicrophoneReader(AudioEngine engine, long generation, AudioRecord recorder) {
        this.engine = engine;
        this.generation = generation;
        this.recorder = recorder;
    }

    @Override
    public final void run() {
        boolean paused;
        // 3200 bytes hold 1600 16-bit samples.
        byte[] readBuffer = new byte[3200];
        // Holds bytes left over between reads; it starts empty so the first frame begins at the
        // first byte read.
        byte[] pending = new byte[0];
        while (engine.isCurrentGeneration(generation)) {
            synchronized (engine.lock) {
                // Only the flag is read under the lock; the blocking read below runs outside it,
                // so focus changes are never held up by the microphone.
                paused = engine.outputPaused;
            }
            if (!paused) {
                int read = recorder.read(readBuffer, 0, 3200);
                if (read > 0) {
                    // Example: 1000 leftover bytes plus a 3200-byte read make 4200 bytes, so one
                    // frame is posted and 1000 bytes are carried over.
                    byte[] merged = new byte[pending.length + read];
                    System.arraycopy(pending, 0, merged, 0, pending.length);
                    System.arraycopy(readBuffer, 0, merged, pending.length, read);
                    pending = merged;
                    // Emit whole 3200-byte frames and keep the remainder for the next read.
                    while (pending.length >= 3200) {
                        byte[] frame = java.util.Arrays.copyOfRange(pending, 0, 3200);
                        pending = java.util.Arrays.copyOfRange(pending, 3200, pending.length);

                        Pair<Double, Double> levels;
                        if (frame.length == 0) {
                            levels = new Pair<>(0.0d, 0.0d);
                        } else {
                            double peak = 0.0d;
                            double sumOfSquares = 0.0d;
                            int sampleCount = 0;
                            // 16-bit little-endian PCM samples
                            for (int i = 0; i + 1 < frame.length; i += 2) {
                                // The low byte comes first and the high byte second. The signed
                                // result is scaled by 32768 into [-1, 1): bytes 0x00, 0x40 give
                                // 16384, which becomes 0.5.
                                double sample = (short) ((frame[i + 1] & 255) << 8 | (frame[i] & 255)) / 32768.0d;
                                peak = Math.max(peak, Math.abs(sample));
                                sumOfSquares += sample * sample;
                                sampleCount++;
                            }
                            // RMS is the square root of the mean square. Math.max(1, sampleCount)
                            // keeps the divisor nonzero, and both values are capped at 1.0.
                            levels = new Pair<>(Math.min(1.0d, Math.sqrt(sumOfSquares / Math.max(1, sampleCount))), Math.min(1.0d, peak));
                        }
                        double rms = levels.getFirst();
                        double peakLevel = levels.getSecond();
                        engine.postEvent(generation, "inputFrame", MapsKt.mapOf(new Pair<>("pcm", frame)), false);
                        engine.postEvent(generation, "inputLevel", MapsKt.mapOf(new Pair<>("rms", rms), new Pair<>("peak", peakLevel)), false);
                    }
                } else {
                    // A failed read is reported only if this generation is still current, so a
                    // read that fails because the engine moved on ends quietly.
                    if (engine.isCurrentGeneration(generation)) {
                        engine.mainHandler.post(new AudioWorker(engine, generation, 1));
                        return;
                    }
                    return;
                }
            } else {
                try {
                    Thread.sleep(20L);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}

/*
 * Runnable whose kind selects one of three jobs. Kind 0 is the playback loop for one AudioEngine
 * generation. Kind 1 reports a failed microphone read. The playback loop takes
 * PlaybackChunk items from outputQueue and writes their PCM to the current AudioTrack. Under the
 * engine lock it updates queuedBytes and the chunk's ResponseState, and it posts "playbackStarted"
 * and "playbackCompleted" events for each response.
 */
package app.audio;

import android.media.AudioTrack;

import java.util.Objects;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class AudioWorker implements Runnable {
    public final int kind;
    public final long generation;
    public final Object target;

    public AudioWorker(Object target, long generation, int kind) {
        this.kind = kind;
        this.target = target;
        this.generation = generation;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                AudioEngine audioEngine = (AudioEngine) this.target;
                long generation = this.generation;
                chunkLoop:
                while (audioEngine.isCurrentGeneration(generation)) {
                    PlaybackChunk playbackChunk;
                    try {
                        // take blocks until a chunk is queued; an interrupt while waiting ends the
                        // loop without an event.
                        playbackChunk = audioEngine.outputQueue.take();
                    } catch (InterruptedException e) {
                        return;
                    }
                    // Chunks tagged with an older generation are taken and dropped without
                    // playing, which drains audio queued before a restart.
                    if (playbackChunk.generation == generation && audioEngine.isCurrentGeneration(generation)) {
                        AudioTrack audioTrack;
                        synchronized (audioEngine.lock) {
                            audioTrack = audioEngine.player;
                        }
                        // With no player, or no tracked state for the chunk's response, the chunk
                        // is discarded and the loop waits for the next one.
                        if (audioTrack == null) {
                            continue;
                        }
                        ResponseState responseState;
                        synchronized (audioEngine.lock) {
                            responseState = audioEngine.responses.get(playbackChunk.responseId);
                        }
                        if (responseState == null) {
                            continue;
                        }
                        int offset;
                        synchronized (audioEngine.lock) {
                            // Records the response now being written; it is cleared below only
                            // after that response's final chunk, and only if it still matches.
                            audioEngine.currentResponseId = playbackChunk.responseId;
                            offset = 0;
                        }
                        // The inner loop also stops if the generation changes mid-chunk; the
                        // unwritten rest of the chunk is abandoned.
                        while (offset < playbackChunk.pcm.length && audioEngine.isCurrentGeneration(playbackChunk.generation)) {
                            boolean paused;
                            synchronized (audioEngine.lock) {
                                paused = audioEngine.outputPaused;
                            }
                            // While paused, the loop sleeps in 20 ms steps, writing nothing and
                            // taking no new chunks.
                            if (paused) {
                                try {
                                    Thread.sleep(20L);
                                } catch (InterruptedException e) {
                                    return;
                                }
                                continue;
                            }
                            byte[] pcm = playbackChunk.pcm;
                            // write may accept fewer bytes than asked, so offset advances by the
                            // count returned and the rest is retried on the next pass.
                            int written = audioTrack.write(pcm, offset, pcm.length - offset);
                            // A non-positive count posts an error and skips the rest of this
                            // chunk, including the final-chunk handling below.
                            if (written <= 0) {
                                audioEngine.postError(playbackChunk.generation, "output_write_failed", "Android output write failed.");
                                continue chunkLoop;
                            }
                            offset += written;
                            synchronized (audioEngine.lock) {
                                // Counters are clamped at zero. Each 16-bit sample is two bytes,
                                // so writing 3200 bytes adds 1600 to playedSamples; an odd count
                                // drops the half sample.
                                audioEngine.queuedBytes = Math.max(0, audioEngine.queuedBytes - written);
                                responseState.pendingBytes = Math.max(0, responseState.pendingBytes - written);
                                responseState.playedSamples += written / 2;
                                // The started flag makes playbackStarted fire once per response,
                                // on its first successful write.
                                if (!responseState.started) {
                                    responseState.started = true;
                                    audioEngine.postEvent(playbackChunk.generation, "playbackStarted", MapsKt.mapOf(new Pair<>("responseId", responseState.responseId)), false);
                                }
                            }
                        }
                        if (playbackChunk.isFinal && audioEngine.isCurrentGeneration(playbackChunk.generation)) {
                            synchronized (audioEngine.lock) {
                                // The response is removed before the completion event, so later
                                // chunks with the same responseId fail the null check above and
                                // are dropped.
                                audioEngine.responses.remove(playbackChunk.responseId);
                            }
                            audioEngine.postPlaybackEvent("playbackCompleted", responseState, playbackChunk.generation);
                            synchronized (audioEngine.lock) {
                                if (Objects.equals(audioEngine.currentResponseId, playbackChunk.responseId)) {
                                    audioEngine.currentResponseId = null;
                                }
                            }
                        }
                    }
                }
                return;
            }
            case 1: {
                AudioEngine audioEngine = (AudioEngine) this.target;
                long generation = this.generation;
                if (!audioEngine.isCurrentGeneration(generation)) {
                    return;
                }
                // The generation is checked again because it may have changed between the reader
                // posting this task and the main thread running it.
                audioEngine.postError(generation, "input_read_failed", "Android microphone read failed.");
                return;
            }
        }
    }
}

/*
 * Pauses and resumes the AudioEngine's capture and playback as audio focus is lost and regained.
 * Both paths work under the engine's lock and flip the shared outputPaused flag. The reader and
 * playback loops poll that flag and idle while it is set. Because of the flag, a second loss or a
 * gain with no earlier loss does nothing. After the lock is released, a status or error event is
 * posted, tagged with the engine's current generation.
 */
package app.audio;

import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final AudioEngine engine;

    public AudioFocusListener(AudioEngine engine) {
        this.engine = engine;
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            synchronized (engine.lock) {
                // When the engine is not running, or is already paused, the loss is ignored, so
                // the devices are not halted twice and no second "interrupted" status is sent.
                if (!engine.running || engine.outputPaused) {
                    return;
                }
                engine.outputPaused = true;
                AudioRecord audioRecord = engine.recorder;
                if (audioRecord != null) {
                    // Failures while stopping are swallowed, so a recorder that throws cannot keep
                    // the player from being paused.
                    try {
                        if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                            audioRecord.stop();
                        }
                    } catch (Throwable ignored) {
                    }
                }
                AudioTrack audioTrack = engine.player;
                if (audioTrack != null) {
                    try {
                        if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                            audioTrack.pause();
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
            // The status is posted after leaving the lock, so the engine lock is not held while
            // the event is queued.
            engine.postStatus(engine.generation, "interrupted");
            return;
        }
        // Only AUDIOFOCUS_GAIN leads to the resume path; any other value that is not one of the
        // two losses returns here.
        if (focusChange != AudioManager.AUDIOFOCUS_GAIN) {
            return;
        }
        synchronized (engine.lock) {
            if (!engine.running || !engine.outputPaused) {
                return;
            }
            // The flag is cleared before the restart. If startRecording or play then throws, the
            // engine is paused again, so a later gain retries, a resume_failed error is posted, and
            // the "running" status is skipped.
            engine.outputPaused = false;
            try {
                AudioRecord audioRecord = engine.recorder;
                if (audioRecord != null) {
                    audioRecord.startRecording();
                }
                AudioTrack audioTrack = engine.player;
                if (audioTrack != null) {
                    audioTrack.play();
                }
            } catch (Throwable e) {
                engine.outputPaused = true;
                engine.postError(engine.generation, "resume_failed", "Could not resume Android audio after interruption.");
                return;
            }
        }
        engine.postStatus(engine.generation, "running");
    }
}

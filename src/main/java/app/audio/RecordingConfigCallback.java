/*
 * Passes every change in the system's list of recording configurations straight to
 * InterviewBackgroundService.updateClientSilenced, with no filtering of its own.
 */
package app.audio;

import android.media.AudioManager;

import com.velnenex.mianshidashi.InterviewBackgroundService;

import java.util.List;

public final class RecordingConfigCallback extends AudioManager.AudioRecordingCallback {
    public final InterviewBackgroundService service;

    public RecordingConfigCallback(InterviewBackgroundService interviewBackgroundService) {
        this.service = interviewBackgroundService;
    }

    @Override
    public final void onRecordingConfigChanged(List list) {
        this.service.updateClientSilenced(list);
    }
}

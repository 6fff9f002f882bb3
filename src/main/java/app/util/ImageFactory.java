/*
 * Delivers event maps to a Flutter event sink on the main thread; kind picks the channel. Kind 4
 * posts a mock-interview audio event (DispatchRunnable case 24) on the activity's UI thread. Kind
 * 5 sends a background-session event straight to the sink when already on the main looper, and
 * otherwise posts DispatchRunnable case 27, which checks disposed again when it runs.
 */
package app.util;

import android.os.Looper;

import app.audio.AudioEventChannel;
import app.audio.MicPermissionChannel;
import app.webview.DispatchRunnable;

import io.flutter.plugin.common.EventChannel;

import java.util.Map;

public final class ImageFactory {
    public final int kind;
    public final Object target;

    public ImageFactory(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    public final void send(Map event) {
        if (kind == 4) {
            MicPermissionChannel channel = (MicPermissionChannel) target;
            channel.activity.runOnUiThread(new DispatchRunnable(channel, 24, event));
            return;
        }
        AudioEventChannel channel = (AudioEventChannel) target;
        if (channel.disposed) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            EventChannel.EventSink sink = channel.eventSink;
            if (sink != null) {
                sink.success(event);
            }
        } else {
            channel.mainHandler.post(new DispatchRunnable(channel, 27, event));
        }
    }
}

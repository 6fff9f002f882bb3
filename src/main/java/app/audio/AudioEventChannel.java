/*
 * Holds the Flutter event sink for one event stream, set in onListen and cleared in onCancel. It
 * also keeps a context, a main-looper Handler, its two channels, and the disposed flag, generation
 * and lease id of the background session.
 */
package app.audio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

public final class AudioEventChannel implements EventChannel.StreamHandler {
    public EventChannel.EventSink eventSink;
    public final Context context;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public long generation;
    public boolean disposed;
    public String leaseId;
    public MethodChannel methodChannel;
    public EventChannel eventChannel;
    public MethodChannel.Result pendingResult;

    public AudioEventChannel(Context context) {
        this.context = context;
    }


    @Override
    public final void onCancel(Object arguments) {
        this.eventSink = null;
    }

    @Override
    public final void onListen(Object arguments, EventChannel.EventSink eventSink) {
        this.eventSink = eventSink;
    }
}

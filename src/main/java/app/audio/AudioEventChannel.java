/*
 * Holds the Flutter event sink for one event stream, set in onListen and cleared in onCancel. It
 * also keeps a context, a main-looper Handler, and mutable generation, active, responseId, helper
 * and status fields that this class never changes itself.
 */
package app.audio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.analysis.Analyzer;

import io.flutter.plugin.common.EventChannel;

import u5.p_2;

public final class AudioEventChannel implements EventChannel.StreamHandler {
    public EventChannel.EventSink sink;
    public final Context context;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public long generation;
    public boolean active;
    public String responseId;
    public Analyzer permissionHelper;

    public p_2 permissionStatus;

    public AudioEventChannel(Context context) {
        this.context = context;
    }


    @Override
    public final void onCancel(Object arguments) {
        this.sink = null;
    }

    @Override
    public final void onListen(Object arguments, EventChannel.EventSink eventSink) {
        this.sink = eventSink;
    }
}

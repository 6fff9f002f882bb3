/*
 * Event-stream handler that also runs the microphone permission request. The constructor installs
 * a new ImageFactory, built with this object, as the engine's eventSink. onListen and onCancel set
 * and clear the Flutter event sink. The static helpers pull a map, a generation and PCM bytes from
 * channel arguments, throwing ChannelException with a specific code when a value has the wrong
 * shape.
 */
package app.audio;

import android.content.Context;

import com.velnenex.mianshidashi.MainActivity;

import app.util.ImageFactory;

import java.nio.ByteBuffer;
import java.util.Map;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class MicPermissionChannel implements EventChannel.StreamHandler {
    public EventChannel.EventSink eventSink;
    public Long generation;
    public boolean disposed;
    public MethodCall pendingRequest;
    public Map pendingArguments;
    public final AudioEngine audioEngine;
    public MethodChannel.Result pendingResult;
    public final MainActivity activity;
    public String leaseId;

    public MicPermissionChannel(MainActivity mainActivity, AudioEngine audioEngine) {
        this.activity = mainActivity;
        this.audioEngine = audioEngine;
        audioEngine.eventSink = new ImageFactory(this, 4);
    }


    @Override
    public final void onCancel(Object arguments) {
        this.eventSink = null;
    }

    @Override
    public final void onListen(Object arguments, EventChannel.EventSink eventSink) {
        this.eventSink = eventSink;
    }

    public static Map parseArguments(MethodCall methodCall) throws ChannelException {
        Object arguments = methodCall.arguments;
        // Any argument that is not a Map, null included, is rejected with invalid_arguments.
        Map map = arguments instanceof Map ? (Map) arguments : null;
        if (map != null) {
            return map;
        }
        throw new ChannelException("invalid_arguments", "arguments must be a map.", false);
    }

    public static long parseGeneration(Map map) throws ChannelException {
        Object value = map.get("generation");
        // Booleans are excluded before the Number check. Any integral number is accepted: 3.0
        // gives 3, while 3.5 or a missing key throws invalid_generation.
        if (!(value instanceof Boolean) && (value instanceof Number)) {
            Number number = (Number) value;
            if (number.doubleValue() == number.longValue()) {
                return number.longValue();
            }
        }
        throw new ChannelException("invalid_generation", "generation must be a positive integer.", false);
    }

    public static byte[] toPcmBytes(Object value) throws ChannelException {
        if (value instanceof byte[]) {
            return (byte[]) value;
        }
        if (value instanceof ByteBuffer) {
            // slice reads from the buffer's current position to its limit without moving the
            // original buffer's position. A byte[] argument is returned as the same instance.
            ByteBuffer buffer = ((ByteBuffer) value).slice();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            return bytes;
        }
        throw new ChannelException("invalid_pcm", "pcm must be Uint8List data.", false);
    }

    public final void requestMicrophonePermission(MethodChannel.Result result) {
        // An already granted permission is answered at once, without prompting.
        if (audioEngine.microphonePermission().equals("granted")) {
            result.success(MapsKt.mapOf(new Pair("status", audioEngine.microphonePermission())));
        } else if (this.pendingResult != null) {
            result.error("permission_request_in_progress", "A microphone permission request is already in progress.", MapsKt.mapOf(new Pair("recoverable", true)));
        } else {
            // The result is kept in pendingResult for the later answer. A flag recording that the
            // permission was requested is stored in shared preferences before the prompt.
            pendingResult = result;
            audioEngine.context.getSharedPreferences("mock_interview_audio", Context.MODE_PRIVATE).edit().putBoolean("record_permission_requested", true).apply();
            activity.requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, 19785);
        }
    }
}

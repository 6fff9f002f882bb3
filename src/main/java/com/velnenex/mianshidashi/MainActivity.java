/*
 * Hosts the Flutter UI and, when the engine is configured, wires platform channels to native
 * handlers: three method channels served by WechatMethodHandler with different integer arguments,
 * a mock-interview audio method/event pair backed by an AudioEngine, a background-session
 * method/event pair whose handler also becomes InterviewBackgroundService.eventSink, and an
 * app-link channel. onPause and onResume pause and restart a running mock-interview engine.
 * onDestroy detaches the handlers and clears the service's sink, and the permission callback
 * answers the pending Dart request. Custom-scheme deep links go over the app-link channel once
 * Flutter is ready; until then they are kept in pendingAppLink.
 */
package com.velnenex.mianshidashi;

import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.net.Uri;

import app.audio.AudioEngine;
import app.audio.AudioEventChannel;
import app.audio.MicPermissionChannel;

import app.bridge.MultiChannelHandler;

import app.util.ImageFactory;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.Locale;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import notifications.BackgroundNotifications;

import app.plugins.WechatMethodHandler;

public final class MainActivity extends FlutterActivity {
    public static final int INITIAL_VALUE = 0;
    /**
     * Kept so onDestroy can detach its channels and clear the service's event sink.
     */
    public AudioEventChannel backgroundSession;
    /**
     * Used by the pause/resume hooks, the permission callback and onDestroy.
     */
    public MicPermissionChannel mockInterviewAudio;
    public MethodChannel appLinkChannel;
    /**
     * Holds the latest custom-scheme link that could not be delivered; a later link overwrites an
     * earlier one.
     */
    public String pendingAppLink;
    /**
     * handleIntent forwards a link only when this is true and appLinkChannel is set.
     */
    public boolean flutterReady;

    @Override
    public void configureFlutterEngine(FlutterEngine engine) {
        Intrinsics.checkNotNullParameter(engine, "flutterEngine");
        super.configureFlutterEngine(engine);
        Context appContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(appContext, "getApplicationContext(...)");
        // Handlers get the application context rather than this activity; the same handler class
        // is built with 1, 3 and 2 for the three channels.
        new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "com.velnenex.mianshidashi/apk_installer")
            .setMethodCallHandler(new WechatMethodHandler(appContext, 1));
        new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "mianshidashi/wechat_pay")
            .setMethodCallHandler(new WechatMethodHandler(appContext, 3));
        new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "com.velnenex.mianshidashi/huawei_oaid")
            .setMethodCallHandler(new WechatMethodHandler(appContext, 2));
        // One MicPermissionChannel serves both the method calls and the event stream, and it is
        // kept for the lifecycle hooks and the permission result.
        MicPermissionChannel mockChannel =
            new MicPermissionChannel(this, new AudioEngine(appContext));
        new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "com.velnenex.mianshidashi/mock_interview_audio")
            .setMethodCallHandler(new MultiChannelHandler(mockChannel, 16));
        new EventChannel(engine.getDartExecutor().getBinaryMessenger(), "com.velnenex.mianshidashi/mock_interview_audio_events")
            .setStreamHandler(mockChannel);
        mockInterviewAudio = mockChannel;

        // Keeps references to both of its channels so onDestroy can remove their handlers.
        AudioEventChannel sessionChannel = new AudioEventChannel(appContext);
        MethodChannel sessionMethod =
            new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "com.velnenex.mianshidashi/mobile_background_session");
        sessionMethod.setMethodCallHandler(new MultiChannelHandler(sessionChannel, 18));
        sessionChannel.methodChannel = sessionMethod;
        EventChannel sessionEvent =
            new EventChannel(engine.getDartExecutor().getBinaryMessenger(), "com.velnenex.mianshidashi/mobile_background_session/events");
        sessionEvent.setStreamHandler(sessionChannel);
        sessionChannel.eventChannel = sessionEvent;
        // Routes service events to this session channel; onDestroy sets it back to null.
        InterviewBackgroundService.eventSink = new ImageFactory(sessionChannel, 5);
        backgroundSession = sessionChannel;
        MethodChannel appLinkChannel =
            new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), "com.velnenex.mianshidashi/app_links");
        appLinkChannel.setMethodCallHandler(new MultiChannelHandler(this, 17));
        this.appLinkChannel = appLinkChannel;
        // Runs after every channel exists, so a link in the launch intent can reach appLinkChannel
        // if Flutter is already ready and is kept otherwise.
        handleIntent(getIntent());
    }

    @Override
    public void onPause() {
        MicPermissionChannel channel = mockInterviewAudio;
        if (channel != null) {
            AudioEngine engine = channel.audioEngine;
            boolean backgrounded = false;
            synchronized (engine.lock) {
                // outputPaused blocks a second pause, so repeated onPause calls post backgrounded
                // only once.
                if (engine.running && !engine.outputPaused) {
                    engine.outputPaused = true;
                    AudioRecord recorder = engine.recorder;
                    if (recorder != null) {
                        try {
                            // Only a recorder that is actually recording is stopped.
                            if (recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                                recorder.stop();
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                    AudioTrack player = engine.player;
                    if (player != null) {
                        player.pause();
                    }
                    backgrounded = true;
                }
            }
            if (backgrounded) {
                engine.postStatus(engine.generation, "backgrounded");
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        MicPermissionChannel channel = mockInterviewAudio;
        if (channel != null) {
            AudioEngine engine = channel.audioEngine;
            synchronized (engine.lock) {
                // Acts only on an engine that is running and was paused by onPause; anything else
                // returns without posting.
                if (!engine.running || !engine.outputPaused) {
                    return;
                }
                // Cleared before restarting, so if a restart throws the flag stays false and only
                // resume_failed is posted, not running.
                engine.outputPaused = false;

                try {
                    AudioRecord recorder = engine.recorder;
                    if (recorder != null) {
                        recorder.startRecording();
                    }

                    AudioTrack player = engine.player;
                    if (player != null) {
                        player.play();
                    }
                } catch (Throwable throwable) {
                    engine.postError(engine.generation, "resume_failed", "Could not resume Android audio.");
                    return;
                }
            }
            // Posted outside the lock, and only after both restarts succeeded.
            engine.postStatus(engine.generation, "running");
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onDestroy() {
        // Each handler is detached before its reference is nulled; the disposed flags let each
        // channel's teardown run only once.
        MethodChannel appLinkChannel = this.appLinkChannel;
        if (appLinkChannel != null) {
            appLinkChannel.setMethodCallHandler(null);
        }
        this.appLinkChannel = null;
        AudioEventChannel backgroundSession = this.backgroundSession;
        if (backgroundSession != null && !backgroundSession.disposed) {
            backgroundSession.disposed = true;
            // Clears the service's sink so events are no longer sent to this activity's channel.
            InterviewBackgroundService.eventSink = null;
            BackgroundNotifications.endSession(backgroundSession.context, null);
            MethodChannel methodChannel = backgroundSession.methodChannel;
            if (methodChannel != null) {
                methodChannel.setMethodCallHandler(null);
            }
            backgroundSession.methodChannel = null;
            EventChannel eventChannel = backgroundSession.eventChannel;
            if (eventChannel != null) {
                eventChannel.setStreamHandler(null);
            }
            backgroundSession.eventChannel = null;
            backgroundSession.eventSink = null;
            backgroundSession.pendingResult = null;
        }
        this.backgroundSession = null;
        MicPermissionChannel mockInterviewAudio = this.mockInterviewAudio;
        if (mockInterviewAudio != null && !mockInterviewAudio.disposed) {
            mockInterviewAudio.disposed = true;
            // A permission request still waiting is answered with the code "disposed" before the
            // reference is dropped.
            MethodChannel.Result pendingResult = mockInterviewAudio.pendingResult;
            if (pendingResult != null) {
                pendingResult.error("disposed", "Mock interview audio was disposed while requesting permission.", null);
            }
            mockInterviewAudio.pendingResult = null;
            mockInterviewAudio.eventSink = null;
            AudioEngine audioEngine = mockInterviewAudio.audioEngine;
            audioEngine.eventSink = null;
            audioEngine.releaseResources();
            mockInterviewAudio.pendingRequest = null;
            mockInterviewAudio.pendingArguments = null;
        }
        this.mockInterviewAudio = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MicPermissionChannel channel = mockInterviewAudio;
        // Only request code 19785 belongs to the mock-interview permission request.
        if (channel != null && requestCode == 19785) {
            MethodChannel.Result result = channel.pendingResult;
            if (result != null) {
                // Cleared before replying so a second callback cannot answer the same request.
                channel.pendingResult = null;
                // The reply is re-read from the engine's microphonePermission instead of
                // grantResults, and sent as a one-entry map under status.
                String status = channel.audioEngine.microphonePermission();
                result.success(MapsKt.mapOf(new Pair<>("status", status)));
            }
        }
    }

    public final void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Uri data = intent.getData();
        if (data == null) {
            return;
        }
        String scheme = data.getScheme();
        String lowerCase = scheme != null ? scheme.toLowerCase(Locale.ROOT) : null;
        if (!"mianshidashi".equals(lowerCase)) {
            return;
        }
        String link = data.toString();
        // Delivered at once only when Flutter is ready and the channel exists; otherwise the full
        // link string replaces any earlier pending one.
        if (flutterReady) {
            MethodChannel channel = appLinkChannel;
            if (channel != null) {
                channel.invokeMethod("onAppLink", link, null);
                return;
            }
        }
        pendingAppLink = link;
    }
}

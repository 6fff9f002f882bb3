/*
 * Packages one deferred action as a Runnable so it can be posted to a Handler, an Activity's UI
 * thread or an executor. The kind value picks the action, and target and payload are cast to
 * whatever types that action needs. Most actions pass scanner results, errors or events on to
 * event sinks and reply handlers. Some of these clear a pending reply afterwards so that it is
 * answered at most once. Others tear down camera resources, release surfaces, complete futures or
 * register a source with a mediator. Case 23 creates and posts a new instance of this class with
 * kind 24, and other code in this package posts kinds 2, 22 and 25.
 */
package app.core;

import android.content.Context;
import android.graphics.Typeface;
import android.os.IBinder;
import android.util.Log;
import android.view.Surface;

import camerax.FrameConsumer;
import camerax.FrameRequest;
import camerax.StateSnapshot;
import camerax.SurfaceResource;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import cameraimpl.CameraRepository;
import cameraimpl.StateObserver;
import cameraimpl.SurfaceHandle;

import org.apache.tika.parser.external.ExternalParser;
import org.apache.tika.pipes.async.AsyncProcessor;
import org.apache.tika.pipes.pipesiterator.TotalCounter;

import widget.FontCallback;

/** Runs one of several small tasks, selected by {@code kind}, on a target object with a payload. */
public final class DispatchRunnable implements Runnable {
    /**
     * Selects the case run executes. Values 0 to 28 each have a case, and any other value falls to
     * the default case, which registers an output surface.
     */
    public final int kind;
    /**
     * The object the action works on. Its runtime type must match the cast in the chosen case, or
     * run throws ClassCastException.
     */
    public final Object target;
    /**
     * The second argument of the action. It may be null only where the chosen case tolerates it,
     * such as the optional second resource in case 11 or the lookup result in case 24.
     */
    public final Object payload;

    /**
     * The parameter order is target, kind, payload, which differs from the field order. For
     * example, new DispatchRunnable(owner, 2, orientation) delivers an orientation to the host.
     */
    public DispatchRunnable(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Every case ends in return or throw, so no case falls through into the next one.
        switch (kind) {
            case 0:
                {
                    stream.StreamHolder sink = (stream.StreamHolder) target;
                    Object event = payload;
                    // When no sink is attached the event is dropped without any error.
                    channel.EventSinkImpl s = (channel.EventSinkImpl) sink.eventSink;
                    if (s != null) { s.success(event); }
                    return;
                }
            case 1:
                {
                    stream.StreamHolder sink = (stream.StreamHolder) target;
                    String message = (String) payload;
                    channel.EventSinkImpl s = (channel.EventSinkImpl) sink.eventSink;
                    if (s != null) {
                        BarcodeScanner streamHandler = s.handler;
                        // The error is sent only while the sink has not ended and is still the one
                        // held in the handler's AtomicReference. The check is a reference
                        // comparison, so an error from a sink that has since been replaced is
                        // dropped.
                        if (!s.ended.get()
                                && ((AtomicReference) streamHandler.second)
                                        .get()
                                == s) {
                            // This holds the messenger, the channel name and the codec. The error
                            // is encoded as an envelope and sent straight on the messenger instead
                            // of going through the sink.
                            BarcodeScanner channelInfo = (BarcodeScanner) streamHandler.third;
                            ((channel.Messenger) channelInfo.first)
                                    .send(
                                            (String) channelInfo.second,
                                            ((channel.Codec) channelInfo.third)
                                                    .encodeErrorEnvelope(
                                                            "MOBILE_SCANNER_BARCODE_ERROR",
                                                            message,
                                                            null));
                        }
                    }
                    return;
                }
            case 2:
                {
                    CameraScannerHost owner = (CameraScannerHost) target;
                    platform.DeviceOrientation orientation = (platform.DeviceOrientation) payload;
                    // Posted on the main looper by DisplayRotationListener when the orientation
                    // changes. Nothing is sent while the host has no event sink.
                    channel.EventSinkImpl h = (channel.EventSinkImpl) owner.eventSink;
                    if (h != null) {
                        h.success(org.slf4j.helpers.j_2.B(orientation));
                    }
                    return;
                }
            case 3:
                {
                    ScanSession sink = (ScanSession) target;
                    String message = (String) payload;
                    // The pending reply is answered with the error only if one exists.
                    replies.ReplyHandler pending = sink.pendingResult;
                    if (pending != null) {
                        pending.error("MOBILE_SCANNER_BARCODE_ERROR", message, null);
                    }
                    // Clearing the reply even when it was already null means a later case 3 or
                    // case 6 on the same session finds null and does nothing, so each reply is
                    // answered once.
                    sink.pendingResult = null;
                    return;
                }
            case 4:
                {
                    replies.ReplyHandler result = (replies.ReplyHandler) target;
                    // Replies with a nested map read from the StartInfo payload, shaped as
                    // {textureId, size: {width, height}, naturalDeviceOrientation,
                    // handlesCropAndRotation, sensorOrientation, currentTorchState,
                    // numberOfCameras, cameraDirection}.
                    result.success(
                            collect.Maps.mapOf(
                                    new lang.KeyValue(
                                            "textureId", ((camera.StartInfo) payload).textureId),
                                    new lang.KeyValue(
                                            "size",
                                            collect.Maps.mapOf(
                                                    new lang.KeyValue(
                                                            "width",
                                                            ((camera.StartInfo) payload).width),
                                                    new lang.KeyValue(
                                                            "height",
                                                            ((camera.StartInfo) payload).height))),
                                    new lang.KeyValue(
                                            "naturalDeviceOrientation",
                                            ((camera.StartInfo) payload).naturalDeviceOrientation),
                                    new lang.KeyValue(
                                            "handlesCropAndRotation",
                                            ((camera.StartInfo) payload).handlesCropAndRotation),
                                    new lang.KeyValue(
                                            "sensorOrientation",
                                            ((camera.StartInfo) payload).sensorOrientation),
                                    new lang.KeyValue(
                                            "currentTorchState",
                                            ((camera.StartInfo) payload).currentTorchState),
                                    new lang.KeyValue(
                                            "numberOfCameras",
                                            ((camera.StartInfo) payload).numberOfCameras),
                                    new lang.KeyValue(
                                            "cameraDirection",
                                            ((camera.StartInfo) payload)
                                                    .cameraDirection)));
                    return;
                }
            case 5:
                {
                    Exception exception = (Exception) target;
                    replies.ReplyHandler callback = (replies.ReplyHandler) payload;
                    // The three known exception types map to fixed error codes and messages, and
                    // any other exception gets the generic code. The exception's own message is
                    // never passed on.
                    if (exception instanceof AlreadyStartedException) {
                        callback.error(
                                "MOBILE_SCANNER_ALREADY_STARTED_ERROR",
                                "The scanner was already started.",
                                null);
                    } else if (exception instanceof CameraException) {
                        callback.error(
                                "MOBILE_SCANNER_CAMERA_ERROR",
                                "An error occurred when opening the camera.",
                                null);
                    } else if (exception instanceof NoCameraException) {
                        callback.error(
                                "MOBILE_SCANNER_NO_CAMERA_ERROR",
                                "No cameras available.",
                                null);
                    } else {
                        callback.error(
                                "MOBILE_SCANNER_GENERIC_ERROR",
                                "An unknown error occurred.",
                                null);
                    }
                    return;
                }
            case 6:
                {
                    ScanSession sink = (ScanSession) target;
                    List<?> res = (List<?>) payload;
                    replies.ReplyHandler pending = sink.pendingResult;
                    if (pending != null) {
                        // Success is reported as {name: "barcode", data: res} with the list passed
                        // as given. The reply is then cleared as in case 3.
                        pending.success(
                                collect.Maps.mapOf(
                                        new lang.KeyValue("name", "barcode"),
                                        new lang.KeyValue("data", res)));
                    }
                    sink.pendingResult = null;
                    return;
                }
            case 7:
                com.hihonor.ads.identifier.b_2.a((com.hihonor.ads.identifier.b_2) target, (IBinder) payload);
                return;
            case 8:
                {
                    androidx.fragment.app.c_2 host = (androidx.fragment.app.c_2) target;
                    activityresult.Launcher launcher = (activityresult.Launcher) payload;
                    int rc = activityresult.ResultRegistry.counter;
                    // Wraps the launcher and the host in a new LauncherObserver and hands it on
                    // through the host. The counter read on the line above is not used afterwards.
                    host.a.a(new activityresult.LauncherObserver(launcher, host));
                    return;
                }
            case 9:
                {
                    camerax.CameraStateSource runnable = (camerax.CameraStateSource) target;
                    StateObserver holder = (StateObserver) payload;
                    // Calling getClass throws NullPointerException for a null target before the
                    // observer is updated.
                    runnable.getClass();
                    holder.update(runnable);
                    return;
                }
            case 10:
                {
                    camerax.CameraRuntime binder = (camerax.CameraRuntime) target;
                    futures.Completer callback = (futures.Completer) payload;
                    camera2.CameraFactory pipelineInfo = binder.cameraFactory;
                    registry.CameraRegistry request = pipelineInfo.registry;
                    // All four collections and the open count are reset inside one lock, so any
                    // code that takes the same lock sees either the old state or a fully empty
                    // registry.
                    synchronized (request.lock) {
                        request.entries.clear();
                        request.listeners.clear();
                        request.openCameras.clear();
                        request.pendingCameras.clear();
                        request.openCount = 0;
                    }
                    // The camera manager is released after the registry has been emptied.
                    pipelineInfo.cameraManager.release();
                    // The executor and the thread are torn down only when a handler thread exists.
                    if (binder.handlerThread != null) {
                        Executor executor = binder.executor;
                        // Only a CameraExecutor has its pool shut down. The isShutdown check under
                        // the executor's lock keeps two teardowns from racing each other.
                        if (executor instanceof camerax.CameraExecutor) {
                            camerax.CameraExecutor cameraExecutor = (camerax.CameraExecutor) executor;
                            Object lock = cameraExecutor.lock;
                            synchronized (lock) {
                                if (!cameraExecutor.threadPool.isShutdown()) {
                                    cameraExecutor.threadPool.shutdown();
                                }
                            }
                        }
                        binder.handlerThread.quit();
                    }
                    // The completer is set last, so anything waiting on it resumes only after the
                    // whole teardown has finished.
                    callback.set(null);
                    return;
                }
            case 11:
                {
                    SurfaceResource tabs = (SurfaceResource) target;
                    SurfaceResource shadow = (SurfaceResource) payload;
                    // The first resource is always released, while the second is optional and
                    // skipped when null.
                    tabs.release();
                    if (shadow != null) {
                        shadow.release();
                    }
                    return;
                }
            case 12:
                {
                    StateSnapshot holder = (StateSnapshot) target;
                    StateObserver callback = (StateObserver) payload;
                    holder.getClass();
                    callback.update(holder);
                    return;
                }
            case 13:
                ((FrameConsumer) target).deliver((FrameRequest) payload);
                return;
            case 14:
                ((FontCallback) target).onFontReady((Typeface) payload);
                return;
            case 15:
                {
                    executors.SerialExecutor holder = (executors.SerialExecutor) target;
                    Runnable shadow = (Runnable) payload;
                    // This is a null check on the executor before the task runs.
                    holder.getClass();
                    try {
                        shadow.run();
                    } finally {
                        // Scheduling the next task in finally keeps the serial queue moving even
                        // when the task throws, while the exception still propagates to the
                        // caller.
                        holder.scheduleNext();
                    }
                    return;
                }
            case 16:
                {
                    cameraimpl.CameraHandle cameraHandle = (cameraimpl.CameraHandle) target;
                    androidx.lifecycle.d0_2 lifecycleOwner = (androidx.lifecycle.d0_2) payload;
                    // Only the camera-state observers tied to this lifecycle owner are removed.
                    cameraHandle.getCameraInfo().getCameraState().removeObservers(lifecycleOwner);
                    return;
                }
            case 17:
                {
                    cameraimpl.ConfigHolder builder = (cameraimpl.ConfigHolder) target;
                    cameraimpl.CameraConfig cameraInfoInternal = (cameraimpl.CameraConfig) payload;
                    builder.getConfig().setCameraConfig(cameraInfoInternal);
                    return;
                }
            case 18:
                {
                    CameraRepository binder = (CameraRepository) target;
                    cameraimpl.CameraHandle sessionProcessor = (cameraimpl.CameraHandle) payload;
                    // The releasing set and the completer fields are changed under the repository
                    // lock, so concurrent removals see a consistent count.
                    synchronized (binder.lock) {
                        binder.releasing.remove(sessionProcessor);
                        // Only the removal that empties the set completes the future. Both fields
                        // are then cleared so that a later release creates a new future.
                        if (binder.releasing.isEmpty()) {
                            // The completer must exist whenever the set becomes empty, otherwise
                            // this throws NullPointerException.
                            binder.releaseCompleter.getClass();
                            binder.releaseCompleter.set(null);
                            binder.releaseCompleter = null;
                            binder.releaseFuture = null;
                        }
                    }
                    return;
                }
            case 19:
                {
                    SurfaceHandle holder = (SurfaceHandle) target;
                    String shadow = (String) payload;
                    try {
                        // Blocks until the surface's termination future completes.
                        holder.terminationFuture.get();
                        // On normal termination the active-surface count is decremented and logged
                        // next to the total count.
                        holder.logCounts(
                                SurfaceHandle.activeCount.decrementAndGet(), SurfaceHandle.totalCount.get(), "Surface terminated");
                        return;
                    } catch (Exception shadow2) {
                        // A failed termination is logged together with the stack-trace text
                        // carried in the payload. It is then rethrown with the closed flag and the
                        // use count, which are read while holding the surface's lock.
                        util.Helpers.logError("DeferrableSurface", "Unexpected surface termination for " + holder + "\nStack Trace:\n" + shadow);
                        synchronized (holder.lock) {
                            throw new IllegalArgumentException(
                                    java.lang.String.format(
                                            "DeferrableSurface %s [closed: %b, use_count: %s] terminated with unexpected exception.",
                                            holder,
                                            holder.closed,
                                            Integer.valueOf(
                                                    holder.useCount)),
                                    shadow2);
                        }
                    }
                }
            case 20:
                {
                    support.MediatorValue runnable = (support.MediatorValue) target;
                    androidx.lifecycle.c0_2 pixels = (androidx.lifecycle.c0_2) payload;
                    // Kind 3 of ValueHandler copies each value emitted by the source into this
                    // mediator.
                    ValueHandler valueHandler = new ValueHandler(runnable, 3);
                    support.SourceObserver observer = new support.SourceObserver(valueHandler);
                    // A null source is rejected before the mediator's map is changed.
                    if (pixels == null) {
                        throw new NullPointerException("source cannot be null");
                    }
                    androidx.lifecycle.b0_2 handlerWrapper = new androidx.lifecycle.b0_2(pixels, observer);
                    linked.LinkedMap pending = runnable.sources;
                    // The map is keyed by source. An absent key gets a new entry appended at the
                    // tail, and the first entry becomes both head and tail.
                    linked.LinkedEntry existing =
                            pending.get(pixels);
                    Object existingValue = null;
                    if (existing != null) {
                        existingValue = existing.value;
                    } else {
                        linked.LinkedEntry newEntry =
                                new linked.LinkedEntry(pixels, handlerWrapper);
                        pending.size++;
                        linked.LinkedEntry last = pending.tail;
                        if (last == null) {
                            pending.head = newEntry;
                            pending.tail = newEntry;
                        } else {
                            last.next = newEntry;
                            newEntry.previous = last;
                            pending.tail = newEntry;
                        }
                    }
                    androidx.lifecycle.b0_2 previousWrapper = (androidx.lifecycle.b0_2) existingValue;
                    // The observer is created fresh on every call, so an existing entry for the
                    // source is compared against that new object.
                    if (previousWrapper != null
                            && previousWrapper.b != observer) {
                        throw new IllegalArgumentException(
                                "This source was already added with the different observer");
                    }
                    // Only a newly added source is passed the wrapper, and only while the mediator
                    // has at least one active observer.
                    if (previousWrapper == null && runnable.activeCount > 0) {
                        pixels.f(handlerWrapper);
                    }
                    return;
                }
            case 21:
                {
                    render.RenderTask runnable = (render.RenderTask) target;
                    CountDownLatch latch = (CountDownLatch) payload;
                    try {
                        // The latch is counted down in finally, so a thread waiting on it is
                        // released even if the task throws.
                        runnable.run();
                    } finally {
                        latch.countDown();
                    }
                    return;
                }
            case 22:
                {
                    plugins.ActivityEventBridge sink = (plugins.ActivityEventBridge) target;
                    Map<String, Object> event = (Map<String, Object>) payload;
                    // Posted through runOnUiThread by kind 4 of ValueHandler. The event is dropped
                    // if the bridge has no sink.
                    channel.EventSinkImpl s = sink.eventSink;
                    if (s != null) {
                        s.success(event);
                    }
                    return;
                }
            case 23:
                {
                    Context context = (Context) target;
                    replies.ReplyHandler result = (replies.ReplyHandler) payload;
                    Object obj = null;
                    try {
                        // Any Throwable from the lookup is logged with only its class name, and
                        // obj stays null.
                        obj = plugins.OaidChannel.fetchOaid(context);
                    } catch (Throwable t) {
                        Log.d(
                                "HuaweiOaidChannel",
                                "OAID unavailable: " + t.getClass().getSimpleName());
                    }
                    // The reply is always delivered on the main handler as kind 24, carrying null
                    // when the lookup failed.
                    plugins.OaidChannel.mainHandler.post(new DispatchRunnable(result, 24, obj));
                    return;
                }
            case 24:
                {
                    replies.ReplyHandler handler = (replies.ReplyHandler) target;
                    Map resolved = (Map) payload;
                    // Any Throwable thrown by the reply is caught, so run returns normally and the
                    // handler thread keeps going.
                    try {
                        handler.success(resolved);
                        return;
                    } catch (Throwable t) {
                        return;
                    }
                }
            case 25:
                {
                    plugins.MainThreadEventBridge source = (plugins.MainThreadEventBridge) target;
                    Map<String, Object> type = (Map<String, Object>) payload;
                    // The disposed flag is checked again here because this runs later than the
                    // post made by kind 5 of ValueHandler, and the bridge may have been disposed
                    // in the meantime.
                    if (!source.disposed) {
                        channel.EventSinkImpl s = source.eventSink;
                        if (s != null) {
                            s.success(type);
                        }
                    }
                    return;
                }
            case 26:
                {
                    replies.ReplyHandler result = (replies.ReplyHandler) target;
                    ((replies.ReplyHandler) result.delegate).success(payload);
                    return;
                }
            case 27:
                ExternalParser.b((Process) target, (InputStream) payload);
                return;
            case 28:
                AsyncProcessor.a((AsyncProcessor) target, (TotalCounter) payload);
                return;
            default:
                {
                    processing.SurfaceHub drawer = (processing.SurfaceHub) target;
                    processing.SurfaceOutput surface = (processing.SurfaceOutput) payload;
                    // The Surface is obtained using the hub's executor together with a callback
                    // tied to this output.
                    Surface gpuSurface = surface.getSurface(
                            drawer.executor, new listeners.SurfaceCallback(drawer, 2, surface));
                    // The surface is registered with the renderer and then recorded in
                    // outputSurfaces, keyed by its output.
                    drawer.renderer.registerOutputSurface(gpuSurface);
                    drawer.outputSurfaces.put(surface, gpuSurface);
                    return;
                }
        }
    }
}

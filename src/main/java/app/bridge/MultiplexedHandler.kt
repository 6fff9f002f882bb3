/*
 * Routes many unrelated platform callbacks through one class. Each instance holds an untyped
 * delegate and an integer kind, and each interface method casts the delegate to the type it needs,
 * using kind to pick a branch where one method serves several roles. The paths cover pigeon
 * instance-creation replies, camera image callbacks, completer attachment for shutdown and surface
 * futures, preview surface setup, an audio method channel guarded by leases and generations,
 * barcode frame analysis with scan-window filtering, IME content commits, and key-event and
 * reference-release replies. Both constructors fix kind and delegate once, and no other state is
 * kept, so each instance must be built with the kind that matches its delegate's type, or the
 * first cast throws ClassCastException.
 */
package app.bridge

import adapters.ObjectAdapter
import android.content.ClipData
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.webkit.WebStorage
import async.ListenableResult
import audio.AudioChannelHandler
import audio.AudioEngine
import audio.AudioException
import audio.LeaseIds
import callbacks.SurfaceConsumer
import camera.CameraRegistry
import camera.DeviceInfo
import camera.ImageAvailableListener
import camera.ImageSource
import camera2.CaptureCompleteListener
import camera2.ZeroShutterLag
import capture.ImageProcessor
import channels.ChannelMessageHandler
import channels.PlatformCallHandler
import channels.ReplyHandler
import concurrent.Completer
import concurrent.Resolver
import contentinfo.ContentBuilder
import contentinfo.ContentReceivers
import contentinfo.LegacyContentBuilder
import factory.SourceFactory
import futurekit.FutureAdapter
import futures.AsyncTransform
import futures.CompletedFuture
import inputcontent.ContentInfoImpl
import io.flutter.view.TextureRegistry
import keys.KeyResponseHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.CameraLog
import messages.ChannelCall
import org.json.JSONException
import org.json.JSONObject
import pigeon.CallbackClient
import pigeon.ChannelError
import pigeon.InstanceRegistry
import pigeon.ProxyApi
import pigeon.ReferenceRelease
import pigeon.ScriptChannel
import pipeline.FutureStage
import processing.OutputSurfaceHandle
import processing.SettableSurface
import results.MethodResult
import scanner.BarcodeScanSession
import scanner.ImageResultTask
import scanning.ScanSpeed
import source.Source
import source.SourceContext
import tasks.IndexedTask
import util.Helpers
import views.ViewTypeMatcher
import widget.ContentView
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlin.math.roundToInt

// Implements several callback interfaces; [kind] selects which behaviour an instance has.
class MultiplexedHandler : Resolver, ImageAvailableListener, PlatformCallHandler, AsyncTransform, PreviewSurfaceProvider,
    ChannelMessageHandler, SourceFactory, ReplyHandler, ViewTypeMatcher {
    /**
     * Branch selector whose meaning differs by method: the same value can pick different paths in
     * handleMethodCall, onImageAcquired, attachCompleter, analyzeImage and onMessageReceived, and
     * methods without a when ignore it.
     */
    val kind: Int
    /**
     * Untyped target, cast at each use to whatever the selected branch expects.
     */
    val delegate: Any

    /**
     * The session argument is not stored; only the producer is kept, under kind 10, for
     * onSurfaceRequested.
     */
    constructor(owner: BarcodeScanSession, producer: TextureRegistry.SurfaceProducer) {
        kind = 10
        delegate = producer
    }

    constructor(delegate: Any, kind: Int) {
        this.kind = kind
        this.delegate = delegate
    }

    /**
     * Each branch reads an identifier from message[0] and registers a new object under it in the
     * API's instance manager, replying listOf(null) on success or the value built from the caught
     * throwable on failure. Kind 19 registers a callback client, kind 20 a script channel, and any
     * other kind the shared WebStorage instance.
     */
    override fun handleMethodCall(message: Any?, reply: ChannelCall) {
        when (kind) {
            19 -> {
                val api = delegate as ProxyApi
                // The message must be a list whose first element is a Long; these casts sit
                // outside the try, so a malformed message throws out of this method rather than
                // producing an error reply.
                val long = (message as List<Any?>)[0]
                val first = long as Long
                reply.reply(
                    try {
                        (api.registrar.instanceManager as InstanceRegistry).addInstance(first, CallbackClient(api))
                        listOf(null)
                    } catch (e: Throwable) {
                        org.slf4j.helpers.j.d(e)
                    })
            }

            20 -> {
                val api = delegate as ProxyApi
                val args: List<Any?> = message as List<Any?>
                val t = args[0]
                val longValue = t as Long
                val second = args[1]
                // The second element names the channel the new script channel object is bound to.
                val channelName = second as String
                reply.reply(
                    try {
                        (api.registrar.instanceManager as InstanceRegistry).addInstance(longValue, ScriptChannel(channelName, api))
                        listOf(null)
                    } catch (e: Throwable) {
                        org.slf4j.helpers.j.d(e)
                    })
            }

            else -> {
                val api = delegate as ProxyApi
                val long = (message as List<Any?>)[0]
                val first = long as Long
                reply.reply(
                    try {
                        (api.registrar.instanceManager as InstanceRegistry).addInstance(first, WebStorage.getInstance())
                        listOf(null)
                    } catch (e: Throwable) {
                        org.slf4j.helpers.j.d(e)
                    })
            }
        }
    }

    /**
     * Kind 2 counts and forwards the frame, kind 3 drains and discards a stray image, and any
     * other kind hands the latest image to the zero-shutter-lag buffer.
     */
    override fun onImageAcquired(source: ImageSource) {
        when (kind) {
            2 -> {
                val reader = delegate as CountingImageReader
                // The count is raised under reader.lock and before imageIncoming runs, so the
                // frame is counted before the reader handles it.
                synchronized(reader.lock) { reader.pendingCount++ }
                reader.imageIncoming(source)
                return
            }
            3 -> {
                delegate as ImageProcessor
                try {
                    // acquireLatestImage can return null when nothing is queued; in that case
                    // nothing is logged or closed.
                    val image = source.acquireLatestImage()
                    if (image != null) {
                        // The thread check runs before the warning and close, so the discard only
                        // happens on the main thread.
                        ThreadChecks.checkMainThread()
                        CameraLog.warn(
                            "CaptureNode",
                            "Discarding ImageProxy which was inadvertently acquired: " + image
                        )
                        image.close()
                    }
                } catch (e: IllegalStateException) {
                }
            }
            else -> {
                val control = delegate as ZeroShutterLag
                try {
                    val image = source.acquireLatestImage()
                    if (image != null) {
                        // Only non-null images are enqueued, and the image is not closed here.
                        control.imageBuffer.enqueue(image)
                    }
                } catch (e: IllegalStateException) {
                    // An IllegalStateException only logs; the frame is skipped and the callback
                    // returns normally.
                    CameraLog.error("ZslControlImpl", "Failed to acquire latest image IllegalStateException = " + e.message)
                }
            }
        }
    }

    /**
     * The context is ignored; every call returns the same delegate.
     */
    override fun getSource(context: SourceContext): Any {
        return delegate as Source
    }

    override fun apply(input: Any?): ListenableResult {
        return (delegate as FutureStage).transform(input) as ListenableResult
    }

    /**
     * Returns a label for the future; each branch either stores the completer for later completion
     * or schedules work that will complete it.
     */
    override fun attachCompleter(completer: Completer): Any {
        when (kind) {
            0 -> {
                val runtime = delegate as CameraRuntime
                // The monitor is stopped before any camera is released.
                runtime.monitor.stop()
                val registry = runtime.registry
                // The deinit future is chosen under registry.lock, the same lock kind 4 uses to
                // store its completer.
                val deinitFuture = synchronized(registry.lock) {
                    if (registry.cameras.isEmpty()) {
                        // With no cameras, shutdown reuses a pending deinit future or, if none
                        // exists, an already-completed null result, so the caller is notified at
                        // once.
                        registry.deinitFuture ?: CompletedFuture.NULL_RESULT
                    } else {
                        var future = registry.deinitFuture
                        if (future == null) {
                            // The kind-4 instance receives this future's completer and stores it
                            // in registry.deinitCompleter.
                            future = FutureAdapter.getFuture(MultiplexedHandler(registry, 4))
                            registry.deinitFuture = future
                        }
                        // Cameras move to releasingCameras before their release starts; each
                        // release future gets a kind-8 DispatchRunnable listener run on the direct
                        // executor.
                        registry.releasingCameras.addAll(registry.cameras.values)
                        for (camera in registry.cameras.values) {
                            camera.release().addListener(DispatchRunnable(registry, 8, camera), Helpers.directExecutor())
                        }
                        // Clearing the map makes a later call take the empty branch. Example: the
                        // first call with two cameras creates future F and clears the map; a
                        // second call then sees no cameras and returns the stored F.
                        registry.cameras.clear()
                        future
                    }
                }
                // The caller's completer is signalled from the runtime executor once the deinit
                // future finishes.
                deinitFuture.addListener(DispatchRunnable(runtime, 1, completer), runtime.executor)
                return "CameraX shutdownInternal"
            }
            4 -> {
                val registry = delegate as CameraRegistry
                synchronized(registry.lock) {
                    registry.deinitCompleter = completer
                }
                return "CameraRepository-deinit"
            }
            6 -> {
                val surface = delegate as SettableSurface
                // The label includes hashCode so different surfaces can be told apart.
                surface.completer = completer
                return "SettableFuture hashCode: " + surface.hashCode()
            }
            7 -> {
                (delegate as OutputSurfaceHandle).closeCompleter = completer
                return "SurfaceOutputImpl close future complete"
            }
            16 -> {
                val fetcher = delegate as AvailabilityFetcher
                (fetcher.executor as Executor).execute(org.apache.tika.parser.external.a_2(fetcher, 6, completer))
                return "FetchData for CameraAvailability"
            }
            else -> {
                // Any kind not listed above is treated as a capture-complete listener.
                val listener = delegate as CaptureCompleteListener
                listener.completer = completer
                return "RequestCompleteListener[" + listener + "]"
            }
        }
    }

    override fun matchesViewType(view: View): Boolean {
        // True when the view is an instance of any listed class; an empty array always gives
        // false.
        return (delegate as Array<Class<*>>).any { it.isInstance(view) }
    }

    /**
     * Sizes the producer to the requested resolution and hands its surface to the request.
     */
    override fun onSurfaceRequested(request: CameraSurfaceRequest) {
        val callback = ObjectAdapter(request, 2)
        val delegateProducer = delegate as TextureRegistry.SurfaceProducer
        // The callback is attached before resizing and before the surface is read.
        delegateProducer.setCallback(callback)
        delegateProducer.setSize(request.resolution.width, request.resolution.height)
        val surface = delegateProducer.surface
        // Each request gets a new single-thread executor for the surface consumer.
        request.provideSurface(
            surface,
            Executors.newSingleThreadExecutor(),
            SurfaceConsumer(surface, 3)
        )
    }

    /**
     * Once handler.disposed is true, every call gets a "disposed" error and nothing reaches the
     * engine.
     */
    override fun onPlatformMethodCall(call: ChannelCall, result: MethodResult) {
        val handler = delegate as AudioChannelHandler
        if (handler.disposed) {
            result.error("disposed", "Mock interview audio was disposed.", null)
            return
        }
        // An AudioException becomes an error carrying its code and a recoverable flag; any other
        // throwable becomes "native_error", with a default message when it has none.
        try {
            val str = call.method as String?
            val engine = handler.engine as AudioEngine
            when (str) {
                "checkSupport" -> result.success(AudioEngine.checkSupport())
                "checkPermission" -> result.success(mapOf("status" to engine.permissionStatus()))
                "requestPermission" -> handler.requestPermission(result)
                "start" -> {
                    val args = AudioChannelHandler.arguments(call)
                    val lease = LeaseIds.normalize(args["clientLeaseId"] as? String)
                    // Starting while a lease is held stops the running engine first, so only one
                    // session runs, and the new lease replaces the old one whichever client held
                    // it.
                    if ((handler.leaseId as String?) != null) {
                        engine.stop()
                        handler.generation = null
                    }
                    val status = engine.start()
                    // The generation returned by start becomes the value later enqueue and
                    // interrupt calls are checked against.
                    handler.generation = status["generation"] as Long
                    handler.leaseId = lease
                    result.success(status)
                }

                "enqueue" -> {
                    val args = AudioChannelHandler.arguments(call)
                    // The caller's generation is checked against the current one. Example: start
                    // gives generation 5 and a restart gives 6, so an enqueue still carrying 5 is
                    // checked against 6.
                    val lease = AudioChannelHandler.generationOf(args)
                    val generation = handler.generation as Long?
                        ?: throw AudioException("not_started", "The Android audio engine is not running.", false)
                    LeaseIds.requireGeneration(lease, generation)
                    val responseId = args["responseId"] as? String
                    val pcm = AudioChannelHandler.pcmBytes(args["pcm"])
                    // A missing or non-Boolean isFinal counts as false.
                    val isFinal = args["isFinal"] as? Boolean ?: false
                    result.success(engine.enqueue(lease, responseId, pcm, isFinal))
                }

                "interrupt" -> {
                    val args = AudioChannelHandler.arguments(call)
                    val lease = AudioChannelHandler.generationOf(args)
                    val generation = handler.generation as Long?
                        ?: throw AudioException("not_started", "The Android audio engine is not running.", false)
                    LeaseIds.requireGeneration(lease, generation)
                    // responseId may be null when absent or not a string.
                    engine.interrupt(lease, args["responseId"] as? String)
                    result.success(null)
                }

                "stop" -> {
                    val lease = LeaseIds.normalize(AudioChannelHandler.arguments(call)["clientLeaseId"] as? String)
                    // Stop only acts when the normalized lease equals the held one; otherwise it
                    // does nothing but still replies success.
                    if ((handler.leaseId as String?) == lease) {
                        engine.stop()
                        handler.generation = null
                        handler.leaseId = null
                    }
                    result.success(null)
                }

                "dispose" -> {
                    val lease = LeaseIds.normalize(AudioChannelHandler.arguments(call)["clientLeaseId"] as? String)
                    if ((handler.leaseId as String?) == lease) {
                        // Dispose follows the same lease rule but calls engine.dispose; it does
                        // not set handler.disposed.
                        engine.dispose()
                        handler.generation = null
                        handler.leaseId = null
                    }
                    result.success(null)
                }

                else -> result.notImplemented()
            }
        } catch (ex: AudioException) {
            result.error(ex.code, ex.errorMessage, mapOf("recoverable" to ex.recoverable))
        } catch (ex: Throwable) {
            result.error(
                "native_error",
                ex.message ?: "Android audio operation failed.",
                null
            )
        }
    }

    /**
     * Kind 1 forwards to the wrapped handler; any other kind runs the barcode pipeline. Each early
     * exit closes the image, while the returnImage path passes it to ImageResultTask.
     */
    fun analyzeImage(image: AnalyzedImage) {
        val delegateCE = delegate
        when (kind) {
            1 -> {
                (delegateCE as MultiplexedHandler).analyzeImage(image)
                return
            }
            else -> {
                val session = delegateCE as BarcodeScanSession
                val processor = session.barcodeScanner
                // With no scanner set, every frame is closed and dropped.
                if (processor == null) {
                    image.close()
                    return
                }
                // In NORMAL speed, frames that arrive while scannerTimeout is set are dropped.
                if (session.detectionSpeed == ScanSpeed.NORMAL && session.scannerTimeout) {
                    image.close()
                    return
                }
                if (session.detectionSpeed == ScanSpeed.NORMAL) {
                    session.scannerTimeout = true
                    // The flag is raised here and a kind-21 task is posted on the main looper
                    // after detectionTimeout.
                    Handler(Looper.getMainLooper()).postDelayed(IndexedTask(session, 21), session.detectionTimeout)
                }
                val barcodes = try {
                    processor.process(image, session.processOptions)
                } catch (exc: Exception) {
                    // The error text falls back to toString when there is no localized message.
                    var msg = exc.localizedMessage
                    if (msg == null) msg = exc.toString()
                    session.errorCallback.onError(msg)
                    image.close()
                    return
                }
                if (session.detectionSpeed == ScanSpeed.NO_DUPLICATES) {
                    // Sorting makes order irrelevant. Example: raw values [B, A] then [A, B] both
                    // sort to [A, B], so the second frame is dropped.
                    val sorted = barcodes.map { it.rawValue }.sorted()
                    if (sorted == session.lastScanned) {
                        image.close()
                        return
                    }
                    // An empty result never overwrites lastScanned, so an empty frame between two
                    // identical scans does not allow the repeat through.
                    if (sorted.isNotEmpty()) {
                        session.lastScanned = sorted
                    }
                }
                val filteredIActions = mutableListOf<Map<String, Any?>>()
                for (barcode in barcodes) {
                    val currentCrop = session.scanWindow
                    // Without a scan window, every detected barcode is kept.
                    if (currentCrop == null) {
                        filteredIActions.add(Helpers.toMap(barcode))
                        continue
                    }
                    val corners = Helpers.cornerPoints(barcode)
                    // With a window set, barcodes that report no corners are dropped.
                    if (corners.isEmpty()) continue
                    try {
                        val rotation = image.imageInfo.rotationDegrees()
                        // The window fractions are scaled to the upright frame, swapping width and
                        // height for 90 or 270 degrees. Example: 640x480 at 90 gives scaleW 480
                        // and scaleH 640, so [0.25, 0.25, 0.75, 0.75] becomes Rect(120, 160, 360,
                        // 480).
                        val scaleW = (if (rotation % 180 == 0) image.width else image.height).toFloat()
                        val scaleH = (if (rotation % 180 == 0) image.height else image.width).toFloat()
                        val bL = (currentCrop[0] * scaleW).roundToInt()
                        val bT = (currentCrop[1] * scaleH).roundToInt()
                        val bR = (currentCrop[2] * scaleW).roundToInt()
                        val bB = (currentCrop[3] * scaleH).roundToInt()
                        // Rect.contains excludes the right and bottom edges and rejects empty
                        // rects, so a corner on those edges fails the test.
                        val blockRect = Rect(bL, bT, bR, bB)
                        // Keep the barcode only when every corner lies inside the scan window.
                        if (!corners.all { blockRect.contains(it.x.roundToInt(), it.y.roundToInt()) }) continue
                    } catch (e: IllegalArgumentException) {
                        // An IllegalArgumentException while checking drops only that barcode.
                        continue
                    }
                    filteredIActions.add(Helpers.toMap(barcode))
                }
                // If no barcode survives filtering, nothing is reported.
                if (filteredIActions.isEmpty()) {
                    image.close()
                    return
                }
                val cameraInfo = session.camera?.cameraInfo()
                // Sensor rotation falls back to 0 when no camera is bound, which keeps the image's
                // own width and height.
                val finalW = if (cameraInfo != null) (cameraInfo as DeviceInfo).sensorRotationDegrees() else 0
                if (session.returnImage) {
                    // The image goes to ImageResultTask on the IO dispatcher and is not closed on
                    // this path.
                    CoroutineScope(Dispatchers.IO).launch(block = ImageResultTask(image, session, filteredIActions, null))
                } else {
                    // Width and height are reported swapped when the sensor rotation is not a
                    // multiple of 180. Example: rotation 90 with 640x480 reports 480 and 640.
                    val isNotZokkaWL = finalW % 180 == 0
                    val finalWInnerContrast = if (isNotZokkaWL) image.width else image.height
                    val finalWInnerCorr = if (isNotZokkaWL) image.height else image.width
                    session.resultCallback.onResult(filteredIActions, null, finalWInnerContrast, finalWInnerCorr)
                    image.close()
                }
                return
            }
        }
    }

    /**
     * On API 25 or later, when flag bit 1 is set, read permission is requested first and a failure
     * returns false; the content info is then added to a copy of the extras, leaving the caller's
     * Bundle unchanged.
     */
    fun commitContent(inputContentInfo: ObjectAdapter, commitContentFlagsField: Int, nativeTokenName: Bundle?): Boolean {
        val SDK_INT = Build.VERSION.SDK_INT
        var extras = nativeTokenName
        if (SDK_INT >= 25 && (commitContentFlagsField and 1) != 0) {
            try {
                (inputContentInfo.target as ContentInfoImpl).requestPermission()
            } catch (e: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e)
                return false
            }
            val opPackageName = (inputContentInfo.target as ContentInfoImpl).unwrap() as Parcelable
            val nativeTokenNamebundle: Bundle = if (nativeTokenName == null) Bundle() else Bundle(nativeTokenName)
            nativeTokenNamebundle.putParcelable(
                "androidx.core.view.extra.INPUT_CONTENT_INFO",
                opPackageName
            )
            extras = nativeTokenNamebundle
        }
        return commitContentInternal(inputContentInfo, SDK_INT, extras)
    }

    /**
     * Wraps the content URI and description in a one-item ClipData, builds the payload with the
     * platform builder on API 31 or later and the legacy one below, and returns true only when
     * performReceiveContent returns null.
     */
    private fun commitContentInternal(inputContentInfo: ObjectAdapter, sdkInt: Int, nativeTokenName: Bundle?): Boolean {
        val inputContentInfoCompat = inputContentInfo.target as ContentInfoImpl
        val content = ClipData(inputContentInfoCompat.description, ClipData.Item(inputContentInfoCompat.contentUri()))
        val builder: ContentBuilder = if (sdkInt >= 31) {
            ObjectAdapter(content, 2)
        } else {
            LegacyContentBuilder().apply {
                clip = content
                // The legacy builder uses the same source value, 2, that the API 31 path passes to
                // its builder.
                source = 2
            }
        }
        builder.setLinkUri(inputContentInfoCompat.linkUri())
        builder.setExtras(nativeTokenName)
        val payload = builder.build()
        return ContentReceivers.performReceiveContent(delegate as ContentView, payload) == null
    }

    /**
     * Kind 13 handles a key-event reply; any other kind handles a reply to a reference-removal
     * request.
     */
    override fun onMessageReceived(message: Any?) {
        when (kind) {
            13 -> {
                // A null or unparsable message counts as not handled, so false is passed on.
                val absoluteRowMeta = if (message != null) {
                    try {
                        (message as JSONObject).getBoolean("handled")
                    } catch (e: JSONException) {
                        Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
                        false
                    }
                } else {
                    false
                }
                // The delegate is itself a MultiplexedHandler whose own delegate receives the
                // response.
                val responseHandler = (delegate as MultiplexedHandler).delegate as KeyResponseHandler
                responseHandler.onResponse(absoluteRowMeta)
            }

            else -> {
                val delegateCam2 = delegate as ReferenceRelease
                val identifier = delegateCam2.identifier
                if (message is List<*>) {
                    // A list with more than one element carries an error code and message, read as
                    // error details; both error paths log the identifier.
                    if (message.size > 1) {
                        val theByteNameArrayToNs = message[0] as String
                        val tagsNameArray = message[1] as String
                        // The third element may be null, for errors without details.
                        val tagsNameArrayLocalNameStr = message[2] as String?
                        Result.failure<Unit>(ChannelError(theByteNameArrayToNs, tagsNameArray, tagsNameArrayLocalNameStr))
                        Log.e(
                            "PigeonProxyApiRegistrar",
                            "Failed to remove Dart strong reference with identifier: " + identifier
                        )
                    }
                } else {
                    // A non-list reply takes this path and logs the same identifier message.
                    Result.failure<Unit>(org.slf4j.helpers.j.a("dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference"))
                    Log.e(
                        "PigeonProxyApiRegistrar",
                        "Failed to remove Dart strong reference with identifier: " + identifier
                    )
                }
            }
        }
    }
}

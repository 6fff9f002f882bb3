/*
 * Routes many unrelated callbacks through one class. Each instance holds a target object and an
 * integer kind, and each interface method casts the target to the type that kind needs before
 * doing that case's work. A caller must pair every kind with a target of the matching type,
 * because the casts are unchecked and a mismatch throws ClassCastException. Flutter channel calls
 * reach onMethodCall, which dispatches on the method name for a store-review launcher, an
 * initial-link query, a background-session controller and, through handleAudioCall, a
 * mock-interview audio engine. The other methods handle camera frames and futures, image readers,
 * surface requests, IME content, key-event replies and view class checks.
 */
package app.core

import android.app.Activity
import android.app.ForegroundServiceStartNotAllowedException
import android.app.PendingIntent
import android.content.ClipData
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.webkit.WebStorage
import com.velnenex.mianshidashi.InterviewBackgroundService
import com.velnenex.mianshidashi.MainActivity
import com.velnenex.mianshidashi.R
import f0.h1_2
import f0.k1_2
import f0.q1_2
import f0.x1_2
import io.flutter.view.TextureRegistry.SurfaceProducer
import java.util.Arrays
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlin.math.roundToInt
import l0.a1_2
import l0.f1_2
import l0.g1_2
import l0.j0_2
import org.json.JSONException
import org.json.JSONObject
import p1.g0_2
import plugins.AlertIdAllocator
import plugins.AudioEngine
import plugins.AudioLeases
import plugins.AudioPluginException
import plugins.MobileBackgroundSessionPlugin
import plugins.MockInterviewAudioPlugin
import q5.n_2
import q5.p_2
import y.a2_2

/**
 * target is the object every branch acts on and kind selects the branch. Both are fixed at
 * construction, so one instance serves one case for its whole life.
 */
class PluginHandler(val target: Any, val kind: Int) :
    k1_2, c1.j_2, f1_2, q5.o_2, q5.d_2, v7.b_2,
    q5.c_2, o0.a_2, z5.c_2
{
    // The scanner argument is not stored: the instance keeps only the producer as target, with
    // kind 1. Surface-request method a() casts the target to SurfaceProducer whatever the kind is.
    constructor(scanner: b5.q_2, producer: SurfaceProducer) : this(producer, 1)

    // Kinds 22, 23 and every other kind read an instance identifier from the first list element.
    // They register it with the object at api.a.b (cast to y5.c_2), paired with a value chosen by
    // kind. Success replies with f0.d_2.K(null), and any Throwable from that step is wrapped by
    // m0.d_2.c, so each call that gets past the argument casts sends exactly one reply.
    override fun c(message: Any?, reply: a2.u_2) {
        when (kind) {
            22 -> {
                val api = target as y5.l_2
                // The message must be a list whose first element is a Long. These casts sit
                // outside the try, so a bad message throws here and no reply is sent.
                val identifier = (message as List<*>)[0] as Long
                val wrapped = try {
                    (api.a.b as y5.c_2).a(identifier, y5.n_2(api))
                    f0.d_2.K(null)
                } catch (th: Throwable) {
                    m0.d_2.c(th)
                }
                reply.i(wrapped)
            }
            23 -> {
                val api = target as y5.l_2
                val args = message as List<*>
                val identifier = args[0] as Long
                // The second list element must be a String. It is passed with api into the new
                // y5.t_2.
                val value = args[1] as String
                val wrapped = try {
                    (api.a.b as y5.c_2).a(identifier, y5.t_2(value, api))
                    f0.d_2.K(null)
                } catch (th: Throwable) {
                    m0.d_2.c(th)
                }
                reply.i(wrapped)
            }
            else -> {
                val api = target as y5.l_2
                val identifier = (message as List<*>)[0] as Long
                val wrapped = try {
                    (api.a.b as y5.c_2).a(identifier, WebStorage.getInstance())
                    f0.d_2.K(null)
                } catch (th: Throwable) {
                    m0.d_2.c(th)
                }
                reply.i(wrapped)
            }
        }
    }

    // For kind 0, runs one camera frame through the scanner held by target and reports the
    // barcodes found. Any other kind forwards the image to the PluginHandler in target, so a chain
    // of wrappers ends at a kind-0 instance. Each early return closes the image. Only the last
    // path, which hands the image to a launched task, leaves it open.
    fun processAnalyzedFrame(image: q1_2) {
        when (kind) {
            0 -> {
                // Width and height are read once up front. Later steps swap them when the frame or
                // the sensor is rotated by 90 or 270 degrees.
                val height: Int = image.g
                val width: Int = image.f
                val scanner = target as b5.q_2
                val barcodeScanner = scanner.j
                // With no barcode scanner object yet, the frame is dropped and closed.
                if (barcodeScanner == null) {
                    image.close()
                    return
                }
                val speed = scanner.q
                val normal = c5.c_2.NORMAL
                // In NORMAL mode, field l works as a busy flag: while it is set, every incoming
                // frame is dropped unread.
                if (speed == normal && scanner.l) {
                    image.close()
                    return
                }
                // Sets the flag and clears it on the main looper after scanner.r milliseconds, so
                // at most about one frame per interval is decoded. For example, r = 500 lets
                // roughly two frames a second through.
                if (speed == normal) {
                    scanner.l = true
                    Handler(Looper.getMainLooper()).postDelayed({
                        scanner.l = false
                    }, scanner.r)
                }

                @Suppress("UNCHECKED_CAST")
                val barcodes: List<n3.o_2> = try {
                    // A decoding failure is reported through scanner.d with the localized message
                    // (falling back to toString). The frame is then closed and nothing else is
                    // sent.
                    barcodeScanner.i0(image, scanner.p) as List<n3.o_2>
                } catch (exception: Exception) {
                    scanner.d.g(exception.localizedMessage ?: exception.toString())
                    image.close()
                    return
                }

                // NO_DUPLICATES mode drops a frame whose set of raw values equals the set last
                // remembered in scanner.k.
                if (scanner.q == c5.c_2.NO_DUPLICATES) {
                    val rawValues = ArrayList<Any?>(barcodes.size)
                    for (barcode in barcodes) {
                        rawValues.add(barcode.a)
                    }

                    // Raw values in natural order, so the same set of codes compares equal
                    val sortedValues: List<Any?> = if (rawValues.size <= 1) {
                        rawValues.toList()
                    } else {
                        val values = rawValues.toArray(arrayOfNulls<Comparable<*>>(0))
                        if (values.size > 1) {
                            Arrays.sort(values)
                        }
                        values.asList()
                    }

                    // List equality is element-wise. A frame reading B,A after one reading A,B
                    // sorts to A,B as well, matches scanner.k and is dropped.
                    if (sortedValues == scanner.k) {
                        image.close()
                        return
                    }
                    // An empty result never overwrites scanner.k. After a frame with no codes, the
                    // previously reported set is still suppressed if it comes back.
                    if (sortedValues.isNotEmpty()) {
                        scanner.k = sortedValues
                    }
                }

                val barcodeMaps = ArrayList<Any?>()

                barcodeLoop@ for (barcode in barcodes) {
                    // scanner.o holds the scan window as four fractions of the frame in Rect
                    // order: left, top, right, bottom. When it is null, every barcode is reported
                    // without filtering.
                    val scanWindow = scanner.o
                    if (scanWindow == null) {
                        barcodeMaps.add(a.a_2.y(barcode))
                        continue
                    }
                    @Suppress("UNCHECKED_CAST")
                    val corners = a.a_2.x(barcode) as List<n3.q_2>
                    // With a window set, a barcode that has no corner points cannot be placed and
                    // is skipped.
                    if (corners.isEmpty()) {
                        continue
                    }
                    try {
                        val rotation = image.e.d()
                        // Fractions are scaled to the frame as seen after rotation. At rotation
                        // 90, a 640x480 frame uses scaleX 480 and scaleY 640, so window
                        // 0.25,0.25,0.75,0.75 becomes Rect(120, 160, 360, 480).
                        val scaleX: Int = if (rotation % 180 == 0) width else height
                        val scaleY: Int = if (rotation % 180 == 0) height else width
                        val rect = Rect(
                            ((scanWindow[0] as Number).toFloat() * scaleX).roundToInt(),
                            ((scanWindow[1] as Number).toFloat() * scaleY).roundToInt(),
                            ((scanWindow[2] as Number).toFloat() * scaleX).roundToInt(),
                            ((scanWindow[3] as Number).toFloat() * scaleY).roundToInt()
                        )
                        // Only barcodes lying fully inside the scan window are reported
                        for (corner in corners) {
                            // Rect.contains counts the right and bottom edges as outside. A corner
                            // exactly at x == right drops the whole barcode, and the first corner
                            // outside ends the check.
                            if (!rect.contains(corner.a.roundToInt(), corner.b.roundToInt())) {
                                continue@barcodeLoop
                            }
                        }
                    } catch (iae: IllegalArgumentException) {
                        // An IllegalArgumentException while building the rectangle, for example
                        // roundToInt on a NaN fraction, skips only this barcode.
                        continue
                    }
                    barcodeMaps.add(a.a_2.y(barcode))
                }

                // Nothing left after filtering: the frame is closed without a callback, so
                // listeners only receive frames that have results.
                if (barcodeMaps.isEmpty()) {
                    image.close()
                    return
                }

                // Reported dimensions follow the sensor rotation from the camera info in
                // scanner.g, taken as 0 when there is none. At rotation 90, a 640x480 frame is
                // reported as 480 wide and 640 high.
                val cameraInfo = scanner.g?.a()
                val sensorRotation = if (cameraInfo != null) (cameraInfo as a1_2).a() else 0
                val portrait = sensorRotation % 180 == 0
                // When scanner.s is false, results go out through scanner.c with null in the image
                // slot, and the frame is closed here.
                if (!scanner.s) {
                    scanner.c.c(barcodeMaps, null, if (portrait) width else height, if (portrait) height else width)
                    image.close()
                    return
                }

                // Otherwise the image, scanner and results are passed to b5.o_2, launched through
                // w6.u_2 with d7.e_2.c. This path does not close the image itself.
                w6.u_2.h(w6.u_2.a(d7.e_2.c), b5.o_2(image, scanner, barcodeMaps, null))
            }
            else -> {
                // Delegates to the wrapped handler, which applies its own kind to the same image.
                val handler = target as PluginHandler
                handler.processAnalyzedFrame(image)
            }
        }
    }

    // Receives the completer of a future being set up, stores it or hands it on according to kind,
    // and returns a label string.
    override fun r(completer: c1.i_2): Any {
        when (kind) {
            2 -> {
                val listener = target as c0.f_2
                // The completer is only kept in listener.c. Nothing is completed here.
                listener.c = completer
                return "RequestCompleteListener[$listener]"
            }
            3 -> {
                val cameraX = target as f0.x_2
                cameraX.n.e()
                val repository: j0_2 = cameraX.a_4
                // Under the repository lock: with no cameras in b, it returns the pending future
                // in d, or the constant o0.k_2.c when there is none. Otherwise it creates the
                // future at most once, copies all cameras into c, releases each one with a kind-18
                // b5.d_2 callback, and clears b.
                val future: m3.a_2 = synchronized(repository.a_4) {
                    if (repository.b.isEmpty()) {
                        repository.d ?: o0.k_2.c
                    } else {
                        var deinitFuture = repository.d
                        if (deinitFuture == null) {
                            // The kind-8 handler stores this future's completer in repository.e.
                            // Repeated shutdowns while one is pending therefore share the same
                            // future held in d.
                            deinitFuture = android.support.v4.media.b_2.o(PluginHandler(repository, 8))
                            repository.d = deinitFuture
                        }
                        repository.c.addAll(repository.b.values)
                        for (camera in repository.b.values) {
                            camera.release().a(b5.d_2(repository, 18, camera), n0.g_2.k())
                        }
                        repository.b.clear()
                        deinitFuture
                    }
                }
                // When the repository future finishes, a kind-10 b5.d_2 holding this completer
                // runs on executor cameraX.d.
                future.a(b5.d_2(cameraX, 10, completer), cameraX.d)
                return "CameraX shutdownInternal"
            }
            8 -> {
                val repository = target as j0_2
                synchronized(repository.a_4) {
                    // Written under the same lock that guards d, b and c in kind 3, so the
                    // completer and the future it belongs to are published together.
                    repository.e = completer
                }
                return "CameraRepository-deinit"
            }
            16 -> {
                val settable = target as t0.k_2
                settable.p = completer
                return "SettableFuture hashCode: ${settable.hashCode()}"
            }
            17 -> {
                val output = target as t0.m
                output.l = completer
                return "SurfaceOutputImpl close future complete"
            }
            else -> {
                val availability = target as f0.f1_2
                (availability.g as Executor).execute(t0.b_2(availability, 8, completer))
                return "FetchData for CameraAvailability"
            }
        }
    }

    // The result of function.g is cast to m3.a_2, so g must return that type for every input or
    // this throws.
    override fun apply(input: Any?): m3.a_2 {
        val function = target as b5.k_2
        return function.g(input) as m3.a_2
    }

    // The key is ignored. Every lookup returns the same target object.
    override fun e(key: x7.b_2): Any {
        return target as x7.c_2
    }

    // Called with an image reader. Kind 5 counts the call under the pipeline lock and then passes
    // the reader to pipeline.f. Kind 7 acquires and discards one image. Any other kind hands the
    // latest image to zslControl.c.H.
    override fun d(reader: g1_2) {
        when (kind) {
            5 -> {
                val pipeline = target as h1_2
                synchronized(pipeline.a_4) {
                    // The increment happens under a_4, and pipeline.f is called only after the
                    // lock is released.
                    pipeline.c++
                }
                pipeline.f(reader)
            }
            7 -> {
                try {
                    // Kind 7 only discards images. An IllegalStateException while acquiring is
                    // ignored because there is no image to clean up.
                    val image = reader.acquireLatestImage()
                    if (image != null) {
                        e8.a_2.f()
                        a.a_2.W("CaptureNode", "Discarding ImageProxy which was inadvertently acquired: $image")
                        image.close()
                    }
                } catch (ignored: IllegalStateException) {
                }
            }
            else -> {
                // A failed acquire is logged and the frame is skipped, so H only ever receives
                // non-null images.
                val zslControl = target as a2_2
                try {
                    val image = reader.acquireLatestImage()
                    if (image != null) {
                        zslControl.c.H(image)
                    }
                } catch (e: IllegalStateException) {
                    a.a_2.r("ZslControlImpl", "Failed to acquire latest image IllegalStateException = " + e.message)
                }
            }
        }
    }

    // Sizes the producer to the requested resolution, registers a kind-3 a0.e_2 callback wrapping
    // the request, and provides the producer's surface with a b5.m callback. Each call creates a
    // new single-thread executor.
    override fun a(request: x1_2) {
        val producer = target as SurfaceProducer
        producer.setCallback(a0.e_2(request, 3))
        val size = request.b
        producer.setSize(size.width, size.height)
        val surface = producer.surface
        request.a(surface, Executors.newSingleThreadExecutor(), b5.m(surface, 0))
    }

    // Turns content committed by an input method into a ClipData payload for the view. When flag
    // bit 1 is set on API 25 or later, permission is requested first and the content-info
    // parcelable is added to the extras. The content's k() value and the extras are set on the
    // builder, and the method returns true only when g0_2.g returns null.
    fun onCommitContent(content: p5.d_2, flags: Int, bundle: Bundle?): Boolean {
        val view = target as q.u_2
        val sdk = Build.VERSION.SDK_INT
        var extras = bundle
        if (sdk >= 25 && (flags and 1) != 0) {
            // If requesting permission throws, the commit is refused with false and nothing is
            // inserted.
            try {
                (content.b as r1.g_2).g()
            } catch (exception: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", exception)
                return false
            }

            val parcelable = (content.b as r1.g_2).q() as Parcelable
            // Copies the caller's bundle so the added extra does not change it. A null bundle
            // becomes a new empty one.
            val bundle2 = if (extras == null) Bundle() else Bundle(extras)
            bundle2.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable)
            extras = bundle2
        }

        val contentInfo = content.b as r1.g_2
        val clip = ClipData(contentInfo.description, ClipData.Item(contentInfo.d()))
        val builder: p1.c_2
        // API 31 and later use j0.b_2. Older versions fill a p1.d_2 directly. Both get the same
        // clip and the value 2.
        if (sdk >= 31) {
            builder = j0.b_2(clip, 2)
        } else {
            val compatBuilder = p1.d_2()
            builder = compatBuilder
            compatBuilder.b = clip
            compatBuilder.c = 2
        }
        builder.h(contentInfo.k())
        builder.setExtras(extras)
        return g0_2.g(view, builder.build()) == null
    }

    // Reply handler. Kind 13 reads the handled flag from a JSON reply and passes it to the b5.x_2
    // inside the outer handler's target. Other kinds treat an error list or a non-list reply as a
    // failed strong-reference removal for the target's identifier and log it.
    override fun i(obj: Any?) {
        when (kind) {
            13 -> {
                val outer = target as PluginHandler
                // A null reply, or one without a readable boolean named handled, counts as not
                // handled. The callback runs in every case.
                var handled = false
                if (obj != null) {
                    try {
                        handled = (obj as JSONObject).getBoolean("handled")
                    } catch (e: JSONException) {
                        Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
                    }
                }
                (outer.target as b5.x_2).e(handled)
            }
            else -> {
                val identifier = (target as y5.g_2).a
                // A list with more than one element carries an error's code, message and details.
                // A shorter list does nothing.
                if (obj is List<*>) {
                    if (obj.size > 1) {
                        val code = obj[0] as String
                        val message = obj[1] as String
                        val details = obj[2] as String?
                        org.slf4j.helpers.j_2.e(y5.a_2(code, message, details))
                        Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $identifier")
                    }
                } else {
                    // Any reply that is not a list, including null, is reported as a channel
                    // failure for the named removeStrongReference channel.
                    org.slf4j.helpers.j_2.e(m0.d_2.b("dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference"))
                    Log.e("PigeonProxyApiRegistrar", "Failed to remove Dart strong reference with identifier: $identifier")
                }
            }
        }
    }

    // True when the view is an instance of any class in the target array. An empty array always
    // gives false.
    override fun b(view: View): Boolean {
        @Suppress("UNCHECKED_CAST")
        val classes = target as Array<Class<*>>
        for (cls in classes) {
            if (cls.isInstance(view)) return true
        }
        return false
    }

    // Kind 9 goes to the audio engine, kind 10 to store review, kind 11 to the initial link, and
    // any other kind to the background session plugin.
    override fun onMethodCall(call: n_2, result: p_2) {
        when (kind) {
            9 -> handleAudioCall(call, result)
            10 -> {
                val review = target as f0.c_2
                // Only openStoreReview is handled here. Any other method name is answered with
                // result.a().
                if (call.a == "openStoreReview") {
                    val installSource = call.a("installSource") as String?
                    val activity = review.b as Activity
                    // A finishing or destroyed activity cannot launch anything, so the reply is
                    // the f0.c_2.o map with unknown, none and false.
                    if (activity.isFinishing || activity.isDestroyed) {
                        result.c(f0.c_2.o("unknown", "none", false))
                        return
                    }
                    val packageName = activity.packageName
                    // The installer package is trimmed and lowercased. A null installer becomes an
                    // empty string, which matches no listed package and falls through to the
                    // device guess.
                    val source = installSource?.trim()?.lowercase(Locale.ROOT) ?: ""
                    val store = when (source) {
                        "com.huawei.appmarket" -> "huawei"
                        "com.heytap.market" -> "oppo"
                        "com.xiaomi.market" -> "xiaomi"
                        "com.bbk.appstore" -> "vivo"
                        "com.oppo.market" -> "oppo"
                        "com.hihonor.appmarket" -> "honor"
                        else -> {
                            // Unknown installer: guess the store from the device maker
                            val manufacturer = (Build.MANUFACTURER ?: "").trim().lowercase(Locale.ROOT)
                            val brand = (Build.BRAND ?: "").trim().lowercase(Locale.ROOT)
                            // Manufacturer and brand are joined with a space so that one contains
                            // check covers both.
                            val fingerprint = "$manufacturer $brand"
                            // Conditions are tried top to bottom and the first match wins, so a
                            // fingerprint matching two groups takes the earlier label. Nothing
                            // matching gives generic.
                            when {
                                fingerprint.contains("honor") -> "honor"
                                fingerprint.contains("huawei") -> "huawei"
                                fingerprint.contains("oppo") || fingerprint.contains("oneplus") || fingerprint.contains("realme") -> "oppo"
                                fingerprint.contains("vivo") || fingerprint.contains("iqoo") -> "vivo"
                                fingerprint.contains("xiaomi") || fingerprint.contains("redmi") || fingerprint.contains("poco") || fingerprint.contains("blackshark") -> "xiaomi"
                                else -> "generic"
                            }
                        }
                    }
                    // Each store branch below sets mo. review.i supplies the fallback map whenever
                    // no store page can be opened.
                    var mo: Map<*, *>? = null
                    when (store) {
                        "oppo" -> {
                            val oppoMarketPackages = arrayOf("com.heytap.market", "com.oppo.market")

                            var oppoPkg: String? = null
                            // Takes the first listed market package for which review.g returns
                            // non-null. That value is then compared as a version number.
                            for (pkg in oppoMarketPackages) {
                                if (review.g(pkg) != null) {
                                    oppoPkg = pkg
                                    break
                                }
                            }

                            val versionCode = if (oppoPkg != null) review.g(oppoPkg) else null
                            // The in-store dialog is tried only when that value is at least 84000.
                            // Otherwise the branch goes straight to the detail-page attempts.
                            if (oppoPkg != null && versionCode != null && versionCode >= 84000L) {
                                val oppoIntent = Intent("android.intent.action.VIEW", Uri.parse("oaps://mk/developer/comment?pkg=$packageName"))
                                oppoIntent.setPackage(oppoPkg)
                                if (!activity.isFinishing && !activity.isDestroyed) {
                                    // review.a decides whether the intent may be started. A
                                    // Throwable while starting it is logged and counts as not
                                    // launched.
                                    val launched = try {
                                        if (review.a(oppoIntent)) {
                                            activity.startActivityForResult(oppoIntent, 4203)
                                            true
                                        } else {
                                            false
                                        }
                                    } catch (throwable: Throwable) {
                                        Log.w("AndroidStoreReview", "failed to startForResult ${oppoIntent.action}: ${throwable.message}")
                                        false
                                    }
                                    if (launched) {
                                        // review.a_4 is set only after a successful launch. mo is
                                        // filled, so the detail-page attempts below are skipped.
                                        review.a_4 = true
                                        mo = f0.c_2.o("oppo", "native_dialog", true)
                                    }
                                }
                            }
                            // Without the dialog, the detail URIs are tried in order and || stops
                            // at the first one review.q accepts. The last attempt uses oppoPkg,
                            // which is null when no market package was found.
                            if (mo == null) {
                                mo = if (review.q("market://details?id=$packageName", "com.heytap.market") ||
                                    review.q("market://details?id=$packageName", "com.oppo.market") ||
                                    review.q("oppomarket://details?packagename=$packageName", oppoPkg)) {
                                    f0.c_2.o("oppo", "store_detail", true)
                                } else review.i(packageName, "oppo")
                            }
                        }
                        "xiaomi" -> {
                            val xiaomiUrl = "https://app.mi.com/details?id=$packageName"
                            // First tries the web detail URL inside the store package, then with a
                            // null package, which is reported as web_fallback. If both fail,
                            // review.i gives the fallback.
                            mo = if (review.q(xiaomiUrl, "com.xiaomi.market")) {
                                f0.c_2.o("xiaomi", "store_detail", true)
                            } else if (review.q(xiaomiUrl, null)) {
                                f0.c_2.o("xiaomi", "web_fallback", true)
                            } else review.i(packageName, "xiaomi")
                        }
                        "huawei" -> mo = review.j(packageName)
                        "vivo" -> {
                            // Tries the comment page first, then two detail URIs, and only then
                            // the generic fallback. Each success is reported with its own mode
                            // label.
                            mo = if (review.q("market://details?id=$packageName&th_name=need_comment", "com.bbk.appstore")) {
                                f0.c_2.o("vivo", "comment_page", true)
                            } else if (review.q("market://details?id=$packageName", "com.bbk.appstore") ||
                                review.q("vivomarket://details?id=$packageName", "com.bbk.appstore")) {
                                f0.c_2.o("vivo", "store_detail", true)
                            } else review.i(packageName, "vivo")
                        }
                        "honor" -> {
                            mo = if (review.q("honormarket://details?id=$packageName", "com.hihonor.appmarket") ||
                                review.q("market://details?id=$packageName", "com.hihonor.appmarket")) {
                                f0.c_2.o("honor", "store_detail", true)
                            } else if (review.g("com.huawei.appmarket") != null) {
                                review.j(packageName)
                            } else review.i(packageName, "honor")
                        }
                        else -> mo = review.i(packageName, "generic")
                    }
                    // Every path through openStoreReview ends in exactly one reply.
                    result.c(mo)
                } else {
                    result.a()
                }
            }
            11 -> {
                val mainActivity = target as MainActivity
                // Returns the pending link once and clears it, so a second call returns null until
                // pendingInitialLink is set again. It also sets initialLinkRequested.
                if (call.a == "getInitialLink") {
                    mainActivity.initialLinkRequested = true
                    val url: String? = mainActivity.pendingInitialLink
                    mainActivity.pendingInitialLink = null
                    result.c(url)
                } else {
                    result.a()
                }
            }
            else -> {
                val plugin = target as MobileBackgroundSessionPlugin
                // After disposal, every method fails with the disposed error before the method
                // name is read.
                if (plugin.disposed) {
                    result.b("disposed", "MobileBackgroundSessionPlugin was disposed.", null)
                } else {
                    when (call.a) {
                        "beginShortBackgroundGrace" -> {
                            // beginShortBackgroundGrace, endShortBackgroundGrace and
                            // reactivateAudioSession only reply, with null, null and true. They
                            // change no state.
                            result.c(null)
                        }
                        "updateNotification" -> {
                            val args = call.b as? Map<*, *>
                            val leaseId = (args?.get("sessionLeaseId") as? String)?.trim() ?: ""
                            val title = (args?.get("title") as? String)?.takeUnless { it.isBlank() }
                            val body = (args?.get("body") as? String)?.takeUnless { it.isBlank() }
                            val isWarning = args?.get("isWarning") as? Boolean ?: false
                            val endLabel = args?.get("endActionLabel") as? String
                            // A blank lease id, title or body skips the update silently. The reply
                            // is null either way.
                            if (leaseId.isNotEmpty() && title != null && body != null) {
                                val context = plugin.context
                                var updated = false
                                synchronized(InterviewBackgroundService.lock) {
                                    // Only the active session holding the same lease may change
                                    // the shared notification text, so a stale lease leaves it
                                    // alone. A blank end label keeps the previous one.
                                    if (InterviewBackgroundService.active && InterviewBackgroundService.sessionLeaseId == leaseId) {
                                        InterviewBackgroundService.notificationTitle = title
                                        InterviewBackgroundService.notificationBody = body
                                        InterviewBackgroundService.isWarning = isWarning
                                        if (endLabel != null && !endLabel.isBlank()) {
                                            InterviewBackgroundService.endActionLabel = endLabel
                                        }
                                        updated = true
                                    }
                                }
                                // The notification is reposted outside the lock with id 41001. It
                                // goes through the running service only while that service is
                                // foreground, or through the plugin context when no service
                                // exists, and both routes require z_2.l to be true.
                                if (updated) {
                                    val service = InterviewBackgroundService.instance
                                    if (service != null) {
                                        if (service.isForeground && io.flutter.view.z_2.l(service)) {
                                            try {
                                                e1.w_2(service).a(41001, io.flutter.view.z_2.b(service))
                                            } catch (ignored: Throwable) {
                                                // Refreshing the ongoing notification is best effort
                                            }
                                        }
                                    } else if (io.flutter.view.z_2.l(context)) {
                                        try {
                                            e1.w_2(context).a(41001, io.flutter.view.z_2.b(context))
                                        } catch (ignored: Throwable) {
                                            // Refreshing the ongoing notification is best effort
                                        }
                                    }
                                }
                            }
                            result.c(null)
                        }
                        "reactivateAudioSession" -> {
                            result.c(true)
                        }
                        "stop" -> {
                            val args = call.b as? Map<*, *>
                            // A blank or missing lease id becomes null and stops unconditionally,
                            // as does a plugin that holds no lease. A different lease id leaves
                            // the session running, and the reply is null in every case.
                            val leaseId = (args?.get("sessionLeaseId") as? String)?.trim()?.takeIf { it.isNotEmpty() }
                            val current = plugin.sessionLeaseId
                            if (leaseId == null || current == null || current == leaseId) {
                                plugin.sessionLeaseId = null
                                // z_2.q receives the requested lease id, which may be null, along
                                // with the context.
                                io.flutter.view.z_2.q(plugin.context, leaseId)
                            }
                            result.c(null)
                        }
                        "start" -> {
                            val args = call.b as? Map<*, *>
                            val leaseId = (args?.get("sessionLeaseId") as? String)?.trim() ?: ""
                            // start requires a non-blank lease id and rejects the call before
                            // touching any state.
                            if (leaseId.isEmpty()) {
                                result.b("invalid_arguments", "sessionLeaseId is required.", null)
                                return
                            }
                            // A blank or missing title, body or end label falls back to a built-in
                            // default string.
                            val title = (args?.get("title") as? String)?.takeUnless { it.isBlank() }
                                ?: "\u9762\u8bd5\u5927\u5e08 \u00b7 \u540e\u53f0\u5f55\u97f3\u8fdb\u884c\u4e2d"
                            val body = (args?.get("body") as? String)?.takeUnless { it.isBlank() }
                                ?: "\u5b9e\u65f6\u8f6c\u5199\u4e0e\u8ba1\u8d39\u8fdb\u884c\u4e2d\uff0c\u70b9\u51fb\u8fd4\u56de\u6216\u7ed3\u675f"
                            val endLabel = (args?.get("endActionLabel") as? String)?.takeUnless { it.isBlank() }
                                ?: "\u7ed3\u675f\u9762\u8bd5"
                            val requiresMicrophone = args?.get("requiresMicrophone") as? Boolean ?: false
                            val notificationsGranted = io.flutter.view.z_2.l(plugin.context)
                            // Each accepted start bumps the generation before any other check, so
                            // even a failed or microphone-free start supersedes the previous one.
                            // For example, generation 3 becomes 4 and 4 is returned.
                            val nextGeneration = plugin.generation + 1L
                            plugin.generation = nextGeneration
                            plugin.sessionLeaseId = leaseId
                            // Without the microphone requirement, no service is started. The reply
                            // reports active false with a null error code, while the plugin still
                            // keeps the lease.
                            if (!requiresMicrophone) {
                                result.c(
                                    mapOf(
                                        "active" to false,
                                        "generation" to nextGeneration,
                                        "notificationPermissionGranted" to notificationsGranted,
                                        "errorCode" to null
                                    )
                                )
                                return
                            }
                            val context = plugin.context
                            val errorCode: String?
                            if (android.support.v4.media.b_2.d(context, "android.permission.RECORD_AUDIO") == 0) {
                                io.flutter.view.z_2.i(context)
                                // The lease, generation and notification text are published under
                                // the service lock before the service is refreshed or started.
                                // isWarning is reset to false.
                                synchronized(InterviewBackgroundService.lock) {
                                    InterviewBackgroundService.active = true
                                    InterviewBackgroundService.sessionLeaseId = leaseId
                                    InterviewBackgroundService.generation = nextGeneration
                                    InterviewBackgroundService.notificationTitle = title
                                    InterviewBackgroundService.notificationBody = body
                                    InterviewBackgroundService.endActionLabel = endLabel
                                    InterviewBackgroundService.isWarning = false
                                }
                                val service = InterviewBackgroundService.instance
                                // With an instance present, no new intent is sent and the call
                                // counts as a success even when the notification refresh is
                                // skipped.
                                if (service != null) {
                                    // Service already running: only refresh its notification
                                    if (service.isForeground && io.flutter.view.z_2.l(service)) {
                                        try {
                                            e1.w_2(service).a(41001, io.flutter.view.z_2.b(service))
                                        } catch (ignored: Throwable) {
                                        }
                                    }
                                    errorCode = null
                                } else {
                                    // With no instance, the service is started with an intent
                                    // carrying the lease id and generation. starting is set under
                                    // the lock first.
                                    val intent = Intent(context, InterviewBackgroundService::class.java)
                                    intent.action = "com.velnenex.mianshidashi.action.BG_INTERVIEW_START"
                                    intent.putExtra("session_lease_id", leaseId)
                                    intent.putExtra("generation", nextGeneration)
                                    errorCode = try {
                                        synchronized(InterviewBackgroundService.lock) {
                                            InterviewBackgroundService.starting = true
                                        }
                                        if (Build.VERSION.SDK_INT >= 26) {
                                            e1.o_2.r(context, intent)
                                        } else {
                                            context.startService(intent)
                                        }
                                        null
                                    } catch (e: Throwable) {
                                        // A failed start rolls back active and starting. The
                                        // shared lease is cleared only if it is still this call's
                                        // lease, since another start may have replaced it.
                                        synchronized(InterviewBackgroundService.lock) {
                                            InterviewBackgroundService.active = false
                                            InterviewBackgroundService.starting = false
                                            if (InterviewBackgroundService.sessionLeaseId == leaseId) {
                                                InterviewBackgroundService.sessionLeaseId = null
                                            }
                                        }
                                        // Checked before IllegalStateException, which it extends,
                                        // so on API 31 and later it gets its own code instead of
                                        // fgs_illegal_state.
                                        val code = if (Build.VERSION.SDK_INT >= 31 && e is ForegroundServiceStartNotAllowedException) {
                                            "fgs_start_not_allowed"
                                        } else if (e is SecurityException) {
                                            "fgs_security_exception"
                                        } else if (e is IllegalStateException) {
                                            "fgs_illegal_state"
                                        } else {
                                            "fgs_start_failed"
                                        }
                                        Log.w("InterviewBgService", "Failed to start foreground service ($code): ${e.message}")
                                        code
                                    }
                                }
                            } else {
                                errorCode = "microphone_permission_denied"
                            }
                            val active = errorCode == null
                            // On failure, the plugin drops the lease only if it still equals this
                            // call's lease.
                            if (!active && plugin.sessionLeaseId == leaseId) {
                                plugin.sessionLeaseId = null
                            }
                            result.c(
                                mapOf(
                                    "active" to active,
                                    "generation" to nextGeneration,
                                    "notificationPermissionGranted" to notificationsGranted,
                                    "errorCode" to errorCode
                                )
                            )
                        }
                        "endShortBackgroundGrace" -> {
                            result.c(null)
                        }
                        "cancelAlertNotifications" -> {
                            io.flutter.view.z_2.c(plugin.context)
                            result.c(null)
                        }
                        "postAlertNotification" -> {
                            val args = call.b as? Map<*, *>
                            // A missing or blank id falls back to the shared key alert, so all
                            // such alerts map to one notification id and replace each other.
                            val alertId = (args?.get("id") as? String)?.trim()?.takeIf { it.isNotEmpty() } ?: "alert"
                            val title = (args?.get("title") as? String)?.takeUnless { it.isBlank() }
                            // Without a title nothing is posted, but the reply is still null.
                            if (title != null) {
                                val body = (args?.get("body") as? String)?.takeUnless { it.isBlank() } ?: ""
                                val includeEndAction = args?.get("includeEndAction") as? Boolean ?: false
                                val endLabel = args?.get("endActionLabel") as? String
                                val context = plugin.context
                                if (io.flutter.view.z_2.l(context)) {
                                    io.flutter.view.z_2.i(context)
                                    // Each alert id keeps a stable notification id in
                                    // alertNotificationIds. AlertIdAllocator is called only the
                                    // first time an id is seen, so reposting the same id reuses
                                    // its slot.
                                    val notificationId = (InterviewBackgroundService.alertNotificationIds
                                        .computeIfAbsent(alertId, AlertIdAllocator(0)::allocate) as Number).toInt()
                                    val builder = e1.n_2(context, "interview_background_alerts")
                                    builder.q.icon = R.drawable.ic_stat_interview_mic
                                    builder.e = e1.n_2.b(title)
                                    builder.f = e1.n_2.b(body)
                                    val style = a2.u_2(5)
                                    style.c = e1.n_2.b(body)
                                    builder.d(style)
                                    builder.h = 1
                                    builder.k = "status"
                                    builder.m = 1
                                    builder.c(16)
                                    val intent = Intent(context, MainActivity::class.java)
                                    intent.flags = 603979776
                                    // The notification id is also the request code, giving each
                                    // alert its own pending intent.
                                    val contentIntent = PendingIntent.getActivity(context, notificationId, intent, 201326592)
                                    builder.g = contentIntent
                                    if (includeEndAction) {
                                        val label = endLabel?.takeUnless { it.isBlank() } ?: InterviewBackgroundService.endActionLabel
                                        // The end action uses request code notificationId + 1000,
                                        // so id 7 gives 1007 and does not share the content
                                        // intent's code.
                                        val endIntent = io.flutter.view.z_2.h(context, notificationId + 1000)
                                        builder.b.add(e1.m(label, endIntent))
                                    }
                                    // Posting failures are logged and swallowed, with a separate
                                    // message for SecurityException. The reply below is sent
                                    // regardless.
                                    try {
                                        e1.w_2(context).a(notificationId, builder.a())
                                    } catch (e: SecurityException) {
                                        Log.w("InterviewBgService", "Notification permission denied when posting alert: " + e.message)
                                    } catch (e: Throwable) {
                                        Log.w("InterviewBgService", "Failed to post alert notification: " + e.message)
                                    }
                                }
                            }
                            result.c(null)
                        }
                        else -> result.a()
                    }
                }
            }
        }
    }

    // Serves the audio engine channel. After the disposed check, every method runs inside one try:
    // AudioPluginException becomes an error reply with its code, message and recoverable flag, and
    // any other Throwable becomes native_error.
    private fun handleAudioCall(call: n_2, result: p_2) {
        val plugin = target as MockInterviewAudioPlugin
        val engine = plugin.engine
        if (plugin.disposed) {
            result.b("disposed", "Mock interview audio was disposed.", null)
            return
        }
        try {
            when (call.a) {
                "checkSupport" -> result.c(AudioEngine.checkSupport())
                "enqueue" -> {
                    val args = MockInterviewAudioPlugin.arguments(call)
                    val generation = MockInterviewAudioPlugin.generationOf(args)
                    // enqueue and interrupt need a running engine. A null plugin generation throws
                    // not_started, and AudioLeases.checkGeneration compares the caller's
                    // generation with the current one before the engine is touched.
                    val current = plugin.generation
                        ?: throw AudioPluginException("not_started", "The Android audio engine is not running.", false)
                    AudioLeases.checkGeneration(generation, current)
                    val response = engine.enqueue(
                        generation,
                        args["responseId"] as? String,
                        MockInterviewAudioPlugin.pcmBytes(args["pcm"]),
                        args["isFinal"] as? Boolean ?: false
                    )
                    result.c(response)
                }
                "stop" -> {
                    val leaseId = AudioLeases.normalizeLeaseId(MockInterviewAudioPlugin.arguments(call)["clientLeaseId"] as? String)
                    // stop acts only when the normalized lease matches the plugin's. A different
                    // lease leaves the engine running, and the reply is null either way.
                    if (plugin.clientLeaseId == leaseId) {
                        engine.stop()
                        plugin.generation = null
                        plugin.clientLeaseId = null
                    }
                    result.c(null)
                }
                "start" -> {
                    val args = MockInterviewAudioPlugin.arguments(call)
                    val leaseId = AudioLeases.normalizeLeaseId(args["clientLeaseId"] as? String)
                    // start takes over from any current lease by stopping the engine first. The
                    // new generation must come back as a Long, or the cast throws into the
                    // native_error reply.
                    if (plugin.clientLeaseId != null) {
                        engine.stop()
                        plugin.generation = null
                    }
                    val started = engine.start()
                    plugin.generation = started["generation"] as Long
                    plugin.clientLeaseId = leaseId
                    result.c(started)
                }
                "interrupt" -> {
                    val args = MockInterviewAudioPlugin.arguments(call)
                    val generation = MockInterviewAudioPlugin.generationOf(args)
                    val current = plugin.generation
                        ?: throw AudioPluginException("not_started", "The Android audio engine is not running.", false)
                    AudioLeases.checkGeneration(generation, current)
                    engine.interrupt(args["responseId"] as? String, generation)
                    result.c(null)
                }
                "checkPermission" -> {
                    val status = engine.permissionStatus()
                    result.c(mapOf("status" to status))
                }
                "requestPermission" -> plugin.requestPermission(result)
                "dispose" -> {
                    val leaseId = AudioLeases.normalizeLeaseId(MockInterviewAudioPlugin.arguments(call)["clientLeaseId"] as? String)
                    // dispose follows the same lease rule as stop but calls engine.dispose, then
                    // clears the generation and the lease.
                    if (plugin.clientLeaseId == leaseId) {
                        engine.dispose()
                        plugin.generation = null
                        plugin.clientLeaseId = null
                    }
                    result.c(null)
                }
                else -> result.a()
            }
        } catch (e: AudioPluginException) {
            // Error details always include recoverable, so callers can tell retryable failures
            // from fatal ones.
            result.b(e.code, e.errorMessage, mapOf("recoverable" to e.recoverable))
        } catch (th: Throwable) {
            val message = th.message ?: "Android audio operation failed."
            result.b("native_error", message, null)
        }
    }
}

/*
 * Gathers unrelated static helpers that share a few lazily filled static caches. One group
 * registers the webview_flutter_android pigeon message channels. Another builds a camera adapter
 * from the providers held in cameraDeps and dry-runs a use-case setup, so cameraDeps must be
 * assigned first. Tracing helpers use p2.a_2 on API 29 and above; below that they resolve Trace
 * methods by reflection once and share traceTag, which only isTraceEnabled loads. The remaining
 * methods cover main-thread dispatch, view alpha and flags, bitmap orientation, JSON results,
 * streams, parcels and the binomial counting that getRssValue builds on.
 */
package app.support;

import a2.u_2;
import a2.z_2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Trace;
import android.util.Log;
import android.util.Range;
import android.view.View;
import android.webkit.WebView;

import app.webview.c0_2;
import app.webview.i0_2;

import com.alibaba.fastjson2.JSONObject;

import f0.a0_2;
import f0.f1_2;

import f6.j_2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import l0.b0_2;
import l0.d0_2;
import l0.d2_2;
import l0.e2_2;
import l0.g2_2;
import l0.i2_2;
import l0.j0_2;
import l0.k1_2;
import l0.m1_2;
import l0.r2_2;
import l0.v_2;
import l0.y_2;

import u5.l_2;

import unnamed.h_2;

public abstract class AppUtils
implements s1.g_2 {
    /**
     * Both channels share the codec read from c6.e_2.b, and the c6.d_2 index (0 or 1) tells the
     * handler which call it serves; a null messageApi gives each channel null instead of a
     * handler.
     */
    public static void setUpInstanceManager(u5.f_2 binaryMessenger, c6.c_2 messageApi) {
        e6.f_2 codecHolder;
        r6.g_2.e(binaryMessenger, "binaryMessenger");
        z_2 removeChannel = new z_2(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.removeStrongReference", (l_2)(codecHolder = c6.e_2.b).getValue(), null);
        if (messageApi != null) {
            removeChannel.A(new c6.d_2(messageApi, 0));
        } else {
            removeChannel.A(null);
        }
        z_2 clearChannel = new z_2(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.PigeonInternalInstanceManager.clear", (l_2)codecHolder.getValue(), null);
        if (messageApi != null) {
            clearChannel.A(new c6.d_2(messageApi, 1));
            return;
        }
        clearChannel.A(null);
    }

    public static void setUpWebChromeClient(u5.f_2 binaryMessenger, c6.l_2 channelApi) {
        r6.g_2.e(binaryMessenger, "binaryMessenger");
        i0_2 registrar;
        l_2 codec;
        // The codec comes from the api's registrar when there is one, else a fresh h_2(1), so all
        // six channels below always use the same codec.
        if (channelApi != null && (registrar = channelApi.a) != null) {
            codec = registrar.c();
        } else {
            codec = new h_2(1);
        }
        z_2 constructorChannel = new z_2(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.pigeon_defaultConstructor", codec, null);
        if (channelApi != null) {
            // Each channel gets a c0_2 with its own index from 0 to 5 in declaration order; with a
            // null channelApi every channel receives null instead.
            constructorChannel.A(new c0_2(channelApi, 0));
        } else {
            constructorChannel.A(null);
        }
        z_2 fileChooserChannel = new z_2(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnShowFileChooser", codec, null);
        if (channelApi != null) {
            fileChooserChannel.A(new c0_2(channelApi, 1));
        } else {
            fileChooserChannel.A(null);
        }
        z_2 consoleMessageChannel = new z_2(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnConsoleMessage", codec, null);
        if (channelApi != null) {
            consoleMessageChannel.A(new c0_2(channelApi, 2));
        } else {
            consoleMessageChannel.A(null);
        }
        z_2 jsAlertChannel = new z_2(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnJsAlert", codec, null);
        if (channelApi != null) {
            jsAlertChannel.A(new c0_2(channelApi, 3));
        } else {
            jsAlertChannel.A(null);
        }
        z_2 jsConfirmChannel = new z_2(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnJsConfirm", codec, null);
        if (channelApi != null) {
            jsConfirmChannel.A(new c0_2(channelApi, 4));
        } else {
            jsConfirmChannel.A(null);
        }
        z_2 jsPromptChannel = new z_2(binaryMessenger, "dev.flutter.pigeon.webview_flutter_android.WebChromeClient.setSynchronousReturnValueForOnJsPrompt", codec, null);
        if (channelApi != null) {
            jsPromptChannel.A(new c0_2(channelApi, 5));
            return;
        }
        jsPromptChannel.A(null);
    }

    /**
     * Builds a throwaway p0.f_2 adapter for the camera whose id cameraInfo reports, copies the
     * session's effects and frame-rate range into it, and asks it to resolve the combined use
     * cases; success is signalled only by not throwing.
     */
    public static final void simulateAddUseCases(b0_2 cameraInfo, f1_2 sessionConfig, h0.c_2 featureGroup) throws p0.d_2 {
        z_2 provider = cameraDeps;
        // cameraDeps supplies the camera lookup (field a) and the adapter's dependencies (fields
        // b, c, d), so nothing can proceed before it is assigned.
        if (provider == null) {
            throw new IllegalStateException("mCameraUseCaseAdapterProvider must be initialized first!");
        }
        String cameraId = cameraInfo.b();
        r6.g_2.d(cameraId, "getCameraId(...)");
        d0_2 camera = ((j0_2)provider.a).b(cameraId);
        l0.c_2 adapterCameraInfo = new l0.c_2(camera.p(), y_2.a);
        a0_2 defaultConfig = a0_2.d;
        p0.f_2 adapter = new p0.f_2(camera, null, adapterCameraInfo, null, defaultConfig, defaultConfig, (d0.a_2)provider.b, (u_2)provider.d, (r2_2)provider.c);
        synchronized (adapter.k) {
        }
        List effects = (List)sessionConfig.b;
        synchronized (adapter.k) {
            // Every write to adapter state happens under the adapter's own lock object k.
            adapter.h = effects;
        }
        synchronized (adapter.k) {
        }
        Range frameRateRange = (Range)sessionConfig.e;
        synchronized (adapter.k) {
            adapter.i = frameRateRange;
        }
        Collection useCases = (List)sessionConfig.d;
        android.support.v4.media.b_2.i("CameraUseCaseAdapter", "simulateAddUseCases: appUseCasesToAdd = " + useCases + ", featureGroup = " + featureGroup);
        p0.b_2 result;
        synchronized (adapter.k) {
            l0.d_2 primaryCamera = adapter.a;
            v_2 cameraConfig = adapter.j;
            primaryCamera.g(cameraConfig);
            l0.d_2 secondaryCamera = adapter.b;
            if (secondaryCamera != null) {
                secondaryCamera.g(cameraConfig);
            }
            // The adapter's existing use cases come first and the requested ones are appended; the
            // LinkedHashSet keeps that order and drops any use case already present.
            LinkedHashSet linkedHashSet = new LinkedHashSet<>(adapter.e);
            linkedHashSet.addAll(useCases);
            HashMap hashMap = p0.f_2.i(linkedHashSet, featureGroup);
            try {
                // The flag passed tells q whether a secondary camera is attached; an
                // IllegalArgumentException from the resolution is rethrown as the checked p0.d_2
                // declared by this method.
                result = adapter.q(linkedHashSet, adapter.b != null);
            } catch (IllegalArgumentException illegalArgumentException) {
                throw new p0.d_2(illegalArgumentException);
            }
            finally {
                // Runs whether or not q throws, so the map built by p0.f_2.i above is always
                // handed to p0.f_2.B once the resolution attempt ends.
                p0.f_2.B(hashMap);
            }
        }
        // The result is only passed to r6.g_2.d and then dropped.
        r6.g_2.d(result, "simulateAddUseCases(...)");
    }

    /**
     * Keeps at most the first 127 characters: a 200-character name comes back as its first 127,
     * while 127 or fewer are returned as the same instance.
     */
    public static String truncateToMaxLength(String string) {
        return string.length() <= 127 ? string : string.substring(0, 127);
    }

    /**
     * Expects an int flag written before the object: 0 yields null without reading further, and
     * any other value makes the creator read the object from the following data.
     */
    public static Object readNullable(Parcel parcel, Parcelable.Creator creator) {
        int n = parcel.readInt();
        if (n != 0) {
            return creator.createFromParcel(parcel);
        }
        return null;
    }

    public static void addSuppressed(Throwable th, Throwable throwable) {
        try {
            r6.g_2.e(th, "<this>");
            r6.g_2.e(throwable, "exception");
            // Throwable.addSuppressed rejects a throwable suppressing itself, so that case returns
            // early.
            if (th == throwable) {
                return;
            }
            Integer n = m6.a_2.a;
            // When m6.a_2.a is set and below 19, the Method held in l6.a_2.a is invoked
            // reflectively, and the suppression is silently skipped if that Method is null;
            // otherwise the direct call is used.
            if (n != null && n.intValue() < 19) {
                Method method = l6.a_2.a;
                if (method != null) {
                    method.invoke(th, throwable);
                    return;
                }
                return;
            }
            th.addSuppressed(throwable);
            return;
        }
        catch (Throwable caught) {
            // Any failure, including a wrapped error from the reflective invoke, escapes unchecked
            // through sneakyThrow.
            throw AppUtils.sneakyThrow(caught);
        }
    }

    /**
     * Returns null for a null bitmap and the same bitmap for orientation values 1, 3, 6 and 8;
     * values 2 and 7 mirror left-right, 4 and 5 mirror top-bottom, each about the bitmap's center,
     * and any other value is logged and returned unchanged.
     */
    public static Bitmap applyExifOrientation(Bitmap bitmap, int n) {
        if (bitmap == null) {
            return null;
        }
        if (n == 1 || n == 3 || n == 6 || n == 8) {
            return bitmap;
        }
        int n2 = bitmap.getWidth();
        int n3 = bitmap.getHeight();
        Matrix matrix = new Matrix();
        float f = (float)n2 / 2.0f;
        float f2 = (float)n3 / 2.0f;
        switch (n) {
            default: {
                Log.e((String)"ImageUtils", (String)("Unknown EXIF orientation: " + n));
                return bitmap;
            }
            case 2: {
                matrix.setScale(-1.0f, 1.0f, f, f2);
                break;
            }
            case 7: {
                matrix.setScale(-1.0f, 1.0f, f, f2);
                break;
            }
            case 4: {
                matrix.setScale(1.0f, -1.0f, f, f2);
                break;
            }
            case 5: {
                matrix.setScale(1.0f, -1.0f, f, f2);
            }
        }
        // The filtered copy replaces the input, whose pixels are recycled whenever a new bitmap
        // came back, so callers must not use the passed bitmap afterwards.
        Bitmap bitmap2 = Bitmap.createBitmap((Bitmap)bitmap, (int)0, (int)0, (int)n2, (int)n3, (Matrix)matrix, (boolean)true);
        if (bitmap2 != bitmap) {
            bitmap.recycle();
        }
        return bitmap2;
    }

    public static void assertMainThread() {
        f0.d_2.k("Not in application's main thread", AppUtils.isOnMainThread());
    }

    public static void checkRadix(int n) {
        // Accepts 2 through 36 inclusive; 1 and 37 both fail.
        if (2 > n || n >= 37) {
            throw new IllegalArgumentException("radix " + n + " was not in valid range " + new w6.c_2(2, 36, 1));
        }
    }

    /**
     * Checks the half-open range [n, n2) against size n3: a negative start or an end past the size
     * gives IndexOutOfBoundsException, and a start after the end gives IllegalArgumentException; n
     * equal to n2 is accepted as empty.
     */
    public static void checkRangeBounds(int n, int n2, int n3) {
        if (n < 0 || n2 > n3) {
            throw new IndexOutOfBoundsException("fromIndex: " + n + ", toIndex: " + n2 + ", size: " + n3);
        }
        if (n > n2) {
            throw new IllegalArgumentException("fromIndex: " + n + " > toIndex: " + n2);
        }
    }

    /**
     * Computes n2 choose n3 by multiplying n2 down to the larger of n3 and n2 - n3 while dividing
     * by 1, 2, ... up to the smaller one, keeping the running value an exact integer. For 5 choose
     * 2: 5/1 = 5, then 5*4/2 = 10.
     */
    public static int binomialCoefficient(int n2, int n3) {
        int n4;
        int n5 = n2 - n3;
        int n6 = 1;
        if (n5 > n3) {
            n4 = n3;
            n3 = n5;
        } else {
            n4 = n5;
        }
        int n7 = 1;
        while (n2 > n3) {
            n7 *= n2;
            if (n6 <= n4) {
                n7 /= n6;
                ++n6;
            }
            --n2;
        }
        // Leftover divisors are applied after the loop; with n3 = 0 the loop never runs and the
        // result is 1.
        while (n6 <= n4) {
            n7 /= n6;
            ++n6;
        }
        return n7;
    }

    /**
     * Copies in 8192-byte chunks until read returns -1 and returns the total bytes written;
     * neither stream is closed here.
     */
    public static final long copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[8192];
        long copied = 0L;
        for (int read = inputStream.read(buffer); read >= 0; read = inputStream.read(buffer)) {
            outputStream.write(buffer, 0, read);
            copied += (long)read;
        }
        return copied;
    }

    /**
     * Returns two stream combinations, each a PRIV stream at privSize plus a still stream at
     * jpegSize: JPEG in the first, JPEG_R in the second.
     */
    public static ArrayList getPrivJpegCombinations(e2_2 privSize, e2_2 jpegSize) {
        ArrayList arrayList = new ArrayList();
        g2_2 privFormat = g2_2.PRIV;
        i2_2[] jpegCombination = new i2_2[]{i2_2.a(privFormat, privSize), i2_2.a(g2_2.JPEG, jpegSize)};
        arrayList.add(new d2_2(jpegCombination));
        i2_2[] jpegRCombination = new i2_2[]{i2_2.a(privFormat, privSize), i2_2.a(g2_2.JPEG_R, jpegSize)};
        arrayList.add(new d2_2(jpegRCombination));
        return arrayList;
    }

    public static boolean hasValidValue(JSONObject jSONObject, String string) {
        // True only for a present non-null value that is a Float or Integer of any value, a Double
        // above -1, another Number whose intValue is above -1, Boolean true, or a non-empty
        // String. For example, Integer -1 passes because Integer is tested before Number, while
        // Long -1 and Double -1.0 fail.
        return jSONObject.containsKey(string) && jSONObject.get(string) != null && (jSONObject.get(string) instanceof Float || jSONObject.get(string) instanceof Double && (Double)jSONObject.get(string) > -1.0 || jSONObject.get(string) instanceof Integer || jSONObject.get(string) instanceof Number && ((Number)jSONObject.get(string)).intValue() > -1 || jSONObject.get(string) instanceof Boolean && (Boolean)jSONObject.get(string) != false || jSONObject.get(string) instanceof String && !((String)jSONObject.get(string)).equals(""));
    }

    public static f0.z_2 createDefaultConfig() {
        w.a_2 cameraFactory = new w.a_2();
        w.b_2 surfaceManager = new w.b_2();
        w.c_2 configFactory = new w.c_2();
        // Fills a mutable option set with the three w factories and the options keyed l and m, and
        // the returned config wraps it through m1_2.i.
        k1_2 options = k1_2.l();
        new a2.d_2(options);
        options.t(f0.z_2.b, cameraFactory);
        options.t(f0.z_2.c, surfaceManager);
        options.t(f0.z_2.d, configFactory);
        options.t(f0.z_2.l, 0);
        options.t(f0.z_2.m, Boolean.TRUE);
        return new f0.z_2(m1_2.i(options));
    }

    public static InvocationHandler createWebViewProviderFactory() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        ClassLoader classLoader;
        // From API 28 the platform exposes the WebView class loader directly; earlier releases
        // reach it through the class of the object returned by WebView's hidden static getFactory.
        if (Build.VERSION.SDK_INT >= 28) {
            classLoader = WebView.getWebViewClassLoader();
        } else {
            Object factory;
            try {
                Method method = WebView.class.getDeclaredMethod("getFactory", new Class[0]);
                method.setAccessible(true);
                factory = method.invoke(null, new Object[0]);
            }
            catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException exception) {
                // Failures of the hidden getFactory call become unchecked, while failures in the
                // final lookup below propagate as the declared checked exceptions.
                throw new RuntimeException(exception);
            }
            classLoader = factory.getClass().getClassLoader();
        }
        // Loads the Chromium glue class without initializing it and calls its static
        // createWebViewProviderFactory, whose result must be an InvocationHandler or the cast
        // fails.
        return (InvocationHandler)Class.forName((String)"org.chromium.support_lib_glue.SupportLibReflectionUtil", (boolean)false, (ClassLoader)classLoader).getDeclaredMethod("createWebViewProviderFactory", new Class[0]).invoke(null, new Object[0]);
    }

    public static String getAssetPath(Object object) {
        o5.c_2 loader = (o5.c_2)a6.g_2.d0().b;
        // String.valueOf turns a null argument into the text null, so the path then ends in that
        // word.
        String string = String.valueOf((Object)object);
        return (String)loader.e.c + File.separator + string;
    }

    public static BitmapDrawable loadAssetDrawable(Context context, String string) throws IOException {
        // Decodes the whole asset into a bitmap and wraps it with the context's resources so
        // density scaling applies. The asset stream is closed once decoded.
        try (InputStream stream = context.getAssets().open(string)) {
            return new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(stream));
        }
    }

    public static Handler getMainHandler() {
        // Double-checked creation: the volatile field lets later callers skip the lock, and the
        // second null check under the class lock keeps concurrent first callers from creating two
        // handlers.
        if (mainHandler != null) {
            return mainHandler;
        }
        synchronized (AppUtils.class) {
            if (mainHandler == null) {
                mainHandler = j_2.j(Looper.getMainLooper());
            }
            Handler handler = mainHandler;
            return handler;
        }
    }

    // Sums combinations over the given element widths to compute their encoded value
    public static int getRssValue(int[] widths, int maxWidth, boolean noNarrow) {
        // total starts as the sum of all widths and shrinks by each element's width as the loop
        // moves right.
        int total = 0;
        for (int width : widths) {
            total += width;
        }
        int count = widths.length;
        int index = 0;
        int value = 0;
        int narrowMask = 0;
        // Only the first count - 1 elements are ranked, since the last width is fixed by the
        // remaining total.
        while (index < count - 1) {
            int width;
            int bit = 1 << index;
            narrowMask |= bit;
            // Each candidate width below the actual one adds the number of valid sequences that
            // use it at this position. The loop's update clears this element's bit after width 1
            // is tried, so the bit stays set only for elements whose actual width is 1, and
            // narrowMask is zero when neither the candidate nor any earlier element is narrow.
            for (width = 1; width < widths[index]; ++width, narrowMask &= ~bit) {
                int rest = total - width;
                int remaining = count - index;
                // Ways to split the rest of the total over the remaining elements with each at
                // least 1.
                int sub = binomialCoefficient(rest - 1, remaining - 2);
                // When noNarrow is set and no narrow element has appeared yet, sequences whose
                // remaining elements are all wider than 1 are removed.
                if (noNarrow && narrowMask == 0 && rest - (remaining - 1) >= remaining - 1) {
                    sub -= binomialCoefficient(rest - remaining, remaining - 2);
                }
                // With more than one remaining element, splits where some element exceeds maxWidth
                // are removed; with exactly one left, the single split is removed if that element
                // would exceed maxWidth.
                if (remaining - 1 > 1) {
                    int less = 0;
                    for (int k = rest - (remaining - 2); k > maxWidth; --k) {
                        less += binomialCoefficient(rest - k - 1, remaining - 3);
                    }
                    sub -= (count - 1 - index) * less;
                } else if (rest > maxWidth) {
                    --sub;
                }
                // Example with widths {2, 1}, maxWidth 8, noNarrow false: width 1 at index 0
                // leaves rest 2, adding 1 choose 0 = 1, so {2, 1} ranks 1 and {1, 2} ranks 0.
                value += sub;
            }
            total -= width;
            ++index;
        }
        return value;
    }

    public static void handleReflectionException(String string, Exception exception) {
        // An InvocationTargetException means the target method itself threw, so its cause is
        // rethrown, as is if unchecked and wrapped otherwise; other reflection failures are only
        // logged at verbose level and the caller carries on.
        if (exception instanceof InvocationTargetException) {
            Throwable throwable = exception.getCause();
            if (throwable instanceof RuntimeException) {
                throw (RuntimeException)throwable;
            }
            throw new RuntimeException(throwable);
        }
        Log.v((String)"Trace", (String)("Unable to call " + string + " via reflection"), (Throwable)exception);
    }

    public static boolean isTraceEnabled() {
        if (Build.VERSION.SDK_INT >= 29) {
            // On API 29 and above p2.a_2 answers directly and the reflective cache is left
            // untouched.
            return p2.a_2.c();
        }
        try {
            // TRACE_TAG_APP and the isTagEnabled method are resolved once and cached; traceTag is
            // also the tag setTraceCounter sends, and it stays 0 until this branch has run.
            if (isTagEnabledMethod == null) {
                traceTag = Trace.class.getField("TRACE_TAG_APP").getLong(null);
                Class<Long> clazz = Long.TYPE;
                isTagEnabledMethod = Trace.class.getMethod("isTagEnabled", new Class[]{clazz});
            }
            return (Boolean)isTagEnabledMethod.invoke(null, new Object[]{traceTag});
        }
        catch (Exception exception) {
            AppUtils.handleReflectionException("isTagEnabled", exception);
            // Reached only when handleReflectionException returns, which means a lookup failure
            // rather than an exception thrown by isTagEnabled itself.
            return false;
        }
    }

    public static boolean isOnMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Nulls every slot from n up to but excluding n2; n at or beyond n2 changes nothing, and
     * indices outside the array throw.
     */
    public static final void clearRange(Object[] objectArray, int n, int n2) {
        r6.g_2.e(objectArray, "<this>");
        while (n < n2) {
            objectArray[n] = null;
            ++n;
        }
    }

    public static JSONObject buildResult(String string, String string2, String string3) {
        JSONObject jSONObject = new JSONObject();
        jSONObject.put((String)"code", (Object)string);
        // A null or empty message is replaced by the text s4.b_2.a derives from the code, a null
        // data string becomes empty, and isChecked is always false.
        jSONObject.put((String)"msg", (Object)(string2 == null || string2.isEmpty() ? s4.b_2.a(string) : string2));
        jSONObject.put((String)"data", (Object)(string3 != null ? string3 : ""));
        jSONObject.put((String)"isChecked", (Object)Boolean.FALSE);
        return jSONObject;
    }

    public static void runOnMainThread(Runnable runnable) {
        // On the main thread the runnable runs synchronously before this method returns; from any
        // other thread it is only queued, and the boolean returned by post is passed to f0.d_2.k.
        if (AppUtils.isOnMainThread()) {
            runnable.run();
            return;
        }
        f0.d_2.k("Unable to post to main thread", new Handler(Looper.getMainLooper()).post(runnable));
    }

    public static void setTraceCounter(int n, String string) {
        if (Build.VERSION.SDK_INT >= 29) {
            p2.a_2.d(n, AppUtils.truncateToMaxLength(string));
            return;
        }
        String string2 = AppUtils.truncateToMaxLength(string);
        try {
            if (traceCounterMethod == null) {
                Class<Long> clazz = Long.TYPE;
                traceCounterMethod = Trace.class.getMethod("traceCounter", new Class[]{clazz, String.class, Integer.TYPE});
            }
            traceCounterMethod.invoke(null, new Object[]{traceTag, string2, n});
            return;
        }
        catch (Exception exception) {
            AppUtils.handleReflectionException("traceCounter", exception);
            return;
        }
    }

    public float getTransitionAlpha(View view) {
        float f;
        // transitionAlphaSupported is shared with setTransitionAlpha, so the first
        // NoSuchMethodError in either method sends every later call straight to plain alpha.
        if (AppUtils.transitionAlphaSupported) {
            try {
                f = view.getTransitionAlpha();
                return f;
            }
            catch (NoSuchMethodError noSuchMethodError) {
                AppUtils.transitionAlphaSupported = false;
            }
        }
        f = view.getAlpha();
        return f;
    }

    public void setTransitionAlpha(View view, float f) {
        if (AppUtils.transitionAlphaSupported) {
            try {
                view.setTransitionAlpha(f);
                return;
            }
            catch (NoSuchMethodError noSuchMethodError) {
                AppUtils.transitionAlphaSupported = false;
            }
        }
        view.setAlpha(f);
    }

    public void setViewFlags(View view, int n) {
        int n2;
        // The field lookup is attempted once; viewFlagsFetched is set even when the field is
        // missing, so the method then does nothing on every call without retrying.
        if (!AppUtils.viewFlagsFetched) {
            try {
                (AppUtils.viewFlagsField = View.class.getDeclaredField("mViewFlags")).setAccessible(true);
            }
            catch (NoSuchFieldException noSuchFieldException) {
                Log.i((String)"ViewUtilsBase", (String)"fetchViewFlagsField: ");
            }
            viewFlagsFetched = true;
        }
        Field field = AppUtils.viewFlagsField;
        if (field != null) {
            try {
                // Bits of n outside the mask are also ORed in. Example: stored flags 0xD with n =
                // 0x4 give 0xD & ~0xC = 0x1, then 0x1 | 0x4 = 0x5.
                n2 = field.getInt((Object)view);
                // 0xc covers the visibility bits that get replaced by the new value
                AppUtils.viewFlagsField.setInt((Object)view, n | n2 & ~0xc);
            }
            catch (IllegalAccessException illegalAccessException) {
                return;
            }
        }
    }

    // Rethrows any throwable without declaring it as checked
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so the original throwable leaves unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }

    /**
     * Starts true and only ever flips to false, after a NoSuchMethodError from the
     * transition-alpha calls.
     */
    public static boolean transitionAlphaSupported = true;
    public static Method traceCounterMethod = null;
    public static Method isTagEnabledMethod = null;
    public static Method traceBeginMethod = null;
    public static Method traceEndMethod = null;

    /**
     * Filled only by isTraceEnabled below API 29; setTraceCounter passes it without loading it.
     */
    public static long traceTag = 0;

    public static boolean viewFlagsFetched = false;

    public static Field viewFlagsField = null;
    /**
     * Must be assigned before simulateAddUseCases, which throws IllegalStateException while it is
     * null.
     */
    public static z_2 cameraDeps;
    /**
     * Volatile so the unlocked read in getMainHandler sees a fully published handler.
     */
    public static volatile Handler mainHandler;
}

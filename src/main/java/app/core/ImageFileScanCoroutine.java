/*
 * Decodes the image at a URI into a bitmap and scans it for barcodes in the given formats. It
 * reports a list of barcode maps to the success callback, or a message to the error callback. call
 * makes a copy bound to the supplied continuation through create and runs its body at once.
 * execute does the work, and a failed decode or a failed scan both end at the error callback.
 */
package app.core;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Loads an image file and scans it for barcodes inside a coroutine. */
public final class ImageFileScanCoroutine extends coroutine.SuspendBlock implements functions.BiCallback {
    public final ImageLoader owner;
    public final Uri imageUri;
    public final functions.Callback errorCallback;
    public final Set formats;
    public final functions.Callback successCallback;

    public ImageFileScanCoroutine(ImageLoader arg,
                                  Uri uri,
                                  functions.Callback errorCallback,
                                  Set formats,
                                  functions.Callback successCallback,
                                  continuations.Resumption continuation) {
        // Passes 2 to the superclass, matching the two arguments that call accepts.
        super(2, continuation);
        this.owner = arg;
        this.imageUri = uri;
        this.errorCallback = errorCallback;
        this.formats = formats;
        this.successCallback = successCallback;
    }

    @Override
    public final Object call(Object obj, Object obj2) {
        async.TaskScope scope = (async.TaskScope) obj;
        // Each call runs a new copy bound to the given continuation, so this instance's fields are
        // only read and never changed.
        ImageFileScanCoroutine arg = (ImageFileScanCoroutine) create((continuations.Resumption) obj2, scope);
        lang.Done done = lang.Done.INSTANCE;
        arg.execute(done);
        return done;
    }

    @Override
    public final continuations.Resumption create(continuations.Resumption continuation, Object obj) {
        Set formats = this.formats;
        functions.Callback successCallback = this.successCallback;
        ImageFileScanCoroutine lambdaWrapper = new ImageFileScanCoroutine(owner, imageUri, errorCallback, formats, successCallback, continuation);
        return lambdaWrapper;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final Object execute(Object arg) {
        org.slf4j.helpers.j_2.G(arg);
        Bitmap bitmap = null;
        try {
            // An IOException leaves bitmap null, which is then reported the same way as a file
            // that is not an image.
            bitmap = ImageLoader.loadBitmap(this.owner, this.imageUri);
        } catch (IOException ignored) {
        }
        lang.Done stage = lang.Done.INSTANCE;
        functions.Callback onError = this.errorCallback;
        // Returning here skips the scan, so the recycle in finally below never sees a null bitmap.
        if (bitmap == null) {
            onError.call("The provided file is not an image.");
            return stage;
        }
        try {
            List list = new BarcodeScanner(this.formats).scan(bitmap);
            functions.Callback onSuccess = this.successCallback;
            Iterable iterable = (Iterable) list;
            // The list is sized in advance from the result list, and each detected barcode is
            // converted to a map in the same order.
            ArrayList converted = new ArrayList<>(collect.Iterables.sizeOrDefault(iterable));
            for (barcode.DetectedBarcode detected : (Iterable<barcode.DetectedBarcode>) iterable) {
                converted.add(util.Helpers.barcodeToMap(detected));
            }
            onSuccess.call(converted);
        } catch (Exception loader) {
            String localizedMessage = loader.getLocalizedMessage();
            onError.call(
                    localizedMessage == null ? loader.toString() : localizedMessage);
        } finally {
            // The bitmap is recycled after either callback has returned, so callbacks must not
            // keep using it.
            bitmap.recycle();
        }
        return stage;
    }
}

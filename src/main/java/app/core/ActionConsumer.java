/*
 * A consumer whose kind chooses what it does with each value. Kind 0 releases the held Surface
 * once a surface result arrives, and kinds 1 and the default pass window layout info to a host
 * view or a producer. Kind 2 asserts that it is running on the main thread. Kind 3 works out a
 * rotation for each mapped output and posts each update to the main thread.
 */
package app.core;

import android.view.Surface;

import java.util.Map;
import java.util.Set;

/** Consumer whose action on its target is selected by {@code kind}. */
public final class ActionConsumer implements function.ValueConsumer {
    public final int kind;
    public final Object target;

    public ActionConsumer(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void accept(Object p1) {
        switch (kind) {
            case 0:
                {
                    Surface surface = (Surface) target;
                    camerax.SurfaceResult
                            arg = (camerax.SurfaceResult) p1;
                    // The Surface is released first, and the getClass call then only checks that
                    // the result is not null.
                    surface.release();
                    arg.getClass();
                    return;
                }
            case 1:
                ((embedding.HostView) target).setWindowInfoListenerDisplayFeatures((window.LayoutInfo) p1);
                return;
            case 2:
                {
                    BarcodeScanner scanner = (BarcodeScanner) target;
                    camerastate.StateEvent state = (camerastate.StateEvent) p1;
                    scanner.getClass();
                    // The state event is not read. The method only checks that the scanner is not
                    // null and that the call is on the main thread.
                    threads.ThreadUtil.checkMainThread();
                    return;
                }
            case 3:
                {
                    Map mapping = (Map) target;
                    camerax.RotationInfo info = (camerax.RotationInfo) p1;
                    for (Map.Entry entry : (Set<Map.Entry>) mapping.entrySet()) {
                        // Each output's rotation is the incoming degrees minus the output's own
                        // rotation, negated for a mirrored output. For example, 90 − 270 gives
                        // −180 before normalizing, and 90 − 0 on a mirrored output gives −90.
                        int degrees = info.degrees - ((output.OutputSpec) entry.getKey()).rotationDegrees;
                        if (((output.OutputSpec) entry.getKey()).mirrored) {
                            degrees = -degrees;
                        }
                        int rotation = support.Rotations.normalize(
                                degrees);
                        processing.RotationDispatcher dispatcher = (processing.RotationDispatcher)
                                        entry.getValue();
                        dispatcher.getClass();
                        // One update per mapped entry is posted to the main thread, and the -1
                        // argument is passed unchanged.
                        threads.ThreadUtil.runOnMainThread(
                                new processing.RotationUpdate(
                                        dispatcher, rotation, -1));
                    }
                    return;
                }
            default:
                {
                    producers.Producer producer = (producers.Producer) target;
                    window.LayoutInfo layoutInfo = (window.LayoutInfo) p1;
                    ((producers.ProducerImpl) producer).send(layoutInfo);
                    return;
                }
        }
    }

}

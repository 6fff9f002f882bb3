/*
 * Receives display changes from DisplayManager. On each change it reports the display's current
 * rotation to the host's rotation callback, if one is set, and posts the host's orientation to the
 * main looper, but only when it differs from the last value posted.
 */
package app.core;

import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;

/** Reports display rotation and orientation changes to the scanner host. */
public final class DisplayRotationListener implements DisplayManager.DisplayListener {
    public final CameraScannerHost owner;
    public DisplayRotationListener(CameraScannerHost owner) {
        this.owner = owner;
    }
    @Override
    public final void onDisplayAdded(int displayId) {}

    @Override
    public final void onDisplayChanged(int displayId) {
        CameraScannerHost arg = this.owner;
        // The callback gets the raw display rotation on every change, including changes that leave
        // the orientation the same.
        ValueHandler handlerwrapper = ((ValueHandler) arg.rotationCallback);
        if (handlerwrapper != null) {
            handlerwrapper.call(Integer.valueOf(arg.getDisplay().getRotation()));
        }
        platform.DeviceOrientation orientation = arg.currentOrientation();
        // lastOrientation is updated before posting, so a run of display events with the same
        // orientation causes at most one post.
        if (orientation != (platform.DeviceOrientation) arg.lastOrientation) {
            arg.lastOrientation = orientation;
            new Handler(Looper.getMainLooper())
                    .post(new DispatchRunnable(arg, 2, orientation));
        }
    }

    @Override
    public final void onDisplayRemoved(int displayId) {}

}

/*
 * Keeps the set of known audio device ids in engine.routeDevices up to date, adding ids from added
 * devices and removing ids from removed ones. A route change is reported only when the set really
 * changed, so callbacks about devices that were already known stay silent.
 */
package app.audio;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

public final class DeviceChangeCallback extends AudioDeviceCallback {
    public final AudioEngine engine;

    public DeviceChangeCallback(AudioEngine engine) {
        this.engine = engine;
    }

    @Override
    public final void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        boolean changed = false;
        for (int id : AudioEngine.collectDeviceIds(addedDevices)) {
            // The set call comes before "|| changed", so every id is still added after changed
            // turns true; the reverse order would short-circuit and skip the rest.
            changed = engine.routeDevices.add(id) || changed;
        }
        if (changed) {
            engine.notifyRouteChanged("android_audio_device_added");
        }
    }

    @Override
    public final void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        boolean changed = false;
        for (int id : AudioEngine.collectDeviceIds(removedDevices)) {
            // The same ordering applies here: removal runs for every id even once changed is true.
            changed = engine.routeDevices.remove(id) || changed;
        }
        if (changed) {
            engine.notifyRouteChanged("android_audio_device_removed");
        }
    }
}

/*
 * Keeps the set of known audio device ids in engine.routeDevices up to date, adding ids from added
 * devices and removing ids from removed ones. A route change is reported only when the set really
 * changed, so callbacks about devices that were already known stay silent.
 */
package app.audio;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

import java.util.ArrayList;
import java.util.HashSet;


public final class DeviceChangeCallback extends AudioDeviceCallback {
    public final AudioEngine service;

    public DeviceChangeCallback(AudioEngine audioEngine) {
        this.service = audioEngine;
    }

    @Override
    public final void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        AudioEngine audioEngine = this.service;
        HashSet<Integer> knownDeviceIds = audioEngine.routeDevices;
        ArrayList deviceIds = AudioEngine.collectDeviceIds(addedDevices);

        boolean changed = false;
        for (Object id : deviceIds) {
            // The set call comes before "|| changed", so every id is still added after changed
            // turns true; the reverse order would short-circuit and skip the rest.
            changed = knownDeviceIds.add(((Number) id).intValue()) || changed;
        }
        if (changed) {
            audioEngine.notifyRouteChanged("android_audio_device_added");
        }
    }

    @Override
    public final void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        AudioEngine audioEngine = this.service;
        HashSet<Integer> knownDeviceIds = audioEngine.routeDevices;
        ArrayList deviceIds = AudioEngine.collectDeviceIds(removedDevices);

        boolean changed = false;
        for (Object id : deviceIds) {
            // The same ordering applies here: removal runs for every id even once changed is true.
            changed = knownDeviceIds.remove(((Number) id).intValue()) || changed;
        }
        if (changed) {
            audioEngine.notifyRouteChanged("android_audio_device_removed");
        }
    }
}

/*
 * Wraps the Android AudioManager as a lazily created singleton controlling the music stream
 * volume. init must succeed once with a Context before getInstance returns non-null. It returns
 * null when no context or audio service is available, and a later call retries. The stream's range
 * is read at construction and used to clamp every set, which can also show the system volume UI
 * and a toast through a DisplayInterface.
 */
package es.garriren.netip.controllers;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.widget.Toast;

import es.garriren.netip.interfaces.DisplayInterface;
import es.garriren.netip.utils.Logger;

public class VolumeController {
    private static VolumeController instance;
    private final AudioManager audioManager;
    /**
     * Fixed at construction; getStreamMinVolume exists only from API 28 (P), so older versions use
     * 0 as the minimum.
     */
    private final int MAX, MIN;
    private DisplayInterface displayInterface;

    /**
     * After the first success the context is ignored and the existing instance is returned.
     */
    public static VolumeController init(Context context) {
        if (instance == null) {
            if (context == null) {
                Logger.e(VolumeController.class, "init", "context hasn't been received.");
                return null;
            }
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) {
                Logger.w(VolumeController.class, "init", "can't be loaded the audio system.");
            } else {
                instance = new VolumeController(audioManager);
            }
        }
        return instance;
    }

    public static VolumeController getInstance() {
        return instance;
    }

    private VolumeController(AudioManager audioManager) {
        this.audioManager = audioManager;

        MAX = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        MIN = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? audioManager.getStreamMinVolume(AudioManager.STREAM_MUSIC) : 0);

        Logger.i(VolumeController.class, "CONSTRUCTOR", "initialize [" + MIN + "/" + getCurrent() + "/" + MAX + "]");
    }

    public void setDisplayInterface(DisplayInterface displayInterface) {
        this.displayInterface = displayInterface;
    }

    /**
     * Returns -1 when the audio manager is missing or the read throws.
     */
    public int getCurrent() {
        int value;
        try {
            value = (audioManager != null ?
                    audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) :
                    -1
            );
        } catch (Exception e) {
            value = -1;
            Logger.e(VolumeController.class, "getCurrent", "Problem when get current volume");
        }
        return value;
    }

    /**
     * Clamps into MIN..MAX, e.g. with MAX 15 a request of 20 becomes 15, and returns the clamped
     * value even when setStreamVolume threw.
     */
    public int set(int value, boolean showUi) {
        if (value < MIN) {
            Logger.w(VolumeController.class, "set", "Volume to assign [" + value + "] lower minimum [" + MIN + "], apply minimum.");
            value = MIN;
        }
        if (value > MAX) {
            Logger.w(VolumeController.class, "set", "Volume to assign [" + value + "] higher maximum [" + MAX + "], apply maximum.");
            value = MAX;
        }
        try {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, (showUi ?
                    AudioManager.FLAG_SHOW_UI :
                    0
            ));
        } catch (Exception e) {
            Logger.e(VolumeController.class, "set", "Error when setting value to " + value);
        }

        // The toast needs both showUi and a display interface set through setDisplayInterface.
        if (showUi && displayInterface != null) {
            displayInterface.showToastMessage("Volume set: " + value + "/" + MAX, Toast.LENGTH_LONG);
        }

        Logger.i(VolumeController.class, "set", "Volume assigned [value:" + value + "][showUI:" + showUi + "]");
        return value;
    }

    /**
     * Formatted as min/current/max, with current -1 when it cannot be read.
     */
    public String getInfo() {
        return MIN + "/" + getCurrent() + "/" + MAX;
    }
}

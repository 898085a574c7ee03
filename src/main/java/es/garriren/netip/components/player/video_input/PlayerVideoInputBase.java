/*
 * Holds the shared state of a video input: the Resource it was built from and the selected camera
 * Item (a camera id plus a two-entry width and height array). It also declares the lifecycle calls
 * that each input implements to find, show, start, stop and release a camera.
 */
package es.garriren.netip.components.player.video_input;

import android.content.Context;
import android.view.View;

import es.garriren.netip.entities.events.Resource;

public abstract class PlayerVideoInputBase {
    protected static class Item {
        String cameraId;
        int[] size;

        Item(String cameraId, int[] size) {
            this.cameraId = cameraId;
            this.size = size;
        }

        public String toString() {
            // Expects size to hold at least two entries, width then height.
            return cameraId + ", " + size[0] + "x" + size[1];
        }
    }
    protected Resource resource;
    protected Item item;

    /**
     * The private no-argument constructor and the package-private one mean an input can only be
     * created inside this package, and only with a Resource.
     */
    private PlayerVideoInputBase() {}

    PlayerVideoInputBase(Resource resource) {
        this.resource = resource;
    }

    public abstract void clear(String tag);
    public abstract void getInput(String tag);
    public abstract View makeView(Context context);
    public abstract void play(String tag);
    public abstract void stop(String tag);
}

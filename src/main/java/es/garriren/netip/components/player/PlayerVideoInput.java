/*
 * Shows a live video input through a delegate picked at load time: PlayerVideoInput_1 below API 21
 * (Lollipop), PlayerVideoInput_2 otherwise. Each lifecycle call forwards to that delegate with a
 * label naming the resource, and does nothing before loadData has created it.
 */
package es.garriren.netip.components.player;

import android.content.Context;
import android.os.Build;
import android.view.View;

import es.garriren.netip.components.player.video_input.PlayerVideoInputBase;
import es.garriren.netip.components.player.video_input.PlayerVideoInput_1;
import es.garriren.netip.components.player.video_input.PlayerVideoInput_2;
import es.garriren.netip.entities.events.Resource;

public class PlayerVideoInput extends PlayerResource {

    private PlayerVideoInputBase inputBase;
    private String extraFUNC;

    @Override
    void loadData(int w, int h, Resource pResource, boolean modeSynchronized) {
        super.loadData(w, h, pResource, modeSynchronized);

        // A new delegate is built on every load and fetches its input at once.
        this.inputBase = (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ? new PlayerVideoInput_1(pResource) : new PlayerVideoInput_2(pResource);

        extraFUNC = "[resource:" + (resource != null ? resource.getFilename() : "null") + "]";

        inputBase.getInput("getInput " + extraFUNC);
    }

    @Override
    protected void cleanView() {
        if (inputBase != null) {
            inputBase.clear("cleanView " + extraFUNC);
        }
    }

    @Override
    protected View makeView(Context context) {
        // Returns null until loadData has built the delegate.
        return inputBase == null ? null : inputBase.makeView(context);
    }

    @Override
    public void stop() {
        if (inputBase == null) {
            return;
        }
        // The delegate is stopped first and then cleared.
        inputBase.stop("stop " + extraFUNC);
        inputBase.clear("stop " + extraFUNC);
    }

    @Override
    public void play() {
        if (inputBase == null) {
            return;
        }
        inputBase.play("play " + extraFUNC);
    }

}

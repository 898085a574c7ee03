/*
 * Base for on-screen players. It holds the placed rectangle and the synchronized flag, creates one
 * view per instance on demand, and removes that view only on the main thread.
 */
package es.garriren.netip.components.player;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import es.garriren.netip.utils.ActionLauncher;
import es.garriren.netip.utils.Logger;

public abstract class PlayerBase {

    /**
     * x and y are the offset inside the target area, and w and h the fitted size, all set by
     * rescale in PlayerResource.
     */
    int x;
    int y;
    int w;
    int h;
    boolean modeSynchronized = false;

    public abstract void play();
    public abstract void stop();

    public int getX(){ return this.x; }
    public int getY(){ return this.y; }
    public int getWidth(){ return this.w; }
    public int getHeight(){ return this.h; }

    protected View view;
    protected abstract View makeView(Context context);
    protected abstract void cleanView();

    /**
     * The view is built once, from the first non-null context; a null context with no view yet
     * returns null.
     */
    public View getView(Context context){
        if(view == null && context != null){
            view = makeView(context);
        }
        return view;
    }

    /**
     * Off the main thread, the work is queued to ActionLauncher and the method returns, because
     * views may only be changed on the UI thread.
     */
    public void clean(){
        if(view == null) {
            Logger.w(PlayerBase.this, "clean", "View for " + this + " null.");
            return;
        }
        if(Looper.myLooper() != Looper.getMainLooper()) {
            Logger.i(PlayerBase.this, "clean", "No main thread > ActionLauncher !");
            ActionLauncher.getInstance().addLauncher(ActionLauncher.ACTION_LAUNCHER_ACTION.PLAYER_CLEAN, this);
            return;
        }
        // cleanView runs before detaching, so subclasses can still reach the view while clearing
        // it.
        cleanView();
        if (view.getParent() != null) {
            try {
                ((ViewGroup) view.getParent()).removeView(view);
                Logger.i(PlayerBase.this, "clean", "Remove " + this + " from parent.");
            } catch (Exception ex) {
                Logger.e(PlayerBase.this, "clean", "Error removing from parent view.", ex);
            }
        }
        // The next getView builds a fresh view.
        view = null;
    }

    @Override
    public String toString() {
        return "{" + this.getClass().getSimpleName() + ".[" + x + "," + y + " " + w + "x" + h + " S:" + modeSynchronized + "]}";
    }

}

/*
 * Collects view and player operations as queued items and runs them later, in the order they were
 * added, against Android views. Each item pairs an ACTION_LAUNCHER_ACTION value with untyped
 * arguments. Producers call addLauncher from any thread, then launch(context) drains the queue.
 * For each item, launch checks the argument types for that action, applies it, and logs failures
 * instead of throwing them. Two helpers act on a zone's FrameLayout: posterAdd keeps an ImageView
 * tagged "VIDEO_POSTER", and writeZoneInfo keeps a debug TextView tagged "ZONE:" plus the zone id.
 * An isRunning flag stops a second launch from draining the shared queue while one is already
 * running.
 */
package es.garriren.netip.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import es.garriren.netip.components.player.PlayerBase;
import es.garriren.netip.components.player.PlayerHtml;
import es.garriren.netip.components.player.PlayerVideo;
import es.garriren.netip.components.player.PlayerZone;
import es.garriren.netip.entities.events.Resource;
import es.garriren.netip.managers.NetworkManager;

import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One shared instance holds the queue, so every caller's addLauncher items are run by whichever
 * launch call comes next.
 */
public class ActionLauncher {
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final ActionLauncher instance = new ActionLauncher();
    /**
     * The lock-free queue lets items be added while launch is polling. Order is first in, first
     * out.
     */
    private final ConcurrentLinkedQueue<ActionItem> items = new ConcurrentLinkedQueue<>();
    /**
     * Set only while launch is draining. A launch call that finds it true returns at once and
     * leaves its items to the loop already running.
     */
    private boolean isRunning = false;

    public static ActionLauncher getInstance() {
        return instance;
    }

    /**
     * Only queues the request and runs nothing. The varargs array is kept as the item's args, for
     * example addLauncher(ZONE_ADD_VIEW, layout, zone, params). With no extras it is an empty
     * array, which each case treats as a missing first argument.
     */
    public void addLauncher(ACTION_LAUNCHER_ACTION action, Object... args) {
        items.add(new ActionItem(action, args));
    }

    /**
     * Loops until the queue is empty. Because the size is checked again on every pass, items
     * queued while the loop runs are handled in this same call. A wrong argument logs and skips
     * that item. Exceptions are caught per action, so one bad item does not stop the rest.
     */
    public void launch(Context context) {
        if (isRunning) {
            Logger.d(this, "launch", "Previous instance running.");
            return;
        }

        isRunning = true;

        Logger.d(this, "launch", "Start");

        while (items.size() > 0) {
            // poll returns null on an empty queue, which the null check below guards against.
            ActionItem item = items.poll();

            if (item != null) {
                Logger.i(this, "launch", "item [" + item + "]");

                // Each of the 14 enum values has a case. A continue inside a case jumps to the
                // next queued item; since nothing follows the switch, it acts the same as break.
                switch (item.action) {

                    // Expects [0] a RelativeLayout, [1] a PlayerZone and an optional [2]
                    // RelativeLayout.LayoutParams. Having a third slot at all, even null, also
                    // makes the zone play.
                    case ZONE_ADD_VIEW: //agregar la view a la zona
                        try {
                            if (item.args.length < 1 || item.args[0] == null || !(item.args[0] instanceof RelativeLayout)) {
                                Logger.e(this, "launch", "Error with first argument, " + item);
                                continue;
                            } else if (item.args.length < 2 || item.args[1] == null || !(item.args[1] instanceof PlayerZone)) {
                                Logger.e(this, "launch", "Error with second argument, " + item);
                                continue;
                            } else {
                                RelativeLayout RL = (RelativeLayout) item.args[0];
                                PlayerZone pZ = (PlayerZone) item.args[1];

                                // A finished zone is skipped, so its view is not attached again
                                // after it has ended.
                                if (pZ.isFinished()) {
                                    Logger.w(this, "launch", "Zone [" + pZ.getIdZoneCount() + "] is finished ! No continue !");
                                    continue;
                                }

                                View viewZone = pZ.getView(context);

                                // Android's addView throws if the child already has a parent, so
                                // an attached zone view is left where it is.
                                if (viewZone.getParent() == null) { //no esta linkada al parent precedente
                                    RelativeLayout.LayoutParams Params;

                                    if (item.args.length > 2 && item.args[2] != null) { //si llegaron las Params(item.args[2]) aplicarlas
                                        // A non-null third argument that is not
                                        // RelativeLayout.LayoutParams throws ClassCastException
                                        // here. That is logged at the catch and the view is not
                                        // added.
                                        Params = (RelativeLayout.LayoutParams) item.args[2]; // get the params EXPLICITLY associated to this child view
                                    } else {
                                        Params = (RelativeLayout.LayoutParams) viewZone.getLayoutParams(); // get the params ALREADY USED by this child view
                                    }

                                    // Falls back to the zone's own geometry. A zone 640 wide and
                                    // 360 high at x=100, y=50 gives 640x360 params with leftMargin
                                    // 100 and topMargin 50.
                                    if (Params == null) {
                                        Logger.w(this, "launch", ": Recalculating layout params for [" + pZ + "]");
                                        Params = new RelativeLayout.LayoutParams(pZ.getWidth(), pZ.getHeight());
                                        Params.leftMargin = pZ.getX();
                                        Params.topMargin = pZ.getY();
                                    }

                                    RL.addView(viewZone, Params);
                                }

                                // Checks only the argument count, so play runs even when the view
                                // was already attached or the third argument was null.
                                if (item.args.length > 2) { //si llegaron la Params(item.args[2]) es para reproducir la zona...
                                    pZ.play();
                                }
                            }
                        } catch (Exception e) {
                            Logger.e(this, "launch", "Error inserting view.", e);
                        }
                        break;


                    // Expects [0] a PlayerZone and an optional [1] RelativeLayout. With the
                    // layout, the zone is stopped, then its FrameLayout is emptied and detached
                    // from the layout. Without it, the zone is only cleaned.
                    case ZONE_STOP:
                        if (item.args.length < 1 || item.args[0] == null || !(item.args[0] instanceof PlayerZone)) {
                            Logger.e(this, "launch", "Error with first argument, " + item);
                            continue;
                        } else {
                            PlayerZone pZ = (PlayerZone) item.args[0];

                            try {
                                if (item.args.length > 1 && item.args[1] instanceof RelativeLayout) {
                                    Logger.d(this, "launch", "[" + item.action + "].stop + removeView");
                                    RelativeLayout rl = (RelativeLayout) item.args[1];

                                    // The zone view must be a FrameLayout. Otherwise
                                    // ClassCastException is caught below and logged with the
                                    // zone's type and name.
                                    FrameLayout fl = (FrameLayout) pZ.getView(context);

                                    pZ.stop();

                                    fl.removeAllViews();
                                    rl.removeView(fl);
                                } else {
                                    Logger.i(this, "launch", "[" + item.action + "].clean");
                                    pZ.clean();
                                }
                            } catch (Exception e) {
                                // getZone can return null, so the message falls back to "[Data
                                // zone null]".
                                Logger.e(this, "launch", "Error stopping zone." + (pZ.getZone() != null ? "[" + pZ.getZone().getType() + "/" + pZ.getZone().getName() + "]" : "[Data zone null]"), e);
                            }
                        }
                        break;


                    // Expects [0] a PlayerBase, whose clean() is called. A failure is logged with
                    // the player's string form.
                    case PLAYER_CLEAN:
                        if (item.args.length < 1 || item.args[0] == null || !(item.args[0] instanceof PlayerBase)) {
                            Logger.e(this, "launch", "Error with first argument, " + item);
                            continue;
                        } else {
                            try {
                                ((PlayerBase) item.args[0]).clean();
                            } catch (Exception e) {
                                Logger.e(this, "launch", "Can't clean player " + item.args[0], e);
                            }
                        }
                        break;



                    // Expects [0] a PlayerBase and an optional [1] PlayerZone. When the zone is
                    // given and finished, the play is skipped. After a successful play the zone's
                    // debug label is refreshed.
                    case PLAYER_PLAY:
                        if (item.args.length < 1 || item.args[0] == null || !(item.args[0] instanceof PlayerBase)) {
                            Logger.e(this, "launch", "Error with first argument, " + item);
                            continue;
                        } else {
                            PlayerZone pZ = (item.args.length > 1 && item.args[1] != null && item.args[1] instanceof PlayerZone) ? (PlayerZone) item.args[1] : null;

                            if (pZ != null && pZ.isFinished()) {
                                Logger.w(this, "launch", "Zone [" + pZ.getIdZoneCount() + "] is finished ! No continue !");
                                continue;
                            }

                            try {
                                ((PlayerBase) item.args[0]).play();

                                if (pZ != null) {
                                    writeZoneInfo(pZ);
                                }
                            } catch (Exception e) {
                                Logger.e(this, "launch", "Error while make player play " + item.args[0]);
                            }
                        }
                        break;


                    // Expects [0] any View and [1] FrameLayout.LayoutParams, which replace the
                    // view's params. The log reads them back from the view.
                    case PLAYER_PARAMS:
                        if (item.args.length < 1 || item.args[0] == null || !(item.args[0] instanceof View)) {
                            Logger.e(this, "launch", "Error with first argument, " + item);
                            continue;
                        } else if (item.args.length < 2 || item.args[1] == null || !(item.args[1] instanceof FrameLayout.LayoutParams)) {
                            Logger.e(this, "launch", "Error with second argument, " + item);
                            continue;
                        } else {
                            try {
                                ((View) item.args[0]).setLayoutParams((FrameLayout.LayoutParams) item.args[1]);
                                Logger.i(this, "launch", "Assign params to view [" + ((View) item.args[0]).getLayoutParams() + "]");
                            } catch (Exception e) {
                                Logger.e(this, "launch", "Error while assign params to view", e);
                            }
                        }
                        break;


                    // Expects [0] a PlayerZone, [1] a PlayerBase, [2] FrameLayout.LayoutParams and
                    // an optional [3] Bitmap used as the poster when the player is a PlayerVideo.
                    case PLAYER_ADD_TO_ZONE:
                        if (item.args.length < 1 || item.args[0] == null || !(item.args[0] instanceof PlayerZone)) {
                            Logger.e(this, "launch", "Error with first argument, " + item);
                            continue;
                        } else if (item.args.length < 2 || item.args[1] == null || !(item.args[1] instanceof PlayerBase)) {
                            Logger.e(this, "launch", "Error with second argument, " + item);
                            continue;
                        } else if (item.args.length < 3 || item.args[2] == null || !(item.args[2] instanceof FrameLayout.LayoutParams)) {
                            Logger.e(this, "launch", "Error with third argument, " + item);
                            continue;
                        } else {

                            try {
                                PlayerZone PZ = (PlayerZone) item.args[0];
                                PlayerBase PB = (PlayerBase) item.args[1];
                                FrameLayout.LayoutParams Params = (FrameLayout.LayoutParams) item.args[2];

                                if (PZ.isFinished()) {
                                    Logger.w(this, "launch", "Zone [" + PZ.getIdZoneCount() + "] is finished ! No continue !");
                                    continue;
                                }

                                // The zone view must be a FrameLayout, since the player view, the
                                // poster and the label are stacked in it.
                                FrameLayout flZone = (FrameLayout) PZ.getView(context);
                                if (flZone == null) {
                                    Logger.e(this, "launch", "No FrameLayout of PlayerZone received");
                                    continue;
                                }

                                View view = PB.getView(context);
                                if (view == null) {
                                    Logger.e(this, "launch", "No View of PlayerBase received (" + PB + ")");
                                } else {
                                    // The player view is detached from any previous parent first,
                                    // because addView throws on a child that already has one. That
                                    // parent is cast to FrameLayout.
                                    if (view.getParent() != null) {
                                        ((FrameLayout) view.getParent()).removeView(view);
                                    }
                                    flZone.addView(PB.getView(context), Params);
                                    Logger.i(this, "launch", "View inserted in Zone.");
                                }

                                // The poster is added after the player view with the same params,
                                // so it is drawn over the player. A fourth argument that is not a
                                // Bitmap throws ClassCastException, which is logged after the
                                // player view was already inserted.
                                if (PB instanceof PlayerVideo) {
                                    posterAdd(PZ.getResource(), flZone, Params, (item.args.length > 3 ? (Bitmap) item.args[3] : null));
                                }

                                // Runs last, because writeZoneInfo moves the label to the end of
                                // the children so it sits above the poster.
                                writeZoneInfo(PZ);

                            } catch (Exception e) {
                                Logger.e(this, "launch", "Error adding to zone, " + item, e);
                            }

                        }
                        break;


                    // Expects [0] a Character and [1] a PlayerZone, with an optional [2] Bitmap.
                    // The first argument is only null-checked here. A value that is not a
                    // Character fails the unboxing cast at 254 and is logged by the catch.
                    case BLACK_TO_ZONE:
                        if (item.args.length < 1 || item.args[0] == null) {
                            Logger.e(this, "launch", "Error with first argument, " + item);
                            continue;
                        } else if (item.args.length < 2 || item.args[1] == null || !(item.args[1] instanceof PlayerZone)) {
                            Logger.e(this, "launch", "Error with second argument, " + item);
                            continue;
                        }
                        try {
                            char type = (Character) item.args[0];
                            PlayerZone PZ = (PlayerZone) item.args[1];
                            FrameLayout.LayoutParams Params;

                            FrameLayout flZone = (FrameLayout) PZ.getView(context);
                            if (flZone == null) {
                                Logger.e(this, "launch", "No FrameLayout of PlayerZone received");
                                continue;
                            }

                            Resource resource = PZ.getResource();

                            // 'A' adds the poster, any other value removes it
                            if (type == 'A') {
                                // Only adding a poster is blocked for a finished zone. Removal
                                // below still runs so the zone can be emptied.
                                if (PZ.isFinished()) {
                                    Logger.w(this, "launch", "Zone [" + PZ.getIdZoneCount() + "] is finished ! No continue !");
                                } else {
                                    // The poster takes the player's size and is centred. A
                                    // 1920x1080 player gives 1920x1080 params with Gravity.CENTER.
                                    Params = new FrameLayout.LayoutParams(PZ.getPlayer().getWidth(), PZ.getPlayer().getHeight(), Gravity.CENTER);
                                    posterAdd(resource, flZone, Params, (item.args.length > 2 && item.args[2] instanceof Bitmap ? (Bitmap) item.args[2] : null));
                                }

                            } else {
                                int countRemoved = 0;

                                ImageView imageView;
                                // Repeats the lookup until no view with the poster tag is found,
                                // so duplicates are removed as well. The first removal is logged
                                // as info and each extra one as a warning.
                                while ((imageView = (ImageView) flZone.findViewWithTag("VIDEO_POSTER")) != null) {
                                    imageView.setAlpha(0.5F);

                                    // removeViewInLayout detaches the view without requesting a
                                    // layout pass.
                                    flZone.removeViewInLayout(imageView);

                                    //clear image drawing
                                    try {
                                        // Clears every image source, so the detached ImageView no
                                        // longer holds the poster bitmap.
                                        imageView.setImageResource(0);
                                        imageView.setImageDrawable(null);
                                        imageView.setImageBitmap(null);
                                    } catch (Exception e) {
                                        Logger.e(this, "launch", "Clearing image from poster.", e);
                                    }

                                    if (++countRemoved == 1) Logger.i(this, "launch", "Remove 'Poster' from zone for resource '" + (resource != null ? resource.getName() : "__NULL__") + "'");
                                    else Logger.w(this, "launch", "Found another 'Poster' into zone for '" + (resource != null ? resource.getName() : "__NULL__") + "', removed !!");
                                }
                                if (countRemoved == 0) Logger.w(this, "launch", "Without poster to remove.");
                            }

                            // Runs for both adding and removing, so the debug child list reflects
                            // the poster change.
                            writeZoneInfo(PZ);

                        } catch (Exception e) {
                            Logger.e(this, "launch", "Error adding Black to Zone", e);
                        }

                        break;


                    // Expects [0] a View. A Boolean true in [1] makes it VISIBLE. A missing, null
                    // or false value makes it GONE, so it takes no space. A non-Boolean throws
                    // ClassCastException, which is logged.
                    case VISIBILITY_VIEW:
                        if (item.args.length < 1 || item.args[0] == null || !(item.args[0] instanceof View)) {
                            Logger.e(this, "launch", "Error with first argument, " + item);
                            continue;
                        } else {
                            try {
                                ((View) item.args[0]).setVisibility((item.args.length > 1 && item.args[1] != null && (Boolean) item.args[1]) ? View.VISIBLE : View.GONE);
                            } catch (Exception e) {
                                Logger.e(this, "launch", "Error applying view visibility, " + item, e);
                            }
                        }
                        break;



                    // Only refreshes the zone's debug label, and skips zones that are already
                    // finished.
                    case ZONE_DEBUG:
                        if (item.args.length < 1 || item.args[0] == null || !(item.args[0] instanceof PlayerZone)) {
                            Logger.e(this, "launch", "Error with first argument, " + item);
                            continue;
                        } else {
                            PlayerZone pZ = (PlayerZone) item.args[0];

                            if (pZ.isFinished()) {
                                Logger.w(this, "launch", "Zone [" + pZ.getIdZoneCount() + "] is finished ! No continue !");
                                continue;
                            }

                            try {
                                writeZoneInfo(pZ);
                            } catch (Exception e) {
                                Logger.e(this, "launch", "Error writing zone info.", e);
                            }
                        }

                        break;


                    // Takes no arguments. PlayerHtml.HookWebView runs before the WebView is
                    // created. The throwaway WebView is used only to call clearCache(true), which
                    // also deletes disk files, and is then destroyed.
                    case WEB_VIEW_CLEAR_CACHE:
                        try {
                            PlayerHtml.HookWebView();

                            WebView webView = new WebView(context);
                            webView.clearCache(true);
                            webView.destroy();
                        } catch (Exception e) {
                            Logger.e(this, "launch", "Error clearing cache.", e);
                        }

                        break;


                    // Expects [0] a WebView. If [1] is a String it is loaded as a URL. Otherwise
                    // the current page is reloaded, as with args (webView) alone.
                    case WEB_VIEW_LOAD_URL:
                        if (item.args.length < 1 || item.args[0] == null || !(item.args[0] instanceof WebView)) {
                            Logger.e(this, "launch", "Error with first argument, " + item);
                            continue;
                        } else {
                            try {
                                if (item.args.length > 1 && item.args[1] instanceof String) {
                                    ((WebView) item.args[0]).loadUrl((String) item.args[1]);
                                    Logger.i(this, "launch", "launched url [" + item.args[1] + "]");
                                } else {
                                    ((WebView) item.args[0]).reload();
                                    Logger.i(this, "launch", "reload launched");
                                }
                            } catch (Exception e) {
                                Logger.e(this, "launch", (item.args != null && item.args.length > 1 ? "Error loading url [" + item.args[1] + "]." : "Error reloading"), e);
                            }
                        }
                        break;


                    // Expects [0] the parent ViewGroup and [1] the child View to detach from it.
                    case REMOVE_VIEW: //remover una view
                        if (item.args.length < 1 || item.args[0] == null || !(item.args[0] instanceof ViewGroup)) {
                            Logger.e(this, "launch", "Error with first argument, " + item);
                            continue;
                        } else if (item.args.length < 2 || item.args[1] == null || !(item.args[1] instanceof View)) {
                            Logger.e(this, "launch", "Error with second argument, " + item);
                            continue;
                        } else {
                            try {
                                ((ViewGroup) item.args[0]).removeView((View) item.args[1]);
                                Logger.i(this, "launch", "Removed View [" + item.args[1] + "] from ViewGroup [" + item.args[0] + "]");
                            } catch (Exception e) {
                                Logger.e(this, "launch", "Error removing view.", e);
                            }
                        }
                        break;


                    // Expects [0] a String, passed with the launch context to NetworkManager.set.
                    // Failures are logged with that string.
                    case NETWORK_MANAGER:
                        if (item.args.length < 1 || item.args[0] == null || !(item.args[0] instanceof String)) {
                            Logger.e(this, "launch", "Error with first argument, " + item);
                            continue;
                        } else {
                            try {
                                NetworkManager.set(context, (String) item.args[0]);
                            } catch (Exception e) {
                                Logger.e(this, "launch", "Error applying network data " + item.args[0], e);
                            }
                        }
                        break;


                    // Expects [0] a PlayerZone. In debug mode the label is created or refreshed.
                    // Otherwise the label found by its "ZONE:" tag is removed. Unlike most zone
                    // cases, finished zones are not skipped here.
                    case UPDATE_MODE_DEBUG:
                        if (item.args.length < 1 || item.args[0] == null || !(item.args[0] instanceof PlayerZone)) {
                            Logger.e(this, "launch", "Error with first argument, " + item);
                            continue;
                        } else {
                            if (Settings.getInstance().isModeDebug()) {
                                writeZoneInfo((PlayerZone) item.args[0]);
                            } else {
                                PlayerZone pZ = (PlayerZone) item.args[0];

                                // Calls getView with null instead of the launch context, the same
                                // way writeZoneInfo does.
                                FrameLayout fZ = (FrameLayout) pZ.getView(null);
                                if (fZ == null) {
                                    Logger.w(this, "launch", "Can't be obtain view from zone.");
                                    continue;
                                }

                                TextView textView = (TextView) fZ.findViewWithTag("ZONE:" + pZ.getIdZoneCount());
                                fZ.removeView(textView);
                            }
                        }
                }
            } else {
                Logger.w(this, "launch", "Detected null item");
            }
        }

        // Reset only after the queue was seen empty, so the next launch call can drain items added
        // after that last check.
        isRunning = false;

        Logger.d(this, "launch", "Finish");
    }


    /**
     * Replaces the first view tagged "VIDEO_POSTER" with a new ImageView carrying that tag. The
     * new view has a solid background color and, when a bitmap is given, shows it stretched with
     * FIT_XY. Without a bitmap it is a plain colored rectangle. It is added as the last child, so
     * it covers the views added before it.
     */
    private void posterAdd (
            Resource resource,
            FrameLayout flZone,
            FrameLayout.LayoutParams Params,
            Bitmap image) {
        String tag = "posterAdd[" + (resource != null ? resource.getName() : "__NULL__") + "]";

        try {
            // findViewWithTag returns only the first match, so at most one old poster is removed
            // here. BLACK_TO_ZONE loops to remove every one.
            ImageView imageView = (ImageView) flZone.findViewWithTag("VIDEO_POSTER");
            if (imageView != null) {
                Logger.w(this, tag, "remove poster from before instance.");
                flZone.removeView(imageView);
            }

            imageView = new ImageView(flZone.getContext());
            imageView.setTag("VIDEO_POSTER");
            // The background fills the poster area even when no bitmap is set.
            imageView.setBackgroundColor(Color.rgb(1,1,1));

            if (image != null) {
                imageView.setAdjustViewBounds(false);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setImageBitmap(image);

                Logger.d(this, tag, "  View prepared for show poster.");
            }

            flZone.addView(imageView, Params);
            Logger.d(this, tag, "'Poster' generated with size " + Params.width + "x" + Params.height + ".");

            Logger.i(this, tag, "Add 'Poster' to zone for resource '" + (resource != null ? resource.getName() : "__NULL__") + "'");
        } catch (Exception e) {
            Logger.e(this, tag, "Error while adding 'Poster' for resource '" + (resource != null ? resource.getName() : "__NULL__") + "'", e);
        }
    }


    /**
     * Keeps one debug TextView per zone, tagged "ZONE:" plus the zone id. A null or finished zone,
     * or a zone without a view, is left untouched. With debug mode off the label is removed. With
     * it on, the label is created or moved to the top and filled with the zone id, the resource
     * title and the other children.
     */
    private void writeZoneInfo (PlayerZone pZ) {
        // Built before the null check, so it also works when pZ is null.
        String tag = "writeZoneInfo" + (pZ != null ? "[" + pZ.getIdZoneCount() + "]" : "");

        if (pZ == null) return;

        try {
            if (pZ.isFinished()) {
                Logger.d(this, tag, "Zone [" + pZ.getIdZoneCount() + "] is finished ! No continue ! " + pZ);
                return;
            }

            String viewTag = "ZONE:" + pZ.getIdZoneCount();

            FrameLayout fZ = (FrameLayout) pZ.getView(null);
            if (fZ == null) {
                Logger.w(this, tag, "Can't be obtain view from zone.");
                return;
            }

            // The label is looked up before the mode check, so switching debug mode off can still
            // remove it.
            TextView textView = (TextView) fZ.findViewWithTag(viewTag);

            if (!Settings.getInstance().isModeDebug()) {
                if (textView != null) {
                    fZ.removeView(textView);
                }
                return;
            }

            if (textView == null) {
                // generate TextView for zone debugging
                textView = new TextView(fZ.getContext());
                textView.setTag(viewTag);
                textView.setBackgroundColor(Color.BLUE);
                textView.setTextColor(Color.WHITE);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER);
                fZ.addView(textView, params);
            } else {
                // Removing and re-adding the label appends it as the last child. addView without
                // params reuses the params it already had.
                fZ.removeViewInLayout(textView); //evitar que la vista poster quede por encima la vista del tag
                fZ.addView(textView);
            }

            Resource resource = pZ.getResource();
            // Looks like "[type] name", or "__NO_RESOURCE__" when the zone has no resource.
            String resourceTitle = (resource == null ? "__NO_RESOURCE__" : "[" + resource.getType() + "] " + resource.getName());

            // Titles over 30 characters keep their first 30 plus "...", so a 42-character title
            // becomes 33 characters.
            if (resourceTitle.length() > 30) {
                resourceTitle = resourceTitle.substring(0,30) + "...";
            }

            // The label is the last child, so lastIndex equals the number of other children and
            // the loop lists only those. With children [player view, poster ImageView, label], the
            // count is 3 and lastIndex is 2, giving "2" then the player's class and "ImageView
            // [VIDEO_POSTER]".
            int lastIndex = fZ.getChildCount() - 1;
            StringBuilder strChildren = new StringBuilder(String.valueOf(lastIndex));

            for (int index = 0; index < lastIndex; index++) {
                strChildren.append("\n    ");

                View view = fZ.getChildAt(index);
                strChildren.append(view.getClass().getSimpleName());

                if (view.getTag() != null) {
                    strChildren.append("  [" + view.getTag() + "]");
                }
            }

            // Produces three lines, for example "ID_ZONE: 4", the title, then "children: 2"
            // followed by the indented child list. The default locale controls how the id digits
            // are written.
            textView.setText(String.format(Locale.getDefault(), "ID_ZONE: %d\n%s\nchildren: %s", pZ.getIdZoneCount(), resourceTitle, strChildren));
        } catch (Exception e) {
            Logger.e(this, tag, "Error preparing debug info", e);
        }
    }



    /*ACTION_LAUNCHER action*/
    private static class ActionItem {
        /**
         * Decides which case of launch handles the item.
         */
        ActionLauncher.ACTION_LAUNCHER_ACTION action;
        /**
         * Each slot's expected type depends on the action and is checked only inside launch.
         */
        Object[] args;

        ActionItem(ActionLauncher.ACTION_LAUNCHER_ACTION action, Object[] args) {
            this.action = action;
            this.args = args;
        }

        @Override
        public String toString() {
            // A null or empty args array prints as NO_ARGS, for example
            // "{ActionItem.[action:WEB_VIEW_CLEAR_CACHE,NO_ARGS]}". Otherwise each argument is
            // appended after a comma.
            StringBuilder str = new StringBuilder();
            if (args != null && args.length > 0) {
                for (Object arg : args) {
                    str.append(",").append(arg);
                }
            } else {
                str.append(",").append("NO_ARGS");
            }

            return "{" + this.getClass().getSimpleName() + ".[action:" + action + "" + str + "]}";
        }
    }

    /**
     * Names the operations launch can run. The argument layout for each value is defined only by
     * the checks in its case.
     */
    public enum ACTION_LAUNCHER_ACTION {
        ZONE_STOP,
        ZONE_ADD_VIEW,
        PLAYER_CLEAN,
        PLAYER_PLAY,
        PLAYER_PARAMS,
        PLAYER_ADD_TO_ZONE,
        BLACK_TO_ZONE,
        WEB_VIEW_CLEAR_CACHE,
        WEB_VIEW_LOAD_URL,
        VISIBILITY_VIEW,
        ZONE_DEBUG,
        REMOVE_VIEW,
        NETWORK_MANAGER,
        UPDATE_MODE_DEBUG
    }

}

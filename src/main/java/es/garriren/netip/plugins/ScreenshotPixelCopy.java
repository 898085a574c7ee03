/*
 * Captures the current display's root view into a Bitmap. Without any SurfaceView in the tree, the
 * root's drawing cache is copied directly. With one, a black bitmap is composed by drawChildren,
 * which copies each visible child's drawing cache in place and recurses into groups. SurfaceView
 * contents are fetched with PixelCopy on API N and above, blocking until the copy finishes. The
 * copy callback runs on a dedicated handler thread, and the caller waits on a shared monitor that
 * the callback notifies.
 */
package es.garriren.netip.plugins;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import es.garriren.netip.controllers.AndroidController;
import es.garriren.netip.interfaces.DisplayInterface;
import es.garriren.netip.utils.Logger;

public class ScreenshotPixelCopy
{
    /**
     * Monitor shared with PixelCopyListener; the capturing thread waits on it and the callback
     * notifies it.
     */
    private final Object trafficLight = new Object();
    /**
     * Started in the constructor and never stopped here; its looper receives PixelCopy callbacks,
     * so the capturing thread may block while they run.
     */
    private final HandlerThread handlerThread = new HandlerThread("SCREENSHOT");

    public ScreenshotPixelCopy()
    {
        handlerThread.start();
    }

    /**
     * Depth-first search for any SurfaceView; the root view itself counts too.
     */
    private boolean hasSurface(View v) {
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;

            int i = vg.getChildCount() - 1;
            while (i >= 0) {
                if (hasSurface(vg.getChildAt(i))) { return true; }
                i--;
            }

            return false;
        } else if (v instanceof SurfaceView) {
            return true;

        } else {
            return false;
        }
    }

    /**
     * Returns null when no display or root view exists; an exception is logged and whatever bitmap
     * was built by then is returned.
     */
    public Bitmap screenshot()
    {
        DisplayInterface display = AndroidController.getDisplayInterface();
        if (display == null) {
            Logger.w(this, "screenshot", "No display interface available.");
            return null;
        }

        View v1 = display.getRootView();
        if (v1 == null) {
            Logger.w(this, "screenshot", "No root view available.");
            return null;
        }

        Bitmap screenshot = null;
        try {
            if (hasSurface(v1)) {
                // The black fill shows through wherever a child is not drawn, such as a
                // SurfaceView below API N.
                screenshot = Bitmap.createBitmap(v1.getWidth(), v1.getHeight(), Bitmap.Config.ARGB_8888);
                Paint blackPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
                blackPaint.setColor(Color.BLACK);

                Canvas canvas = new Canvas(screenshot);
                canvas.drawRect(new Rect(0, 0, screenshot.getWidth(), screenshot.getHeight()), blackPaint);
                drawChildren(canvas, (ViewGroup) v1);

            } else {
                // The drawing cache is switched off again in finally, so a failed copy does not
                // leave it enabled.
                v1.setDrawingCacheEnabled(true);
                try {
                    screenshot = Bitmap.createBitmap(v1.getDrawingCache());
                } finally {
                    v1.setDrawingCacheEnabled(false);
                }
            }

        } catch (Exception e) {
            Logger.e(this, "screenshot", "Error creating image.", e);
        }

        return screenshot;
    }

    /**
     * Children are drawn in index order, so later siblings paint over earlier ones; each lands at
     * its left and top within the parent's canvas.
     */
    private void drawChildren(Canvas canvas, ViewGroup vg)
    {
        int numChilds = vg.getChildCount();
        View childView;

        for (int j = 0; j < numChilds; j++) {
            childView = vg.getChildAt(j);
            // Hidden, gone and zero-sized children are skipped; a zero-sized bitmap cannot be
            // created.
            if (childView == null || childView.getVisibility() != View.VISIBLE) continue;
            if (childView.getWidth() > 0 && childView.getHeight() > 0) {

                if (!(childView instanceof SurfaceView)) {
                    childView.setDrawingCacheEnabled(true);
                    Bitmap drawingCache;
                    try {
                        // The cache is copied before caching is disabled, since disabling it may
                        // release the cached bitmap.
                        drawingCache = Bitmap.createBitmap(childView.getDrawingCache());
                    } finally {
                        childView.setDrawingCacheEnabled(false);
                    }

                    //Recurse if needed, from this new canvas
                    if (childView instanceof  ViewGroup){
                        // Nested children are drawn onto the copy of this child's cache, so
                        // SurfaceViews deep in the tree still show up.
                        Canvas childCanvas = new Canvas(drawingCache);
                        drawChildren(childCanvas, ((ViewGroup) childView));
                    }

                    canvas.drawBitmap(drawingCache, childView.getLeft(), childView.getTop(), null);

                } else {
                    Bitmap surfaceCache = null;
                    // PixelCopy needs API N; on older levels the SurfaceView area keeps the black
                    // fill.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                        try {
                            surfaceCache= Bitmap.createBitmap(childView.getWidth(), childView.getHeight(), Bitmap.Config.ARGB_8888);

                            // Wait until the listener signals that the copy has finished
                            synchronized (trafficLight) {
                                // The request is issued while holding the monitor; the callback
                                // cannot enter its own synchronized block until wait releases it,
                                // so its notify cannot fire before the wait begins.
                                PixelCopy.request((SurfaceView) childView, surfaceCache, new PixelCopyListener(trafficLight), new Handler(handlerThread.getLooper()));

                                trafficLight.wait();
                            }

                        } catch (Exception e) {
                            // An interrupted wait or a failed request leaves this child undrawn.
                            Logger.e(this, "drawChildren", "Waiting for image.", e);
                            surfaceCache = null;
                        }

                        if (surfaceCache != null){
                            canvas.drawBitmap(surfaceCache, childView.getLeft(), childView.getTop(), null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Static, so it keeps no reference to the outer instance and holds only the shared monitor.
     */
    private static class PixelCopyListener implements PixelCopy.OnPixelCopyFinishedListener
    {
        private final Object trafficLight;

        private PixelCopyListener(Object trafficLight)
        {
            this.trafficLight = trafficLight;
        }

        @Override
        public void onPixelCopyFinished(int copyResult)
        {
            // The copy result code is not inspected; any completion wakes the waiting thread.
            synchronized (trafficLight) {
                trafficLight.notify();
            }
        }
    }
}

/*
 * Shows a PDF one page at a time as a bitmap scaled to fit the view, with a control bar for first,
 * previous, next and last page, a page counter and an optional close button. open(File) renders
 * from a local file, and open(String) first downloads remote URLs on ThreadGetFile, which then
 * starts ThreadGetPage for page 0. ThreadGetPage renders pages on demand with PdfRenderer into a
 * per-page bitmap cache and posts RunnableShowPage to the main thread to display the result. All
 * state (file, renderer, cache, current index, view size, running threads) lives in one shared
 * Info object, and renders are serialized by locking on it. close() frees the renderer and bitmaps
 * and deletes downloaded files named with the temporary prefix.
 */
package es.garriren.netip.components.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import es.garriren.netip.R;
import es.garriren.netip.utils.Internet;
import es.garriren.netip.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

public class MyPdfViewer extends FrameLayout {

    /**
     * Passed to the callback with an option string: the new page index as a string for the
     * navigation values, and null for onClick and onClose.
     */
    public enum PDF_VIEWER_INTERACT { onClick, onClose, onFirst, onPrevious, onNext, onLast }
    public interface MyPdfViewerCallback {
        void pdfViewer_Interact(PDF_VIEWER_INTERACT interact, String option);
    }

    /**
     * Used both as the name prefix for File.createTempFile and by close() to decide which files to
     * delete.
     */
    private static final String TEMPORARY_PREFIX = "tmp_nsign_pdf_viewer.";

    private MyPdfViewerCallback callback;
    /**
     * Shared by reference with the static thread and runnable classes, so they all read and write
     * the same state.
     */
    private final Info info = new Info();



    /******************
     * INITIALIZATION *
     ******************/

    public MyPdfViewer(Context context) {
        super(context);

        info.imageView = new ImageView(context);
        addView(info.imageView, new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // Inflated without a parent, so its layout params come only from the addView call below.
        info.layoutControls = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.pdf_viewer_controls, null);
        info.layoutControls.findViewById(R.id.pdf_button_first).setOnClickListener(v -> goToPage(0, PDF_VIEWER_INTERACT.onFirst));
        // Previous and next are relative to the shown page; goToPage clamps results that fall
        // outside the document.
        info.layoutControls.findViewById(R.id.pdf_button_previous).setOnClickListener(v -> goToPage(info.indexNow - 1, PDF_VIEWER_INTERACT.onPrevious));
        info.layoutControls.findViewById(R.id.pdf_button_next).setOnClickListener(v -> goToPage(info.indexNow + 1, PDF_VIEWER_INTERACT.onNext));
        // Last page is derived from the cache length, which equals the page count once the
        // document is open.
        info.layoutControls.findViewById(R.id.pdf_button_last).setOnClickListener(v -> goToPage(info.bitmap.length - 1, PDF_VIEWER_INTERACT.onLast));
        addView(info.layoutControls, new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));

        // A tap anywhere on the viewer reports onClick with a null option.
        setOnClickListener(v -> {
            if (callback != null) {
                callback.pdfViewer_Interact(PDF_VIEWER_INTERACT.onClick, null);
            }
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        info.width = w;
        info.height = h;
        Logger.m(this, "onSizeChanged", "Update size to " + w + "x" + h);
        new ThreadGetPage(info, 0).start();
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    /**
     * With fullScreen the close button is shown and reports onClose; returns this so calls can be
     * chained.
     */
    public MyPdfViewer setCallback(MyPdfViewerCallback callback, boolean fullScreen) {
        this.callback = callback;
        if (fullScreen) {
            ImageView imageView = info.layoutControls.findViewById(R.id.pdf_button_close);
            imageView.setVisibility(View.VISIBLE);
            imageView.setOnClickListener(view -> this.callback.pdfViewer_Interact(PDF_VIEWER_INTERACT.onClose, null));
        }
        return this;
    }

    /**
     * Directory for downloaded PDFs; ThreadGetFile creates it if missing and falls back to a
     * system temp file if it can't be used.
     */
    public MyPdfViewer setTemporary(File path) {
        info.temporary = path;
        return this;
    }



    /**************
     * OPEN/CLOSE *
     **************/

    public void open(File file) {
        // Releases any previous document before the new one is loaded; page 0 is rendered by the
        // thread started below.
        close();
        info.file = file;
        info.threadGetPage = new ThreadGetPage(info, 0);
        info.threadGetPage.start();
    }

    public void open(String url) {
        if (url.startsWith("file://")) {
            open(new File(url.substring(7)));
        } else {
            close();
            info.threadGetFile = new ThreadGetFile(info, url);
            info.threadGetFile.start();
        }
    }

    /**
     * Ignores requests while a render thread is alive, clamps the index into the page range and
     * skips the page already shown. For example, with 5 pages an index of 7 becomes 4. The
     * callback receives the clamped index, and it is called only when a new render actually
     * starts.
     */
    private void goToPage(int index, PDF_VIEWER_INTERACT interact) {
        final String methodName = "goToPage(" + index + ")";
        if (info.threadGetPage != null && info.threadGetPage.isAlive()) {
            Logger.w(this, methodName, "Processing previous page, ignore this.");
            return;
        }
        if (index < 0) {
            Logger.w(this, methodName, "Selected index under 0 not available, set to 0.");
            index = 0;
        } else if (index >= info.bitmap.length) {
            index = info.bitmap.length - 1;
            Logger.w(this, methodName, "Selected index above " + index + " not available, set to " + index + ".");
        }
        if (index == info.indexNow) {
            Logger.i(this, methodName, "Selected same page loaded, do nothing.");
            return;
        }
        info.threadGetPage = new ThreadGetPage(info, index);
        info.threadGetPage.start();
        if (interact != null && callback != null) {
            callback.pdfViewer_Interact(interact, index + "");
        }
    }

    /**
     * Resets the viewer to its empty state; also called before every open and from finalize.
     */
    public void close() {
        info.layoutControls.setVisibility(INVISIBLE);

        if (info.renderer != null) {
            info.renderer.close();
            info.renderer = null;
        }

        if (info.bitmap != null) {
            // The drawable is detached before the bitmaps are recycled, so the ImageView never
            // draws a recycled bitmap.
            info.imageView.setImageDrawable(null);
            for (Bitmap b : info.bitmap) {
                if (b != null) {
                    b.recycle();
                }
            }
            info.bitmap = null;
        }

        if (info.file != null && info.file.exists()) {
            // Only files whose name starts with the prefix are deleted. Downloads saved in the
            // setTemporary directory keep their URL name and stay on disk for reuse.
            if (info.file.getName().startsWith(TEMPORARY_PREFIX) && !info.file.delete()) {
                Logger.w(this, "close", "Can't delete temporal file (" + info.file.getAbsolutePath() + ").");
            }
        }

        // -1 marks that no page is shown and no page count is known.
        info.indexNow = -1;
        info.remainRender = -1;
        // Only the references are dropped; a thread that is still running keeps working on the
        // same Info.
        info.threadGetFile = null;
        info.threadGetPage = null;
    }



    /*****************
     * THREAD CLASSS *
     *****************/

    private static class ThreadGetPage extends Thread {

        private final Info info;
        private final int index;

        private ThreadGetPage(Info info, int index) {
            super("PDF_LOAD_PAGE_INFO." + index);
            this.info = info;
            this.index = index;
        }

        @Override
        public void run() {
            // Locking on Info lets only one render run at a time. The thread reference is cleared
            // after the lock is released.
            synchronized (info) {
                process();
            }
            info.threadGetPage = null;
        }

        private void process() {
            // While a download runs there is nothing to render; the download thread starts its own
            // ThreadGetPage when it finishes.
            if (info.threadGetFile != null && info.threadGetFile.isAlive()) {
                Logger.w(this, "process", "Waiting fro downloading file process.");
                return;
            }
            if (info.file == null) {
                Logger.w(this, "process", "No file received yet.");
                return;
            }
            if (!info.file.exists()) {
                Logger.w(this, "process", "File '" + info.file.getAbsolutePath() + "' not exists !!");
                return;
            }
            if (info.width == 0 || info.height == 0) {
                Logger.w(this, "process", "No sizes of component calculated.");
                return;
            }

            // Set before rendering because RunnableShowPage reads the page to show from indexNow.
            info.indexNow = index;
            // Pages already rendered are shown from the cache without touching the renderer.
            if (info.bitmap != null && info.bitmap[index] != null) {
                info.handler.post(new RunnableShowPage(info));
                return;
            }
            // PdfRenderer exists only from Lollipop on; on older versions nothing is rendered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try
                {
                    // The renderer stays open across calls, so later pages reuse the same file
                    // descriptor.
                    if (info.renderer == null) {
                        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(info.file, ParcelFileDescriptor.MODE_READ_ONLY);
                        info.renderer = new PdfRenderer(descriptor);
                    }
                    if (info.bitmap == null) {
                        // remainRender counts pages not yet rendered, and the cache gets one slot
                        // per page.
                        info.remainRender = info.renderer.getPageCount();
                        Logger.i(this, "process", "Pdf opened with " + info.remainRender + " pages");
                        info.bitmap = new Bitmap[info.remainRender];
                    }

                    PdfRenderer.Page page = info.renderer.openPage(index);
                    Bitmap bitmap;
                    try {
                        // Scale to fit inside the view while keeping the aspect ratio. For
                        // example, a 612x792 page in a 1080x1920 view gives min(1.765, 2.424) =
                        // 1.765, so the bitmap is 1080x1398.
                        float ajust = Math.min(((float) info.width / page.getWidth()), ((float) info.height / page.getHeight()));
                        bitmap = Bitmap.createBitmap(Math.round(page.getWidth() * ajust), Math.round(page.getHeight() * ajust), Bitmap.Config.ARGB_8888);
                        // The bitmap is filled white first because render draws only the page
                        // content onto what is already there.
                        new Canvas(bitmap).drawColor(Color.WHITE);
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    } finally {
                        // Closed in finally because PdfRenderer allows only one open page at a
                        // time, so a leaked page would block later openPage calls.
                        page.close();
                    }

                    info.bitmap[index] = bitmap;
                    info.remainRender --;

                    // Once every page is cached the renderer is closed, and all later navigation
                    // is served from the cache.
                    if (info.remainRender == 0) {
                        info.renderer.close();
                        info.renderer = null;
                    }

                    // View updates must run on the main thread, so display is posted through the
                    // main-looper handler.
                    info.handler.post(new RunnableShowPage(info));
                }
                catch (Exception e) {
                    // On failure the error is only logged and the previously shown page stays
                    // visible.
                    Logger.e(this, "process", "Error processing pdf", e);
                }
            }
        }
    }



    /****************
     * DOWNLOAD PDF *
     ****************/

    private static class ThreadGetFile extends Thread {

        private final Info info;
        private final String url;

        private ThreadGetFile(Info info, String url) {
            super("PDF_GET_FILE");
            this.info = info;
            this.url = url;
        }

        /**
         * Downloads the PDF to a local file, records it in Info and then starts rendering page 0.
         */
        public void run() {

            try {
                String filename = url.replaceAll("(.*/)", "");
                if (filename.contains("?")) {
                    filename = filename.substring(0, filename.indexOf("?"));
                }
                if (filename.length() == 0) {
                    filename = "temp-" + Long.toString(System.currentTimeMillis(), 28) + ".pdf";
                }

                File file = null;
                // The configured directory is used if it exists or can be created.
                if (info.temporary != null && (info.temporary.exists() || info.temporary.mkdirs())) {
                    file = new File(info.temporary, filename);
                }
                if (file == null) {
                    // The system temp file gets the prefix at the start of its name, so close()
                    // will delete it later.
                    file = File.createTempFile(TEMPORARY_PREFIX, filename);
                }

                // An existing non-empty file with this name is used without downloading.
                if (file.length() == 0) {
                    // Only empty files are filled, so a new temp file is always downloaded while a
                    // cached one is not.
                    new Internet().getDataToStream(Internet.download(url), new FileOutputStream(file));
                }

                // Set only on success; after an error the file stays null and the page thread
                // below logs and returns.
                info.file = file;
            } catch (Exception e) {
                Logger.e(this, "run", "Error getting pdf file: " + url, e);
            }

            // Cleared before starting the page thread so that thread's "download still running"
            // check lets it proceed.
            info.threadGetFile = null;
            new ThreadGetPage(info, 0).start();
        }

    }



    /********************
     * RUNNABLE CLASSES *
     ********************/

    private static class RunnableShowPage implements Runnable {

        private final Info info;

        private RunnableShowPage(Info info) {
            this.info = info;
        }

        @Override
        public void run() {
            // Controls are revealed on the first page shown after open, since close() hides them.
            if (info.layoutControls.getVisibility() != View.VISIBLE) {
                info.layoutControls.setVisibility(View.VISIBLE);
            }

            TextView page = info.layoutControls.findViewById(R.id.pdf_text_pages);
            // The counter is 1-based, e.g. indexNow 0 in a 3-page file shows "1 / 3".
            page.setText(String.format(Locale.getDefault(), "%d / %d", info.indexNow + 1, info.bitmap.length));

            Bitmap bitmap = info.bitmap[info.indexNow];
            // The ImageView is sized exactly to the bitmap and centered, which leaves margins on
            // the side that didn't limit the scale.
            info.imageView.setLayoutParams(new LayoutParams(
                    bitmap.getWidth(), bitmap.getHeight(), Gravity.CENTER));
            info.imageView.setImageBitmap(bitmap);
        }
    }



    /***************
     * OWN CLASSES *
     ***************/

    private static class Info {

        private ImageView imageView;
        private LinearLayout layoutControls;
        private File temporary;

        private File file;
        private PdfRenderer renderer;

        /**
         * One slot per page; null entries are pages not rendered yet.
         */
        private Bitmap[] bitmap;
        private int indexNow = -1;
        /**
         * Pages still to render; the renderer is closed when this reaches 0.
         */
        private int remainRender = -1;

        /**
         * View size in pixels, zero until the first onSizeChanged.
         */
        private int width;
        private int height;

        private ThreadGetFile threadGetFile;
        private ThreadGetPage threadGetPage;

        /**
         * Bound to the main looper so the worker threads can post UI updates.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
    }
}

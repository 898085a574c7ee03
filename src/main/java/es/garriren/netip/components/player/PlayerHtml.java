/*
 * Plays a web page or a local HTML file in a WebView that is kept on one site, reloads itself
 * after idle browsing or lost connectivity, and lets the page exchange data with native code.
 * makeView builds the WebView once, with its overlays, clients, settings and script interface;
 * play then loads the resource and records the host that navigation must stay on; stop tears
 * everything down through cleanView. Each link passes through the WebViewClient, which blocks
 * foreign schemes and hosts, opens PDF links in an overlaid viewer, and registers this player with
 * TimerController so checkTime can reload the resource once timeRestart has elapsed. The run*
 * methods push barcode, UDP, serial and HTTP data into page functions on the handler's thread, and
 * runHTTP_data blocks until the page answers.
 */
package es.garriren.netip.components.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.content.res.AppCompatResources;

import es.garriren.netip.R;
import es.garriren.netip.components.widget.MyPdfViewer;
import es.garriren.netip.controllers.TimerController;
import es.garriren.netip.entities.Config;
import es.garriren.netip.listeners.ScreenSaverListener;
import es.garriren.netip.utils.ActionLauncher;
import es.garriren.netip.utils.Constants;
import es.garriren.netip.utils.FileUtils;
import es.garriren.netip.utils.Internet;
import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.Reports;
import es.garriren.netip.utils.Settings;
import es.garriren.netip.utils.WebDataScript;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the TimerController interface so the restart timer can poll checkTime, and the PDF
 * viewer callback so closing a viewer removes it from playerZone and reports it.
 */
public class PlayerHtml extends PlayerResource implements TimerController.TimerControllerInterface, MyPdfViewer.MyPdfViewerCallback {

    /**
     * Viewer overlaid on playerZone while a PDF link is open; it is null at all other times, which
     * cleanView and pdfViewer_Interact rely on.
     */
    private MyPdfViewer myPdfViewer;
    /**
     * Time in milliseconds of the last navigation away from the main page, or of the last PDF
     * viewer interaction; 0 means the restart timer is not registered with TimerController.
     */
    private long lastCheck;
    /**
     * Host that link navigation is confined to; it stays empty for local resources, and the
     * WebViewClient may replace it once, before the first page finishes loading.
     */
    private String host_block = "";
    /**
     * Milliseconds of idleness away from the main page before checkTime reloads the resource; play
     * sets it from the time_restart property.
     */
    private long timeRestart;
    /**
     * Overlays are added as siblings of the WebView in its parent, not as children, so they can be
     * shown and removed without touching the page.
     */
    private ProgressBar loadUrlProgressBar = null;
    private FrameLayout errorUrlLayout = null;
    private TextView errorUrlDescText = null;
    /**
     * Per-player directory under the HTML temp directory, named after identifier, handed to every
     * PDF viewer this player opens.
     */
    private File temporary;
    /**
     * Posts work to the looper that created the view (or the main looper); page callbacks and the
     * run* methods use it to reach the WebView's thread.
     */
    private Handler handler;
    /**
     * Volatile because the waitingForInternet timer thread reads it to give up its retry chain
     * once cleanView has run.
     */
    private volatile boolean stopped = false;

    // -------------------------------------------------------------------------------------------------------

    @Override
    public void checkTime() {
        // Fires only after timeRestart milliseconds without a new link or PDF interaction;
        // resetting lastCheck first makes the next reload wait another full period. With the
        // default 600000, a viewer left on an inner page is sent back to the resource after ten
        // minutes.
        if (System.currentTimeMillis() - lastCheck > timeRestart) {
            lastCheck = System.currentTimeMillis();
            ActionLauncher.getInstance().addLauncher(
                    ActionLauncher.ACTION_LAUNCHER_ACTION.WEB_VIEW_LOAD_URL,
                    view,
                    resource.isURL() ? resource.getPath() : "file://" + resource.getPath());
            displayInterface.executeActionLauncher();
        }
    }

    /**
     * Always reports running, so TimerController keeps polling until this player is removed.
     */
    @Override
    public TimerController.STATUS getStatus() {
        return TimerController.STATUS.running;
    }

    @Override
    public void pdfViewer_Interact(MyPdfViewer.PDF_VIEWER_INTERACT interact, String message) {
        // Any viewer interaction counts as activity and postpones the idle reload.
        lastCheck = System.currentTimeMillis();
        if (interact.equals(MyPdfViewer.PDF_VIEWER_INTERACT.onClose)) {
            ((ViewGroup) playerZone.view).removeView(myPdfViewer);
            // The tag holds the URL set when the viewer was opened; anything else, or no tag, is
            // reported as an empty value.
            String link_view = (myPdfViewer.getTag() == null || !(myPdfViewer.getTag() instanceof String)) ? "" : (String) myPdfViewer.getTag();
            // Cleared after removal so cleanView does not close or remove the same viewer again.
            myPdfViewer = null;
            Reports.getInstance().makeReport()
                    .setEventCategory(Reports.REPORT_CATEGORIES.PDF_VIEWER)
                    .setEventAction(Reports.REPORT_ACTIONS.CLOSE)
                    .setEventLabel("FROM_WEB_VIEW")
                    .setEventValue(link_view)
                    .send();
        }
    }

    @Override
    public void cleanView() {
        // A PDF viewer left open is closed and detached first, because it lives in playerZone and
        // not in the WebView's parent.
        if (myPdfViewer != null) {
            myPdfViewer.close();
            ((ViewGroup) playerZone.view).removeView(myPdfViewer);
            myPdfViewer = null;
        }
        // Deregistering from TimerController stops checkTime from queuing a reload after the
        // player is gone.
        TimerController.REMOVE(this);
        // Makes a pending waitingForInternet timer exit instead of reloading a stopped player.
        stopped = true;

        WebView browser = ((WebView) view);
        if (browser != null) {
            // Loading a blank page stops the current content, and clearing history afterwards
            // drops both the old page and the blank entry.
            browser.loadUrl("about:blank");
            browser.clearHistory();

            // Both overlays are detached from the WebView's parent, whichever of them is currently
            // shown.
            ViewGroup parent = ((ViewGroup) browser.getParent());
            parent.removeView(loadUrlProgressBar);
            parent.removeView(errorUrlLayout);
        }
    }

    // -------------------------------------------------------------------------------------------------------

    @Override
    public void play() {
        // Nothing is loaded when the resource path does not exist or makeView has not built a view
        // yet; both cases only log.
        if (!resource.existsPath()) {
            Logger.e(this, "play", "'" + resource.getName() + "' not exists (" + resource.getPath() + ")");
            return;
        }
        if (view == null) {
            Logger.e(this, "play", "View not exists.");
            return;
        }

        // Only URL resources get a host for blocking; for a local file host_block stays empty and
        // the WebViewClient lets every link through.
        if (resource.isURL()) {
            try {
                host_block = (new URL(resource.getPath())).getHost();
                Logger.w(this, "play", "Host for block domain: " + host_block);
            } catch (Exception e) {
                Logger.e(this, "play", "Error getting domain for block.", e);
            }
        }
        // time_restart is read as milliseconds, defaulting to 600000 (ten minutes); a value that
        // does not parse also falls back to 600000.
        try {
            timeRestart = Long.parseLong(resource.getProperty("time_restart", "600000"));
        } catch (Exception e) {
            Logger.e(this, "play", "error getting restart time. Assign [600000ms] by default.", e);
            timeRestart = 600000;
        }

        // Cleared on every play so a connectivity retry chain started after this point may reload
        // again.
        stopped = false;
        String path = (resource.isURL()
                ? resource.getPath()
                : "file://" + resource.getPath() + (resource.getPath().contains("?") ? "&" : "?") + identifier);
        try {
            ((WebView) view).loadUrl(path);
        } catch (Exception e) {
            Logger.e(this, "play", "Error loading URL '" + path + "'");
        }
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public View makeView(Context context) {
        // Repeated calls return the view already built, so the WebView and its clients are created
        // once per player.
        if (view != null) {
            return view;
        }

        // Tag used for this method's log lines, naming the resource path.
        String log_tag = "makeView(" + resource.getPath() + ")";
        // Directory is created now, before any PDF link can need it.
        this.temporary = (new FileUtils())
                .getFile(Constants.DIRECTORY_HTML_TEMP + File.separator + identifier, true);

        // The factory hook must run before the WebView constructor below, which is the point where
        // the platform looks up its provider.
        HookWebView();
        // Prepare Loading ProgressBar
        {
            // Progress indicator sits in the bottom end corner of the parent; showProgressBar adds
            // and removes it during loads.
            FrameLayout.LayoutParams loadUrlParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            loadUrlParams.gravity = Gravity.BOTTOM | Gravity.END;
            loadUrlProgressBar = new ProgressBar(context);
            loadUrlProgressBar.setLayoutParams(loadUrlParams);
            loadUrlProgressBar.setIndeterminate(true);
            loadUrlProgressBar.setIndeterminateDrawable(AppCompatResources.getDrawable(context, R.drawable.progress));
        }

        // Prepare Error Layout on Load URL
        {
            FrameLayout.LayoutParams errorUrlParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            errorUrlParams.gravity = Gravity.CENTER;
            // Inflated without a parent, so its layout parameters are set explicitly before it is
            // ever added.
            errorUrlLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.layout_error_url, null);
            errorUrlLayout.setLayoutParams(errorUrlParams);
            errorUrlDescText = errorUrlLayout.findViewById(R.id.urlErrorDescription);
        }

        // Genera nueva instancia de webView
        WebView browser = new WebView(context);
        {
            // The handler binds to the calling thread's looper when there is one, otherwise to the
            // main looper.
            Looper looper = Looper.myLooper();
            handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Allows attaching a remote debugger to the page on KitKat and later.
                WebView.setWebContentsDebuggingEnabled(true);
            }

            // Cliente de Chrome
            WebChromeClient webChromeClient = new WebChromeClient() {
                @Override
                public void onPermissionRequest(PermissionRequest request) {
                    Logger.d(this, "onPermissionRequest", "Requesting " + request.toString());
                    Uri origin = request.getOrigin();
                    String originHost = origin != null ? origin.getHost() : null;
                    if (origin != null && ("file".equals(origin.getScheme())
                            || (originHost != null && !host_block.isEmpty() && (originHost.equals(host_block) || originHost.endsWith("." + host_block))))) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }

                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    try {
                        // Message text has the form source:line -> message, for example "app.js:12
                        // -> ready".
                        String message = String.format(Locale.getDefault(), "%s:%d -> %s", consoleMessage.sourceId(), consoleMessage.lineNumber(), consoleMessage.message());
                        String level = consoleMessage.messageLevel().toString();
                        // Levels not listed here are not logged; the default handling still runs
                        // through the super call.
                        switch (level) {
                            case "ERROR":
                                Logger.e(this, "onConsoleMessage", message);
                                break;
                            case "TIP":
                                Logger.i(this, "onConsoleMessage", "(TIP) " + message);
                                break;
                            case "WARNING":
                                Logger.w(this, "onConsoleMessage", message);
                                break;
                            case "LOG":
                                Logger.i(this, "onConsoleMessage", message);
                                break;
                            case "DEBUG":
                                Logger.d(this, "onConsoleMessage", message);
                                break;
                        }
                    } catch (Exception e) {
                        Logger.e(this, "onConsoleMessage", "Error preparing console message.", e);
                    }
                    return super.onConsoleMessage(consoleMessage);
                }
            };
            // Cliente para funcionalidades varias (URLs bloquedas, certificados...)
            WebViewClient webClient = new WebViewClient() {

                // Matches the value of WebViewClient.ERROR_TIMEOUT; only this error code shows the
                // error overlay.
                private static final int TIMEOUT_ERROR_CODE = -8;
                private String url_main = null;
                // Number of page loads started and not yet finished; the progress bar is shown
                // when it leaves 0 and hidden when it returns to 0.
                private int instances = 0;
                // True until the first complete page load; until then a redirect to another host
                // moves host_block instead of being blocked.
                private boolean firstTime = true;
                // Pending connectivity retry; non-null while one is scheduled, which keeps the
                // error callbacks from starting a second chain.
                private Timer timerWFI;
                // Set while a background thread is checking connectivity, so repeated errors on
                // the main thread do not spawn more threads.
                private volatile boolean waitingWFI = false;

                // Ignores the query string and compares the suffix case-sensitively:
                // "doc.pdf?page=2" is a PDF, "DOC.PDF" is not.
                private boolean isPdf(String link) {
                    if (link.contains("?")) {
                        link = link.substring(0, link.indexOf("?"));
                    }
                    return link.endsWith(".pdf");
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String URL) {
                    // Each link starts a fresh load count, so leftovers from an unfinished page
                    // cannot keep the progress bar hidden.
                    instances = 0;

                    // The report is built up front and sent on every exit path below, with a
                    // reason extra added where the link is refused.
                    Reports.Report report_link = Reports.getInstance().makeReport()
                            .setEventCategory(Reports.REPORT_CATEGORIES.WEBVIEW)
                            .setEventAction(Reports.REPORT_ACTIONS.LINK)
                            .setEventLabel(view.getTitle())
                            .setEventValue(URL)
                            .addExtra("FROM", view.getUrl())
                            .addExtra("RESOURCE_ID", resource.getId())
                            .addExtra("RESOURCE_NAME", resource.getName());

                    if (!URL.startsWith("http") && !URL.startsWith("file://")) {
                        Logger.w(this, "shouldOverrideUrlLoading", "WebView block link action  from " + view.getUrl() + " to " + URL);
                        report_link
                                .addExtra("DISCARD_REASON", "PROTOCOL_DISCARD")
                                .send();
                        return true;
                    }
                    // PDF links open in a full-size viewer overlaid on playerZone with a
                    // translucent dark background, instead of relying on the WebView to render
                    // them.
                    if (isPdf(URL)) {
                        ((FrameLayout) playerZone.view).addView(myPdfViewer = new MyPdfViewer(view.getContext())
                                , new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
                        myPdfViewer
                                .setCallback(PlayerHtml.this, true)
                                .setTemporary(temporary)
                                .setBackgroundColor(Color.parseColor("#99000000"));
                        myPdfViewer.open(URL);
                        myPdfViewer.setTag(URL);
                        Logger.i(this, "shouldOverrideUrlLoading", "Load pdf viewer.");
                        report_link
                                .addExtra("PDF_VIEWER", "OPEN")
                                .send();
                        Reports.getInstance().makeReport()
                                .setEventCategory(Reports.REPORT_CATEGORIES.PDF_VIEWER)
                                .setEventAction(Reports.REPORT_ACTIONS.OPEN)
                                .setEventLabel("FROM_WEB_VIEW")
                                .setEventValue(URL)
                                .send();
                        // Returning false does not cancel the WebView's own navigation.
                        return false;
                    }

                    // Only the first link with "//" fixes url_main for the life of this client.
                    if (url_main == null && URL.contains("//")) {
                        url_main = URL.substring(URL.lastIndexOf("//"));
                    }

                    // Coming back to the main page drops the restart timer; lastCheck > 0 means it
                    // is currently registered.
                    if (URL.contains("//") && URL.substring(URL.lastIndexOf("//")).equals(url_main)) {
                        if (lastCheck > 0) { // then remove timer
                            lastCheck = 0;
                            TimerController.REMOVE(PlayerHtml.this);
                        }
                    } else {
                        // Leaving the main page registers the timer only when none is running,
                        // timeRestart is positive, and the resource has no timeout or one longer
                        // than timeRestart; otherwise the resource's own timeout ends the page
                        // first. lastCheck is refreshed on every such link, so each click
                        // postpones the reload.
                        if (lastCheck == 0 && timeRestart > 0 && (resource.getTimeout() == 0 || timeRestart < resource.getTimeout())) {
                            TimerController.ADD(PlayerHtml.this);
                        }
                        lastCheck = System.currentTimeMillis();
                    }

                    URL domainURL;
                    try {
                        // A link that java.net.URL cannot parse is cancelled.
                        domainURL = new URL(URL);
                    } catch (Exception e) {
                        Logger.w(PlayerHtml.this, "blockURL", "error getting URL [" + URL + "]", e);
                        return true;
                    }

                    // Local resources may follow any link; URL resources may stay on host_block or
                    // its subdomains.
                    if (!resource.isURL()) {
                        report_link.send();
                        return false;
                    } else if (domainURL.getHost().equals(host_block) || domainURL.getHost().endsWith("." + host_block)) {
                        report_link.send();
                        return false;
                    } else {
                        if (firstTime) {
                            Logger.i(this, "blockURL", "Update host for block domain, " + host_block + " to " + domainURL.getHost());
                            host_block = domainURL.getHost();
                            report_link.send();
                            return false;
                        } else {
                            report_link
                                    .addExtra("BLOCK", "true")
                                    .addExtra("DISCARD_REASON", "EXTERNAL_DOMAIN_BLOCK")
                                    .send();
                            if (displayInterface != null) {
                                displayInterface.showToastMessage("FORBIDDEN" + (
                                        Settings.getInstance().isModeDebug() ? ", can't leave from " + host_block + " to " + domainURL.getHost() : ""
                                ), Toast.LENGTH_LONG);
                            }
                            return true;
                        }
                    }

                }

                // Newer platforms call this overload; it only logs the request details and then
                // applies the same rules through the string-URL overload.
                @RequiresApi(api = Build.VERSION_CODES.N)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    Logger.w(this, "shouldOverrideUrlLoading", String.format(Locale.getDefault(),
                            "From URL %s, method: %s, from Main frame: %s, redirect: %s\nHEADERS: %s",
                            request.getUrl(), request.getMethod(), (request.isForMainFrame() ? "YES" : "NO"), (!request.isRedirect() ? "NO" : "YES"),
                            request.getRequestHeaders()));

                    return shouldOverrideUrlLoading(view, request.getUrl().toString());
                }

                @Override
                @SuppressLint("WebViewClientOnReceivedSslError")
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                    // The certificate text built here is what a regex in ignore_ssl is tested
                    // against.
                    final String certificate;
                    SslCertificate sslCertificate = error.getCertificate();
                    // From Android Q the X509 form is available; if it is missing, the text is
                    // "[UNKNOWN_CERT_INFO]". Older versions describe the issuer and subject from
                    // the SslCertificate names instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        X509Certificate x509Certificate = sslCertificate.getX509Certificate();
                        certificate = (x509Certificate != null)
                                ? String.format(Locale.getDefault(), "IssuerDN:%s, IssuerX500:%s, sigAlgName:%s, sigAlgOID:%s, SubjectDN:%s, SubjectX500:%s, SerialNumber:%s, version:%d",
                                x509Certificate.getIssuerDN().getName(),
                                x509Certificate.getIssuerX500Principal().getName(),
                                x509Certificate.getSigAlgName(),
                                x509Certificate.getSigAlgOID(),
                                x509Certificate.getSubjectDN().getName(),
                                x509Certificate.getSubjectX500Principal().getName(),
                                x509Certificate.getSerialNumber().toString(),
                                x509Certificate.getVersion())
                                : "[UNKNOWN_CERT_INFO]";
                    } else {
                        certificate = String.format(Locale.getDefault(), "IssuerBy: [DName:%s, CName:%s, OName:%s, UName:%s], IssuerTo: [DName:%s, CName:%s, OName:%s, UName:%s]",
                                sslCertificate.getIssuedBy().getDName(), sslCertificate.getIssuedBy().getCName(),
                                sslCertificate.getIssuedBy().getOName(), sslCertificate.getIssuedBy().getUName(),
                                sslCertificate.getIssuedTo().getDName(), sslCertificate.getIssuedTo().getCName(),
                                sslCertificate.getIssuedTo().getOName(), sslCertificate.getIssuedTo().getUName());
                    }
                    // The resource property takes precedence over the player configuration, which
                    // is also the fallback when the property comes back null.
                    String ignoreSsl = resource.getProperty("ignore_ssl", Config.getInstance().getPlayer().getPlayerHtmlIgnoreSsl());
                    if (ignoreSsl == null) {
                        ignoreSsl = Config.getInstance().getPlayer().getPlayerHtmlIgnoreSsl();
                    }
                    // Empty text blocks; "true" in any case proceeds; "false" blocks; any other
                    // text is a regex that must match the whole certificate text, so ".*CN=Test.*"
                    // accepts only certificates whose text contains CN=Test.
                    if (ignoreSsl.length() > 0 && (ignoreSsl.equalsIgnoreCase("true") || (!ignoreSsl.equalsIgnoreCase("false") && certificate.matches(ignoreSsl)))) {
                        Logger.w(this, "onReceivedSslError", "allow continue with ssl error. ignore SSL: " + ignoreSsl
                                + ", url: " + error.getUrl() + ", certificate: " + certificate + ", error: " + error);
                        handler.proceed();
                    } else {
                        Logger.e(this, "onReceivedSslError", "ssl error block. ignore SSL: " + ignoreSsl
                                + ", url: " + error.getUrl() + ", certificate: " + certificate + ", error: " + error);
                        // Blocking shows the error overlay with the error text, and the default
                        // handling cancels the load, which is why the progress bar is hidden
                        // afterwards.
                        errorUrlDescText.setText(error.toString());
                        showErrorLayout(view, true);
                        super.onReceivedSslError(view, handler, error);
                        showProgressBar(view, false);
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Logger.w(this, "onReceivedError", String.format(Locale.getDefault(),
                            "ERROR [%d] %s  --> failingUrl: %s",
                            errorCode, description, failingUrl));
                    // Only timeouts show the overlay; other errors are only logged, but all of
                    // them hide the progress bar and start the connectivity wait.
                    switch (errorCode) {
                        case TIMEOUT_ERROR_CODE:
                            errorUrlDescText.setText(description);
                            showErrorLayout(view, true);
                            break;
                    }
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    showProgressBar(view, false);
                    // Skipped while a retry timer is already pending.
                    if (timerWFI == null) {
                        waitingForInternet();
                    }
                }

                // Same handling as the overload above, with the request details in the log line.
                @RequiresApi(api = Build.VERSION_CODES.M)
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        Logger.w(this, "onReceivedError", "No version allowed. Required LOLLIPOP and above");
                    } else {
                        Logger.w(this, "onReceivedError", String.format(Locale.getDefault(),
                                "REQUEST: URL %s, method: %s, from Main frame: %s, redirect: %s\nHEADERS: %s\nERROR [%d] %s",
                                request.getUrl(), request.getMethod(), (!request.isForMainFrame() ? "NO" : "YES"),
                                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? (request.isRedirect() ? "YES" : "NO") : "[LOWER_VERSION]"),
                                request.getRequestHeaders(), (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? error.getErrorCode() : -1),
                                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? error.getDescription().toString() : "[LOWER_VERSION]")));
                    }
                    // Error codes use the same values as the older overload, so the timeout
                    // constant applies here too.
                    switch (error.getErrorCode()) {
                        case TIMEOUT_ERROR_CODE:
                            errorUrlDescText.setText(error.getDescription());
                            showErrorLayout(view, true);
                            break;
                    }
                    super.onReceivedError(view, request, error);
                    showProgressBar(view, false);
                    if (timerWFI == null) {
                        waitingForInternet();
                    }
                }

                // Waits for connectivity and then reloads the view. On the main thread it only
                // hands itself to a new thread, because Internet.check does network work; off the
                // main thread a check that returns 0 ends the wait at once without reloading.
                // Otherwise it schedules itself again after the configured delay, and each timer
                // run clears timerWFI, stops if the player was stopped, reloads when the check
                // passes, or calls this method again, which from the timer thread schedules the
                // next timer directly.
                private void waitingForInternet() {
                    // A player without a view has nothing to reload.
                    if (view == null) {
                        return;
                    }

                    // Network checks must not run on the main thread
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        // Only one checking thread is started at a time; the flag is cleared when
                        // a check succeeds or the player is stopped.
                        if (waitingWFI) {
                            return;
                        }
                        waitingWFI = true;
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                waitingForInternet();
                            }
                        };
                        thread.start();
                        return;
                    }

                    if (Internet.check() == 0) {
                        waitingWFI = false;
                        Logger.w(this, "WebViewClient.waitingForInternet", "Internet check OK, no waiting for Internet run.");
                        return;
                    }
                    // Delay between checks, in milliseconds, taken from the player configuration.
                    final long millisecondsToWaitAfterOK = Config.getInstance().getPlayer().getPlayerHtmlCheckConnection();
                    timerWFI = new Timer();
                    timerWFI.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // The timer is single-shot and is cancelled and cleared first, so the
                            // error callbacks see timerWFI as null again and a later error can
                            // start a new chain.
                            timerWFI.cancel();
                            timerWFI.purge();
                            timerWFI = null;
                            if (stopped) {
                                waitingWFI = false;
                                return;
                            }
                            if (Internet.check() == 0) {
                                waitingWFI = false;
                                // The reload is queued on ActionLauncher with only the view, and
                                // run through displayInterface like the idle reload in checkTime.
                                ActionLauncher.getInstance().addLauncher(
                                        ActionLauncher.ACTION_LAUNCHER_ACTION.WEB_VIEW_LOAD_URL,
                                        PlayerHtml.this.view);
                                PlayerHtml.this.displayInterface.executeActionLauncher();
                                Logger.w(this, "WebViewClient.waitingForInternet.schedule", "With internet, proceed to reload.");
                            } else {
                                waitingForInternet();
                            }
                        }
                    }, millisecondsToWaitAfterOK);
                    Logger.w(this, "WebViewClient.waitingForInternet", "Launched time to wait for " + millisecondsToWaitAfterOK + "ms to check internet connection again.");
                }

                // This callback runs off the UI thread, so showing the progress bar for main-frame
                // requests is posted to the handler rather than done here.
                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    if (request.isForMainFrame()) {
                        handler.post(() -> showProgressBar(view, true));
                    }

                    return super.shouldInterceptRequest(view, request);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);

                    // Only the first of overlapping loads shows the progress bar; every start
                    // hides any error overlay left from before.
                    if (instances == 0) {
                        Logger.d(this, "onPageStarted", "Initialize url " + url);
                        showProgressBar(view, true);
                    }
                    showErrorLayout(view, false);

                    instances++;
                    Logger.d(this, "onPageStarted", "Goes with " + instances + " instances");
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    // Clamped at 0 because finishes can outnumber starts, for example after
                    // shouldOverrideUrlLoading has reset the count mid-load.
                    instances--;
                    Logger.d(this, "onPageFinished", "Goes with " + instances + " instances");
                    if (instances < 0) {
                        Logger.d(this, "onPageFinished", "Initialize instances to 0 (" + instances + ")");
                        instances = 0;
                    }
                    // When the last load finishes, firstTime ends, the completed page is reported
                    // with its title and original URL, and the progress bar is hidden.
                    if (instances == 0) {
                        firstTime = false;
                        Reports.getInstance().makeReport()
                                .setEventCategory(Reports.REPORT_CATEGORIES.WEBVIEW)
                                .setEventAction(Reports.REPORT_ACTIONS.LOAD)
                                .setEventLabel(view.getTitle())
                                .setEventValue(url)
                                .addExtra("ORIGINAL", view.getOriginalUrl())
                                .addExtra("RESOURCE_ID", resource.getId())
                                .addExtra("RESOURCE_NAME", resource.getName())
                                .send();
                        showProgressBar(view, false);
                    }
                }
                private void showProgressBar(View view, boolean show) {
                    showOverlaid(view, loadUrlProgressBar, show, "ProgressBar");
                }
                // The error overlay is never shown for local resources.
                private void showErrorLayout(View view, boolean show) {
                    if (!resource.isURL()) return; // only on url, not in local mode
                    showOverlaid(view, errorUrlLayout, show, "ErrorLayout");
                }
                // Adds the overlay to the WebView's parent only when it has no parent yet, so
                // repeated show calls are harmless; hide always asks the parent to remove it. If
                // the WebView is detached nothing changes, and any exception is logged instead of
                // escaping the WebView callback.
                private void showOverlaid(View view, View overlay, boolean show, String overlay_tag) {
                    String method_tag = "showOverlaid"+overlay_tag;
                    try {
                        ViewGroup parent = (ViewGroup) view.getParent();

                        Logger.i(this, method_tag, "show:" + show);
                        if (parent == null) {
                            Logger.w(this, method_tag, "Can't work with view parent, it is null (show:" + show + ")");
                        } else if (show) {
                            if (overlay.getParent() == null) {
                                parent.addView(overlay);
                                Logger.d(this, method_tag, "Added");
                            } else {
                                Logger.d(this, method_tag, "Just added previously");
                            }
                        } else {
                            parent.removeView(overlay);
                            Logger.d(this, method_tag, "Removed");
                        }
                    } catch (Exception e) {
                        Logger.e(this, method_tag, "Problems adding overlaid (show: " + show + ")", e);
                    }
                }

            };

            browser.setWebChromeClient(webChromeClient);
            browser.setWebViewClient(webClient);

            // Appends a token and Constants.VERSION_NAME to the default user agent; the
            // case-insensitive contains check keeps the token from being added twice.
            String user_agent = browser.getSettings().getUserAgentString();
            if (user_agent == null || !user_agent.toLowerCase().contains("nsign")) {
                user_agent = (user_agent == null ? "" : user_agent + " ") + "nsign.tv/" + Constants.VERSION_NAME;
                browser.getSettings().setUserAgentString(user_agent);
                Logger.i(this, log_tag, "Update User Agent to " + user_agent);
            }
            // Consuming long clicks keeps the WebView from opening its text selection or context
            // menu.
            browser.setOnLongClickListener((v) -> {
                return true;
            });
            // Every touch-down restarts the screen saver countdown; the result of performClick
            // decides whether the touch is consumed, and when it is false the WebView still gets
            // the event.
            browser.setOnTouchListener((v, motionEvent) -> {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    ScreenSaverListener.RESTART();
                }
                return v.performClick();
            });

            // PROPIEDADES BÁSICAS
            String backgroundTransparent = resource.getProperty("backgroundTransparent", "1");
            // String.matches needs a full match, so "true", "yes", "1" or "on" in any letter case
            // make the background transparent; the default "1" does.
            if (backgroundTransparent.matches("^[Tt][Rr][Uu][Ee]|[Yy][Ee][Ss]|1|[Oo][Nn]$")) {
                browser.setBackgroundColor(Color.TRANSPARENT);
            }

            // Cookie policy is changed only for URL resources; CookieManager settings are
            // process-wide, so they also reach other WebViews in the app.
            if (resource.isURL()) {
                //Cookies
                CookieManager cookieManager = CookieManager.getInstance();
                if (!cookieManager.acceptCookie()) {
                    Logger.i(this, log_tag, "CM::Initialize for accept cookies.");
                    cookieManager.setAcceptCookie(true);
                }

                if (!CookieManager.allowFileSchemeCookies()) {
                    Logger.i(this, log_tag, "CM::accept for file scheme cookies.");
                    CookieManager.setAcceptFileSchemeCookies(true);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (!cookieManager.acceptThirdPartyCookies(browser)) {
                        Logger.i(this, log_tag, "-- Accept for third party cookies.");
                        cookieManager.setAcceptThirdPartyCookies(browser, true);
                    }
                }
            }
            // JavaScript/Files
            browser.getSettings().setJavaScriptEnabled(true);
            // File pages may read other files and reach any origin, which local HTML content
            // relies on to load data.
            browser.getSettings().setAllowFileAccessFromFileURLs(true);
            browser.getSettings().setAllowUniversalAccessFromFileURLs(true);
            browser.getSettings().setDomStorageEnabled(true);
            browser.getSettings().setAllowFileAccess(true);
            // LOAD_NO_CACHE makes every load go to the network.
            browser.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            browser.getSettings().setNeedInitialFocus(true);
            // Lets pages start audio and video without a touch.
            browser.getSettings().setMediaPlaybackRequiresUserGesture(false);
            browser.clearFormData();
            browser.getSettings().setSaveFormData(false);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                browser.getSettings().setSavePassword(false);
            }

            // Interfaz de comunicación con WEB
            WebDataScript webDataScript = new WebDataScript(this);
            // The same script interface object is reachable from page JavaScript under two global
            // names.
            browser.addJavascriptInterface(webDataScript, "netipSDK");
            browser.addJavascriptInterface(webDataScript, "nsignSDK");

            // Generales
            browser.setVerticalScrollBarEnabled(false);
            browser.setHorizontalScrollBarEnabled(false);
            // Starts the page at 100 percent scale instead of letting the WebView fit it to the
            // screen.
            browser.setInitialScale(100);

        } catch (Exception e) {
            // A failure here is only logged; the WebView is still returned with whatever
            // configuration was applied before the exception.
            Logger.e(this, "makeView", "Error while initialize web view instance", e);
        }

        return browser;
    }

    @Override
    public void stop() {
        // Stopping does the same teardown as cleanView, which also deregisters the restart timer.
        cleanView();
    }

    /**
     * Puts a backslash before every apostrophe not already preceded by one. For "it's", the quote
     * at index 2 follows 't', so it becomes "it\'s" and the search resumes at index 4; an existing
     * "\'" is left unchanged. On an exception the input is returned unchanged.
     */
    private String _run_prepare_data_json(String json) {
        try {
            StringBuilder sb = new StringBuilder(json);
            int firstLocation = 0;
            while ((firstLocation = sb.indexOf("'", firstLocation)) >= 0) {
                if (firstLocation == 0 || sb.charAt(firstLocation - 1) != '\\') {
                    sb.insert(firstLocation, "\\");
                    // The index is advanced past the inserted backslash and then past the quote,
                    // so the same quote is never escaped twice.
                    firstLocation++;
                }
                firstLocation++;
            }
            json = sb.toString();
        } catch (Exception e) {
            Logger.e(this, "_run_prepare_data_json", "Error parsing message, trying to maintain apostrophe.", e);
        }
        return json;
    }

    /**
     * Calls the page's runBarcode function, running directly on the main thread or posting to the
     * handler from any other thread; without a view the value is dropped.
     */
    public void runBarcode(String barcodeValue) {
        String log_tag = "runBarcode(" + barcodeValue + ")";
        if (view != null) {
            Runnable_RunBarcode runnable_RunBarcode = new Runnable_RunBarcode(barcodeValue, (WebView) view);
            if (Looper.getMainLooper() == Looper.myLooper()) {
                runnable_RunBarcode.run();
            } else {
                Logger.i(this, log_tag, "Run barcode in Handler...");
                handler.post(runnable_RunBarcode);
            }
        }
    }

    private static String toJsStringLiteral(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length() + 2);
        sb.append('\'');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ') {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            }
        }
        sb.append('\'');
        return sb.toString();
    }

    /**
     * Same dispatch as runBarcode, calling the page's runUDP function with the JSON as a quoted
     * string.
     */
    public void runUDP_data(String json) {
        String log_tag = "runUDP_data(" + json + ")";
        if (view != null) {
            Runnable_RunUDP runnable_RunUDP = new Runnable_RunUDP(json, (WebView) view);
            if (Looper.getMainLooper() == Looper.myLooper()) {
                runnable_RunUDP.run();
            } else {
                Logger.i(this, log_tag, "Run UDP in Handler...");
                handler.post(runnable_RunUDP);
            }
        }
    }

    /**
     * Synchronized, so calls are served one at a time; the JSON is inserted into runHTTP(...) as
     * raw script, not as a string, after its apostrophes are escaped. The caller waits up to 20000
     * ms for the page's answer and gets the evaluateJavascript result, a JSON-encoded value; it
     * gets "" when there is no view or the wait ends without an answer.
     */
    public synchronized String runHTTP_data(String json) {
        String log_tag = "runHTTP_data(" + json + ")";
        RunHTTP_Data control = new RunHTTP_Data();
        if (view != null) {
            json = _run_prepare_data_json(json);
            Runnable_RunHTTP runnable_RunHTTP = new Runnable_RunHTTP(json, (WebView) view, control);
            if (Looper.getMainLooper() == Looper.myLooper()) {
                runnable_RunHTTP.run();
            } else {
                Logger.i(this, log_tag, "Run HTTP in Handler...");
                handler.post(runnable_RunHTTP);
            }
            // The waiting thread holds traffic's monitor only while waiting, so the callback can
            // take it, store the response and notify.
            synchronized (control.traffic) {
                try {
                    control.traffic.wait(20000L);
                } catch (Exception e) {
                    Logger.e(this, log_tag, "Waiting for js return", e);
                }
            }
        }

        return control.response;
    }

    /**
     * Same dispatch as runBarcode, calling the page's runSerialInput function with the value as a
     * quoted string.
     */
    public void runSerialInput_data(String value) {
        String log_tag = "runSerialInput_data(" + value + ")";
        if (view != null) {
            Runnable_RunSerialInput runnable_RunSerialInput = new Runnable_RunSerialInput(value, (WebView) view);
            if (Looper.getMainLooper() == Looper.myLooper()) {
                runnable_RunSerialInput.run();
            } else {
                Logger.i(this, log_tag, "Run serial input data in Handler...");
                handler.post(runnable_RunSerialInput);
            }
        }
    }

    /**
     * Shared between one runHTTP_data call and its callback: traffic is the monitor used to wait
     * and notify, response is the page's answer.
     */
    private static class RunHTTP_Data {
        final Object traffic = new Object();
        String response = "";
    }

    /**
     * Runs on the WebView's thread and calls runUDP through a javascript: URL, with the data
     * escaped by toJsStringLiteral.
     */
    private static class Runnable_RunUDP implements Runnable {
        private final String data;
        private final WebView view;

        @SuppressLint("SetJavaScriptEnabled")
        Runnable_RunUDP(String data, WebView view) {
            this.data = data;
            this.view = view;
        }

        @Override
        public void run() {
            Logger.i(this, "run", "Execute run udp on web view: " + data);
            String javascript = "javascript:runUDP(" + toJsStringLiteral(data) + ")";
            view.loadUrl(javascript);
        }
    }

    /**
     * Runs on the WebView's thread and calls runBarcode through a javascript: URL, with the data
     * escaped by toJsStringLiteral.
     */
    private static class Runnable_RunBarcode implements Runnable {
        private final String data;
        private final WebView view;

        @SuppressLint("SetJavaScriptEnabled")
        Runnable_RunBarcode(String data, WebView view) {
            this.data = data;
            this.view = view;
        }

        @Override
        public void run() {
            Logger.i(this, "run", "Execute run barcode on web view: " + data);
            String javascript = "javascript:runBarcode(" + toJsStringLiteral(data) + ")";
            view.loadUrl(javascript);
        }
    }

    /**
     * Uses evaluateJavascript instead of a javascript: URL because the page's return value is
     * needed; the callback stores it and wakes the waiting runHTTP_data call.
     */
    private static class Runnable_RunHTTP implements Runnable {
        private final String data;
        private final WebView view;
        private final RunHTTP_Data control;

        @SuppressLint("SetJavaScriptEnabled")
        Runnable_RunHTTP(String data, WebView view, RunHTTP_Data control) {
            this.data = data;
            this.view = view;
            this.control = control;
        }

        /**
         * evaluateJavascript needs KitKat or later.
         */
        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        @Override
        public void run() {
            Logger.i(this, "run", "Execute run udp on web view: " + data);
            String javascript = "runHTTP(" + data + ")";
            view.evaluateJavascript(javascript, (result) -> {
                synchronized (control.traffic) {
                    control.response = result;
                    control.traffic.notifyAll();
                }
                Logger.i(this, "callback", result);
            });
        }
    }
    /**
     * Runs on the WebView's thread and calls runSerialInput through a javascript: URL, with the
     * data escaped by toJsStringLiteral.
     */
    private static class Runnable_RunSerialInput implements Runnable {
        private final String data;
        private final WebView view;

        @SuppressLint("SetJavaScriptEnabled")
        Runnable_RunSerialInput(String data, WebView view) {
            this.data = data;
            this.view = view;
        }

        @Override
        public void run() {
            Logger.i(this, "run", "Execute run serial input on web view: " + data);
            String javascript = "javascript:runSerialInput(" + toJsStringLiteral(data) + ")";
            view.loadUrl(javascript);
        }
    }

    /**
     * Uses reflection on the hidden WebViewFactory to build the WebView provider itself and store
     * it in the factory's cached sProviderInstance, so later WebView creation finds a provider
     * already set. Nothing is done when one already exists or on API levels below 22, and any
     * Throwable is logged and swallowed, so WebView creation continues either way.
     */
    public static void HookWebView() {
        int sdkInt = Build.VERSION.SDK_INT;
        try {
            Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
            Field field = factoryClass.getDeclaredField("sProviderInstance");
            field.setAccessible(true);
            Object sProviderInstance = field.get(null);
            if (sProviderInstance != null) {
                Logger.i(PlayerHtml.class, "checkWebView", ">>>>  Provider instantiated");
                return;
            }
            Method getProviderClassMethod = null;
            // API 22 exposes the provider class through getFactoryClass, later levels through
            // getProviderClass.
            if (sdkInt > 22) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getProviderClass");
            } else if (sdkInt == 22) {
                getProviderClassMethod = factoryClass.getDeclaredMethod("getFactoryClass");
            } else {
                Logger.d(PlayerHtml.class, "checkWebView", ">>>>  Android lower than LOLLIPOP MR1");
                return;
            }
            getProviderClassMethod.setAccessible(true);
            // Static method, so the target object passed to invoke is ignored.
            Class<?> providerClass = (Class<?>) getProviderClassMethod.invoke(factoryClass);
            Class<?> delegateClass = Class.forName("android.webkit.WebViewDelegate");
            // WebViewDelegate's no-argument constructor is not public, hence setAccessible before
            // creating instances.
            Constructor<?> delegateConstructor = delegateClass.getDeclaredConstructor();
            delegateConstructor.setAccessible(true);
            if (providerClass == null) {
                Logger.e(PlayerHtml.class, "checkWebView", ">>>>  ProviderClass can't be obtained.");
                return;
            }
            Object preloadInstance = null;
            // Below API 26 the provider is built through its public constructor taking a delegate;
            // from 26 a static factory method named by CHROMIUM_WEBVIEW_FACTORY_METHOD is used,
            // falling back to "create" when that field is null.
            if (sdkInt < 26) {
                Constructor<?> providerConstructor = providerClass.getConstructor(delegateClass);
                providerConstructor.setAccessible(true);
                preloadInstance = providerConstructor.newInstance(delegateConstructor.newInstance());
            } else {
                Field chromiumMethodName = factoryClass.getDeclaredField("CHROMIUM_WEBVIEW_FACTORY_METHOD");
                chromiumMethodName.setAccessible(true);
                String chromiumMethodNameStr = (String) chromiumMethodName.get(null);
                if (chromiumMethodNameStr == null) {
                    chromiumMethodNameStr = "create";
                }
                Method staticFactory = providerClass.getMethod(chromiumMethodNameStr, delegateClass);
                preloadInstance = staticFactory.invoke(null, delegateConstructor.newInstance());
            }
            if (preloadInstance != null) {
                // sProviderInstance is static, so the object passed as the first argument of set
                // is ignored.
                field.set("sProviderInstance", preloadInstance);
                Logger.i(PlayerHtml.class, "checkWebView", ">>>> WebView Hook Success.");
            } else {
                Logger.e(PlayerHtml.class, "checkWebView", ">>>>  WebView Hook Failed.");
            }
        } catch (Throwable error) {
            Logger.e(PlayerHtml.class, "checkWebView", ">>>>  Error checking with web view provider.", error);
        }
    }

}

/*
 * Test screen that loads the configured core URL into a WebView with JavaScript, DOM storage and
 * remote debugging enabled. The URL field is prefilled, can be edited, and the Go button reloads
 * whatever it holds.
 */
package es.garriren.netip.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import es.garriren.netip.R;
import es.garriren.netip.utils.Settings;

public class ActivityBrowserTest extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browser_test);

		((TextView)findViewById(R.id.textUri)).setText(Settings.getInstance().getCore().getUrl());

		WebView webView = (WebView) findViewById(R.id.webView);
        // WebView remote debugging exists only from KitKat (API 19) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        WebChromeClient webChromeClient = new WebChromeClient();
        WebViewClient webViewClient = new WebViewClient();
        webView.setWebChromeClient(webChromeClient);
        // With a WebViewClient set, followed links load inside this WebView instead of an external
        // browser.
        webView.setWebViewClient(webViewClient);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);
        // Every load goes to the network and ignores cached copies.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setNeedInitialFocus(true);
        // Lets pages start audio and video without a user tap.
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        go();
	}

    public void onClickView(View view) {
        int resource = view.getId();
        if(resource == R.id.buttonGo) go();
        else if(resource == R.id.buttonBack) onBackPressed();
    }

    private void go() {
        String url = ((TextView)findViewById(R.id.textUri)).getText().toString();
        // An empty field, a parse exception or a null Uri stops the load. Otherwise the raw field
        // text is loaded, not the parsed Uri.
        if(url.length() == 0) return;
        Uri data;
        try {
            data = Uri.parse(url);
        } catch (Exception e) { e.printStackTrace(); return; }
        if(data == null) return;
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.loadUrl(url);
    }

}

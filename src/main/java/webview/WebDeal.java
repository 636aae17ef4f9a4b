/*
 * Keeps one activity in a static field and opens a given URL in a WebView inside a full-screen
 * dialog on that activity.
 */
package webview;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebDeal {

    /**
     * startWeb uses this field directly, so setActivity must be called first; it holds the last
     * activity passed.
     */
    private static Activity activity;

    public static void setActivity(Activity act) {
        activity = act;
    }

    // shows the page full screen over the game; links open inside it, Back closes it
    public static void startWeb(final String url) {
        // The view and dialog are built on the UI thread, so startWeb can be called from any
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebView webView = new WebView(activity);
                webView.setWebViewClient(new WebViewClient());
                webView.loadUrl(url);
                Dialog dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
                dialog.setContentView(webView);
                dialog.show();
            }
        });
    }
}

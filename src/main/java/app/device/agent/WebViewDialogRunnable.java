/*
 * Builds a dialog around a new WebView on the owner's context and starts loading the URL. The
 * dialog is only created here; the WebViewClient callbacks decide whether it is shown.
 */
package app.device.agent;

import android.app.AlertDialog;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.reactivex.functions.Action;

/**
 * Delays showing the dialog until the page is loaded, and does not show it if loading failed.
 */
public class WebViewDialogRunnable implements Action {

    public final AlertDialog.Builder builder;
    public final String url;
    public final MotdHandler owner;

    public WebViewDialogRunnable(MotdHandler owner, AlertDialog.Builder builder, String url) {
        this.owner = owner;
        this.builder = builder;
        this.url = url;
    }

    @Override
    public void run() {
        WebView view = new WebView(owner.context);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        view.setWebViewClient(new WebViewClient() {
            // Starts true and is cleared by any reported error, and it is never set back. After
            // one error the dialog stays hidden for this view, even if a later page finishes.
            public boolean showOnLoad = true;
            @Override public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // onPageFinished also fires after a failed load, so this flag is what keeps the
                // dialog hidden in that case.
                if (showOnLoad) dialog.show();
            }
            @Override public void onReceivedError(WebView view, int code, final String description, String url) {
                Log.e("Agent", "onReceivedError: GET " + url + " " + code + " " + description);
                showOnLoad = false;
            }
        });
        // Loading is asynchronous, so run() returns before the dialog can appear.
        view.loadUrl(url);
    }
}

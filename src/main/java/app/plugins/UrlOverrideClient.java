/*
 * Sends every navigation the WebView attempts into parent.a.c.loadUrl and returns true, so the
 * WebView never loads the URL itself. The request-based and String-based callbacks behave the same
 * way.
 */
package app.plugins;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class UrlOverrideClient extends WebViewClient {
    public final b6.k_2 parent;

    public UrlOverrideClient(b6.k_2 parent) {
        this.parent = parent;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        this.parent.a.c.loadUrl(webResourceRequest.getUrl().toString());
        return true;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
        this.parent.a.c.loadUrl(url);
        return true;
    }
}

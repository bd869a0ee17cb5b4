/*
 * Decides which page loads a WebView may make: a navigation is allowed only when its URL stays
 * under the portal origin given at construction. Both forms of shouldOverrideUrlLoading pass
 * through the same prefix check. Each resource request is first offered to PortalCallGuard, and
 * the default handling applies only when the guard returns null.
 */
package rf.taxisoft.driver.android_base.utils;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import rf.taxisoft.driver.android_base.views.PortalCallGuard;

@SuppressWarnings("deprecation")
final class PortalWebViewClient extends WebViewClient {
    final WebWarmUpManager manager;
    final String portalOrigin;

    PortalWebViewClient(WebWarmUpManager manager, String portalOrigin) {
        this.manager = manager;
        this.portalOrigin = portalOrigin;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return shouldBlock(url);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse response = PortalCallGuard.intercept(request);
        return response != null ? response : super.shouldInterceptRequest(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // A null request is turned into a null URL, which shouldBlock treats as blocked.
        return shouldBlock(request == null ? null : request.getUrl().toString());
    }

    private boolean shouldBlock(String url) {
        if (url == null)
            return true;

        // This is a prefix match ending at a path boundary, so any path under portalOrigin is allowed.
        if (!url.startsWith(portalOrigin))
            return true;
        if (url.length() == portalOrigin.length() || portalOrigin.endsWith("/"))
            return false;
        char next = url.charAt(portalOrigin.length());
        return next != '/' && next != '?' && next != '#';
    }
}

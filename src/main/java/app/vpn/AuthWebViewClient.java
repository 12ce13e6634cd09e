/*
 * WebViewClient attached to the login fragment's WebView; it reports back through the fragment's
 * static accessors. Each URL load is checked against the fragment's current redirect nonce. When
 * the page finishes loading, the fragment moves from its loading state to showing the page, and an
 * error in the main frame moves it to an error state.
 */
package app.vpn;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Follows the login page of the login fragment. The page ends the flow by redirecting to
 * https://{nonce}, where the nonce is the one the fragment put into the login URL; that redirect is
 * not loaded but handed to the fragment to sign in with.
 */
final class AuthWebViewClient extends WebViewClient {
    private final LoginActivity.LoginFragment fragment;

    AuthWebViewClient(LoginActivity.LoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        String nonce = LoginActivity.LoginFragment.getRedirectNonce(fragment);
        // With no nonce yet, or with a host that differs from it, returning false lets the WebView
        // load the URL itself. The comparison ignores case, so host "abc" matches nonce "ABC".
        if (nonce == null || !nonce.equalsIgnoreCase(url.getHost())) {
            return false;
        }
        // The full URL string is passed on, and returning true cancels the load, so the WebView
        // never tries to reach the nonce as a host.
        LoginActivity.LoginFragment.requestLoginFromSaved(fragment, url.toString());
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // State 1 is "loading the login page"; once it has loaded, the page itself is shown (3).
        if (LoginActivity.LoginFragment.getLoadingState(fragment) == 1
                && LoginActivity.LoginFragment.getWebView(fragment) == view) {
            // The view check ignores callbacks from a WebView that the fragment no longer uses.
            LoginActivity.LoginFragment.setLoadingStateFor(fragment, 3);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only a failure of the page itself counts; a missing image or script does not.
        if (request.isForMainFrame()) {
            // Sets state 602 whatever the current state is, so an error also replaces a page that
            // is already shown.
            LoginActivity.LoginFragment.setLoadingStateFor(fragment, 602);
        }
    }
}

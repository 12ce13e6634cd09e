package com.telteno.freedome.vpn.security.privacy.android.subscription;

import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.vpn.CharCipher;
import app.vpn.ReminderFragment;
import app.vpn.VpnHelper;

final class PromptWebViewClient extends WebViewClient
{
    private static char decodeKey = '\u0004';
    private static char[] encodedChars = {};
    final NaggingActivity activity;
    private Handler handler;
    private boolean timeoutStarted;
    private Runnable timeoutTask;
    
    PromptWebViewClient(final NaggingActivity activity) {
        this.activity = activity;
        this.handler = new Handler();
        this.timeoutTask = new TimeoutRunnable(this);
    }
    
    @Override
    public final boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest webResourceRequest) {
        if (webView.getParent() == null) {
            return super.shouldOverrideUrlLoading(webView, webResourceRequest);
        }
        // Once the page is shown, links open outside and the activity closes.
        VpnHelper.openBrowser(this.activity, webResourceRequest.getUrl(), 2131755120);
        this.activity.closeWithRedirect(true);
        return true;
    }
    
    @Override
    public final WebResourceResponse shouldInterceptRequest(final WebView webView, final WebResourceRequest webResourceRequest) {
        if (!this.timeoutStarted) {
            this.handler.postDelayed(this.timeoutTask, 10000L);
            this.timeoutStarted = true;
        }
        return super.shouldInterceptRequest(webView, webResourceRequest);
    }
    
    @Override
    public final void onPageFinished(final WebView webView, final String s) {
        super.onPageFinished(webView, s);
        if (webView.getParent() == null) {
            this.activity.container.addView(webView);
            this.activity.loadingView.setVisibility(View.GONE);
            this.handler.removeCallbacks(this.timeoutTask);
        }
    }
    
    @Override
    public final void onReceivedHttpError(final WebView webView, final WebResourceRequest webResourceRequest, final WebResourceResponse webResourceResponse) {
        decode((byte)77, new char[]{}, 15).intern();
        Integer.valueOf(webResourceResponse.getStatusCode());
        webResourceRequest.getUrl();
        if (webView.getParent() != null) {
            super.onReceivedHttpError(webView, webResourceRequest, webResourceResponse);
            return;
        }
        this.hideError();
    }
    
    @Override
    public final void onReceivedError(final WebView webView, final int errorCode, final String description, final String failingUrl) {
        decode((byte)77, new char[]{}, 15).intern();
        Integer.valueOf(errorCode);
        if (webView.getParent() != null) {
            super.onReceivedError(webView, errorCode, description, failingUrl);
            return;
        }
        this.hideError();
    }
    
    @Override
    public final void onReceivedSslError(final WebView webView, final SslErrorHandler sslErrorHandler, final SslError sslError) {
        if (webView.getParent() == null) {
            this.hideError();
            return;
        }
        super.onReceivedSslError(webView, sslErrorHandler, sslError);
    }
    
    @Override
    public final boolean onRenderProcessGone(final WebView webView, final RenderProcessGoneDetail renderProcessGoneDetail) {
        if (Build.VERSION.SDK_INT >= 26) {
            if (!renderProcessGoneDetail.didCrash()) {
                // The renderer was killed by the system, so the page is loaded again.
                this.activity.container.removeView(webView);
                webView.destroy();
                this.activity.setupWebView(null);
                return true;
            }
        }
        if (webView.getParent() != null) {
            return false;
        }
        this.hideError();
        return true;
    }
    
    final void hideError() {
        this.handler.removeCallbacks(this.timeoutTask);
        if (this.activity.webView != null) {
            this.activity.container.removeView(this.activity.webView);
            this.activity.webView.destroy();
            this.activity.webView = null;
        }
        this.activity.loadingView.setVisibility(View.GONE);
        this.activity.container.setBackgroundColor(0);
        ReminderFragment.restoreState(this.activity.getIntent().getExtras()).showFragment(this.activity, "naggingPrompt", false);
    }
    
    // Decodes character pairs through the cipher table in encodedChars.
    private static String decode(final byte shift, final char[] encoded, int length) {
        final char[] table = PromptWebViewClient.encodedChars;
        final char key = PromptWebViewClient.decodeKey;
        final char[] chars = new char[length];
        if (length % 2 != 0) {
            length--;
            chars[length] = (char)(encoded[length] - shift);
        }
        if (length > 1) {
            for (int i = 0; i < length; i += 2) {
                final char first = encoded[i];
                final char second = encoded[i + 1];
                if (first == second) {
                    chars[i] = (char)(first - shift);
                    chars[i + 1] = (char)(second - shift);
                }
                else {
                    final int row = CharCipher.row(first, key);
                    final int column = CharCipher.column(first, key);
                    final int row2 = CharCipher.row(second, key);
                    final int column2 = CharCipher.column(second, key);
                    if (column == column2) {
                        chars[i] = table[CharCipher.index(CharCipher.next(row, key), column, key)];
                        chars[i + 1] = table[CharCipher.index(CharCipher.next(row2, key), column2, key)];
                    }
                    else if (row == row2) {
                        chars[i] = table[CharCipher.index(row, CharCipher.next(column, key), key)];
                        chars[i + 1] = table[CharCipher.index(row2, CharCipher.next(column2, key), key)];
                    }
                    else {
                        chars[i] = table[CharCipher.index(row, column2, key)];
                        chars[i + 1] = table[CharCipher.index(row2, column, key)];
                    }
                }
            }
        }
        return new String(chars);
    }
}

/*
 * Shows a web page, given as the intent's data URI, in a WebView and covers it with a loading
 * overlay while each page loads. onCreate picks the layout, sets up the WebView, starts the load
 * and installs a WebViewClient. That client shows the overlay when a page starts, hides it when
 * the page finishes, and reaches the private fields through access$000 and access$100. The back
 * key walks the WebView history before it closes the activity, and saved instance state carries
 * the WebView's own history across recreation.
 */
package com.telteno.freedome.vpn.security.privacy.android;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ExpandableListView;

import app.vpn.EolBaseActivity;

public class WebViewActivity extends EolBaseActivity {
    private WebView webView;
    private ViewGroup loadingView;
     /**
      * stateCounter and sequenceIndex are each rewritten throughout the class as the other plus a
      * constant, modulo 128, so after the first update both stay in 0..127; the parity of the sum
      * picks a branch at several points.
      */
     private static int stateCounter = 1;
    private static  int sequenceIndex;
    private static  int keyA;
    private static   int keyB;
      private static int keyC;
    private static byte[] keyBytes;

    static {
        // initKeys runs first so the key fields are set as soon as the class loads.
        initKeys();
        ViewConfiguration.getZoomControlsTimeout();
        ViewConfiguration.getTapTimeout();
        KeyEvent.getMaxKeyCode();
        Color.alpha(0);
        ViewConfiguration.getKeyRepeatDelay();
        // With stateCounter at its start value of 1, i is 84 and sequenceIndex becomes 84; since
        // 84 is even, the ',' case is picked and the branch below is skipped.
        int i = stateCounter + 83;
        sequenceIndex = i % 128;
        if ((i % 2 != 0 ? '(' : ',') == '(') {
            int i2 = 85 / 0;
        }
    }

    /**
     * Static accessor that lets the anonymous WebViewClient in onCreate read the private
     * loadingView field (access$100 does the same for webView); each accessor also advances the
     * shared counters.
     */
    static ViewGroup access$000(WebViewActivity webViewActivity) {
        int i = sequenceIndex + 77;
        stateCounter = i % 128;
        if ((i % 2 == 0 ? ',' : 'M') != 'M') {
            try {
                return webViewActivity.loadingView;
            } finally {
                int i2 = 62 / 0;
            }
        } else {
            return webViewActivity.loadingView;
        }
    }

    static WebView access$100(WebViewActivity webViewActivity) {
        int i = stateCounter + 23;
        sequenceIndex = i % 128;
        WebView webView2 = webViewActivity.webView;
        int i2 = stateCounter + 103;
        sequenceIndex = i2 % 128;
        return webView2;
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled"})
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A nonzero "$TitleKey" extra is passed to setContentAndBanner, while 0, which is also the
        // value when the extra is absent, uses setContentAndAddOverlay.
        int intExtra = getIntent().getIntExtra("$TitleKey", 0);
        if (intExtra == 0) {
            setContentAndAddOverlay(R.layout.activity_webview);
            int i = stateCounter + 89;
            sequenceIndex = i % 128;
        } else {
            int i = stateCounter + 55;
            sequenceIndex = i % 128;
            setContentAndBanner(R.layout.activity_webview, intExtra);
        }
        this.webView  = (WebView) findViewById(R.id.webView);
        // File and content URL access are turned off while JavaScript stays on, so pages can run
        // scripts but cannot load local files or content-provider data through this WebView.
        this.webView.getSettings().setAllowFileAccess(false);
        this.webView.getSettings().setAllowContentAccess(false);
        this.webView.getSettings().setJavaScriptEnabled(true);
        Uri data = getIntent().getData();
        // Without a data URI nothing is loaded and no client is installed, so the overlay is never
        // toggled and keeps the state the layout gives it.
        if (data != null) {
            final  WebViewActivity activity  = this;
            this.webView.loadUrl(data.toString());
            this.webView.setWebViewClient(new WebViewClient() {

                private static int seedA = -732940320;
                private static  long keyLong = 8662482746443693708L;
                private static  int counterB;
                private static char keyChar = 14304;
              private static int stateIndex = 1;


                @Override
                public final void onPageStarted(WebView webView, String str, Bitmap bitmap) {
                    int i = counterB + 5;
                    stateIndex = i % 128;
                    ExpandableListView.getPackedPositionChild(0L);
                    ViewConfiguration.getTapTimeout();
                    // Only the activity's own WebView toggles the overlay, and the comparison is
                    // by reference.
                    if (webView == WebViewActivity.access$100(activity)) {
                        int i2 = counterB + 97;
                        stateIndex = i2 % 128;
                        WebViewActivity.access$000(activity).setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public final void onPageFinished(WebView webView, String str) {
                    int i = counterB + 57;
                    stateIndex = i % 128;
                    if (i % 2 == 0) {
                        View.resolveSizeAndState(0, 0, 1);
                        SystemClock.currentThreadTimeMillis();
                    } else {
                        View.resolveSizeAndState(0, 0, 0);
                        SystemClock.currentThreadTimeMillis();
                    }
                    if (webView == WebViewActivity.access$100(activity)) {
                        int i2 = counterB + 113;
                        stateIndex = i2 % 128;
                        if (i2 % 2 != 0) {
                            WebViewActivity.access$000(activity).setVisibility(View.GONE);
                        } else {
                            WebViewActivity.access$000(activity).setVisibility(14);
                        }
                    }
                    int i3 = counterB + 41;
                    stateIndex = i3 % 128;
                    if (i3 % 2 == 0) {
                        int i4 = 11 / 0;
                    }
                }
            });
        }
        // The client reads loadingView only when its callbacks run, not when it is created, so
        // assigning the field here, after setWebViewClient, still lets those callbacks see it.
        this.loadingView = (ViewGroup) findViewById(R.id.over);
        int i6 = sequenceIndex + 93;
        stateCounter = i6 % 128;
    }

    @Override
    public void onDestroy() {
        int i = sequenceIndex + 107;
        stateCounter = i % 128;
        if ((i % 2 == 0 ? 'T' : 26) == 26) {
            super.onDestroy();
            // The WebView is released only after the superclass has run its own teardown.
            this.webView.destroy();
        } else {
            super.onDestroy();
            this.webView.destroy();
            int i2 = 24 / 0;
        }
        int i3 = sequenceIndex + 29;
        stateCounter = i3 % 128;
        if ((i3 % 2 == 0 ? '8' : '0') != '0') {
            int length = ((Object[]) null).length;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        int i = stateCounter + 103;
        sequenceIndex = i % 128;
        char c = i % 2 != 0 ? 'J' : 'B';
        super.onRestoreInstanceState(bundle);
        // The WebView's back/forward history is read from the same Bundle that onSaveInstanceState
        // filled through saveState.
        this.webView.restoreState(bundle);
        if (c == 'J') {
            int length = ((Object[]) null).length;
        }
        int i2 = sequenceIndex + 109;
        stateCounter = i2 % 128;
        if ((i2 % 2 == 0 ? 18 : '5') == 18) {
            int i3 = 72 / 0;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        int i = stateCounter + 7;
        sequenceIndex = i % 128;
        if ((i % 2 != 0 ? 'K' : 'V') == 'K') {
            super.onSaveInstanceState(bundle);
            this.webView.saveState(bundle);
            int i2 = 45 / 0;
            return;
        }
        super.onSaveInstanceState(bundle);
        this.webView.saveState(bundle);
    }

    @Override
    public boolean onKeyDown(int i, KeyEvent keyEvent) {
        int i2 = stateCounter + 57;
        sequenceIndex = i2 % 128;
        char c = i2 % 2 != 0 ? 'J' : 'Y';
        if (c != 'J') {
            // Only key-down events (action 0, ACTION_DOWN) are handled here; any other action goes
            // to the superclass unchanged.
            if (!(keyEvent.getAction() == 0)) {
                return super.onKeyDown(i, keyEvent);
            }
        } else {
            int action = keyEvent.getAction();
            int i4 = 52 / 0;
            if (action != 0) {
                return super.onKeyDown(i, keyEvent);
            }
        }
        // Key code 4 is KEYCODE_BACK. It steps back in the WebView history when there is one and
        // finishes the activity otherwise, returning true in both cases so the system does not
        // handle Back again; other keys fall through to super.
        if (i == 4) {
            int i9;
            if (!this.webView.canGoBack()) {
                finish();
                i9 = stateCounter + 63;
            } else {
                int i3 = sequenceIndex + 55;
                stateCounter = i3 % 128;
                if (i3 % 2 != 0) {
                    this.webView.goBack();
                } else {
                    this.webView.goBack();
                    int length = ((Object[]) null).length;
                }
                i9 = stateCounter + 31;
            }
            sequenceIndex = i9 % 128;
            int i12 = stateCounter + 67;
            sequenceIndex = i12 % 128;
            return true;
        }
        return super.onKeyDown(i, keyEvent);
    }

    static void initKeys() {
        keyBytes = new byte[]{-3, -13, 11, -11, 13, -23, -38, 50, -22, 4, -21, 12, 5, -10, -8};
        keyB = -1305956633;
        keyA = -1045376485;
        keyC = -395080749;
    }

}

package app.vpn;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ThirdPartyLicenseActivity extends EolBaseActivity {

    private static int decodeStep;
    private static int decodeState = 1;
    /**
     * Read through CharMapper.map in decode, and the mapped char is used as the integer row width
     * of the character grid.
     */
    private static char encodedGridWidth = '\ub3e8';
    /**
     * Shared by the lifecycle and input callbacks: each adds a fixed constant to one of the pair,
     * stores the sum modulo 128 in the other and branches on its parity; being static, the values
     * carry over between instances.
     */
    private static int stepCounter;
    private static int stepState = 1;
    /**
     * Each entry is mapped through CharMapper.map in decode, and the mapped array is the grid read
     * as row * width + column, so its length bounds every index decode computes.
     */
    private static char[] encodedAlphabet = {};

    /**
     * Assigned in onCreate and used by every later callback, which all rely on onCreate having run
     * first.
     */
    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Call the base method
        super.onCreate(savedInstanceState);

        // Initialize the view
        ThirdPartyLicenseActivity activity = this;
        setContentAndBanner(R.layout.activity_open_source_license_page, R.string.about_opensource);

        webView = (WebView) findViewById(R.id.webView);
        webView.setBackgroundColor(0);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Configure the web view
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(false);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView webview, String url) {
                // Load by itself
                if (url.startsWith("file:///")) {
                    return false;
                }

                // Open in client
                VpnHelper.openUrlWithTitle(activity, url, false, R.string.about_opensource);
                // Returning true cancels the WebView's own load, since the link was handed to the
                // helper instead.
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Check which page we're loading
                if ("file:///thirdparty.html".equals(request.getUrl().toString())) {
                    // Load third party page
                    String page = "<!DOCTYPE html>" +
                                  "<html>" +
                                  "<head>" +
                                  "<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\">" +
                                  "<link href=\"file:///android_asset/style.css\" type=\"text/css\" rel=\"stylesheet\">" +
                                  "</head>" +
                                  "<body>" +
                                  "<p>" +
                                  getString(R.string.opensource_appinfo) +
                                  "" +
                                  getString(R.string.opensource_dependencies) +
                                  "<ul>" +
                                  "<li><b>Android Volley</b><br/>Copyright (C) 2011 The Android Open Source Project<br/>Licensed under the <a href=\"https://www.apache.org/licenses/LICENSE-2.0.html\">Apache License, Version 2.0</a></li>" +
                                  "<li><b>ViewPagerIndicator</b><br/>Copyright 2012 Alex Sample, Copyright 2011 Jordan Example, Copyright 2011 Casey Placeholder<br/>Licensed under the <a href=\"https://www.apache.org/licenses/LICENSE-2.0.html\">Apache License, Version 2.0</a></li>" +
                                  "<li><b>JSON for Modern C++</b><br/>Copyright \u00A9 2013-2018 Robin Demo<br/>Licensed under the <a href=\"file:///android_asset/json-license.html\">MIT License</a></li>" +
                                  "</ul>" +
                                  "<hr/>" +
                                  getString(R.string.opensource_under_lgpl) +
                                  "<ul>" +
                                  "<li><b>OpenVPN (TM) -- An Open Source VPN daemon</b><br/>Copyright (C) 2002-2010 OpenVPN Technologies, Inc.<br/><a href=\"file:///android_asset/openvpn-license.html\">License</a></li>" +
                                  "</ul>" +
                                  "</body></html>";
                    InputStream stream = new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8));
                    return new WebResourceResponse("text/html", "utf-8", stream);
                }

                // Just load the page
                return super.shouldInterceptRequest(view, request);
            }
        });

        // Load the content
        webView.loadUrl("file:///thirdparty.html");

        // Integrity counter; the even branch fails on purpose
        int step = stepCounter + 91;
        // If stepCounter is 0, step is 91: stepState becomes 91 and the odd sum skips the branch
        // below.
        stepState = step % 128;
        if (step % 2 == 0) {
            ((Object) null).hashCode();
        }
    }

    @Override
    public void onDestroy() {
        int step = stepCounter + 35;
        stepState = step % 128;

        // Call base method
        super.onDestroy();

        // Destroy the view
        webView.destroy();

        // Integrity counter; the odd branch fails on purpose
        int next = stepState + 97;
        stepCounter = next % 128;
        if (next % 2 != 0) {
            int ignored = 3 / 0;
        }
    }

    /**
     * Runs after onCreate, so webView already exists; it reads back the history
     * onSaveInstanceState wrote into the same bundle. With stepState at its initial 1, step is 30.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        int step = stepState + 29;
        stepCounter = step % 128;

        // Restore parent state
        super.onRestoreInstanceState(savedInstanceState);

        // Restore the state
        webView.restoreState(savedInstanceState);

        // Integrity counter; the odd branch fails on purpose
        if (step % 2 != 0) {
            ((Object) null).hashCode();
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        int step = stepCounter + 77;
        stepState = step % 128;

        // Save parent instance state
        super.onSaveInstanceState(outState);

        // Save current state
        webView.saveState(outState);

        // Integrity counter; the even branch fails on purpose
        if (step % 2 == 0) {
            int ignored = ((Object[]) null).length;
        }
    }

    @Override
    public void onStart() {
        int step = stepState + 65;
        stepCounter = step % 128;

        // Call base method
        super.onStart();

        // Report
        Object[] result = new Object[1];
        if (step % 2 == 0) {
            // Java groups + before >> here, so the length is 10 - ((priority + 20) >> 6); a
            // priority of 0 gives a length of 10, and the offset is 21 while the key repeat delay
            // is below 65536. With an empty input array decode ignores both.
            decode(10 - (android.os.Process.getThreadPriority(0) + 20 >> 6),
                    (byte) ((ViewConfiguration.getKeyRepeatDelay() >> 16) + 21),
                    new char[]{}, result);
        } else {
            // Fails on purpose with a division by zero
            decode(124 % (android.os.Process.getThreadPriority(1) + 32 >>> 55),
                    (byte) (60 % (ViewConfiguration.getKeyRepeatDelay() >> 108)),
                    new char[]{}, result);
        }
        // On a normal return decode has written a String into result[0], so the cast succeeds;
        // intern yields the pooled copy.
        AnalyticsCore.setUserId(((String) result[0]).intern());

        int next = stepCounter + 51;
        stepState = next % 128;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // If back was pressed
        // If we can go back
        // Go back in history
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            // Back is consumed in both branches: with history the WebView steps back, otherwise
            // the activity finishes, and true keeps the key from the base handler.
            if (webView.canGoBack()) {
                int step = stepState + 5;
                stepCounter = step % 128;
                webView.goBack();

                // Integrity counter; the odd branch fails on purpose
                if (step % 2 != 0) {
                    int ignored = 37 / 0;
                }
                int next = stepState + 103;
                stepCounter = next % 128;
            } else {
                finish();
            }
            return true;
        }

        // Default
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int step = stepState + 51;
        stepCounter = step % 128;

        // Check which item was selected
        switch (item.getItemId()) {
            case android.R.id.home: {
                int homeStep = stepCounter + 59;
                stepState = homeStep % 128;
                // homeStep adds 59 to the stepCounter just set from stepState + 51, and its parity
                // picks the branch; in the odd branch, with no WebView history the switch falls
                // through to the base handler below.
                if (homeStep % 2 != 0) {
                    // Check if we can go back
                    if (webView.canGoBack()) {
                        // Go back instead of going to the parent
                        webView.goBack();
                        return true;
                    }
                } else {
                    boolean canGoBack = webView.canGoBack();

                    // Integrity counter; this branch fails on purpose
                    ((Object) null).hashCode();
                    if (canGoBack) {
                        webView.goBack();
                        return true;
                    }
                }
            }
        }

        // Default event handler
        boolean handled = super.onOptionsItemSelected(item);
        int next = stepCounter + 91;
        stepState = next % 128;

        // Integrity counter; the even branch fails on purpose
        if (next % 2 == 0) {
            int ignored = 37 / 0;
        }
        return handled;
    }

    /**
     * Decodes an obfuscated string pairwise over a character grid and stores it in output[0]
     */
    private static void decode(int length, byte offset, char[] input, Object[] output) {
        // An empty input yields an empty string before any counter, alphabet or grid work.
        if (input.length == 0) { output[0] = ""; return; }
        // One state object holds the index, the current pair and their rows and columns;
        // PairLocator and PairResolver receive it in every state slot.
        PairCipherState state = new PairCipherState();
        char[] alphabet = encodedAlphabet;
        char[] mappedAlphabet;
        // A null alphabet stays null; otherwise each char is mapped into a fresh array, leaving
        // the static source as it is.
        if (alphabet != null) {
            int size = alphabet.length;
            mappedAlphabet = new char[size];
            for (int k = 0; k < size; k++) {
                mappedAlphabet[k] = CharMapper.map(alphabet[k]);
            }
        } else {
            mappedAlphabet = alphabet;
        }
        char width = CharMapper.map(encodedGridWidth);
        char[] decoded = new char[length];

        // An odd trailing character is only shifted
        int pairLength;
        // Example: length 7 gives pairLength 6, so decoded[6] is input[6] minus the offset and
        // only indexes 0..5 go through the pair rules; input must hold at least length chars.
        if (length % 2 == 0) {
            pairLength = length;
        } else {
            pairLength = length - 1;
            decoded[pairLength] = (char) (input[pairLength] - offset);
        }

        if (pairLength > 1) {
            state.index = 0;
            while (state.index < pairLength) {
                int step = decodeStep + 67;
                decodeState = step % 128;
                state.first = input[state.index];
                state.second = input[state.index + 1];
                // Identical characters have no distinct grid positions, so both are only shifted
                // by the offset.
                if (state.first == state.second) {
                    decoded[state.index] = (char) (state.first - offset);
                    decoded[state.index + 1] = (char) (state.second - offset);
                } else if (PairLocator.locate(state, state, width, state, state, width, state, state, width, state, state, width, state) == state.secondColumn) {
                    int firstIndex = PairResolver.resolve(state, state, width, width, state, state, width, width, state, width, state);
                    int secondIndex = state.secondRow * width + state.secondColumn;
                    decoded[state.index] = mappedAlphabet[firstIndex];
                    decoded[state.index + 1] = mappedAlphabet[secondIndex];
                } else if (state.firstRow != state.secondRow) {
                    // Different rows: swap the columns
                    int firstIndex = state.firstRow * width + state.secondColumn;
                    int secondIndex = state.secondRow * width + state.firstColumn;
                    decoded[state.index] = mappedAlphabet[firstIndex];
                    decoded[state.index + 1] = mappedAlphabet[secondIndex];
                } else {
                    // Same row: shift both columns one to the left
                    state.firstColumn = (state.firstColumn + width - 1) % width;
                    state.secondColumn = (state.secondColumn + width - 1) % width;
                    int firstIndex = state.firstRow * width + state.firstColumn;
                    int secondIndex = state.secondRow * width + state.secondColumn;
                    decoded[state.index] = mappedAlphabet[firstIndex];
                    decoded[state.index + 1] = mappedAlphabet[secondIndex];
                    int rowStep = decodeState + 107;
                    decodeStep = rowStep % 128;
                }
                state.index += 2;
                int next = decodeState + 43;
                decodeStep = next % 128;
            }
        }

        // The XOR covers all length characters, including an odd trailing one that skipped the
        // pair rules.
        for (int k = 0; k < length; k++) {
            int step = decodeState + 19;
            decodeStep = step % 128;
            decoded[k] ^= 0x359a;
        }
        output[0] = new String(decoded);
    }
}

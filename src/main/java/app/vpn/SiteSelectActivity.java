/*
 * Shows the site picker: a site list, an auto-select row and a globe view that marks the chosen
 * site. onCreate needs AppContext.appCore to be set, closes at once when there are no servers, and
 * forwards to MainActivity's location panel when a layout dimension is positive. A pick from the
 * list, the auto row or a result for request 171 ends in applySite, which stores the
 * AutoSelectSite flag, refreshes the views through updateSelection and sets RESULT_OK. Log tags
 * are built at run time by decode from char arrays, using static keys that initKeys sets.
 */
package app.vpn;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.PreferenceScreen;

import com.telteno.freedome.vpn.security.privacy.android.MainActivity;

import java.util.Locale;

public class SiteSelectActivity extends EolBaseActivity implements SiteChooserView.OnSiteChosenListener {
    /**
     * The four keys that decode reads on each round; initKeys sets them once, from the static
     * initializer.
     */
    private static char secondAddKey;
    private static char secondShiftKey;
    private static char firstShiftKey;
    private static char firstAddKey;
    /**
     * Row whose activated state mirrors auto mode; a click switches to auto mode.
     */
    private View autoModeRow;
    private SiteChooserView siteChooser;
    /**
     * Built in onFinish2 rather than taken from the layout; onStart and updateSelection use it, so
     * it must be set first.
     */
    private GlobeView mapView;

    static {
        // Runs before any instance exists, so the keys are in place before the first decode call.
        initKeys();
        Color.alpha(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        char[] encodedTag = {'\ube3b', '\u666f', '\ud78a', '\u74ef', '\u6d40', '\u12e0', '\u96c3', '\u2063', '\ude09',
                '\u44da', '\u908b', '\uc8b9', '\ua27c', '\uf759'};
        Object[] result = new Object[1];
        // Keeps the first 13 of the 14 decoded chars as the log tag.
        decode(encodedTag, 13, result);
        String tag = ((String) result[0]).intern();
        AppLog.LogSink sink = AppLog.sink;
        // Logging is skipped when no sink is installed.
        if (sink != null) {
            sink.log(3, tag, "onCreate");
        }

        super.onCreate(savedInstanceState);

        // Also called from onNewIntent, so both a launch and a redelivered intent report their
        // action extra.
        handleIntent(getIntent());

        Events sites = AppContext.appCore;
        if (sites == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }

        // With no servers there is nothing to pick, so the activity closes without building any
        // views.
        if (sites.getServers().isEmpty()) {
            this.finish();
        } else {
            // A positive value forwards to MainActivity's location panel; 67108864 is
            // FLAG_ACTIVITY_CLEAR_TOP, so an existing MainActivity is reused and the activities
            // above it are cleared. The return skips all layout setup.
            if (getResources().getDimensionPixelSize(2131165342) > 0) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(67108864);
                intent.putExtra("EXTRA_OPEN_LOCATION_PANEL", true);
                this.startActivity(intent);
                this.finish();
                return;
            }

            this.setContentAndBanner(2131558435, 2131821782);
            final SiteSelectActivity activity = this;
            this.getBannerView().setActionButton(2131821332, true, new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    new InfoDialogFragment().withTitle().withText(2131821780).show(activity.getHost());
                }
            });
            this.siteChooser = (SiteChooserView) this.findViewById(2131362052);
            this.autoModeRow = this.findViewById(2131361890);
            // Must come before updateSelection further down, which calls mapView.applyNode.
            this.onFinish2();
            // On screens at least 600dp wide the row is centered; gravity 1 is
            // Gravity.CENTER_HORIZONTAL. The cast needs the row's parent to be a LinearLayout.
            if (getResources().getConfiguration().screenWidthDp >= 600) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.autoModeRow.getLayoutParams();
                layoutParams.gravity = 1;
                this.autoModeRow.setLayoutParams(layoutParams);
            }

            this.siteChooser.loadSites();
            this.siteChooser.setSiteChosenListener(this);
            this.autoModeRow.setClickable(true);
            this.autoModeRow.setOnClickListener(new View.OnClickListener() {
                private static final long KEY = 7294430698576898922L;

                @Override
                public final void onClick(View view) {
                    // A click while already in auto mode does nothing.
                    if (!siteChooser.isAutoMode()) {
                        char[] encodedTag = {'\ua7a9', '\u3d35', '\u92ef', '\u77a9', '\ucd57', '\ua23c', '\u07c7',
                                '\u9c9b', '\u723f', '\ud7f7', '\uaca1', '\u0247', '\ue703'};
                        // Thread priorities run from -20 to 19, so adding 20 gives 0 to 39, and
                        // shifting right by 6 gives 0; the key is therefore 39607.
                        int tagKey = (android.os.Process.getThreadPriority(0) + 20 >> 6) + 39607;
                        Object[] result = new Object[1];
                        decodeTag(encodedTag, tagKey, result);
                        String tag = ((String) result[0]).intern();
                        AppLog.LogSink sink = AppLog.sink;
                        if (sink != null) {
                            sink.log(4, tag, "Set auto mode");
                        }

                        Events sites = AppContext.appCore;
                        if (sites == null) {
                            throw new RuntimeException("You must call initialize() first before getInstance()");
                        }
                        // Only acts when a current server exists; that server is applied with
                        // autoMode true.
                        if (sites.getCurrentServer() != null) {
                            Events current = AppContext.appCore;
                            if (current == null) {
                                throw new RuntimeException("You must call initialize() first before getInstance()");
                            }
                            applySite(current.getCurrentServer(), true);
                        }
                    }
                }

                // Decodes an obfuscated string into result[0].
                private void decodeTag(char[] encoded, int key, Object[] result) {
                    // First pass masks each char through CharMasks.mask, XORed with a fixed
                    // constant. Second pass keeps the low 16 bits of each result as a char. Both
                    // loops depend on DecoderForms.M to move state.index forward.
                    MaskState state = new MaskState();
                    state.key = key;
                    int length = encoded.length;
                    long[] masked = new long[length];
                    state.index = 0;
                    while (state.index < encoded.length) {
                        masked[state.index] = CharMasks.mask(encoded[state.index], state, state) ^ (KEY ^ 0xafa20f2fd15dcc84L);
                        DecoderForms.M(state, state);
                    }
                    char[] decoded = new char[length];
                    state.index = 0;
                    while (state.index < encoded.length) {
                        decoded[state.index] = (char) (int) masked[state.index];
                        DecoderForms.M(state, state);
                    }
                    result[0] = new String(decoded);
                }
            });
            this.isReady();
            Events defaults = AppContext.appCore;
            if (defaults == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            // The starting selection is the default server, with auto mode read from
            // AutoSelectSite, which is true when unset.
            this.updateSelection(defaults.getDefaultServer(), AppController.getSettings().getBoolean("AutoSelectSite", true));
            // RESULT_CANCELED stays in place until applySite replaces it.
            this.setResult(0);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private static void handleIntent(Intent intent) {
        String actionName = intent.getStringExtra(".ExtraActionName");
        if (!TextUtils.isEmpty(actionName)) {
            AnalyticsCore.logEvent(actionName);
        }
    }

    @Override
    public void onStart() {
        char[] encodedTag = {'\ube3b', '\u666f', '\ud78a', '\u74ef', '\u6d40', '\u12e0', '\u96c3', '\u2063', '\ude09',
                '\u44da', '\u908b', '\uc8b9', '\ua27c', '\uf759'};
        // The tag length comes from targetSdkVersion minus 21; for example, 34 gives 13. It must
        // stay within 0 to 14 for decode.
        int tagLength = getApplicationInfo().targetSdkVersion - 21;
        Object[] result = new Object[1];
        decode(encodedTag, tagLength, result);
        String tag = ((String) result[0]).intern();
        AppLog.LogSink sink = AppLog.sink;
        if (sink != null) {
            sink.log(3, tag, "onStart");
        }
        super.onStart();
        char[] encodedScreen = {'\u8f07', '\u253a', '\ud78a', '\u74ef', '\ud7af', '\u5ced'};
        float fraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
        // complexToFraction(0, 0, 0) yields 0, so the sign term is 0 and 5 of the 6 decoded chars
        // are kept.
        int screenLength = (fraction > 0.0F ? 1 : fraction == 0.0F ? 0 : -1) + 5;
        Object[] screenResult = new Object[1];
        decode(encodedScreen, screenLength, screenResult);
        AnalyticsCore.setUserId(((String) screenResult[0]).intern());
        // Resumes the globe's rendering while the activity is visible.
        this.mapView.setPaused(false);
    }

    @Override
    public void onStop() {
        char[] encodedTag = {'\ube3b', '\u666f', '\ud78a', '\u74ef', '\u6d40', '\u12e0', '\u96c3', '\u2063', '\ude09',
                '\u44da', '\u908b', '\uc8b9', '\ua27c', '\uf759'};
        long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
        // elapsedRealtimeNanos is positive after boot, so the sign is 1 and the tag length is 13.
        int tagLength = (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1) + 12;
        Object[] result = new Object[1];
        decode(encodedTag, tagLength, result);
        String tag = ((String) result[0]).intern();
        AppLog.LogSink sink = AppLog.sink;
        if (sink != null) {
            sink.log(3, tag, "onStop");
        }

        super.onStop();
        // Stores the chooser's site state whenever the activity leaves the screen.
        this.siteChooser.saveSites();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 171 is handled, and a cancelled result (0) is ignored.
        if (requestCode == 171 && resultCode != 0) {
            String siteName = data.getStringExtra("SiteSelection");
            Object[] args = {resultCode, siteName};
            char[] encodedTag = {'\ube3b', '\u666f', '\ud78a', '\u74ef', '\u6d40', '\u12e0', '\u96c3', '\u2063',
                    '\ude09', '\u44da', '\u908b', '\uc8b9', '\ua27c', '\uf759'};
            // codePointAt(1) is 'r', which is 114; minus 101 gives a tag length of 13.
            int tagLength = "Tracker Mapper".codePointAt(1) - 101;
            Object[] result = new Object[1];
            decode(encodedTag, tagLength, result);
            String tag = ((String) result[0]).intern();
            String message = String.format(Locale.US, "onActivityResult: SITE_SELECTION: %d %s", args);
            AppLog.LogSink sink = AppLog.sink;
            if (sink != null) {
                sink.log(3, tag, message);
            }

            // Applies the returned name the same way a pick from the list does, then stores the
            // chooser state.
            this.onSiteChosen(siteName);
            this.siteChooser.saveSites();
        }
    }

    private void onFinish2() {
        final View progress = this.findViewById(2131362225);
        // This anonymous GlobeView subclass hides the progress view once its OpenGL surface is
        // ready.
        this.mapView = new GlobeView(this) {
            @Override
            public final void onOpenGLReady() {
                super.onOpenGLReady();
                progress.setVisibility(View.GONE);
            }
        };
        // When EolBaseActivity is not initialized, both the globe and the progress view are
        // hidden.
        if (!EolBaseActivity.isInitialized()) {
            this.mapView.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
        }

        ((ViewGroup) this.findViewById(2131362063)).addView(this.mapView);
    }

    private void isReady() {
        ImageView iconView = (ImageView) this.findViewById(2131361892);
        Events sites = AppContext.appCore;
        if (sites == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        // Assumes getCurrentServer is non-null here; the same server supplies the protocol icon
        // and the id label.
        iconView.setImageDrawable(DrawableCache.getDrawable(this, sites.getCurrentServer().getProtocol()));
        TextView nameView = (TextView) this.findViewById(2131361894);
        Events current = AppContext.appCore;
        if (current == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        nameView.setText(current.getCurrentServer().getId());
    }

    private void updateSelection(Events.ServerDetails site, boolean autoMode) {
        // The map always moves to the site, but the chooser's manual site is set only in manual
        // mode.
        this.autoModeRow.setActivated(autoMode);
        this.siteChooser.setAutoMode(autoMode);
        if (!autoMode) {
            this.siteChooser.setManualSite(site);
        }
        this.mapView.applyNode(site);
    }

    @Override
    public final void onSiteChosen(String siteName) {
        Events sites = AppContext.appCore;
        if (sites == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        Events.ServerDetails site = sites.getServer(siteName);
        // An unknown name falls through to a warning log (level 5), and the selection is left
        // unchanged.
        if (site != null) {
            this.applySite(site, false);
            return;
        }

        StringBuilder builder = new StringBuilder().append("No such site:").append(siteName);
        char[] encodedTag = {'\ube3b', '\u666f', '\ud78a', '\u74ef', '\u6d40', '\u12e0', '\u96c3', '\u2063', '\ude09',
                '\u44da', '\u908b', '\uc8b9', '\ua27c', '\uf759'};
        int tagLength = getApplicationInfo().targetSdkVersion - 21;
        Object[] result = new Object[1];
        decode(encodedTag, tagLength, result);
        String tag = ((String) result[0]).intern();
        String message = builder.toString();
        AppLog.LogSink sink = AppLog.sink;
        if (sink != null) {
            sink.log(5, tag, message);
        }
    }

    private void applySite(Events.ServerDetails site, boolean autoMode) {
        // apply() writes the flag asynchronously, so the in-memory value is updated before the
        // disk write finishes.
        AppController.getSettingsEditor().putBoolean("AutoSelectSite", autoMode).apply();
        Events sites = AppContext.appCore;
        if (sites == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        sites.hasServer(site.getTag());
        this.updateSelection(site, autoMode);
        AnalyticsCore.reportFlag(autoMode, site.getTag());
        // RESULT_OK tells the caller that a site was applied.
        this.setResult(-1);
    }

    @Override
    public final void onShowOthers() {
        // The list screen opens only when markHandledOnce returns true.
        if (markHandledOnce()) {
            SiteListScreen.open(this);
            this.overridePendingTransition(2130772000, 2130772003);
        }
    }

    @Override
    public final void navigate() {
        this.overridePendingTransition(2130771999, 2130772004);
    }

    // Decodes an obfuscated string of the given length into result[0].
    private static void decode(char[] encoded, int length, Object[] result) {
        DecodeState state = new DecodeState();
        char[] decoded = new char[encoded.length];
        state.index = 0;
        char[] pair = new char[2];
        // Chars are handled two at a time, so encoded.length must be even. Each pair goes through
        // 16 rounds of CharCipher.Rounds.mix that alternate halves, using the static keys and a
        // sum that starts at 58224 and drops by 40503 each round.
        while (state.index < encoded.length) {
            pair[0] = encoded[state.index];
            pair[1] = encoded[state.index + 1];
            int sum = 58224;
            for (int round = 0; round < 16; round++) {
                pair[1] = CharCipher.Rounds.mix(pair[1],
                        pair[0] + sum ^ (pair[0] << 4) + (char) (int) (firstAddKey ^ 0x92aded83ff4ca3beL), pair[0] >>> 5,
                        firstShiftKey);
                pair[0] = CharCipher.Rounds.mix(pair[0],
                        pair[1] + sum ^ (pair[1] << 4) + (char) (int) (secondAddKey ^ 0x92aded83ff4ca3beL), pair[1] >>> 5,
                        secondShiftKey);
                sum -= 40503;
            }
            decoded[state.index] = pair[0];
            decoded[state.index + 1] = pair[1];
            // The loop depends on DecodeSteps.advance to move state.index past the pair; otherwise
            // it never ends.
            DecodeSteps.advance(state, state);
        }
        // length must lie between 0 and encoded.length, or the String constructor throws.
        result[0] = new String(decoded, 0, length);
    }

    static void initKeys() {
        // Sets the four keys that decode reads; it is called from the static initializer.
        secondShiftKey = '\ud6dc';
        firstAddKey = '\u9863';
        secondAddKey = '\uadfc';
        firstShiftKey = '\u7832';
    }
}

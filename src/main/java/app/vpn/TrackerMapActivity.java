/*
 * Runs a screen that reads tracking statistics from the ProtectionLogManager singleton and shows
 * one of three things, chosen from them: a start view, an in-progress info panel, or a
 * TrackerGraphView (a CLPTrackersView subclass) with a trackers bottom sheet and a node-details
 * side panel. Most manager and app-core callbacks lead into refreshStats or refreshUi. These
 * recompute the tracking, hasUnsafeSite and mapReady flags and derive view visibility and menu-row
 * state from them. Listeners are paired: the update listener in onCreate/onDestroy, and the state,
 * timer and app-core listeners in onStart/onStop. When a resource flag is set, onCreate adds a
 * ProtectionLogSidePanelFragment and a positive centerMargin, and updateLayout then switches to a
 * two-pane arrangement.
 */
package app.vpn;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.telephony.cdma.CdmaCellLocation;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceScreen;

import com.telteno.clp.protlog.CLPNodeDetails;
import com.telteno.clp.protlog.CLPNodeType;
import com.telteno.clp.protlog.CLPTrackersView;
import com.telteno.clp.protlog.GraphViewState;
import com.telteno.clp.protlog.TrackingDataStatisticsContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;


public class TrackerMapActivity extends EolBaseActivity
        implements ProtectionLogManager.StateListener,
        ProtectionLogManager.TimerListener,
        ProtectionLogManager.UpdateListener,
        ListAdapters.DetailsListener,
        ProtectionLogSidePanelFragment.ProtectionLogSidePanelFragmentListener,
        TrackersFragment.TrackersListener,
        BaseDialogActivity.DialogResultListener,
        Host.Listener,
        Events.BooleanListener,
        Events.StateListener {

    /**
     * Start view, visible in refreshUi only while the manager is inactive and no tracking events
     * exist; statusText and hintText are looked up inside it.
     */
    private View contentView;
    private LinearLayout graphContainer;
    private ListView menuList;
    /**
     * Dimming overlay shown by setHelpButtonState(true) while the paused flag is set; refreshUi
     * and updateLayout also toggle it.
     */
    private View overlayView;
    /**
     * Panel shown while the manager is active but no events have been recorded yet; its left
     * padding follows centerMargin.
     */
    private View infoPanel;
    /**
     * Banner button whose icon and description switch between the warning and default images in
     * refreshUi; in two-pane mode it is hidden unless a warning or showDetails applies.
     */
    private ImageButton actionButton;
    /**
     * Placeholder shown in single-pane layout and hidden in two-pane layout by updateLayout.
     */
    private View emptyView;
    private Button startButton;
    /**
     * Created in code rather than inflated, then added next to the time text in initBackButton;
     * its image and tint follow ProtectionLogManager.isEnabled() in refreshUi.
     */
    private ImageView previewImage;
    private ProgressBar loadingBar;

    /**
     * Bottom sheet listing trackers. It is package-visible because TrackerGraphView reaches it
     * through its host context to hide it or show node details.
     */
    TrackersListFragment graphFragment;
    /**
     * Sheet holding the details of a selected graph node. TrackerGraphView also opens and closes
     * it through the host.
     */
    private SidePanelFragment sidePanel;
    /**
     * Container whose width is set to centerMargin in two-pane layout; onCreate places mapFragment
     * into it.
     */
    private View sideContainer;
    /**
     * Created only in onCreate when the layout boolean resource is true, and null otherwise.
     * hasMapFragment also checks its view, because a committed transaction attaches it later.
     */
    private ProtectionLogSidePanelFragment mapFragment;
    /**
     * Countdown text written by updateTimeDisplay; hidden in two-pane layout, where the same text
     * goes to mapFragment.statusText.
     */
    private TextView timeText;
    /**
     * Visible when app-core is disabled or not running. onButtonStartClick reads its visibility to
     * decide whether to switch VPN and protections on first.
     */
    private TextView hintText;
    private TextView statusText;
    /**
     * Shows one of two messages in the info panel, chosen by ProtectionLogManager.isEnabled().
     */
    private TextView warningText;
    /**
     * Read from a resource only in the two-pane branch of onCreate, so it stays false otherwise.
     * When true, the action button stays visible and updateLayout reopens the overlay while
     * paused.
     */
    private boolean showDetails = false;

    /**
     * One instance shared with the menu list. refreshUi swaps its text and icon between the start
     * pair and the reset pair, and the click switch dispatches on itemTextRes, so this single row
     * starts logging or opens the reset dialog depending on the manager state.
     */
    private TrackerMapActivity.MapItem menuItemTemplate =
            new TrackerMapActivity.MapItem(2131821621, 2131230942);

    /**
     * Created by initGraphView and null until the first onStart. Methods that call into it, such
     * as centerGraph, exportTextStats and updateCenteringMargin, need onStart to have run.
     */
    TrackerGraphView graphView;
    /**
     * Assigned first in onCreate; every later lifecycle method and refreshUi dereference it.
     */
    private ProtectionLogManager trackingStatus;
    /**
     * Pixel width of the side pane. It is zero unless the two-pane branch of onCreate or
     * onConfigurationChanged sets it, and zero keeps isGraphReady false and removes the left
     * margin in updateLayout.
     */
    private int centerMargin;
    /**
     * True while the overlay opened by setHelpButtonState(true) is showing; onBackPressed closes
     * the overlay before anything else.
     */
    private boolean paused = false;
    /**
     * Recomputed in refreshStats from the statistics over window 1. It is true when any tracking
     * or unsafe-site event exists, and it decides whether the graph container or the start and
     * info views are shown.
     */
    private boolean tracking = false;
    /**
     * Holds whether totalTrackingEvents is positive, as refreshStats sets it. It only gates the
     * menu row that opens the statistics sheet.
     */
    private boolean hasUnsafeSite = false;
    /**
     * Cleared when initGraphView creates a view and set again in the replaceTrackingDataContainer
     * callback. Until then, data-dependent menu rows stay disabled.
     */
    boolean mapReady = false;

    /**
     * Static inputs to decodeString, assigned by initDecoderKeys from the class's static
     * initializer. encodedShorts is read only on paths where the mapped byte table is null.
     */
    private static byte[] encodedBytes;
    private static int decodeSeedB;
    private static int decodeSeedA;
    private static int decodeSeedC;
    private static short[] encodedShorts;

    /**
     * Character table that decodeMenuChars slices; each element passes through CharTransform
     * before use.
     */
    private static char[] menuTagChars = {};

    /**
     * Binds the views and both fragments from the layout. It must run after setContentAndBanner in
     * onCreate, because findViewById and findFragmentById only see the inflated content.
     * statusText is bound later, inside contentView.
     */
    private void initViews() {
        contentView = this.findViewById(2131362304);
        infoPanel = this.findViewById(2131362183);
        graphContainer = (LinearLayout) this.findViewById(2131362068);
        loadingBar = (ProgressBar) this.findViewById(2131362224);
        startButton = (Button) this.findViewById(2131361948);
        menuList = (ListView) this.findViewById(2131362169);
        overlayView = this.findViewById(2131362168);
        timeText = (TextView) this.findViewById(2131362395);
        hintText = (TextView) this.findViewById(2131362353);
        warningText = (TextView) this.findViewById(2131362378);
        // Built here but attached to the layout only at the end of initBackButton, so the two
        // calls must keep this order.
        previewImage = new ImageView(this);
        previewImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        sideContainer = this.findViewById(2131362280);
        emptyView = this.findViewById(2131362025);

        // Both fragments are declared in the layout, so they exist once the content view is set;
        // no transaction is needed for them.
        graphFragment = (TrackersListFragment) this.getSupportFragmentManager()
                .findFragmentById(2131362416);
        sidePanel = (SidePanelFragment) this.getSupportFragmentManager()
                .findFragmentById(2131362186);
    }

    /**
     * Configures the banner's action button and inserts previewImage into the title row. It uses
     * the same banner view id that setHelpButtonState looks up again later.
     */
    private void initBackButton() {
        actionButton = (ImageButton) this.getBannerView().findViewById(2131362243);
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setImageResource(2131230870);
        actionButton.setContentDescription(this.getResources().getString(2131821377));
        actionButton.setPadding(0, 0, 4, 0);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides both sheets first, so the overlay is never drawn on top of an open sheet.
                TrackerMapActivity.this.graphFragment.setShown(false);
                TrackerMapActivity.this.sidePanel.setShown(false);
                // Toggles the overlay: if it is open, it closes. If it is closed and
                // shouldShowWarning holds, setHelpButtonState opens the tutorial instead of the
                // overlay.
                TrackerMapActivity.this.setHelpButtonState(!TrackerMapActivity.this.isPaused());
            }
        });
        // Square image sized by one dimension resource, centred vertically and placed to the right
        // of a sibling view, with equal left and right margins from a second dimension.
        this.previewImage.setImageResource(2131230947);
        int imageSize = this.getResources().getDimensionPixelSize(2131165456);
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(imageSize, imageSize);
        imageParams.addRule(RelativeLayout.CENTER_VERTICAL);
        imageParams.addRule(RelativeLayout.RIGHT_OF, 2131362355);
        int margin = this.getResources().getDimensionPixelSize(2131165458);
        imageParams.setMargins(margin, 0, margin, 0);
        this.previewImage.setLayoutParams(imageParams);
        ((RelativeLayout) this.findViewById(2131362397)).addView(this.previewImage);
    }

    /**
     * Builds the six menu rows in display order. The second row is the shared menuItemTemplate,
     * which refreshUi rewrites instead of replacing.
     */
    private void initMenuItems() {
        List<TrackerMapActivity.MapItem> items = new ArrayList<>();
        items.add(new TrackerMapActivity.MapItem(2131821623, 2131230940));
        items.add(this.menuItemTemplate);
        items.add(new TrackerMapActivity.MapItem(2131821612, 2131230937));
        items.add(new TrackerMapActivity.MapItem(2131821618, 2131230944));
        items.add(new TrackerMapActivity.MapItem(2131821616, 2131230939));
        items.add(new TrackerMapActivity.MapItem(2131821614, 2131230938));
        TrackerMapActivity.MenuAdapter adapter = new TrackerMapActivity.MenuAdapter(this, items);
        this.menuList.setAdapter(adapter);
        // Clicks are routed by each row's text resource rather than its position, so the template
        // row's current text decides its action.
        this.menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TrackerMapActivity.MapItem item = (TrackerMapActivity.MapItem) parent.getAdapter().getItem(position);
                // Disabled rows are filtered here, because MenuAdapter only dims and disables the
                // row view and does not override isEnabled, so ListView still delivers the click.
                if (item.enabled) {
                    // Logs the selected row's text at level 4 when a sink is installed. The params
                    // array is empty, so decodeMenuChars takes its early return for the tag.
                    Object[] message = new Object[]{"menu item selected:",
                            TrackerMapActivity.this.getResources().getString(item.itemTextRes)};
                    byte[] mask = {1, 1, 0, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1};
                    int[] params = {};
                    Object[] out = new Object[1];
                    decodeMenuChars(mask, false, params, out);
                    String tag = ((String) out[0]).intern();
                    String text = TextUtils.join(" ", message);
                    AppLog.LogSink core = AppLog.sink;
                    if (core != null) {
                        core.log(4, tag, text);
                    }
                    switch (item.itemTextRes) {
                        // The start text is only present while refreshUi has put the start pair
                        // into the template row, that is, while the manager is inactive.
                        case 2131821929:
                            TrackerMapActivity.this.handleStartClick(view);
                            break;
                        // The reset text is the template's initial value and its value while the
                        // manager is active.
                        case 2131821621:
                            TrackerMapActivity.this.showResetDialog();
                            break;
                        case 2131821614:
                            TrackerMapActivity.this.showInfoDialog();
                            break;
                        case 2131821612:
                            TrackerMapActivity.this.centerGraph();
                            break;
                        // Forces the trackers sheet open if the statistics have events; see
                        // updateStatistics.
                        case 2131821623:
                            TrackerMapActivity.this.updateStatistics(true);
                            break;
                        case 2131821618:
                            TrackerMapActivity.this.showInviteDialog();
                            break;
                        case 2131821616:
                            TrackerMapActivity.this.exportTextStats();
                            break;
                        // Any text resource not listed above only produces a level-6 log line, so
                        // a new row needs a case here as well as an enabled rule in refreshUi.
                        default: {
                            byte[] mask2 = {1, 1, 0, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1};
                            int[] params2 = {};
                            Object[] out2 = new Object[1];
                            decodeMenuChars(mask2, false, params2, out2);
                            String tag2 = ((String) out2[0]).intern();
                            AppLog.LogSink core2 = AppLog.sink;
                            if (core2 != null) {
                                core2.log(6, tag2, "NOT YET IMPLEMENTED");
                            }
                        }
                    }
                    // Every enabled selection closes the overlay afterwards, including rows that
                    // open dialogs.
                    TrackerMapActivity.this.setHelpButtonState(false);
                }
            }
        });
    }

    // Decodes an obfuscated string constant of the menu into out[0]
    private static void decodeMenuChars(byte[] mask, boolean reverse, int[] params, Object[] out) {
        // With no parameters the output is set before any array access, because params[0] to
        // params[3] are read right below.
        if (params.length == 0) {
            out[0] = "";
            return;
        }
        IndexCursor cursor = new IndexCursor();
        // Four parameters: offset and length select a slice of the table, mode is later subtracted
        // from every character, and shift rotates the result.
        int offset = params[0];
        int length = params[1];
        int mode = params[2];
        int shift = params[3];
        // The whole table is mapped, not only the slice, and the mapped copy replaces the static
        // table locally. menuTagChars itself is left untouched.
        char[] table = menuTagChars;
        if (table != null) {
            int size = table.length;
            char[] mapped = new char[size];
            for (int i = 0; i < size; i++) {
                mapped[i] = CharTransform.transform(table[i]);
            }
            table = mapped;
        }
        char[] chars = new char[length];
        System.arraycopy(table, offset, chars, 0, length);
        // Each output character combines the input character with the previous output character,
        // starting from '\0'. The mask byte chooses between the two combiners, so mask must be at
        // least as long as the slice.
        if (mask != null) {
            char[] mixed = new char[length];
            cursor.index = 0;
            char previous = '\0';
            while (cursor.index < length) {
                if (mask[cursor.index] == 1) {
                    mixed[cursor.index] = DecoderForms.K(chars[cursor.index], previous);
                } else {
                    mixed[cursor.index] = CipherTable.CharCipher.combine(chars[cursor.index], previous);
                }
                previous = mixed[cursor.index];
                Shuffler.advance(cursor, cursor);
            }
            chars = mixed;
        }
        // Rotates left by shift. For length 5 and shift 2, split is 3: copy[0..1] goes to
        // positions 3..4 and copy[2..4] goes to positions 0..2, so "abcde" becomes "cdeab".
        if (shift > 0) {
            char[] copy = new char[length];
            System.arraycopy(chars, 0, copy, 0, length);
            int split = length - shift;
            System.arraycopy(copy, 0, chars, split, shift);
            System.arraycopy(copy, shift, chars, 0, split);
        }
        // The reversal runs after the rotation, so swapping these two steps changes the result for
        // any nonzero shift.
        if (reverse) {
            char[] reversed = new char[length];
            cursor.index = 0;
            while (cursor.index < length) {
                reversed[cursor.index] = chars[length - cursor.index - 1];
                cursor.index++;
            }
            chars = reversed;
        }
        // The subtraction uses params[2], the same value as mode, so mode is both the switch and
        // the amount.
        if (mode > 0) {
            cursor.index = 0;
            while (cursor.index < length) {
                chars[cursor.index] = (char) (chars[cursor.index] - params[2]);
                cursor.index++;
            }
        }
        out[0] = new String(chars);
    }

    /**
     * When tracked events exist, starting again goes through ConfirmDialog. Its positive result
     * comes back in onDialogResult, which then calls onButtonStartClick; otherwise logging starts
     * at once.
     */
    private void handleStartClick(View view) {
        if (this.tracking) {
            (new ConfirmDialog()).showFragment(this, "ConfigRequestDialog", false);
        } else {
            this.onButtonStartClick(view);
        }
    }

    /**
     * Collects the package name of every activity that resolves the intent, with flags 0. One
     * package can appear several times, so callers put the result into sets.
     */
    private static List<String> queryActivityPackages(PackageManager pm, Intent intent) {
        List<String> result = new ArrayList<>();

        for (ResolveInfo ri : pm.queryIntentActivities(intent, 0)) {
            result.add(ri.activityInfo.packageName);
        }

        return result;
    }

    /**
     * Records an analytics event, then asks the graph for its text statistics. The callback passes
     * them to shareText, so graphView must already exist; the menu row is enabled only when
     * mapReady and tracking are true.
     */
    private void exportTextStats() {
        int base = getApplicationInfo().targetSdkVersion - 2028531117;
        int position = getPackageName().length() - 1937443861;
        int length = getApplicationInfo().targetSdkVersion - 46;
        byte mask = (byte) KeyEvent.normalizeMetaState(0);
        short offset = (short) (super.getResources().getString(2131821719).substring(0, 1).length() + 41);
        Object[] out = new Object[1];
        decodeString(base, position, length, mask, offset, out);
        AnalyticsCore.logEvent(((String) out[0]).intern());
        this.graphView.getHumanReadableTextStats(new CLPTrackersView.HumanReadableTextStatsCallback() {
            public void onHumanReadableTextStats(String results) {
                TrackerMapActivity.this.shareText(results);
            }
        });
    }

    /**
     * Shares the statistics through a chooser limited to apps that handle plain-text SEND. The
     * full text is written to a cache file and attached as a stream, while a possibly shortened
     * copy travels as EXTRA_TEXT.
     */
    private void shareText(String text) {
        PackageManager pm = this.getPackageManager();
        String text2 = text.replaceAll("", "").replaceAll("", "");
        String shownText;
        // Only the EXTRA_TEXT copy is cut to 131072 characters plus a marker; the cache file still
        // receives all of text2.
        if (text2.length() > 131072) {
            shownText = text2.substring(0, 131072) + "... (truncated)";
        } else {
            shownText = text2;
        }

        // Packages to exclude from the chooser: a fixed set plus whatever handles dialing, viewing
        // contacts, viewing or sending SMS, and viewing HTTP URIs.
        Set<String> chatApps = new HashSet<>();
        chatApps.add("com.skype.raider");
        chatApps.add("com.facebook.katana");
        chatApps.add("com.google.android.apps.plus");
        chatApps.add("com.google.android.talk");
        chatApps.add("com.amazon.unifiedsharetwitter");
        chatApps.add("com.amazon.unifiedsharefacebook");
        chatApps.addAll(queryActivityPackages(pm, new Intent("android.intent.action.DIAL")));
        chatApps.addAll(queryActivityPackages(pm, new Intent("android.intent.action.VIEW", Uri.parse("content://contacts"))));
        chatApps.addAll(queryActivityPackages(pm, new Intent("android.intent.action.VIEW", Uri.parse("sms:"))));
        chatApps.addAll(queryActivityPackages(pm, new Intent("android.intent.action.SEND", Uri.parse("sms:"))));
        chatApps.addAll(queryActivityPackages(pm, new Intent("android.intent.action.VIEW", Uri.parse("http:"))));
        // Preferred targets: a fixed package plus handlers of SEND_MULTIPLE for text/plain.
        Set<String> docApps = new HashSet<>();
        docApps.add("com.google.android.apps.docs");
        docApps.addAll(queryActivityPackages(pm, (new Intent("android.intent.action.SEND_MULTIPLE")).setType("text/plain")));
        Intent intent = new Intent("android.intent.action.SEND").setType("text/plain")
                .putExtra("android.intent.extra.SUBJECT", "Tracker Mapper results");
        // The stream extra is only attached once writeCacheFile succeeds. On IOException the error
        // is logged and fileUri is set to null, which also skips the SENDTO loop below.
        Uri fileUri = LogFileProvider.uriFor(this, 4);

        try {
            LogFileProvider.writeCacheFile(this, text2);
            intent.putExtra("android.intent.extra.STREAM", fileUri);
        } catch (IOException e) {
            int base = "".codePointAt(0) - 2028539341;
            int position = "".codePointAt(0) - 1937452058;
            int length = "Tracker Mapper".codePointAt(6) - 128;
            byte mask = (byte) (super.getResources().getString(2131820866).substring(1, 2).length() - 1);
            float complexToFloat = TypedValue.complexToFloat(0);
            short offset = (short) (20 - (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1));
            Object[] out = new Object[1];
            decodeString(base, position, length, mask, offset, out);
            AppLog.logError(((String) out[0]).intern(), "failed to export to cache file", e);
            fileUri = null;
        }

        // Starts from the SEND text/plain handlers and removes the excluded ones. It narrows to
        // the preferred ones only if at least two remain: with handlers {A,B,C,D}, C excluded and
        // A and D preferred, the set is {A,D}; with only A preferred it stays {A,B,D}.
        Set<String> filteredApps = new HashSet<>(queryActivityPackages(pm, intent));
        filteredApps.removeAll(chatApps);
        Set<String> prioritizedApps = new HashSet<>(filteredApps);
        prioritizedApps.retainAll(docApps);
        if (prioritizedApps.size() >= 2) {
            filteredApps = prioritizedApps;
        }

        List<Intent> initialIntents = new ArrayList<>();
        if (fileUri != null) {
            // For each SENDTO handler still in the filtered set, a LabeledIntent pinned to that
            // component is added. Its package is then removed, so the SEND loop below does not
            // list it a second time.
            List<ResolveInfo> emailApps = pm.queryIntentActivities(
                    new Intent("android.intent.action.SENDTO", Uri.parse("")), 0);
            if (!emailApps.isEmpty()) {
                for (ResolveInfo resolveInfo : emailApps) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    if (filteredApps.contains(packageName)) {
                        // The label source is resolvePackageName when the resolver provides one,
                        // otherwise the activity's own package; labelRes and icon come from the
                        // same ResolveInfo.
                        String suggestedPackage = resolveInfo.resolvePackageName != null ? resolveInfo.resolvePackageName : packageName;
                        initialIntents.add((new LabeledIntent(intent, suggestedPackage, resolveInfo.labelRes, resolveInfo.icon))
                                .setPackage(packageName)
                                .setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name)));
                        filteredApps.remove(resolveInfo.activityInfo.packageName);
                    }
                }
            }
        }

        // The text extra is put on the shared intent only after the SENDTO loop has built its
        // labeled intents.
        intent.putExtra("android.intent.extra.TEXT", shownText);

        // Adds one labeled, component-pinned intent for each SEND activity whose package survived
        // filtering. A package with several matching activities yields several entries.
        for (ResolveInfo resolveInfo : pm.queryIntentActivities(intent, 0)) {
            String packageName = resolveInfo.activityInfo.packageName;
            if (filteredApps.contains(packageName)) {
                String suggestedPackage = resolveInfo.resolvePackageName != null ? resolveInfo.resolvePackageName : packageName;
                initialIntents.add((new LabeledIntent(intent, suggestedPackage, resolveInfo.labelRes, resolveInfo.icon))
                        .setPackage(packageName)
                        .setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name)));
            }
        }

        // Guarantees at least one element, because the chooser below removes index 0 as its
        // target. The placeholder action is addressed to this app's own package.
        if (initialIntents.isEmpty()) {
            Intent placeholder = new Intent("com.telteno.freedome.ACTION_PLACEHOLDER").setPackage(this.getPackageName());
            initialIntents.add(placeholder);
        }

        // The first collected intent becomes the chooser's target, and any others are offered
        // through EXTRA_INITIAL_INTENTS as a Parcelable array.
        Intent chooserIntent = Intent.createChooser(initialIntents.remove(0), this.getString(2131821616));
        if (!initialIntents.isEmpty()) {
            chooserIntent.putExtra("android.intent.extra.INITIAL_INTENTS", (Parcelable[]) initialIntents.toArray(new Parcelable[0]));
        }

        try {
            this.startActivity(chooserIntent);
        } catch (ActivityNotFoundException e) {
            // no app can handle the chooser
        }
    }

    /**
     * All dialogs on this screen except this one share the "ConfigRequestDialog" tag, which
     * onUpdated and isReady dismiss. This one uses an empty tag.
     */
    private void showInviteDialog() {
        (new InviteDialogFragment()).show(this.getSupportFragmentManager(), "");
    }

    /**
     * Opens ClearDataDialog, whose first button stops the manager.
     */
    private void showInfoDialog() {
        (new TrackerMapActivity.ClearDataDialog()).showFragment(this, "ConfigRequestDialog", false);
    }

    /**
     * Opens ResetDialog, whose first button calls start2 on the manager and switches the dialog to
     * a progress state until onUpdated dismisses it.
     */
    private void showResetDialog() {
        BaseDialogActivity dialog = new TrackerMapActivity.ResetDialog();
        dialog.showFragment(this, "ConfigRequestDialog", false);
    }

    /**
     * Forgets the stored selection before recentring, so the delayed reselect posted by
     * setCenteringMargin does not restore it; 500L is passed to centerView.
     */
    private void centerGraph() {
        this.graphView.clearSelection();
        this.graphView.centerView(500L);
    }

    /**
     * Has three outcomes. When opening while shouldShowWarning holds, it only launches the
     * tutorial and leaves paused and the overlay unchanged. When closing, it restores the default
     * banner colours, hides the overlay and clears paused. Otherwise it applies the highlighted
     * colours, shows the overlay and sets paused.
     */
    private void setHelpButtonState(boolean open) {
        ImageView button = (ImageView) this.getBannerView().findViewById(2131362243);
        if (this.shouldShowWarning() && open) {
            this.onHelpButtonClicked(button);
            return;
        }
        if (!open) {
            button.setBackgroundResource(ResourceUtils.resolveResourceId(this, 0, 2130969128));
            ColorStateList colors = ResourceUtils.resolveColorStateList(this, 0, 2130968588);
            // A theme attribute that resolves to no ColorStateList gives a colour filter of 0.
            button.setColorFilter(colors != null ? colors.getDefaultColor() : 0);
            this.overlayView.setVisibility(View.GONE);
            this.paused = false;
            return;
        }
        button.setBackgroundResource(ResourceUtils.resolveResourceId(this, 0, 2130969007));
        ColorStateList colors = ResourceUtils.resolveColorStateList(this, 0, 2130969010);
        button.setColorFilter(colors != null ? colors.getDefaultColor() : 0);
        this.overlayView.setVisibility(View.VISIBLE);
        this.paused = true;
    }

    private boolean isPaused() {
        return this.paused;
    }

    /**
     * Logs at level 4 and starts the tutorial without a request code, so, unlike the launch from
     * onCreate, no result reaches onActivityResult.
     */
    public void onHelpButtonClicked(View view) {
        Object[] message = new Object[]{"onHelpButtonClicked"};
        int base = getPackageName().codePointAt(10) - 2028531216;
        int position = "Tracker Mapper".codePointAt(2) - 1937443929;
        byte mask = (byte) (getPackageName().length() - 49);
        short offset = (short) (20 - (ViewConfiguration.getMaximumFlingVelocity() >> 16));
        Object[] out = new Object[1];
        decodeString(base, position, -14, mask, offset, out);
        String tag = ((String) out[0]).intern();
        String text = TextUtils.join(" ", message);
        AppLog.LogSink core = AppLog.sink;
        if (core != null) {
            core.log(4, tag, text);
        }
        this.startActivity(new Intent(this, TutorialActivity2.class));
    }

    /**
     * Public and taking a View, so it can serve as a click handler; it logs and closes the
     * overlay.
     */
    public void onMenuBackgroundClicked(View view) {
        Object[] message = new Object[]{"onMenuBackgroundClicked"};
        int base = TextUtils.getOffsetAfter("", 0) - 2028531115;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        int position = -1937443831 - (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1);
        int length = getPackageName().codePointAt(0) - 113;
        byte mask = (byte) View.MeasureSpec.makeMeasureSpec(0, 0);
        short offset = (short) (getApplicationInfo().targetSdkVersion - 14);
        Object[] out = new Object[1];
        decodeString(base, position, length, mask, offset, out);
        String tag = ((String) out[0]).intern();
        String text = TextUtils.join(" ", message);
        AppLog.LogSink core = AppLog.sink;
        if (core != null) {
            core.log(4, tag, text);
        }
        this.setHelpButtonState(false);
    }

    /**
     * Logs, turns the VPN and protections on when the hint is visible, shows the progress bar and
     * restarts the manager. The bar stays until onUpdated or a non-confirming onDialogResult calls
     * setLoading(false). It ends by recording an analytics event built from three strings.
     */
    public void onButtonStartClick(View view) {
        // The five arguments to decodeString are computed from runtime values such as resource
        // strings, the package name and the target SDK level, and the result is used as the log
        // tag.
        int base = super.getResources().getString(2131821719).substring(0, 1).length() - 2028531116;
        int position = getPackageName().codePointAt(35) - 1937443946;
        int length = getPackageName().codePointAt(41) - 60;
        byte mask = (byte) (getPackageName().codePointAt(12) - 102);
        short offset = (short) (getPackageName().codePointAt(40) - 101);
        Object[] out = new Object[1];
        decodeString(base, position, length, mask, offset, out);
        String tag = ((String) out[0]).intern();
        AppLog.LogSink core = AppLog.sink;
        if (core != null) {
            core.log(4, tag, "Starting tracking log");
        }
        // hintText is visible exactly when refreshUi found app-core disabled or not running, so
        // the enabling step runs only in that state.
        if (ViewHelper.isVisible(this.hintText)) {
            this.enableVpnAndProtections();
        }

        this.setLoading(true);
        this.trackingStatus.restart();

        int base2 = getApplicationInfo().targetSdkVersion - 2028531117;
        int length2 = getPackageName().length() - 70;
        byte mask2 = (byte) (getPackageName().length() - 49);
        short offset2 = (short) (super.getResources().getString(2131820866).substring(1, 2).codePointAt(0) - 28);
        Object[] out2 = new Object[1];
        decodeString(base2, -1937443746, length2, mask2, offset2, out2);
        String category = ((String) out2[0]).intern();

        int base3 = -2028531094 - Gravity.getAbsoluteGravity(0, 0);
        int position3 = super.getResources().getString(2131820866).substring(1, 2).codePointAt(0) - 1937443765;
        int length3 = getApplicationInfo().targetSdkVersion - 62;
        byte mask3 = (byte) (getApplicationInfo().targetSdkVersion - 34);
        short offset3 = (short) ("Tracker Mapper".codePointAt(7) - 47);
        Object[] out3 = new Object[1];
        decodeString(base3, position3, length3, mask3, offset3, out3);
        String action = ((String) out3[0]).intern();

        int base4 = super.getResources().getString(2131821719).substring(0, 1).codePointAt(0) - 2028531124;
        int position4 = super.getResources().getString(2131821719).substring(0, 1).codePointAt(0) - 1937443767;
        int length4 = getApplicationInfo().targetSdkVersion - 67;
        byte mask4 = (byte) (-1 - android.os.Process.getGidForName(""));
        short offset4 = (short) (0 - 8344);
        Object[] out4 = new Object[1];
        decodeString(base4, position4, length4, mask4, offset4, out4);
        AnalyticsCore.recordEvent(category, action, ((String) out4[0]).intern());
    }

    /**
     * Switches app-core on in up to two steps and always applies the change. Each step reads
     * AppContext.appCore again and throws if it has not been initialized.
     */
    private void enableVpnAndProtections() {
        int base = getApplicationInfo().targetSdkVersion - 2028531149;
        int position = super.getResources().getString(2131821719).substring(0, 1).codePointAt(0) - 1937443872;
        int length = "Tracker Mapper".codePointAt(4) - 121;
        double degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
        byte mask = (byte) (degrees > 0.0 ? 1 : degrees == 0.0 ? 0 : -1);
        short offset = (short) (getPackageName().length() - 29);
        Object[] out = new Object[1];
        decodeString(base, position, length, mask, offset, out);
        String tag = ((String) out[0]).intern();
        AppLog.LogSink core = AppLog.sink;
        if (core != null) {
            core.log(4, tag, "Turning VPN and protections ON");
        }

        Events coreEvents = AppContext.appCore;
        if (coreEvents == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        // Only when not running: autostart is set to true and the toggle is reported to analytics.
        if (!coreEvents.isRunning()) {
            Events runningEvents = AppContext.appCore;
            if (runningEvents == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            runningEvents.setAutoStart(true);
            int base2 = getPackageName().length() - 2028531142;
            int position2 = super.getResources().getString(2131820866).substring(1, 2).codePointAt(0) - 1937443822;
            int length2 = TextUtils.indexOf("", '0', 0, 0) - 14;
            byte mask2 = (byte) (-16777216 - Color.rgb(0, 0, 0));
            short offset2 = (short) (getPackageName().length() + 24);
            Object[] out2 = new Object[1];
            decodeString(base2, position2, length2, mask2, offset2, out2);
            AnalyticsCore.reportToggle(((String) out2[0]).intern(), true);
        }

        Events filterEvents = AppContext.appCore;
        if (filterEvents == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        // Only when not ready: the core is enabled and a second toggle report is sent.
        if (!filterEvents.isReady()) {
            Events enablingEvents = AppContext.appCore;
            if (enablingEvents == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            enablingEvents.setEnabled(true);
            int base3 = getPackageName().length() - 2028531142;
            int position3 = "Freedome".codePointAt(7) - 1937443872;
            int length3 = 0 - 8235;
            short offset3 = (short) ("Tracker Mapper".codePointAt(9) - 168);
            Object[] out3 = new Object[1];
            decodeString(base3, position3, length3, (byte) 0, offset3, out3);
            AnalyticsCore.reportToggle(((String) out3[0]).intern(), true);
        }

        Events protectionEvents = AppContext.appCore;
        if (protectionEvents == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        // Runs whether or not either step above fired, then refreshUi updates the hint and panels
        // for the new state.
        protectionEvents.applyChange(true);
        this.refreshUi();
    }

    /**
     * Side-panel callbacks reuse the menu actions: clear recentres the graph, and the next three
     * open ClearDataDialog, export the text statistics and open the invite dialog.
     */
    @Override
    public final void onClearClicked() {
        this.centerGraph();
    }

    @Override
    public final void openTrackerSites() {
        this.showInfoDialog();
    }

    @Override
    public final void openStatistics() {
        this.exportTextStats();
    }

    @Override
    public final void openTrackingEvents() {
        this.showInviteDialog();
    }

    /**
     * Inactive means the toggle starts logging, through confirmation if events exist; active means
     * it opens the reset dialog.
     */
    @Override
    public final void onToggleClicked(Button button) {
        if (!this.trackingStatus.isActive()) {
            this.handleStartClick(button);
        } else {
            this.showResetDialog();
        }
    }

    /**
     * INVISIBLE rather than GONE keeps both views' space, so the layout does not shift while
     * loading.
     */
    private void setLoading(boolean loading) {
        if (loading) {
            this.startButton.setVisibility(View.INVISIBLE);
            this.loadingBar.setVisibility(View.VISIBLE);
        } else {
            this.startButton.setVisibility(View.VISIBLE);
            this.loadingBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * True only in two-pane mode: the side fragment must have a view and centerMargin must be
     * positive. A phone layout with centerMargin 0 always returns false.
     */
    private boolean isGraphReady() {
        return this.hasMapFragment() && this.centerMargin > 0;
    }

    private boolean hasMapFragment() {
        return this.mapFragment != null && this.mapFragment.getView() != null;
    }

    /**
     * Rearranges the screen for the current pane mode, then refreshes the UI and the graph's
     * centering margin. The graph margin depends on the banner height and the pane mode set here,
     * so it runs last.
     */
    private void updateLayout() {
        ActionBarToolbar banner = this.getBannerView();
        ImageView navButton = (ImageButton) banner.navButton;
        // Two-pane: the side container gets centerMargin as its width, the banner becomes
        // transparent and untitled, and the time and preview views are hidden because
        // updateTimeDisplay shows them in mapFragment.
        if (this.isGraphReady()) {
            ViewGroup.LayoutParams params = (RelativeLayout.LayoutParams) this.sideContainer.getLayoutParams();
            params.width = this.centerMargin;
            this.sideContainer.setLayoutParams(params);
            this.sideContainer.requestLayout();
            banner.setBackgroundColor(0);
            banner.titleView.setText("");
            ColorStateList c = ResourceUtils.resolveColorStateList(this, 0, 2130969010);
            navButton.setColorFilter(c != null ? c.getDefaultColor() : 0);
            this.timeText.setVisibility(View.GONE);
            this.previewImage.setVisibility(View.GONE);
            this.sideContainer.setVisibility(View.VISIBLE);
            this.emptyView.setVisibility(View.GONE);
            this.overlayView.setVisibility(View.GONE);
            // A paused overlay is re-evaluated with showDetails: false closes it, and true keeps
            // it open or launches the tutorial.
            if (this.isPaused()) {
                this.setHelpButtonState(this.showDetails);
            }
        } else {
            ColorStateList statsColor = ResourceUtils.resolveColorStateList(this, 0, 2130968578);
            banner.setBackgroundColor(statsColor != null ? statsColor.getDefaultColor() : 0);
            banner.titleView.setText(2131821920);
            ColorStateList actionColor = ResourceUtils.resolveColorStateList(this, 0, 2130968588);
            navButton.setColorFilter(actionColor != null ? actionColor.getDefaultColor() : 0);
            this.sideContainer.setVisibility(View.GONE);
            this.emptyView.setVisibility(View.VISIBLE);
            this.overlayView.setVisibility(View.INVISIBLE);
            this.emptyView.requestLayout();
            if (this.trackingStatus.isActive()) {
                this.timeText.setVisibility(View.VISIBLE);
                this.previewImage.setVisibility(View.VISIBLE);
            }

            // Re-applies the open overlay so its colours and visibility match after the branch
            // above has set the overlay to INVISIBLE.
            if (this.isPaused()) {
                this.setHelpButtonState(true);
            }
        }

        // In single-pane mode centerMargin is 0, so the content view's left margin and the info
        // panel's left padding are cleared too.
        ViewGroup.MarginLayoutParams params1 = (RelativeLayout.LayoutParams) this.contentView.getLayoutParams();
        params1.leftMargin = this.centerMargin;
        this.contentView.setLayoutParams(params1);
        this.contentView.requestLayout();
        this.infoPanel.setPadding(this.centerMargin, 0, 0, 0);
        this.infoPanel.requestLayout();
        this.refreshUi();
        this.updateCenteringMargin();
    }

    /**
     * The left margin is half the side pane: a centerMargin of 400 gives 200. The top margin is
     * the converted banner height in single-pane mode and 0 in two-pane mode, where the banner is
     * transparent.
     */
    private void updateCenteringMargin() {
        float topMargin = ViewHelper.convertDimension(this, this.getBannerView().getHeight());
        this.graphView.setCenteringMargin(this.centerMargin / 2.0F,
                this.isGraphReady() ? 0.0F : topMargin,
                0.0F,
                0.0F);
    }

    /**
     * Derives visibility and enabled state from the manager's activity and the tracking flag.
     * Inactive with no events shows the start view, active with no events shows the info panel,
     * and any events hide both and show the graph container.
     */
    private void refreshUi() {
        boolean active = this.trackingStatus.isActive();
        ViewHelper.setVisibleOrGone(this.contentView, !active && !this.tracking);
        ViewHelper.setVisibleOrGone(this.infoPanel, active && !this.tracking);
        // Once the start view is hidden, the progress bar it holds is reset to the start button,
        // so it does not come back still spinning.
        if (!ViewHelper.isVisible(this.contentView)) {
            this.setLoading(false);
        } else {
            // The status message depends on whether the manager already has data; both variants
            // are formatted with the same interval text.
            if (!this.trackingStatus.hasData()) {
                this.statusText.setText(this.getResources().getString(2131821522,
                        ProtectionLogManager.getIntervalText()));
            } else {
                this.statusText.setText(this.getResources().getString(2131821625,
                        ProtectionLogManager.getIntervalText()));
            }

            Events coreEvents = AppContext.appCore;
            if (coreEvents == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            boolean showHint;
            // The hint shows if app-core is disabled or, when enabled, not running;
            // onButtonStartClick reads this visibility.
            if (!coreEvents.isEnabled()) {
                showHint = true;
            } else {
                Events runningEvents = AppContext.appCore;
                if (runningEvents == null) {
                    throw new RuntimeException("You must call initialize() first before getInstance()");
                }
                showHint = !runningEvents.isRunning();
            }
            ViewHelper.setVisibleOrGone(this.hintText, showHint);
        }

        // The warning text is only refreshed while the info panel is visible.
        if (ViewHelper.isVisible(this.infoPanel)) {
            if (!ProtectionLogManager.isEnabled()) {
                this.warningText.setText(2131821925);
            } else {
                this.warningText.setText(2131821926);
            }
        }

        int visibility;
        if (this.tracking) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.INVISIBLE;
        }
        this.graphContainer.setVisibility(visibility);
        // Swaps the shared template row between the start pair and the reset pair. The click
        // switch and the enabled switch below both read the updated itemTextRes.
        if (!active) {
            this.menuItemTemplate.itemIconRes = 2131230942;
            this.menuItemTemplate.itemTextRes = 2131821929;
        } else {
            this.menuItemTemplate.itemIconRes = 2131230945;
            this.menuItemTemplate.itemTextRes = 2131821621;
        }

        if (ProtectionLogManager.isEnabled()) {
            this.previewImage.setImageResource(2131230946);
            ColorStateList colors = ResourceUtils.resolveColorStateList(this, 0, 2130968588);
            this.previewImage.setColorFilter(colors != null ? colors.getDefaultColor() : 0);
        } else {
            this.previewImage.setImageResource(2131230947);
            this.previewImage.setColorFilter(null);
        }

        TrackerMapActivity.MenuAdapter adapter = (TrackerMapActivity.MenuAdapter) this.menuList.getAdapter();

        // Enabled rules by text resource: the statistics-sheet row needs the graph loaded,
        // tracking events and single-pane mode; the centre, export and clear rows need the graph
        // loaded and any events; start, reset and invite are always enabled; anything else follows
        // mapReady.
        for (int i = 0; i < adapter.getCount(); ++i) {
            MapItem item = (TrackerMapActivity.MapItem) adapter.getItem(i);
            switch (item.itemTextRes) {
                case 2131821623:
                    item.enabled = this.mapReady && this.hasUnsafeSite && !this.isGraphReady();
                    break;
                case 2131821612:
                case 2131821616:
                case 2131821614:
                    item.enabled = this.mapReady && this.tracking;
                    break;
                case 2131821929:
                case 2131821621:
                case 2131821618:
                    item.enabled = true;
                    break;
                default:
                    item.enabled = this.mapReady;
            }
        }

        // Redraws the rows, because MenuAdapter.getView reads enabled and the resource ids at bind
        // time.
        adapter.notifyDataSetChanged();
        boolean showWarning = this.shouldShowWarning();
        if (showWarning) {
            this.actionButton.setImageResource(2131230864);
            this.actionButton.setContentDescription(this.getResources().getString(2131821332));
        } else {
            this.actionButton.setImageResource(2131230870);
            this.actionButton.setContentDescription(this.getResources().getString(2131821377));
        }
        this.actionButton.setVisibility(View.VISIBLE);
        // In two-pane mode the statistics are pushed to the side fragment, and the banner button
        // is hidden unless a warning or showDetails applies.
        if (this.isGraphReady()) {
            this.mapFragment.updateStatistics(this.mapReady, this.trackingStatus);
            if (!showWarning && !this.showDetails) {
                this.actionButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates a fresh graph view bound to the manager's data cache and adds it to the container.
     * It is called on the first onStart, after the surface was destroyed, when events first
     * appear, and on reset while tracking.
     */
    private void initGraphView() {
        int base = getPackageName().length() - 2028531164;
        int position = Drawable.resolveOpacity(0, 0) - 1937443832;
        int length = getPackageName().codePointAt(6) - 115;
        byte mask = (byte) (getPackageName().codePointAt(8) - 117);
        short offset = (short) (20 - (ViewConfiguration.getKeyRepeatDelay() >> 16));
        Object[] out = new Object[1];
        decodeString(base, position, length, mask, offset, out);
        String keyword = ((String) out[0]).intern();
        AppLog.LogSink core = AppLog.sink;
        if (core != null) {
            core.log(3, keyword, "createGraphView");
        }
        // When replacing an existing view, the old one is removed and both sheets are hidden, so
        // no sheet keeps showing nodes from the discarded graph.
        if (this.graphView != null) {
            this.graphContainer.removeAllViews();
            this.graphFragment.hide();
            this.sidePanel.hide();
        }

        // Stays false until the data-replacement callback fires; refreshUi disables data-dependent
        // rows meanwhile.
        this.mapReady = false;
        this.graphView = new TrackerGraphView(this);
        this.graphView.replaceTrackingDataContainer(this.trackingStatus.getDataCache(), new CLPTrackersView.ReplaceTrackingDataCallback() {
            @Override
            public void onTrackingDataReplaced(long tag) {
                // The callback sets the flag, then recomputes the margin and the UI, so menu rows
                // enable once the graph holds the data.
                TrackerMapActivity.this.mapReady = true;
                TrackerMapActivity.this.updateCenteringMargin();
                TrackerMapActivity.this.refreshUi();
            }
        });
        this.graphView.setSelectionInfoVisibility(false, 0L);
        this.graphContainer.addView(this.graphView);
    }

    /**
     * Loads the tracker list from statistics over window 5. With zero events the sheet is hidden.
     * With events it opens only when forceShow is true and is otherwise left as it was: 3 tracking
     * and 0 unsafe-site events with forceShow false changes nothing.
     */
    private void updateStatistics(boolean forceShow) {
        TrackingDataStatisticsContainer stats = this.trackingStatus.getDataCache().getStatistics(5L);
        this.graphFragment.loadTrackers(stats.getData());
        if (stats.totalTrackingEvents() + stats.totalUnsafeSiteEvents() > 0L) {
            if (forceShow) {
                this.graphFragment.setShown(true);
            }
            return;
        }
        this.graphFragment.setShown(false);
    }

    /**
     * An open details sheet is closed once no events exist; otherwise the selected node's details
     * are requested again so they reflect the new data.
     */
    private void updateSidePanel() {
        if (this.sidePanel.isSheetVisible()) {
            if (!this.tracking) {
                this.sidePanel.setShown(false);
                return;
            }
            this.graphView.reloadNode();
        }
    }

    /**
     * The timer value is handed over unchanged; updateTimeDisplay treats it as seconds.
     */
    @Override
    public final void onTick(long untilFinish) {
        this.updateTimeDisplay(untilFinish);
    }

    /**
     * Zero hides the countdown, and refreshUi then reflects the finished state.
     */
    @Override
    public final void onFinish2() {
        this.updateTimeDisplay(0L);
        this.refreshUi();
    }

    /**
     * A non-positive value hides the preview and time views and returns. Otherwise hours and
     * minutes are derived: 5430 gives hours 1 and minutes 90 % 60 = 30.
     */
    private void updateTimeDisplay(long seconds) {
        boolean show = seconds > 0L;
        ViewHelper.setVisibleOrGone(this.previewImage, show);
        ViewHelper.setVisibleOrGone(this.timeText, show);
        if (!show) {
            return;
        }
        long hours = seconds / 3600L;
        long minutes = seconds / 60L;
        String timeStr = String.format(Locale.US, "", hours, minutes % 60L);
        int statusTextId;
        // The same resource choice drives both the activity's text and the side fragment's text.
        if (ProtectionLogManager.isEnabled()) {
            statusTextId = 2131821519;
        } else {
            statusTextId = 2131821084;
        }

        this.timeText.setText(this.getResources().getString(statusTextId, timeStr));
        // In two-pane mode the activity's countdown stays hidden even though it was just written.
        if (this.isGraphReady()) {
            this.timeText.setVisibility(View.GONE);
            this.previewImage.setVisibility(View.GONE);
        }

        // The side fragment gets the same text plus the manager's start and end dates, once its
        // view exists.
        if (this.hasMapFragment()) {
            this.mapFragment.statusText.setText(this.getResources().getString(statusTextId, timeStr));
            this.mapFragment.setDateRange(this.trackingStatus.getStartDate(), this.trackingStatus.getEndDate());
        }
    }

    /**
     * Order matters: the manager is fetched before anything reads it, the content is set before
     * the views are bound, and the menu adapter exists before setHelpButtonState and refreshUi use
     * it.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        this.trackingStatus = ProtectionLogManager.getInstance();
        this.trackingStatus.refresh();
        this.trackingStatus.addUpdateListener(this);
        // Clears any notification with id 12, the id that showUpdateNotification posts.
        NotificationHelper.cancelNotification(12);
        this.setContentAndBanner(2131558444, 2131821920);
        this.initViews();
        this.initBackButton();
        this.initMenuItems();
        this.setHelpButtonState(false);
        // The trackers sheet shifts the graph by its slide offset plus twice an inset, capped at
        // 0. With inset 16, offset -100 gives -68, while offset -10 gives 22 and is clamped to 0,
        // so the graph only moves up.
        int sheetInset = this.getResources().getDimensionPixelOffset(2131165426);
        final int slideInset = 2 * sheetInset;
        this.graphFragment.setItemClickListener(this);
        this.graphFragment.setListener(new SheetFragment.SlideListener() {
            @Override
            public void onSlide(float offset) {
                TrackerMapActivity.this.graphView.setTranslationY(Math.min(0.0F, offset + slideInset));
            }
        });
        this.graphFragment.setTabListener((TrackersFragment.TrackersListener) this);
        this.sidePanel.setPanelListener(this);
        // The details sheet moves the graph only while it is visible, and resets the translation
        // to 0 when hidden.
        this.sidePanel.setListener(new SheetFragment.SlideListener() {
            @Override
            public void onSlide(float offset) {
                if (TrackerMapActivity.this.sidePanel.isSheetVisible()) {
                    TrackerMapActivity.this.graphView.setTranslationY(Math.min(0.0F, offset));
                    return;
                }
                TrackerMapActivity.this.graphView.setTranslationY(0.0F);
            }
        });
        this.statusText = (TextView) this.contentView.findViewById(2131362347);
        this.statusText.setText(this.getResources().getString(2131821522,
                ProtectionLogManager.getIntervalText()));
        // Until the tutorial has returned RESULT_OK once, it is launched with request code 101;
        // onActivityResult stores the flag or finishes the activity.
        if (!AppController.getSettings().getBoolean("PROTECTION_LOG_TUTORIAL_SHOWN", false)) {
            this.startActivityForResult(new Intent(this, TutorialActivity2.class), 101);
        }

        // Both panels start hidden; refreshUi shows the right one after onStart.
        ViewHelper.setVisibleOrGone(this.contentView, false);
        ViewHelper.setVisibleOrGone(this.infoPanel, false);
        // Two-pane setup. The side fragment is committed into the side container, and its view
        // appears after the transaction runs, which is why hasMapFragment checks getView.
        if (this.getResources().getBoolean(2131034121)) {
            FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            ft.replace(2131362280, this.mapFragment = new ProtectionLogSidePanelFragment(), null);
            ft.commit();
            this.timeText.setVisibility(View.GONE);
            this.centerMargin = this.getResources().getDimensionPixelSize(2131165395);
            this.showDetails = this.getResources().getBoolean(2131034122);
        }
    }

    /**
     * Removes the update listener that onCreate registered.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.trackingStatus.removeUpdateListener(this);
    }

    /**
     * Registers the per-visibility listeners and makes sure a usable graph exists before the
     * layout is computed. A graph whose surface was destroyed while stopped is rebuilt.
     */
    @Override
    public void onStart() {
        super.onStart();
        int base = Color.alpha(0) - 2028531115;
        int position = TextUtils.indexOf("", "") - 1937443832;
        int length = View.MeasureSpec.makeMeasureSpec(0, 0) - 14;
        byte mask = (byte) (0 - 8226);
        short offset = (short) (getPackageName().codePointAt(18) - 89);
        Object[] out = new Object[1];
        decodeString(base, position, length, mask, offset, out);
        String keyword = ((String) out[0]).intern();
        AppLog.LogSink core = AppLog.sink;
        if (core != null) {
            core.log(3, keyword, "onStart");
        }

        int base2 = super.getResources().getString(2131821719).substring(0, 1).codePointAt(0) - 2028531123;
        int position2 = "Tracker Mapper".codePointAt(7) - 1937443758;
        int length2 = -16 - (ViewConfiguration.getKeyRepeatDelay() >> 16);
        byte mask2 = (byte) View.MeasureSpec.getMode(0);
        float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
        short offset2 = (short) ((complexToFraction > 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1) + 99);
        Object[] out2 = new Object[1];
        decodeString(base2, position2, length2, mask2, offset2, out2);
        AnalyticsCore.setUserId(((String) out2[0]).intern());

        // The app-core listener is registered here and unregistered in onStop.
        Events coreEvents = AppContext.appCore;
        if (coreEvents == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        coreEvents.setListener(this);

        if (this.graphView == null) {
            this.initGraphView();
        }

        // The graph sets this flag in onSurfaceTextureDestroyed; a view in that state is replaced
        // rather than resumed.
        if (this.graphView.paused) {
            long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
            int base3 = -2028531114 - (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1);
            int position3 = -1937443833 - TextUtils.lastIndexOf("", '0', 0, 0);
            int length3 = getApplicationInfo().targetSdkVersion - 48;
            byte mask3 = (byte) (getPackageName().length() - 49);
            Object[] out3 = new Object[1];
            decodeString(base3, position3, length3, mask3, (short) 20, out3);
            String graphName = ((String) out3[0]).intern();
            AppLog.LogSink core2 = AppLog.sink;
            if (core2 != null) {
                core2.log(4, graphName, "Surface texture was destroyed. Re-init graph.");
            }

            this.initGraphView();
        }

        // Stats come first so tracking and hasUnsafeSite are current when updateLayout calls
        // refreshUi.
        this.refreshStats();
        this.updateLayout();
        this.graphView.setPaused(false);
        // State and timer listeners are added last and removed in onStop, so timer callbacks only
        // arrive while the screen is started.
        this.trackingStatus.addStateListener(this);
        this.trackingStatus.addTimerListener(this);
    }

    /**
     * Undoes onStart's registrations and pauses the graph; graphView exists here because onStart
     * created it.
     */
    @Override
    public void onStop() {
        super.onStop();
        int base = (android.os.Process.myPid() >> 22) - 2028531115;
        int position = -1937443833 + super.getResources().getString(2131820866).substring(1, 2).length();
        int length = getApplicationInfo().targetSdkVersion - 48;
        short offset = (short) (TextUtils.indexOf("", '0', 0) + 21);
        Object[] out = new Object[1];
        decodeString(base, position, length, (byte) 0, offset, out);
        String keyword = ((String) out[0]).intern();
        AppLog.LogSink core = AppLog.sink;
        if (core != null) {
            core.log(3, keyword, "onStop");
        }

        Events coreEvents = AppContext.appCore;
        if (coreEvents == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        coreEvents.unregisterListener(this);
        this.trackingStatus.removeTimerListener(this);
        this.trackingStatus.removeStateListener(this);
        this.graphView.setPaused(true);
    }

    /**
     * Only logs; all listener work is done in onStart/onStop and onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        int base = (ViewConfiguration.getKeyRepeatTimeout() >> 16) - 2028531115;
        int position = -1937443833 + super.getResources().getString(2131820866).substring(1, 2).length();
        byte mask = (byte) (getApplicationInfo().targetSdkVersion - 34);
        float length = PointF.length(0.0F, 0.0F);
        short offset = (short) ((length > 0.0F ? 1 : length == 0.0F ? 0 : -1) + 20);
        Object[] out = new Object[1];
        decodeString(base, position, -14, mask, offset, out);
        String keyword = ((String) out[0]).intern();
        AppLog.LogSink core = AppLog.sink;
        if (core != null) {
            core.log(3, keyword, "onPause");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        int base = -2028531115 - (ViewConfiguration.getFadingEdgeLength() >> 16);
        int length = getPackageName().length() - 63;
        long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
        int sign = zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1;
        short offset = (short) (getApplicationInfo().targetSdkVersion - 14);
        Object[] out = new Object[1];
        decodeString(base, -1937443832, length, (byte) (1 - sign), offset, out);
        String keyword = ((String) out[0]).intern();
        AppLog.LogSink core = AppLog.sink;
        if (core != null) {
            core.log(3, keyword, "onResume");
        }

        // An inactive manager with a next data time of 0 or less is refreshed and not registered;
        // in every other case registerListener is called.
        if (!this.trackingStatus.isActive() && this.trackingStatus.getDataCache().getNextDataTime() <= 0L) {
            this.trackingStatus.refresh();
            return;
        }
        this.trackingStatus.registerListener();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 101 is the tutorial. RESULT_OK (-1) stores the shown flag, and any other result
        // finishes this activity.
        if (requestCode == 101) {
            if (resultCode == -1) {
                AppController.getSettingsEditor().putBoolean("PROTECTION_LOG_TUTORIAL_SHOWN", true).apply();
                return;
            }
            this.finish();
        }
    }

    /**
     * centerMargin is re-read because the dimension can differ per configuration, then the layout
     * and both sheets' padding are recomputed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.centerMargin = this.getResources().getDimensionPixelSize(2131165395);
        this.updateLayout();
        this.graphFragment.applyPadding();
        this.sidePanel.applyPadding();
    }

    /**
     * Back is consumed in priority order: close the overlay; in two-pane mode leave; close the
     * trackers sheet; close the details sheet and continue; leave if no graph is shown; otherwise
     * let the graph decide.
     */
    @Override
    public void onBackPressed() {
        if (this.isPaused()) {
            this.setHelpButtonState(false);
            return;
        }
        if (this.isGraphReady()) {
            super.onBackPressed();
            return;
        }
        if (this.graphFragment.isSheetVisible()) {
            this.graphFragment.setShown(false);
            return;
        }
        if (this.sidePanel.isSheetVisible()) {
            this.sidePanel.setShown(false);
        }

        if (this.graphContainer.getVisibility() != View.VISIBLE) {
            super.onBackPressed();
            return;
        }

        // The graph answers asynchronously, and the default back action runs only when it reports
        // the press as unhandled.
        this.graphView.handleBack(new CLPTrackersView.BackButtonHandler() {
            @Override
            public void backButtonHandled(boolean handled) {
                if (!handled) {
                    TrackerMapActivity.super.onBackPressed();
                }
            }
        });
    }

    /**
     * Only ConfirmDialog with which == -1 starts logging; every other result clears the progress
     * bar.
     */
    @Override
    public final void onDialogResult(Class<?> dialog, int which) {
        if (ConfirmDialog.class.equals(dialog) && which == -1) {
            this.onButtonStartClick(this.startButton);
            return;
        }

        this.setLoading(false);
    }

    /**
     * Ends the loading state, reloads statistics and dismisses the progress dialog shown under the
     * shared tag.
     */
    @Override
    public final void onUpdated() {
        this.setLoading(false);
        this.refreshStats();
        BaseDialogActivity.dismissFragment(this, "ConfigRequestDialog");
    }

    /**
     * Replaces whatever dialog holds the shared tag with TrackerInfoDialog, refreshes the UI and
     * reports true.
     */
    @Override
    public final boolean isReady() {
        BaseDialogActivity.dismissFragment(this, "ConfigRequestDialog");
        (new TrackerInfoDialog()).showFragment(this, "ConfigRequestDialog", false);
        this.refreshUi();
        return true;
    }

    @Override
    public final void onStateChanged() {
        this.refreshStats();
    }

    @Override
    public final void onStateChanged(Events.ConnectionState state) {
        this.refreshUi();
    }

    @Override
    public final void onEnabledChanged(boolean enabled) {
        this.refreshUi();
    }

    /**
     * Rebuilds the graph if events exist, clears the side fragment's details and dates in two-pane
     * mode, then reloads the statistics.
     */
    @Override
    public final void onReset() {
        if (this.tracking) {
            this.initGraphView();
        }

        if (this.isGraphReady()) {
            this.mapFragment.showNodeDetails((CLPNodeDetails) null);
            this.mapFragment.setDateRange((Date) null, (Date) null);
        }

        this.onStateChanged();
    }

    /**
     * Posts, or schedules, the progress notification with id 12 when the manager allows notifying.
     * getTimeLeft is treated as seconds, since it is multiplied by 1000 for the alarm.
     */
    public static void showUpdateNotification(Context context) {
        ProtectionLogManager manager = ProtectionLogManager.getInstance();
        if (!ProtectionLogManager.shouldNotify()) {
            return;
        }
        long interval = ProtectionLogManager.getInterval();
        long left = manager.getTimeLeft();
        String notificationText;
        if (left > 0L) {
            // Notifies only with at least two hours left. Elapsed hours are rounded by adding
            // 1800: an interval of 86400 with 50000 left gives (36400 + 1800) / 3600 = 10.
            if (left >= 7200L) {
                long elapsedHours = (interval - left + 1800L) / 3600L;
                if (elapsedHours > 0L) {
                    notificationText = String.format(LocaleProvider.instance.getLocale(false),
                            context.getString(2131821611), new Object[]{elapsedHours});
                } else {
                    notificationText = null;
                }
            } else {
                notificationText = null;
            }
            // Whenever time remains, an alarm is scheduled for when it runs out, even if no text
            // is shown now.
            AlarmReceiver.scheduleAlarm(context, "ProtectionLogUpdateNotification", left * 1000L);
        } else {
            // Once the time is up, the text reports the whole interval in hours.
            notificationText = String.format(LocaleProvider.instance.getLocale(false),
                    context.getString(2131821610), new Object[]{interval / 3600L});
        }

        // The notification opens this activity; when the text is null or empty nothing is posted.
        if (!TextUtils.isEmpty(notificationText)) {
            Objects.requireNonNull(notificationText);
            NotificationHelper.notifyWithPendingIntent(context, 12,
                    NotificationHelper.buildNotification(context, "1400", "Freedome", (CharSequence) notificationText, false),
                    new Intent(context, TrackerMapActivity.class), null);
        }
    }

    /**
     * Recomputes the two event flags from statistics over window 1, rebuilds the graph when events
     * first appear, then refreshes the UI, the trackers sheet (without forcing it open) and the
     * details sheet.
     */
    private void refreshStats() {
        boolean oldTracking = this.tracking;
        TrackingDataStatisticsContainer stats = this.trackingStatus.getDataCache().getStatistics(1L);
        this.hasUnsafeSite = stats.totalTrackingEvents() > 0L;
        this.tracking = this.hasUnsafeSite || stats.totalUnsafeSiteEvents() > 0L;
        // Only the false-to-true transition rebuilds the graph; a graph that already has events is
        // kept.
        if (!oldTracking && this.tracking) {
            this.initGraphView();
            int base = super.getResources().getString(2131821719).substring(0, 1).codePointAt(0) - 2028531155;
            int position = super.getResources().getString(2131821719).substring(0, 1).length() - 1937443833;
            int length = getPackageName().length() - 63;
            double degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
            byte mask = (byte) (degrees > 0.0 ? 1 : degrees == 0.0 ? 0 : -1);
            short offset = (short) (getApplicationInfo().targetSdkVersion - 14);
            Object[] out = new Object[1];
            decodeString(base, position, length, mask, offset, out);
            String keyword = ((String) out[0]).intern();
            AppLog.LogSink core = AppLog.sink;
            if (core != null) {
                core.log(3, keyword, "Recreated graph view for stats update");
            }
        }

        this.refreshUi();
        this.updateStatistics(false);
        this.updateSidePanel();
    }

    /**
     * Forwards the list type to the trackers sheet if it has a view, and opens the statistics when
     * that sheet was closed. It then forwards the type to the side fragment's chart, if both
     * fragment views exist.
     */
    @Override
    public final void onListTypeSelected(TrackersFragment.TrackersListType listType) {
        if (this.graphFragment != null && this.graphFragment.getView() != null) {
            this.graphFragment.onListTypeChanged(listType);
            if (!this.graphFragment.isSheetVisible()) {
                this.sidePanel.setShown(false);
                this.updateStatistics(true);
            }
        }

        if (this.mapFragment == null || this.mapFragment.getView() == null) {
            return;
        }
        if (this.mapFragment.chartFragment == null || this.mapFragment.chartFragment.getView() == null) {
            return;
        }
        this.mapFragment.chartFragment.showListType(listType);
    }

    /**
     * Chart selections take the same path as tab selections.
     */
    @Override
    public final void onChartItemSelected(TrackersFragment.TrackersListType listType) {
        this.onListTypeSelected(listType);
    }

    @Override
    public final void onConnectivityChanged(boolean expanded) {
        this.refreshUi();
    }

    @Override
    public final void onNodeSelected(CLPNodeType nodeType, String nodeName) {
        this.graphView.selectNodeWithName(nodeType, nodeName);
    }

    @Override
    public final void onNodeNameSelected(String node) {
        this.submitSample(node);
    }

    /**
     * Logs the clicked name, then opens a web page with the name appended as a query parameter. A
     * missing browser is ignored.
     */
    private void submitSample(String url) {
        StringBuilder builder = new StringBuilder().append("Blocked clicked: ").append(url);
        long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
        int base = (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1) - 2028531116;
        int position = getPackageName().codePointAt(30) - 1937443937;
        int length = KeyEvent.keyCodeFromString("") - 14;
        byte mask = (byte) (ViewConfiguration.getKeyRepeatTimeout() >> 16);
        short offset = (short) ((ViewConfiguration.getPressedStateDuration() >> 16) + 20);
        Object[] out = new Object[1];
        decodeString(base, position, length, mask, offset, out);
        String keyword = ((String) out[0]).intern();
        String methodName = builder.toString();
        AppLog.LogSink core = AppLog.sink;
        if (core != null) {
            core.log(3, keyword, methodName);
        }

        String link = "https://redir.sample-vendor.example/analysis/portal/submit-a-sample"
                + "?a=url&suspicious_url=" + url;
        try {
            this.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            // no browser available
        }
    }

    @Override
    public final void onNodeNameClicked(String blockedSite) {
        this.submitSample(blockedSite);
    }

    @Override
    public final void onNodeClicked(CLPNodeType nodeType, String nodeName, boolean forceShow) {
        this.graphView.selectNodeWithName(nodeType, nodeName);
    }

    /**
     * True under the same condition in which refreshUi shows the start view: the manager is
     * inactive and no events exist.
     */
    private boolean shouldShowWarning() {
        return !this.trackingStatus.isActive() && !this.tracking;
    }

    // Decodes an obfuscated string constant into out[0]
    private static void decodeString(int base, int position, int length, byte mask, short offset, Object[] out) {
        // The character count comes from KeyMixer; the value -1 means the count is read from a
        // table instead. If the count is 0 or less the result is empty.
        DecodeState state = new DecodeState();
        StringBuilder builder = new StringBuilder();
        int count = KeyMixer.mix(length, decodeSeedB);
        boolean fromTable = count == -1;
        if (fromTable) {
            byte[] bytes = encodedBytes;
            if (bytes != null) {
                int size = bytes.length;
                byte[] mapped = new byte[size];
                for (int i = 0; i < size; i++) {
                    mapped[i] = ByteTables.Mapper.map(bytes[i]);
                }
                bytes = mapped;
            }
            if (bytes == null) {
                count = (short) ((short) (int) (encodedShorts[(int) (decodeSeedA ^ 0xbc039894b228aef8L) + position] ^ 0xbc039894b228aef8L)
                        + (int) (decodeSeedB ^ 0xbc039894b228aef8L));
            } else {
                count = (byte) ((byte) (int) (encodedBytes[KeyMixer.mix(position, decodeSeedA)] ^ 0xbc039894b228aef8L)
                        + (int) (decodeSeedB ^ 0xbc039894b228aef8L));
            }
        }
        // The first character comes from StringDecoder; each following one is the previous
        // character plus ((table value + offset) ^ mask), read backward from state.index.
        if (count > 0) {
            state.index = position + count - 2 + (int) (decodeSeedA ^ 0xbc039894b228aef8L) + (fromTable ? 1 : 0);
            ((StringBuilder) StringDecoder.appendFirst(state, base, decodeSeedC, builder)).append(state.current);
            state.previous = state.current;
            byte[] bytes = encodedBytes;
            if (bytes != null) {
                int size = bytes.length;
                byte[] unmasked = new byte[size];
                for (int i = 0; i < size; i++) {
                    unmasked[i] = (byte) (int) (bytes[i] ^ 0xbc039894b228aef8L);
                }
                bytes = unmasked;
            }
            // A non-null byte table makes the loop read bytes; otherwise it reads encodedShorts.
            boolean useBytes = bytes != null;
            state.count = 1;
            while (state.count < count) {
                if (useBytes) {
                    byte value = (byte) (int) (encodedBytes[state.index--] ^ 0xbc039894b228aef8L);
                    state.current = (char) (state.previous + ((byte) (value + offset) ^ mask));
                } else {
                    short value = (short) (int) (encodedShorts[state.index--] ^ 0xbc039894b228aef8L);
                    state.current = (char) (state.previous + ((short) (value + offset) ^ mask));
                }
                builder.append(state.current);
                state.previous = state.current;
                state.count++;
            }
        }
        out[0] = builder.toString();
    }

    /**
     * Assigns the decodeString inputs. The static initializer below calls it, so they are set
     * before any instance exists.
     */
    static void initDecoderKeys() {
        encodedBytes = new byte[]{};
        decodeSeedB = -1305956645;
        decodeSeedA = -1051482880;
        decodeSeedC = -893369597;
    }

    static {
        initDecoderKeys();
    }

    /**
     * Binds MapItem rows into the menu ListView, reusing convertView when one is passed.
     */
    final class MenuAdapter extends ArrayAdapter<TrackerMapActivity.MapItem> {
        /**
         * Outer activity, used to read the padding dimension.
         */
        private TrackerMapActivity owner;

        MenuAdapter(Context context, List<TrackerMapActivity.MapItem> content) {
            super(context, 0, content);
            this.owner = TrackerMapActivity.this;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            TrackerMapActivity.MapItem item = (TrackerMapActivity.MapItem) this.getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(this.getContext()).inflate(2131558459, parent, false);
            }

            TextView text = (TextView) convertView.findViewById(2131362354);
            ImageView icon = (ImageView) convertView.findViewById(2131362090);
            text.setText(item.itemTextRes);
            icon.setImageResource(item.itemIconRes);
            // Only one icon gets inner padding; every other icon is reset to 0, which matters
            // because row views are recycled.
            if (item.itemIconRes == 2131230947) {
                int padding = this.owner.getResources().getDimensionPixelSize(2131165430);
                icon.setPadding(padding, padding, padding, padding);
            } else {
                icon.setPadding(0, 0, 0, 0);
            }

            convertView.setBackgroundColor(0);
            // Disabled rows are drawn at half alpha; the click listener checks item.enabled on its
            // own.
            convertView.setEnabled(item.enabled);
            convertView.setAlpha(item.enabled ? 1.0F : 0.5F);
            return convertView;
        }
    }

    /**
     * Confirmation whose first button calls start2 on the manager, records an analytics event, and
     * turns the dialog into a non-cancelable progress state that onUpdated later dismisses.
     */
    public static class ResetDialog extends MessageDialog {
        private static long decodeKey3 = -2263830486711979396L;

        public ResetDialog() {
            this.setTitle(2131821627, new Object[0]);
            this.setMessage(2131821626, new Object[0]);
            this.setButton1(2131821197, 2131886326);
            this.setButton2(2131821915, 2131886259);
        }

        @Override
        public final void onButton1Click() {
            ProtectionLogManager.getInstance().start2();
            char[] chars = {};
            int code = AndroidCharacter.getMirror('0') + 60839;
            Object[] out = new Object[1];
            decodeStrings(chars, code, out);
            String methodName = ((String) out[0]).intern();
            char[] chars2 = {};
            int code2 = (ViewConfiguration.getKeyRepeatTimeout() >> 16) + 14029;
            Object[] out2 = new Object[1];
            decodeStrings(chars2, code2, out2);
            String methodId = ((String) out2[0]).intern();
            char[] chars3 = {};
            int code3 = 57802 - TextUtils.lastIndexOf("", '0', 0, 0);
            Object[] out3 = new Object[1];
            decodeStrings(chars3, code3, out3);
            AnalyticsCore.recordEvent(methodName, methodId, ((String) out3[0]).intern());
            // After starting, the dialog cannot be cancelled, a progress bar shows, and the
            // message and both buttons get text resource 0 and are re-applied.
            this.setCancelable(false);
            this.progressBar.setVisibility(View.VISIBLE);
            MessageDialog.Item message = this.messageItem;
            message.textRes = 0;
            message.formatArgs = new Object[0];
            message.isHtml = false;
            message.apply();
            MessageDialog.Item button1 = this.button1Item;
            button1.textRes = 0;
            button1.formatArgs = new Object[0];
            button1.isHtml = false;
            button1.apply();
            MessageDialog.Item button2 = this.button2Item;
            button2.textRes = 0;
            button2.formatArgs = new Object[0];
            button2.isHtml = false;
            button2.apply();
        }

        /**
         * Each encoded character is expanded with BitUtil.expand using the running state and XORed
         * with two constants, one of them decodeKey3; a second pass truncates every value to a
         * char.
         */
        private static void decodeStrings(char[] encoded, int code, Object[] out) {
            DecodeState3 state = new DecodeState3();
            state.seed = code;
            int length = encoded.length;
            long[] decodedArr = new long[length];
            state.index = 0;
            while (state.index < encoded.length) {
                long decoded = BitUtil.expand(encoded[state.index], state, state);
                decodedArr[state.index] = 0xafa20f2fd15dcc84L ^ decodeKey3 ^ decoded;
                DecoderForms.M(state, state);
            }

            char[] stringArr = new char[length];
            state.index = 0;
            while (state.index < encoded.length) {
                stringArr[state.index] = (char) (int) decodedArr[state.index];
                DecoderForms.M(state, state);
            }
            out[0] = new String(stringArr);
        }
    }

    /**
     * Confirmation whose first button stops the manager, logs an analytics event and switches to
     * the same progress state as ResetDialog.
     */
    public static class ClearDataDialog extends MessageDialog {
        private static char[] charTable = {};

        public ClearDataDialog() {
            this.setTitle(2131821918, new Object[0]);
            this.setMessage(2131821917, new Object[0]);
            this.setButton1(2131821178, 2131886326);
            this.setButton2(2131821915, 2131886259);
        }

        @Override
        public final void onButton1Click() {
            ProtectionLogManager.getInstance().stop();
            byte[] bytes = {};
            int[] ints = {};
            Object[] out = new Object[1];
            decodeStrings(bytes, true, ints, out);
            AnalyticsCore.logEvent(((String) out[0]).intern());
            this.setCancelable(false);
            this.progressBar.setVisibility(View.VISIBLE);
            MessageDialog.Item message = this.messageItem;
            message.textRes = 0;
            message.formatArgs = new Object[0];
            message.isHtml = false;
            message.apply();
            MessageDialog.Item button1 = this.button1Item;
            button1.textRes = 0;
            button1.formatArgs = new Object[0];
            button1.isHtml = false;
            button1.apply();
            MessageDialog.Item button2 = this.button2Item;
            button2.textRes = 0;
            button2.formatArgs = new Object[0];
            button2.isHtml = false;
            button2.apply();
        }

        /**
         * Same pipeline as decodeMenuChars without the early return for empty constants: slice and
         * map the table, chain characters through the mask, rotate left by shift, optionally
         * reverse, and subtract constants[2] when mode is positive.
         */
        private static void decodeStrings(byte[] mask, boolean reverse, int[] constants, Object[] out) {
            IndexCursor state = new IndexCursor();
            int offset = constants[0];
            int length = constants[1];
            int mode = constants[2];
            int shift = constants[3];
            char[] source = charTable;
            if (source != null) {
                int size = source.length;
                char[] translated = new char[size];
                for (int i = 0; i < size; ++i) {
                    translated[i] = CharTransform.transform(source[i]);
                }
                source = translated;
            }
            char[] temp = new char[length];
            System.arraycopy(source, offset, temp, 0, length);
            if (mask != null) {
                char[] additionArray = new char[length];
                state.index = 0;
                char previous = '\0';
                while (state.index < length) {
                    if (mask[state.index] == 1) {
                        additionArray[state.index] = DecoderForms.K(temp[state.index], previous);
                    } else {
                        additionArray[state.index] = CipherTable.CharCipher.combine(temp[state.index], previous);
                    }
                    previous = additionArray[state.index];
                    Shuffler.advance(state, state);
                }
                temp = additionArray;
            }

            if (shift > 0) {
                char[] shiftedArray = new char[length];
                System.arraycopy(temp, 0, shiftedArray, 0, length);
                int split = length - shift;
                System.arraycopy(shiftedArray, 0, temp, split, shift);
                System.arraycopy(shiftedArray, shift, temp, 0, split);
            }
            if (reverse) {
                char[] finalResult = new char[length];
                state.index = 0;
                while (state.index < length) {
                    finalResult[state.index] = temp[length - state.index - 1];
                    state.index++;
                }
                temp = finalResult;
            }

            if (mode > 0) {
                state.index = 0;
                while (state.index < length) {
                    temp[state.index] = (char) (temp[state.index] - constants[2]);
                    state.index++;
                }
            }

            out[0] = new String(temp);
        }
    }

    /**
     * Uses the same title, message and button resources as ClearDataDialog. Its first button sets
     * dialogId to -1, the value onDialogResult checks before restarting.
     */
    public static class ConfirmDialog extends MessageDialog {
        public ConfirmDialog() {
            this.setTitle(2131821918, new Object[0]);
            this.setMessage(2131821917, new Object[0]);
            this.setButton1(2131821178, 2131886326);
            this.setButton2(2131821915, 2131886259);
        }

        @Override
        public final void onButton1Click() {
            this.dialogId = -1;
            this.dismiss();
        }
    }

    /**
     * Single-button notice; isReady shows it under the shared tag.
     */
    public static class TrackerInfoDialog extends MessageDialog {
        public TrackerInfoDialog() {
            this.setButton1(2131821589, 2131886259);
            this.setTitle(2131821273, new Object[0]);
            this.setMessage(2131821276, new Object[0]);
        }
    }

    /**
     * Mutable row model. enabled starts true and is rewritten by refreshUi, and the template
     * instance also has its text and icon rewritten.
     */
    static final class MapItem {
        int itemTextRes;
        int itemIconRes;
        boolean enabled;

        MapItem(int textResId, int iconResId) {
            this.itemTextRes = textResId;
            this.itemIconRes = iconResId;
            this.enabled = true;
        }
    }

    /**
     * Graph view that remembers the selected node, restores it after margin changes, and routes
     * node details to the host's sheets. The selection fields are read and written inside
     * synchronized (this) blocks in the view's methods.
     */
    static final class TrackerGraphView extends CLPTrackersView {
        private static long decodeKey = 101806603519464087L;
        private static long decodeKey2 = 6617342313896031826L;
        private CLPNodeType selectedNodeType;
        private String selectedNodeName;
        /**
         * Holds the latest state passed to onGraphViewStateChanged.
         */
        private volatile GraphViewState viewState;
        /**
         * Set once the surface texture is destroyed; the host's onStart then creates a new view
         * instead of resuming this one.
         */
        volatile boolean paused;
        /**
         * Set just before a programmatic reselect, so the details callback it triggers is ignored
         * once.
         */
        volatile boolean reselectPending;
        /**
         * Clears the stored name and closes both host sheets; it is posted 100 ms after the graph
         * leaves a selection and cancelled when a new select animation begins.
         */
        private final Runnable reselectTask;

        public TrackerGraphView(Context context) {
            super(context, "");
            this.viewState = GraphViewState.Default;
            this.paused = false;
            this.reselectPending = false;
            this.reselectTask = new Runnable() {
                @Override
                public void run() {
                    TrackerGraphView.this.selectedNodeName = null;
                    TrackerMapActivity host = (TrackerMapActivity) getContext();
                    host.graphFragment.setShown(false);
                    host.sidePanel.setShown(false);
                }
            };
        }

        @Override
        public final void onGraphViewStateChanged(GraphViewState oldState, GraphViewState newState) {
            super.onGraphViewStateChanged(oldState, newState);
            // For example, NodeSelected to NodeUnselectAnimation schedules nothing, but leaving
            // NodeUnselectAnimation does; NodeSelected to NodeSelectAnimation schedules too, since
            // the first branch wins.
            if (oldState == GraphViewState.NodeSelected && newState != GraphViewState.NodeUnselectAnimation
                    || oldState == GraphViewState.NodeUnselectAnimation) {
                this._uiMessageHandler.postDelayed(this.reselectTask, 100L);
            } else if (newState == GraphViewState.NodeSelectAnimation) {
                this._uiMessageHandler.removeCallbacks(this.reselectTask);
            }

            String methodName = TextUtils.join(" ", new Object[]{oldState, "=>", newState});
            AppLog.LogSink alert = AppLog.sink;
            if (alert != null) {
                alert.log(3, "state changed:", methodName);
            }

            this.viewState = newState;
        }

        /**
         * Returns the superclass's answer unchanged after setting paused, so the host's onStart
         * rebuilds the view.
         */
        @Override
        public final boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            boolean r = super.onSurfaceTextureDestroyed(surface);
            Object[] message = new Object[]{"onSurfaceTextureDestroyed"};
            char[] chars = {};
            int code = (ViewConfiguration.getJumpTapTimeout() >> 16) + 21247;
            Object[] out = new Object[1];
            decodeChars(chars, code, out);
            String tag = ((String) out[0]).intern();
            String methodName = TextUtils.join(" ", message);
            AppLog.LogSink alert = AppLog.sink;
            if (alert != null) {
                alert.log(3, tag, methodName);
            }

            this.paused = true;
            return r;
        }

        @Override
        public final void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            super.onSurfaceTextureAvailable(surface, width, height);
            Object[] message = new Object[]{"onSurfaceTextureAvailable"};
            char[] chars = {};
            long uptimeMillis = SystemClock.uptimeMillis();
            int code = (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1) + 21246;
            Object[] out = new Object[1];
            decodeChars(chars, code, out);
            String keyword = ((String) out[0]).intern();
            String methodName = TextUtils.join(" ", message);
            AppLog.LogSink alert = AppLog.sink;
            if (alert != null) {
                alert.log(3, keyword, methodName);
            }
        }

        /**
         * Details requested here come back through onNodeDetailsRequested.
         */
        public final void reloadNode() {
            synchronized (this) {
                if (this.selectedNodeName != null) {
                    this.getNodeDetails(this.selectedNodeType, this.selectedNodeName);
                }
            }
        }

        /**
         * The stored selection is cleared before the super call, and the super version is used so
         * the "." name is not stored as a selection.
         */
        public final void clearSelection() {
            synchronized (this) {
                this.selectedNodeName = null;
                this.selectedNodeType = null;
            }

            super.selectNodeWithName(CLPNodeType.NodeSite, ".");
        }

        /**
         * Stores the selection so later margin changes and reloadNode can restore it.
         */
        @Override
        public final boolean selectNodeWithName(CLPNodeType nodeType, String nodeName) {
            synchronized (this) {
                this.selectedNodeName = nodeName;
                this.selectedNodeType = nodeType;
            }

            return super.selectNodeWithName(nodeType, nodeName);
        }

        @Override
        public final boolean setCenteringMargin(float leftMargin, float topMargin, float rightMargin, float bottomMargin) {
            // After any margin change, the stored node is reselected 100 ms later unless the view
            // is paused. The super call avoids storing it again, and reselectPending keeps the
            // details sheet from reopening.
            boolean r = super.setCenteringMargin(leftMargin, topMargin, rightMargin, bottomMargin);
            this._uiMessageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isPaused()) {
                        synchronized (this) {
                            if (selectedNodeName != null && selectedNodeType != null) {
                                reselectPending = true;
                                TrackerGraphView.super.selectNodeWithName(selectedNodeType, selectedNodeName);
                                StringBuilder methodName = new StringBuilder().append("Reselected node:")
                                        .append(selectedNodeName)
                                        .append(", ")
                                        .append(selectedNodeType);
                                char[] chars = {};
                                int code = -TextUtils.lastIndexOf("", '0', 0);
                                Object[] out = new Object[1];
                                decodeChars2(chars, code, out);
                                String tag = ((String) out[0]).intern();
                                String text = methodName.toString();
                                AppLog.LogSink keyword = AppLog.sink;
                                if (keyword != null) {
                                    keyword.log(3, tag, text);
                                }
                            }
                        }
                    }
                }
            }, 100L);
            return r;
        }

        /**
         * The first four prepared characters act as a key: each later character is XORed with
         * key[index % 4] and passed through ByteCipher with its position, and the output omits the
         * key.
         */
        private static void decodeChars2(char[] encoded, int code, Object[] out) {
            DecodeState4 codeState = new DecodeState4();
            char[] chars = DecodeState4.prepare(decodeKey2 ^ 0x6132146c6e54ff15L, encoded, code);
            codeState.index = 4;
            while (codeState.index < chars.length) {
                codeState.offset = codeState.index - 4;
                chars[codeState.index] = ByteCipher.Decoder.decode(
                        chars[codeState.index] ^ chars[codeState.index % 4], codeState.offset, decodeKey2);
                StreamCipher.step(codeState, codeState);
            }
            out[0] = new String(chars, 4, chars.length - 4);
        }

        /**
         * Clicking the already selected node with the same type selects it again through super and
         * keeps the stored values; any other click replaces the stored selection.
         */
        @Override
        public final void onNodeClicked(CLPNodeType type, String name) {
            super.onNodeClicked(type, name);
            synchronized (this) {
                if (name.equals(this.selectedNodeName)) {
                    CLPNodeType current = this.selectedNodeType;
                    if (type == current) {
                        super.selectNodeWithName(current, this.selectedNodeName);
                        return;
                    }
                }
                this.selectedNodeName = name;
                this.selectedNodeType = type;
            }
        }

        /**
         * Posted to the view's UI handler: closes the trackers sheet, fills and opens the details
         * sheet, and mirrors the details into the side fragment in two-pane mode. Nothing changes
         * while the details sheet has no view.
         */
        private void showNodeDetails(CLPNodeDetails details) {
            TrackerMapActivity host = (TrackerMapActivity) this.getContext();
            this._uiMessageHandler.post(new Runnable() {
                @Override
                public void run() {
                    SheetFragment trackers = host.graphFragment;
                    if (trackers.isSheetVisible()) {
                        trackers.setShown(false);
                    }
                    SidePanelFragment panel = host.sidePanel;
                    if (panel.getView() != null) {
                        panel.setNodeDetails(details);
                        if (!panel.isSheetVisible()) {
                            panel.setShown(true);
                        }
                        if (host.hasMapFragment()) {
                            host.mapFragment.showNodeDetails(details);
                        }
                    }
                }
            });
        }

        /**
         * Details are shown only for a non-empty name that was not caused by a reselect, and the
         * flag is cleared either way. So after a margin-driven reselect the next user selection
         * still opens the sheet.
         */
        @Override
        public final void onNodeDetailsRequested(CLPNodeDetails details) {
            if (!TextUtils.isEmpty(details.name) && !this.reselectPending) {
                this.showNodeDetails(details);
            }

            this.reselectPending = false;
        }

        /**
         * Same scheme as ResetDialog.decodeStrings, but each expanded value is XORed with this
         * class's decodeKey.
         */
        private static void decodeChars(char[] encoded, int code, Object[] out) {
            DecodeState3 state = new DecodeState3();
            state.seed = code;
            int length = encoded.length;
            long[] decoded = new long[length];
            state.index = 0;
            while (state.index < encoded.length) {
                decoded[state.index] = BitUtil.expand(encoded[state.index], state, state) ^ (decodeKey ^ 0xafa20f2fd15dcc84L);
                DecoderForms.M(state, state);
            }
            char[] chars = new char[length];
            state.index = 0;
            while (state.index < encoded.length) {
                chars[state.index] = (char) (int) decoded[state.index];
                DecoderForms.M(state, state);
            }
            out[0] = new String(chars);
        }
    }
}

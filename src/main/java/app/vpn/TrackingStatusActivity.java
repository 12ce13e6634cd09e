/*
 * Shows a tracker-protection summary: whether protection is active, a countdown, a date range and
 * counts of tracker sites, tracking events and unsafe sites from the ProtectionLogManager
 * singleton's data cache. onCreate builds the view and keeps references to it. Most manager and
 * host callbacks lead to refreshContent or updateStatistics, which rebuild the screen from the
 * manager's current state; onTick and onTraffic instead use their arguments directly. Update
 * listening runs from onCreate to onDestroy, and timer and state listening from onStart to onStop.
 * onClearClicked returns a string that decodeChars builds from a static character table.
 */
package app.vpn;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.preference.ListPreference;

import com.telteno.clp.protlog.TrackingDataContainer;

import java.text.DateFormat;
import java.util.Locale;

public class TrackingStatusActivity extends BaseTimerActivity implements ProtectionLogManager.StateListener, ProtectionLogManager.TimerListener, ProtectionLogManager.UpdateListener, Host.Listener {
    private static int counterD;
    private static int counterC = 1;
    private static int indexA;
    /**
     * Packed character table, filled once by initChars from the static initializer; decodeChars
     * reads it as the source for every decoded string.
     */
    private static char[] encodedChars2;
    private static int indexB;
    private View contentView;
    private View configView;
    private ImageView iconView;
    private View progressView;
    private TextView dateRangeText;
    private TextView trackerSitesText;
    private TextView trackingEventsText;
    private TextView unsafeSitesText;
    private TextView timeText;
    private TextView statusText;
    private TextView titleText2;
    private TextView warningText;
    /**
     * Process-wide manager fetched in onCreate; every later lifecycle method and callback
     * dereferences it.
     */
    private ProtectionLogManager tracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getBannerView().titleView.setText(R.string.s_tracker_info_title);
        setTitle(R.string.s_tracker_info_title);
        setLayer(0);
        tracker = ProtectionLogManager.getInstance();
        // Refreshes the manager's data, then subscribes for updates; the matching removal is in
        // onDestroy, so this subscription spans the whole activity lifetime.
        tracker.refresh();
        tracker.addUpdateListener(this);
        // The comparison is true exactly when AppContext.appCore is non-null; otherwise the method
        // throws instead of building the view, so appCore must be set before this activity is
        // created.
        if ((AppContext.appCore != null ? 59 : 56) == 59) {
            // The header title depends only on the stats policy: with stats disabled it shows the
            // not-available title, otherwise the normal protection title.
            if (!(AppContext.appCore.getStatsPolicy().isStatsEnabled())) {
                titleText.setText(R.string.s_protection_not_available_title);
                indexB = (indexA + 101) % 128;
            } else {
                indexA = (indexB + 33) % 128;
                titleText.setText(R.string.s_protection_title);
            }
            LinearLayout layout = findViewById(R.id.layer_content);
            // Inflating with the container as root attaches the layout to it and returns that
            // root, so the lookups below go through contentView.
            contentView = getLayoutInflater().inflate(R.layout.view_tracker_info, layout);
            titleText2 = contentView.findViewById(R.id.tracker_info_title);
            statusText = contentView.findViewById(R.id.protection_status);
            timeText = contentView.findViewById(R.id.protection_time);
            configView = contentView.findViewById(R.id.config_btn);
            warningText = contentView.findViewById(R.id.tracker_warning);
            iconView = contentView.findViewById(R.id.status_icon);
            progressView = contentView.findViewById(R.id.progress);
            dateRangeText = contentView.findViewById(R.id.date_range_text);
            trackerSitesText = contentView.findViewById(R.id.tracker_sites_text);
            trackingEventsText = contentView.findViewById(R.id.tracking_events_text);
            unsafeSitesText = contentView.findViewById(R.id.unsafe_sites_text);
            contentView.findViewById(R.id.map_button).setOnClickListener(v -> startActivity(new Intent(TrackingStatusActivity.this, TrackerMapActivity.class)));
            // The config button opens a reset dialog under the ConfigRequestDialog tag; onUpdated
            // and isReady dismiss by that same tag.
            configView.setOnClickListener(v -> {
                TrackerMapActivity.ResetDialog dialog = new TrackerMapActivity.ResetDialog();
                dialog.showFragment(TrackingStatusActivity.this, "ConfigRequestDialog", false);
            });
        } else {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
    }

    @Override
    public void onDestroy() {
        int i = indexA + 31;
        indexB = i % 128;
        super.onDestroy();
        // Drops the update subscription made in onCreate.
        tracker.removeUpdateListener(this);
        if (i % 2 == 0) {
            try {
                Object obj = null;
                obj.hashCode();
            } catch (Throwable th) {
                throw th;
            }
        }
        int i2 = indexB + 7;
        indexA = i2 % 128;
        if (i2 % 2 != 0) {
            try {
                int i3 = 48 / 0;
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    private void refreshContent() {
        int i = indexB + 23;
        indexA = i % 128;
        // contentView is shown only when the manager says a notification is due; the remaining
        // views below are still updated while it is hidden.
        boolean notify = ProtectionLogManager.shouldNotify();
        ViewHelper.setVisibleOrGone(contentView, notify);
        boolean activeProtection = tracker.isActive();
        boolean enabled = ProtectionLogManager.isEnabled();
        TextView textView = titleText2;
        if (i % 2 != 0) {
            try {
                int i2 = 23 / 0;
            } catch (Throwable th) {
                throw th;
            }
        }
        // Inner title: the active title while protection runs, otherwise a fixed resource id.
        // updateStatistics may overwrite it with the loading title, so it has to run after this
        // setText.
        int statusTextId;
        if (!activeProtection) {
            statusTextId = 2131821920;
        } else {
            statusTextId = R.string.s_protection_active_title;
            indexB = (indexA + 9) % 128;
        }
        textView.setText(statusTextId);
        // The status line embeds the manager's interval text; whether it is visible is decided
        // later in updateStatistics.
        statusText.setText(getResources().getString(R.string.s_protection_status_text, ProtectionLogManager.getIntervalText()));
        updateStatistics();
        // The config button and countdown appear only while protection is active.
        ViewHelper.setVisibleOrGone(configView, activeProtection);
        ViewHelper.setVisibleOrGone(timeText, activeProtection);
        // The warning and the status icon share one condition: both are visible only when
        // protection is active and the manager reports enabled. Example: active=true,
        // enabled=false hides both, while the config button and time stay visible.
        boolean showWarning = false;
        if (activeProtection) {
            indexA = (indexB + 5) % 128;
            if (enabled) {
                indexA = (indexB + 59) % 128;
                indexB = (indexA + 93) % 128;
                showWarning = true;
            }
        }
        ViewHelper.setVisibleOrGone(warningText, showWarning);
        if (activeProtection && enabled) {
            indexA = (indexB + 67) % 128;
        }
        ViewHelper.setVisibleOrGone(iconView, activeProtection && enabled);
    }

    private void updateStatistics() {
        // Returns without touching any view until EolBaseActivity reports initialisation, so
        // callbacks arriving earlier leave the previous display in place.
        if (!EolBaseActivity.isInitialized()) {
            return;
        }
        boolean activeProtection = tracker.isActive();
        TrackingDataContainer data = tracker.getDataCache();
        // Loading means protection is inactive and a positive next-data time is pending. Example:
        // active=false, nextDataTime=5000 gives loading=true; active=true gives false whatever the
        // time.
        boolean loading = false;
        if (!activeProtection) {
            indexB = (indexA + 107) % 128;
            if (data.getNextDataTime() > 0L) {
                loading = true;
            }
        }
        if (!loading) {
            indexA = (indexB + 19) % 128;
        }
        ViewHelper.setVisibleOrGone(progressView, loading);
        // statusText shows only when protection is inactive and nothing is loading; while loading,
        // the progress view shows instead.
        boolean statusDisplay = !activeProtection;
        if (loading) {
            statusDisplay = false;
        }
        ViewHelper.setVisibleOrGone(statusText, statusDisplay);
        if (loading) {
            indexB = (indexA + 21) % 128;
            titleText2.setText(R.string.s_tracker_loading_data_title);
        } else {
            // Both ends of the range use a medium date with a short time, joined by a dash.
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            dateRangeText.setText(String.format("%s - %s", format.format(tracker.getStartDate()), format.format(tracker.getEndDate())));
            // Each count comes from getStatistics(0L). The number is printed in full with
            // Locale.US digits, while the plural form is chosen from the value narrowed to int.
            // Example: 3 tracker sites prints 3 followed by the plural text for quantity 3.
            long trackerSites = data.getStatistics(0L).totalTrackerSites();
            trackerSitesText.setText(String.format(Locale.US, "%d %s", trackerSites, getResources().getQuantityString(R.plurals.s_protection_trackers_found, (int) trackerSites)));
            long trackingEvents = data.getStatistics(0L).totalTrackingEvents();
            trackingEventsText.setText(String.format(Locale.US, "%d %s", trackingEvents, getResources().getQuantityString(R.plurals.s_protection_events_found, (int) trackingEvents)));
            long unsafeSites = data.getStatistics(0L).totalUnsafeSites();
            unsafeSitesText.setText(String.format(Locale.US, "%d %s", unsafeSites, getResources().getQuantityString(R.plurals.s_protection_sites_found, (int) unsafeSites)));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the removals in onStop.
        tracker.addTimerListener(this);
        tracker.addStateListener(this);
        // True when EolBaseActivity is initialised. Then, if protection is off and data is still
        // pending, the manager registers its listener so the loading state can finish.
        // refreshContent runs either way.
        if ((EolBaseActivity.isInitialized() ? 36 : 82) == 36) {
            indexA = (indexB + 97) % 128;
            if (!tracker.isActive() && tracker.getDataCache().getNextDataTime() > 0L) {
                int i = indexA + 99;
                indexB = i % 128;
                tracker.registerListener();
                if (i % 2 == 0) {
                    try {
                        Object obj = null;
                        obj.hashCode();
                    } catch (Throwable th) {
                        throw th;
                    }
                }
            }
        }
        refreshContent();
    }

    @Override
    public void onStop() {
        int i = indexB + 97;
        indexA = i % 128;
        super.onStop();
        // Stops the timer and state callbacks added in onStart, so ticks are not delivered while
        // the activity is stopped.
        tracker.removeTimerListener(this);
        tracker.removeStateListener(this);
        if (i % 2 != 0) {
            try {
                Object obj = null;
                obj.hashCode();
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    @Override
    public final void onStateChanged() {
        int i = indexB + 45;
        indexA = i % 128;
        // A bare state change recomputes only the loading state and statistics, not the titles,
        // warning or icon.
        updateStatistics();
        if (i % 2 != 0) {
            try {
                int i2 = 33 / 0;
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    @Override
    public final void onReset() {
        int i = indexB + 87;
        indexA = i % 128;
        // After a reset, only the statistics and loading views are recomputed from the manager's
        // cache.
        updateStatistics();
        if (i % 2 != 0) {
            try {
                Object[] arr = null;
                int length = arr.length;
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    @Override
    public final void onUpdated() {
        int i = indexA + 55;
        indexB = i % 128;
        // Closes whatever dialog holds the ConfigRequestDialog tag before redrawing, so a reset
        // dialog opened from the config button does not stay up after the update.
        BaseDialogActivity.dismissFragment(TrackingStatusActivity.this, "ConfigRequestDialog");
        refreshContent();
        if (i % 2 == 0) {
            try {
                Object obj = null;
                obj.hashCode();
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    @Override
    public final boolean isReady() {
        // Dismisses, redraws, then shows the info dialog under the same ConfigRequestDialog tag;
        // returns true in every case.
        BaseDialogActivity.dismissFragment(TrackingStatusActivity.this, "ConfigRequestDialog");
        refreshContent();
        TrackerMapActivity.TrackerInfoDialog dialog = new TrackerMapActivity.TrackerInfoDialog();
        dialog.showFragment(TrackingStatusActivity.this, "ConfigRequestDialog", false);
        indexA = (indexB + 63) % 128;
        return true;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        int i = indexA + 105;
        indexB = i % 128;
        // The countdown text comes straight from the remaining milliseconds passed by the timer.
        timeText.setText(VpnHelper.formatDuration(millisUntilFinished));
        if (i % 2 == 0) {
            try {
                Object[] arr = null;
                int length = arr.length;
            } catch (Throwable th) {
                throw th;
            }
        }
        int i2 = indexB + 61;
        indexA = i2 % 128;
        if (i2 % 2 != 0) {
            try {
                Object obj = null;
                obj.hashCode();
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    @Override
    public final void onFinish2() {
        int i = indexA + 105;
        indexB = i % 128;
        // When the timer ends, the whole screen is recomputed; this hides the time and config
        // button if the manager now reports protection as inactive.
        refreshContent();
        if (i % 2 == 0) {
            try {
                Object obj = null;
                obj.hashCode();
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    @Override
    public final void onEnabledChanged(boolean enabled) {
        indexA = (indexB + 25) % 128;
        // The base class handles the change first, then the screen is rebuilt from current state.
        super.onEnabledChanged(enabled);
        refreshContent();
        int i = indexB + 37;
        indexA = i % 128;
        if (i % 2 == 0) {
            return;
        }
        try {
            Object obj = null;
            obj.hashCode();
        } catch (Throwable th) {
            throw th;
        }
    }

    @Override
    public final void onStateChanged(Events.ConnectionState value) {
        indexA = (indexB + 13) % 128;
        // The base class handles the connection state first; the redraw reads state from the
        // manager rather than from value.
        super.onStateChanged(value);
        refreshContent();
        int i = indexB + 123;
        indexA = i % 128;
        if (i % 2 != 0) {
            try {
                int i2 = 27 / 0;
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    @Override
    public final void onTraffic(Events.TrafficStats2 value) {
        indexA = (indexB + 69) % 128;
        // Shows received bytes through showStats with the events plural; the cast narrows the long
        // byte count to int.
        showStats(R.plurals.s_protection_events_found, (int) value.getRxBytes());
        int i = indexA + 125;
        indexB = i % 128;
        if (i % 2 == 0) {
            try {
                Object obj = null;
                obj.hashCode();
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    @Override
    public final void onConnectivityChanged(boolean connected) {
        int i = indexA + 39;
        indexB = i % 128;
        // The connected flag is not read; the redraw uses the manager's current state.
        refreshContent();
        if (i % 2 == 0) {
            try {
                int i2 = 16 / 0;
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    static {
        indexB = 1;
        // Fills the character table during class initialisation, before any call to onClearClicked
        // can read it.
        initChars();
        int i = indexA + 53;
        indexB = i % 128;
        if (i % 2 == 0) {
            try {
                Object obj = null;
                obj.hashCode();
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    static void initChars() {
        // The entries are stored raw; decodeChars passes each one through CharTransform.transform
        // before use.
        encodedChars2 = new char[]{'\u86da', '\u8693', '\u8692', '\u8693', '\u868e', '\u8686', '\u8689', '\u868c', '\u868e',
                '\u868c', '\u8689', '\u868a', '\u868c', '\u8691', '\u8693', '\u8692', '\u8697', '\u86bb', '\u86af',
                '\u8685', '\u8693', '\u868c', '\u868c', '\u8691', '\u868b', '\u8680', '\u8685', '\u8688', '\u8689',
                '\u8688', '\u86d5', '\u868e', '\u868c', '\u8689', '\u8686', '\u868e', '\u8693', '\u8692', '\u8683',
                '\u86b9', '\u8688', '\u8689', '\u8688', '\u8685', '\u8680', '\u868b', '\u8681', '\u8684', '\u8694',
                '\u868c', '\u868d', '\u868d', '\u868c', '\u8689', '\u86b0', '\u86bf', '\u8697', '\u8692', '\u8693',
                '\u8691', '\u868c', '\u86ba', '\u86b9'};
    }

    @Override
    protected final String onClearClicked() {
        indexB = (indexA + 97) % 128;
        Object[] result = new Object[1];
        // Decodes 30 characters starting at offset 0, with no shift, no rotation and no reversal;
        // the flags array has one entry per character and selects the combiner for each.
        decodeChars(new byte[]{0, 0, 1, 1, 1, 0, 1, 1, 0, 1, 0, 1, 0, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 0, 1, 0, 0, 0, 1, 1}, false, new int[]{0, 30, 0, 0}, result);
        // The decoded string is interned before being returned.
        String str = ((String) result[0]).intern();
        indexA = (indexB + 3) % 128;
        return str;
    }

    // Decodes a slice of the packed character table and stores the resulting string in out[0].
    private static void decodeChars(byte[] flags, boolean reverse, int[] params, Object[] out) {
        // params holds the offset, length, shift and rotation in that order; the cursor's index is
        // the loop position that CursorHelper.advance moves forward.
        IndexCursor cursor = new IndexCursor();
        int offset = params[0];
        int length = params[1];
        int shift = params[2];
        int rotation = params[3];
        char[] source = encodedChars2;
        if (source != null) {
            int sourceLength = source.length;
            // Transforms a copy of the whole table, so encodedChars2 itself stays unchanged for
            // later calls.
            char[] transformed = new char[sourceLength];
            counterC = (counterD + 109) % 128;
            for (int i = 0; i < sourceLength; i++) {
                transformed[i] = CharTransform.transform(source[i]);
            }
            source = transformed;
        }
        char[] chars = new char[length];
        // Takes the slice to decode; offset plus length must fit inside the table, or arraycopy
        // throws.
        System.arraycopy(source, offset, chars, 0, length);
        if (flags != null) {
            counterD = (counterC + 75) % 128;
            char[] decoded = new char[length];
            cursor.index = 0;
            char previous = '\0';
            // Chained decoding: each output char combines the input char with the previously
            // decoded char (zero for the first). DecoderForms.K is used where the flag is 1 and
            // CharCipher.combine otherwise, so changing any earlier char changes every later one.
            // flags must have at least length entries.
            while (cursor.index < length) {
                counterC = (counterD + 3) % 128;
                if (flags[cursor.index] == 1) {
                    decoded[cursor.index] = DecoderForms.K(chars[cursor.index], previous);
                } else {
                    decoded[cursor.index] = CipherTable.CharCipher.combine(chars[cursor.index], previous);
                }
                previous = decoded[cursor.index];
                CursorHelper.advance(cursor, cursor);
            }
            chars = decoded;
        }
        if (rotation > 0) {
            int i = counterC + 101;
            counterD = i % 128;
            char[] copy = new char[length];
            if (i % 2 == 0) {
                // Left rotation by rotation positions: the first rotation chars move to the end.
                // Example: length 5, rotation 2 turns abcde into cdeab.
                System.arraycopy(chars, 0, copy, 0, length);
                int split = length - rotation;
                System.arraycopy(copy, 0, chars, split, rotation);
                System.arraycopy(copy, rotation, chars, 0, split);
            } else {
                System.arraycopy(chars, 1, copy, 0, length);
                System.arraycopy(copy, 0, chars, length >> rotation, rotation);
                System.arraycopy(copy, rotation, chars, 0, length + rotation);
            }
        }
        if (reverse) {
            int i = counterD + 1;
            counterC = i % 128;
            char[] reversed = new char[length];
            cursor.index = i % 2 == 0 ? 1 : 0;
            while (cursor.index < length) {
                reversed[cursor.index] = chars[length - cursor.index - 1];
                cursor.index++;
            }
            chars = reversed;
        }
        // When the shift is positive, params[2] is subtracted from every char; a zero or negative
        // shift leaves the text as it is.
        if (shift > 0) {
            cursor.index = 0;
            while (cursor.index < length) {
                chars[cursor.index] = (char) (chars[cursor.index] - params[2]);
                cursor.index++;
            }
        }
        // The result is returned through out[0] rather than as a return value.
        out[0] = new String(chars);
    }
}

/*
 * Shows a full-screen alert for a site event passed in as a parcelable extra. It fills two text
 * views from the event's region and name, and picks which buttons to show by whether the event is
 * marked favorite. start() launches it only while the app is in the foreground and not within
 * 10000 ms of the last onDestroy; for favorite events it also posts notification 11. Every way out
 * (back, dismiss, download, secondary link) calls refresh() on the event before the activity
 * closes. The static decode() builds a log tag from encodedChars, so initKeys() must have filled
 * encodedChars and keyLong before decode() runs.
 */
package app.vpn;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;

/**
 * Shows a site alert for the SessionInfo passed in the "EXTRA_MESSAGE" extra. Each way of leaving
 * the alert calls refresh() on that event first.
 */
public class AlertActivity extends OrientationLockActivity {
    private static int tempA;
    private static int tempB = 1;
    /**
     * Time of the last onDestroy, which start() reads to hold off a relaunch. It stays 0 until the
     * first destroy, so the first start() is never held back.
     */
    private static long lastCheckTime;
    /**
     * Source table for decode(), read from offset for count entries, so offset + count must stay
     * within its 19 entries.
     */
    private static char[] encodedChars;
    private static int lastState;
    private static long keyLong;
    private static int stateB;
    /**
     * Event being shown, set in onCreate from the launch intent. Every button handler and
     * onBackPressed call refresh() on it.
     */
    private Events.SessionInfo alertData;

    static {
        stateB = 1;
        // Runs in the static initializer so the tables exist before onCreate can call decode().
        initKeys();
        android.os.Process.getGidForName("");
        Color.red(0);
        TextUtils.lastIndexOf("", '0');
        int i = lastState + 1;
        stateB = i % 128;
    }

    /**
     * Static accessor that lets the anonymous click listeners reach the given activity's event. It
     * returns the field as is; onCreate has already returned early if that field was null.
     */
    static Events.SessionInfo getAlertData(AlertActivity activity) {
        int i = stateB + 11;
        lastState = i % 128;
        Events.SessionInfo data = activity.alertData;
        int i2 = stateB + 37;
        lastState = i2 % 128;
        if (i2 % 2 != 0) {
            int i3 = 72 / 0;
        }
        return data;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_alert);
        alertData = (Events.SessionInfo) getIntent().getParcelableExtra("EXTRA_MESSAGE");
        // Without an event there is nothing to show. An error-priority (6) entry is logged if a
        // sink is installed, and the activity closes before any view is bound.
        if (alertData == null) {
            // The decode seed is the first character of a string resource plus 2401, so changing
            // that resource changes the decoded tag.
            char seed = (char) (super.getResources().getString(R.string.app1400_part1).substring(0, 1).codePointAt(0) + 2401);
            int count = 18 - MotionEvent.axisFromString("");
            int offset = View.resolveSize(0, 0);
            Object[] out = new Object[1];
            decode(seed, count, offset, out);
            String tag = ((String) out[0]).intern();
            AppLog.LogSink logger = AppLog.sink;
            if (logger != null) {
                logger.log(6, tag, "Message missing");
            }
            finish();
            return;
        }
        TextView textView = (TextView) findViewById(R.id.externalAppName);
        TextView textView2 = (TextView) findViewById(R.id.incorrectSiteNotes);
        final TextView textView3 = (TextView) findViewById(R.id.incorrectSite);
        textView.setText(alertData.getRegion());
        textView2.setText(alertData.getName());
        View downloadButton = findViewById(2131361953);
        View dismissButton = findViewById(2131361938);
        final TextView textView4 = (TextView) findViewById(R.id.dismissButton2);
        // The country link appears only when host and country are both non-empty. It shows the
        // country text and opens the host URL, reading the event through getAlertData when
        // clicked.
        if (!alertData.getHost().isEmpty()) {
            int i1 = lastState + 117;
            stateB = i1 % 128;
            boolean noCountry = alertData.getCountry().isEmpty();
            if (i1 % 2 == 0) {
                int length = ((Object[]) null).length;
            }
            if (!noCountry) {
                textView3.setText(alertData.getCountry());
                ViewHelper.setPressableUnderline(textView3);
                textView3.setVisibility(View.VISIBLE);
                textView3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        AlertActivity activity = AlertActivity.this;
                        VpnHelper.openUrlWithTitle(activity, getAlertData(activity).getHost(), false, R.string.fs2303_text);
                    }
                });
            }
        }
        // Favorite events get the download button and the underlined secondary link. Both refresh
        // the event and close the whole task with finishAffinity; the early return keeps the
        // dismiss setup below from overriding them.
        if (alertData.isFavorite()) {
            dismissButton.setVisibility(View.GONE);
            downloadButton.setVisibility(View.VISIBLE);
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    VpnHelper.openMarketPage(AlertActivity.this);
                    getAlertData(AlertActivity.this).refresh();
                    AlertActivity.this.finishAffinity();
                }
            });
            ViewHelper.setPressableUnderline(textView4);
            textView4.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    getAlertData(AlertActivity.this).refresh();
                    AlertActivity.this.finishAffinity();
                }
            });
            return;
        }
        // Non-favorite events get only the dismiss button, which closes just this activity. The
        // secondary link and the "or" separator are hidden.
        dismissButton.setVisibility(View.VISIBLE);
        downloadButton.setVisibility(View.GONE);
        textView4.setVisibility(View.GONE);
        findViewById(R.id.or).setVisibility(View.GONE);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                getAlertData(AlertActivity.this).refresh();
                AlertActivity.this.finish();
            }
        });
        int i2 = lastState + 123;
        stateB = i2 % 128;
    }

    @Override
    public void onDestroy() {
        int i = lastState + 85;
        stateB = i % 128;
        super.onDestroy();
        int targetSdkVersion = getApplicationInfo().targetSdkVersion;
        super.getResources().getString(R.string.let_app_shutdown);
        // Recording the close time lets start() skip relaunches for the next 10000 ms. For
        // example, after a close at t, an event at t+4000 is not shown but one at t+12000 is.
        lastCheckTime = TimeUtil.now();
        int i2 = stateB + 13;
        lastState = i2 % 128;
        if (i2 % 2 != 0) {
            ((Object) null).hashCode();
        }
    }

    @Override
    public void onBackPressed() {
        int i2 = lastState + 111;
        stateB = i2 % 128;
        // The refresh happens before the default back handling finishes the activity.
        alertData.refresh();
        super.onBackPressed();
        int i3 = stateB + 71;
        lastState = i3 % 128;
    }

    public static void start(Context context, Events.SessionInfo siteEvent) {
        Intent intent = new Intent(context, AlertActivity.class);
        // 335544320 is FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP; the new-task flag lets a
        // non-activity context start the screen.
        intent.addFlags(335544320);
        intent.putExtra("EXTRA_MESSAGE", siteEvent);
        // For favorite events, a copy of the launch intent with the popup action is posted as
        // notification 11, whether or not the activity itself is started below.
        if (siteEvent.isFavorite()) {
            Color.argb(0, 0, 0, 0);
            ViewConfiguration.getGlobalActionKeyTimeout();
            ViewConfiguration.getFadingEdgeLength();
            Intent intent2 = new Intent(intent);
            intent2.setAction("app.vpn.NOTIFICATION_SHOW_POPUP");
            NotificationHelper.notifyWithPendingIntent(context, 11, NotificationHelper.buildDefaultNotification(context, "1300"), intent2, null);
            int i = stateB + 119;
            lastState = i % 128;
        }
        // In the background nothing is launched, so the notification above is the only thing the
        // user sees, and only for favorite events.
        if (AppLifecycleTracker.isInForeground()) {
            int i2 = stateB + 29;
            lastState = i2 % 128;
            // Skip showing the alert again shortly after it was closed
            if (lastCheckTime > 0L && TimeUtil.elapsedSince(lastCheckTime) < 10000L) {
                return;
            }
            context.startActivity(intent);
        }
    }

    /**
     * Decodes an obfuscated string of the given length and stores it in {@code out[0]}.
     */
    private static void decode(char seed, int count, int offset, Object[] out) {
        // Works in two passes. First, each encoded char at offset + index is looked up and
        // transformed into a long using keyLong, the index and the seed; then each long is
        // narrowed to a char. Both loops end only once DecoderForms.h has moved cursor.index up to
        // count.
        CipherCursor cursor = new CipherCursor();
        long[] values = new long[count];
        cursor.index = 0;
        while (cursor.index < count) {
            values[cursor.index] = LongCodec.transform(CodecTables.table.lookup(encodedChars[cursor.index + offset]), cursor.index, keyLong, seed);
            DecoderForms.h(cursor, cursor);
        }
        char[] cArr = new char[count];
        cursor.index = 0;
        while (cursor.index < count) {
            int i3 = tempB + 57;
            tempA = i3 % 128;
            cArr[cursor.index] = (char) values[cursor.index];
            DecoderForms.h(cursor, cursor);
            if (i3 % 2 != 0) {
                int i4 = 48 / 0;
            }
            int i5 = tempB + 123;
            tempA = i5 % 128;
        }
        out[0] = new String(cArr);
    }

    static void initKeys() {
        encodedChars = new char[]{'\u520b', '\u5376', '\u5087', '\u5629', '\u575a', '\u54e0', '\u5a06', '\u5bbf', '\u58c6',
                '\u5e1c', '\u5fb9', '\u5cfa', '\u427c', '\u4397', '\u412e', '\u465d', '\u47e6', '\u4527', '\u4a4e'};
        keyLong = -8033262171788780902L;
    }
}

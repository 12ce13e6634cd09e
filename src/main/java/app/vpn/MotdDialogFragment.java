/*
 * Shows a session message either as a dialog the user cannot cancel or, if the dialog cannot be
 * shown, as a notification that reopens the main activity with the message attached.
 * showMotdDialog skips a message that matches the one already on screen. When it succeeds, it
 * cancels notification 14 and adds the message's address to the "MotdNotified" preference set.
 * postMotdNotification checks that set, so a message that was shown or cleared is not posted
 * again. handleMotdIntent and onNotificationCleared receive the notification's intent and its
 * clearing, and the button handlers refresh the message before dismissing.
 */
package app.vpn;

import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.core.app.NotificationCompat;

import com.android.billingclient.api.Purchase;
import com.telteno.freedome.vpn.security.privacy.android.MainActivity;

public class MotdDialogFragment extends MessageDialog {
    /**
     * The message on display. It is set by the private constructor or restored in onCreate; with
     * the public constructor and no saved state it stays null, while the click handlers read it.
     */
    private Events.SessionInfo motd;

    static {
        // Runs once at class load so that decodeTable and decodeKey are filled before any static
        // method calls decodeString to build its tags.
        initDecodeTable();
    }

    public static void showMotdDialog(FragmentActivity activity, Events.SessionInfo event) {
        float minVolume = AudioTrack.getMinVolume();
        String tag = decodeString((char) ((minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1) + 17999), 10 - View.getDefaultSize(0, 0), ViewConfiguration.getScrollBarFadeDuration() >> 16, new Object[1]).intern();
        Fragment found = activity.getSupportFragmentManager().findFragmentByTag(tag);
        DialogFragment f = found instanceof DialogFragment ? (DialogFragment) found : null;
        if (f instanceof MotdDialogFragment) {
            MotdDialogFragment md = (MotdDialogFragment) f;
            // A dialog already under this tag whose message matches the new one makes the call
            // return, with no second dialog, notification cancel or record.
            if (event.matches(md.motd)) {
                // This dialog already displayed
                return;
            }
        }

        MotdDialogFragment fragment = new MotdDialogFragment(event);

        String showTag = decodeString((char) (17999 - (ViewConfiguration.getMaximumFlingVelocity() >> 16)), 10 - TextUtils.getOffsetAfter("", 0), ViewConfiguration.getScrollBarSize() >> 8, new Object[1]).intern();
        // When showFragment returns false, control falls through to posting a notification
        // instead.
        if (fragment.showFragment(activity, showTag, true)) {
            String TAG = decodeString((char) (View.MeasureSpec.getSize(0) + 17999), 10 - View.MeasureSpec.makeMeasureSpec(0, 0), ViewConfiguration.getPressedStateDuration() >> 16, new Object[1]).intern();
            AppLog.LogSink logger = AppLog.sink;
            if (logger != null) {
                logger.log(3, TAG, "Show dialog");
            }
            // Remove notification in case it was previously posted; a shown message is not posted again
            NotificationHelper.cancelNotification(14);
            // Recording the address makes later postMotdNotification calls for this message return
            // early.
            markNotified(event.getAddress());
            return;
        }
        // If failed to show dialog, post notification
        postMotdNotification(activity, event);
    }

    public static void handleMotdIntent(FragmentActivity activity, Intent intent) {
        // Acts only when the extra is a SessionInfo whose address equals the current session's. It
        // then shows the current session object from appCore, not the parcel itself.
        Parcelable eventParcel = intent.getParcelableExtra("motd.message");
        if (eventParcel instanceof Events.SessionInfo) {
            Events events = AppContext.appCore;
            if (events != null) {
                Events.SessionInfo motd = events.getSession();
                if (motd != null) {
                    if (motd.getAddress().equals(((Events.SessionInfo) eventParcel).getAddress())) {
                        showMotdDialog(activity, motd);
                    }
                }
            } else {
                // A null appCore throws here, but only when the intent carries a SessionInfo
                // extra.
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
        }
    }

    public static void postMotdNotification(Context context, Events.SessionInfo event) {
        // An empty address skips the lookup, so such a message can be posted again and again; this
        // matches markNotified, which never records it.
        if (!event.getAddress().isEmpty()) {
            if (PrefsStore.getStringSet("MotdNotified").contains(event.getAddress())) {
                // event is already notified
                return;
            }
        }
        String TAG = decodeString((char) (View.getDefaultSize(0, 0) + 17999), View.combineMeasuredStates(0, 0) + 10, Gravity.getAbsoluteGravity(0, 0), new Object[1]).intern();
        AppLog.LogSink logger = AppLog.sink;
        if (logger != null) {
            logger.log(3, TAG, "Create notification");
        }
        Intent intent = new Intent(context, MainActivity.class);
        String action = "com.telteno.freedome.NOTIFICATION_SHOW_POPUP";
        intent.setAction(action);
        // NEW_TASK lets a non-activity context start the activity, and CLEAR_TOP brings an
        // existing MainActivity forward instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("notificationId", 14);
        // Uses the same key that handleMotdIntent and onNotificationCleared read back.
        intent.putExtra("motd.message", event);
        String channelId = "1300";
        // The title and text are the region and name, the same fields the dialog shows.
        NotificationCompat.Builder builder = NotificationHelper.buildNotification(context, channelId, event.getRegion(), event.getName(), true);
        builder.setStyle((NotificationCompat.Style) null);
        // Posts under id 14, the id that showMotdDialog cancels once the dialog appears.
        NotificationHelper.notifyWithPendingIntent(context, 14, builder, intent, MotdDialogFragment.class);
    }

    public static void onNotificationCleared(Bundle extras) {
        Parcelable eventParcel = extras.getParcelable("motd.message");
        if (eventParcel instanceof Events.SessionInfo) {
            Events.SessionInfo event = (Events.SessionInfo) eventParcel;
            // Clearing the notification counts as delivery, so this address is not posted again.
            markNotified(event.getAddress());
        }
    }

    /** Records a message so that postMotdNotification leaves it out; one without an address is never recorded. */
    private static void markNotified(String address) {
        if (!TextUtils.isEmpty(address)) {
            PrefsStore.addToStringSet("MotdNotified", address);
        }
    }

    //region Constructors
    public MotdDialogFragment() {
    }

    private MotdDialogFragment(Events.SessionInfo event) {
        super();
        motd = event;

        this.setTitleText(event.getRegion());
        this.setMessageText(event.getName());
        this.alignLeft();

        this.setMiddleLinkText(event.getCountry());
        // Favorite messages get a different first button resource and a bottom link.
        if (event.isFavorite()) {
            this.setButton1(2131820825, 2131886326);
            this.setBottomLink();
        } else {
            this.setButton1(2131820832, 2131886326);
        }
    }
    //endregion

    //region Activity2 Callbacks
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a fresh create, motd keeps the value from the constructor. On recreation it comes
        // back from the bundle. Both paths make the dialog non-cancelable, so it closes only
        // through the handlers' dismiss.
        if (savedInstanceState == null) {
            setCancelable(false);
            return;
        }

        motd = (Events.SessionInfo) savedInstanceState.getParcelable("motd.message");
        setCancelable(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the same key that onCreate reads.
        outState.putParcelable("motd.message", motd);
        super.onSaveInstanceState(outState);
    }
    //endregion

    //region Callbacks
    @Override
    public final void notifyListener() {
        // Opens the message's host address in the activity, then refreshes the message and closes
        // the dialog.
        VpnHelper.openUrlWithTitle(requireActivity(), motd.getHost(), false, 2131820678);
        motd.refresh();
        // Close dialog
        dismiss();
    }

    @Override
    public final void onButton1Click() {
        // Only favorite messages open the market page; every click refreshes the message and
        // dismisses.
        if (motd.isFavorite()) {
            VpnHelper.openMarketPage(requireActivity());
        }

        motd.refresh();
        // Close dialog
        dismiss();
    }
    //endregion

    private static String decodeString(char id, int length, int begin, Object[] result) {
        // Reads length entries of decodeTable starting at begin, so begin + length must not exceed
        // the table's size or indexing throws. Each entry is combined with its position, decodeKey
        // and id into a long.
        Counter counter = new Counter();
        long[] temp = new long[length];
        counter.value = 0;
        while (counter.value < length) {
            temp[counter.value] = Decoder.combine(
                Codec.instance.convert(decodeTable[counter.value + begin]), counter.value, decodeKey, id);
            DecoderForms.h(counter, counter);
        }
        char[] temp2 = new char[length];
        counter.value = 0;
        while (counter.value < length) {
            // The cast keeps only the low 16 bits of each combined value as one character.
            temp2[counter.value] = (char) (int) temp[counter.value];
            DecoderForms.h(counter, counter);
        }
        String res = new String(temp2);
        // The caller's array gets the same string that is returned.
        result[0] = res;
        return res;
    }

    /**
     * Filled only by initDecodeTable, which the static initializer calls.
     */
    private static char[] decodeTable;

    private static long decodeKey;

    static void initDecodeTable() {
        decodeTable = new char[] {
            '\u1dc4', '\uf57b', '\uccc7', '\ua43a', '\ubfad', '\u96ea', '\u6e48',
            '\u41af', '\u5911', '\u3078',
        };
        decodeKey = 1564862598001308507L;
    }

}

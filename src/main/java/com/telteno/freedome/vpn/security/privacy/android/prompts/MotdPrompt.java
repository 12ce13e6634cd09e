/*
 * Shows a message-of-the-day as a dialog in a host activity, or posts notification 14 when the
 * dialog cannot be shown. The notification's intent carries the message under "motd.message", and
 * handleIntent reads it back to call show again. When the notification is cleared,
 * onNotificationCleared stores the message id in the "MotdNotified" preference set, which
 * showNotification checks so it does not post that message again. The dialog keeps its message
 * across recreation through saved instance state, and every button path marks the message handled
 * before dismissing.
 */
package com.telteno.freedome.vpn.security.privacy.android.prompts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.core.app.NotificationCompat;

import com.telteno.freedome.vpn.security.privacy.android.MainActivity;

import java.util.Collections;

import app.vpn.AppLog;
import common.AppNotifications;
import common.BasePrompt;
import common.DialogUtils;
import common.HostedFragment;
import common.MotdData;
import common.PromptDialogFragment;
import common.PromptHostActivity;

public class MotdPrompt extends BasePrompt {
    private static int cipherKey = 133;
    private static boolean tableReady = true;
    private static boolean useTable = true;
    private static char[] cipherTable = {};
    /**
     * Null after the no-argument constructor until onCreate restores it from saved state.
     */
    private MotdData.MotdMessage message;

    /**
     * Looks up the current prompt by tag first, so an identical message already on screen is not
     * shown twice.
     */
    public static void show(PromptHostActivity activity, MotdData.MotdMessage message) {
        HostedFragment fragment = activity.getHostFragmentManager().findFragmentByTag(decrypt(127, new byte[]{}, null, null).intern());
        PromptDialogFragment existing = fragment instanceof PromptDialogFragment ? (PromptDialogFragment) fragment : null;
        // The same message is already on screen
        if (existing instanceof MotdPrompt && message.isSameAs(((MotdPrompt) existing).message)) {
            return;
        }
        // Falls back to a notification only when tryShow reports that the dialog could not be
        // shown.
        if (new MotdPrompt(message).tryShow(activity, decrypt(127, new byte[]{}, null, null).intern(), true)) {
            String str = decrypt(127, new byte[]{}, null, null).intern();
            AppLog.LogSink appLogger = AppLog.sink;
            if (appLogger != null) {
                appLogger.log(3, str, "Show dialog");
            }
            // Uses the same notification id that showNotification posts, so a dialog that shows
            // removes any pending notification for the message, along with its child notification.
            NotificationHelper.NotificationGroup handle = NotificationHelper.getGroup(AppController.getInstance(), 14);
            if (handle.manager != null) {
                handle.manager.cancel(14);
                handle.cancelChild(14, true);
            }
            return;
        }
        showNotification(activity, message);
    }

    public static void handleIntent(PromptHostActivity activity, Intent intent) {
        Parcelable parcelableExtra = intent.getParcelableExtra("motd.message");
        // A missing extra is null and fails instanceof, so intents without a message are ignored.
        if (!(parcelableExtra instanceof MotdData.MotdMessage)) {
            return;
        }
        show(activity, (MotdData.MotdMessage) parcelableExtra);
    }

    public static void showNotification(Context c, MotdData.MotdMessage message) {
        // Only a non-empty id can be found in the set, so a message with an empty id is posted
        // every time.
        if (!message.getId().isEmpty() && PrefsStore.getPrefs().getStringSet("MotdNotified", Collections.emptySet()).contains(message.getId())) {
            // A notification for this message was already shown and cleared
            decrypt(127, new byte[]{}, null, null).intern();
            message.getId();
            return;
        }
        String str = decrypt(127, new byte[]{}, null, null).intern();
        AppLog.LogSink appLogger = AppLog.sink;
        if (appLogger != null) {
            appLogger.log(3, str, "Create notification");
        }
        Intent intent = new Intent(c, MainActivity.class);
        intent.setAction("com.telteno.freedome.NOTIFICATION_SHOW_POPUP");
        intent.addFlags(335544320);
        intent.putExtra("notificationId", 14);
        // The same extra key is read back by handleIntent and onNotificationCleared.
        intent.putExtra("motd.message", message);
        NotificationCompat.Builder builder = NotificationHelper.buildNotification(c, "1300", message.getTitle(), message.getText(), true);
        builder.setStyle((NotificationCompat.Style) null);
        NotificationHelper.notifyWithPendingIntent(c, 14, builder, intent, MotdPrompt.class);
    }

    @Keep
    public static void onNotificationCleared(Bundle bundle) {
        // Records the id only for non-empty ids; this set is what makes showNotification skip the
        // message later.
        Parcelable parcelable = bundle.getParcelable("motd.message");
        if (!(parcelable instanceof MotdData.MotdMessage)) {
            return;
        }
        String str = ((MotdData.MotdMessage) parcelable).getId();
        if (!TextUtils.isEmpty(str)) {
            PrefsStore.addToStringSet("MotdNotified", str);
        }
    }

    /**
     * Used when the prompt is recreated; the message then comes from onCreate.
     */
    public MotdPrompt() {
    }

    private MotdPrompt(MotdData.MotdMessage motd) {
        this.message = motd;
        setTitle(motd.getTitle());
        body.setText(motd.getText());
        if (body.textView != null) {
            body.textView.setGravity(8388611);
        }
        body.gravity = 8388611;
        footer.setText(motd.getFooterText());
        // Non-actionable messages get a single button pair, while actionable ones get a different
        // positive label plus a visible negative button.
        if (!motd.isActionable()) {
            setButtons(2131755290, 2131820875);
            return;
        }
        setButtons(2131755278, 2131820875);
        showNegativeButton();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The message is restored only on recreation; on first creation the private constructor
        // has already set it.
        if ((savedInstanceState != null) == true) {
            this.message = (MotdData.MotdMessage) savedInstanceState.getParcelable("motd.message");
        }
        setDismissible(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving the message here lets onCreate restore it; without this, the click handlers would
        // find it null after recreation.
        outState.putParcelable("motd.message", this.message);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onPositiveClick() {
        // Opens the link, then marks the message handled, then dismisses.
        DialogUtils.openLink(getHostContext(), this.message.getLink(), false, 2131755129);
        this.message.markHandled();
        dismissPrompt();
    }

    @Override
    public final void onDismissed() {
        // Only actionable messages launch the action, but both kinds are marked handled.
        if (this.message.isActionable()) {
            DialogUtils.launchAction(getHostContext());
        }
        this.message.markHandled();
        dismissPrompt();
    }

    // Decodes an obfuscated string from the lookup table
    private static String decrypt(int offset, byte[] bytes, char[] chars, int[] ints) {
        char[] table = cipherTable;
        int key = cipherKey;
        boolean fromBytes = useTable;
        // When useTable is false, tableReady chooses between the char input and the int input;
        // otherwise the byte input is used.
        if (!(fromBytes)) {
            if (!(tableReady)) {
                int length = ints.length;
                char[] result = new char[length];
                for (int index = 0; index < length; index++) {
                    // Each branch reads its input from the end, so result[0] comes from the last
                    // element. For example, with length 3, index 0 reads ints[2]. The element
                    // minus offset indexes the table, and key is subtracted from the entry found
                    // there.
                    result[index] = (char) (table[ints[(length - 1) - index] - offset] - key);
                }
                return new String(result);
            }
            int charCount = chars.length;
            char[] charResult = new char[charCount];
            for (int index = 0; index < charCount; index++) {
                charResult[index] = (char) (table[chars[(charCount - 1) - index] - offset] - key);
            }
            return new String(charResult);
        }
        int byteCount = bytes.length;
        char[] byteResult = new char[byteCount];
        for (int index = 0; index < byteCount; index++) {
            // Unlike the other branches, the byte branch adds offset to the element instead of
            // subtracting it.
            byteResult[index] = (char) (table[(bytes[(byteCount - 1) - index] + offset)] - key);
        }
        return new String(byteResult);
    }
}

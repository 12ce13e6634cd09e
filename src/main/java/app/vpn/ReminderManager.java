/*
 * Deciding and recording are split. dueReminder reads the Host state, createIntent turns a
 * reminder key into a NaggingPromptActivity intent that carries the key, id and days left, and
 * tryShowReminder posts that intent and stores the key in the settings. Prompts later hand their
 * extras back to matchesReminder, handleReminderAction or saveReminderState, which compare against
 * or record that key. All persistent state lives in the app settings, not in the singleton.
 */
package app.vpn;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

/**
 * The subscription reminders: decides from the subscription state which reminder is due (the
 * expired subscription, its coming renewal, the end of sale or life of the product), posts it
 * once as a notification that opens NaggingPromptActivity, or shows it at once as a popup, and
 * remembers which reminder was seen so that none is posted twice. With none due, it asks for a
 * rating (AreYouHappyActivity).
 */
public final class ReminderManager
{
    /**
     * Intent extras written by createIntent and read back from a prompt's extras; the key extra is
     * the one matchesReminder and saveReminderState look for.
     */
    static final String EXTRA_REMINDER_ID = "EXTRA_REMINDER_ID";
    static final String EXTRA_REMINDER_DAY = "EXTRA_REMINDER_DAY";
    static final String EXTRA_REMINDER_KEY = "EXTRA_REMINDER_KEY";
    // the reminders; the ids are those NaggingPromptActivity.ReminderFragment shows (21 expired, 23 renew)
    static final String REMINDER_EOL = "eol";
    static final String REMINDER_EOS = "eos";
    static final String REMINDER_EXPIRED = "expired";
    static final String REMINDER_RENEW = "renew";

    /**
     * All reminders share this notification id, so handleReminderAction cancels whichever was
     * posted last; the rating prompt has its own id and is not touched by it.
     */
    private static final int NOTIFICATION_ID = 2;
    private static final int RATING_NOTIFICATION_ID = 3;
    /**
     * Each setting holds one reminder key, only the latest. After renew was posted and expired
     * then becomes due, expired differs from the stored renew and is posted, replacing it; if
     * renew became due again later, it would be posted once more.
     */
    private static final String PREF_POSTED = "ReminderPosted";
    private static final String PREF_SEEN = "ReminderSeen";

    /**
     * Created on the first getInstance call and kept for the process. It keeps the application
     * context, so the first caller's context decides and no activity is held.
     */
    private static ReminderManager instance;
    private final Context context;

    private ReminderManager(final Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so that two threads calling first cannot create two instances.
     */
    public static synchronized ReminderManager getInstance(final Context context) {
        if (instance == null) {
            instance = new ReminderManager(context);
        }
        return instance;
    }

    // The reminder due for the current subscription state, null when none is.
    static String dueReminder() {
        final Host host = AppContext.appCore;
        // Without the app core no reminder is due, which also sends tryShowReminder on to the
        // rating prompt.
        if (host == null) {
            return null;
        }
        final Host.State state = host.getState();
        // The order sets precedence: the first check that holds wins, so a state that meets an eol
        // check and isExpired at once yields eol.
        if (SubscriptionGate.isEosEolDue(state) || SubscriptionGate.isDueNow(state)) {
            return REMINDER_EOL;
        }
        if (SubscriptionGate.isEolDue(state) || SubscriptionGate.isDueRange(state)) {
            return REMINDER_EOS;
        }
        if (state.isExpired()) {
            return REMINDER_EXPIRED;
        }
        if (SubscriptionGate.isEligible(state)) {
            return REMINDER_RENEW;
        }
        return null;
    }

    /**
     * Maps the key to a prompt intent: eol and eos get their own intents, and every other key
     * (expired, renew) shares the third. The extras then let the prompt report back which reminder
     * it shows.
     */
    private Intent createIntent(final String reminder) {
        final Intent intent;
        if (REMINDER_EOL.equals(reminder)) {
            intent = NaggingPromptActivity.createEolIntent(context);
        } else if (REMINDER_EOS.equals(reminder)) {
            intent = NaggingPromptActivity.createSecurityPopupIntent(context);
        } else {
            intent = NaggingPromptActivity.createEosIntent(context);
        }
        intent.putExtra(EXTRA_REMINDER_KEY, reminder);
        intent.putExtra(EXTRA_REMINDER_ID, REMINDER_RENEW.equals(reminder) || REMINDER_EOS.equals(reminder) ? 23 : 21);
        final Host host = AppContext.appCore;
        // -1 is written instead of a day count when there is no app core.
        intent.putExtra(EXTRA_REMINDER_DAY, host != null ? host.getState().getDaysLeft() : -1);
        return intent;
    }

    /**
     * Posts the due reminder as a notification, unless it was posted or seen already; with none
     * due, the rating prompt.
     */
    public final void tryShowReminder() {
        final String reminder = dueReminder();
        if (reminder == null) {
            tryShowRatingPrompt();
            return;
        }
        // Both checks are needed: PREF_POSTED stops a repost on the next call, and PREF_SEEN stops
        // it once the user has opened or dismissed the prompt through saveReminderState.
        if (reminder.equals(AppController.getSettings().getString(PREF_POSTED, null)) || reminder.equals(AppController.getSettings().getString(PREF_SEEN, null))) {
            return;
        }
        // renew and eos share the renewal texts; eol and expired use the subscription summary and
        // the short expired message.
        final boolean renew = REMINDER_RENEW.equals(reminder) || REMINDER_EOS.equals(reminder);
        final NotificationCompat.Builder builder = NotificationHelper.buildNotification(context, "1300",
                context.getString(renew ? R.string.reminder_renew_summary : R.string.reminder_subscription_summary),
                context.getString(renew ? R.string.reminder_renew_action : R.string.message_expired_short), true);
        // The key is stored only after the notify call returns, so if that call throws, the
        // reminder stays unrecorded and is tried again next time.
        NotificationHelper.notifyWithPendingIntent(context, NOTIFICATION_ID, builder, createIntent(reminder), NaggingPromptActivity.class);
        AppController.getSettingsEditor().putString(PREF_POSTED, reminder).apply();
        if (REMINDER_EOL.equals(reminder)) {
            // once nagged about the end of life, the screens show the EOL banner (EolBannerView)
            AppController.getSettingsEditor().putLong("EolNagged", TimeUtil.now()).apply();
        }
    }

    /**
     * Posts the rating prompt (AreYouHappyActivity) until it is answered (RatingNagged). Left
     * unanswered, it is due again from the time it stored (LastRatingNag): at once after the first
     * time, never after the second.
     */
    private void tryShowRatingPrompt() {
        // LastRatingNag defaults to 0, which is never after now. With neither setting written, the
        // prompt is therefore posted on every call, each time under RATING_NOTIFICATION_ID;
        // nothing in this class writes either setting.
        if (AppController.getSettings().getBoolean("RatingNagged", false) || AppController.getSettings().getLong("LastRatingNag", 0L) > TimeUtil.now()) {
            return;
        }
        NotificationHelper.notifyWithPendingIntent(context, RATING_NOTIFICATION_ID, NotificationHelper.buildNotification(context, "1300",
                context.getString(R.string.app_name), context.getString(R.string.are_you_happy_title), false), new Intent(context, AreYouHappyActivity.class), null);
    }

    /**
     * Shows the due reminder at once, or the default popup when none is due.
     */
    public final void showPopup() {
        final String reminder = dueReminder();
        // Unlike tryShowReminder, this checks neither setting and records nothing, so it can show
        // a reminder that was already seen.
        final Intent intent = reminder != null ? createIntent(reminder) : NaggingPromptActivity.createSecurityPopupIntent(context);
        context.startActivity(intent);
    }

    /**
     * Whether the extras of a prompt still name the due reminder; extras of no reminder always
     * match.
     */
    public final boolean matchesReminder(final Bundle extras) {
        // Example: the extras name renew but the state has since expired, so dueReminder gives
        // expired and the prompt no longer matches. Extras that carry no key always match.
        return !extras.containsKey(EXTRA_REMINDER_KEY) || extras.getString(EXTRA_REMINDER_KEY).equals(dueReminder());
    }

    /**
     * The user acted on the reminder of these extras: it is done, its notification goes.
     */
    public final void handleReminderAction(final Bundle extras) {
        // The seen record keeps tryShowReminder from posting this reminder again; the cancel
        // removes the notification already shown.
        saveReminderState(extras, true);
        NotificationHelper.cancelNotification(NOTIFICATION_ID);
    }

    /**
     * Records that the reminder of these extras was seen, shown or cleared by the user: either way
     * it is not posted again.
     */
    public static void saveReminderState(final Bundle extras, final boolean cleared) {
        // Extras from an intent that createIntent did not build carry no key and are ignored, as
        // is a null bundle.
        if (extras == null || !extras.containsKey(EXTRA_REMINDER_KEY)) {
            return;
        }
        AppController.getSettingsEditor().putString(PREF_SEEN, extras.getString(EXTRA_REMINDER_KEY)).apply();
    }
}

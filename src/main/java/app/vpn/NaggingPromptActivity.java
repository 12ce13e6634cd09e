/*
 * Shows one reminder or nag dialog on a transparent activity, chosen by the launch intent's
 * action, and replaces any earlier dialog under the tag naggingPrompt. Static factories build the
 * launch intents. sendFinish closes a running instance through a local broadcast that
 * FinishReceiver handles between onCreate and onDestroy. The nested fragments set dialogId, and
 * onDialogResult maps a result code to reopening with the follow-up action, opening the product or
 * login screens, or finishing. ReminderManager checks and records the reminder extras before a
 * dialog is built.
 */
package app.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.core.app.TaskStackBuilder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telteno.freedome.vpn.security.privacy.android.MainActivity;


import java.text.DateFormat;
import java.text.Format;

public class NaggingPromptActivity extends OrientationLockActivity
                                   implements BaseDialogActivity.DialogResultListener {

    /**
     * Round keys for decodeBlocks, set by initKeys from the static initializer, so they exist
     * before any decode runs.
     */
    private static int[] keyWords;

    static {
        initKeys();
    }

    static void initKeys() {
        keyWords = new int[]{};
    }

    // Action intents
    private static final String ACTION_LOGIN = "ACTION_LOGIN";

    private static final String ACTION_TRACKERS_NAGGING = "ACTION_TRACKERS_NAGGING";

    private static final String ACTION_EOL_POPUP = "ACTION_EOL_POPUP";

    private static final String ACTION_SECURITY_RISK_FOLLOWUP = "ACTION_SECURITY_RISK_FOLLOWUP";

    /**
     * Built from the class's simple name, so renaming the class changes the action string. Sender
     * and receiver both read this field, so they still agree.
     */
    static final String actionFinish = NaggingPromptActivity.class.getSimpleName() + ".ACTION_FINISH";

    /**
     * Unlike the other short action names, this is a fully qualified string. It has no case of its
     * own in showPrompt and falls to the default branch. onNewIntent treats it specially while the
     * follow-up prompt is current.
     */
    private static final String ACTION_SECURITY_POPUP = "com.telteno.freedome.NOTIFICATION_SHOW_POPUP";

    private static final String ACTION_EOS_WARNING = "ACTION_EOS_WARNING";

    /**
     * Supplies the intent that starts the task stacks built in onDialogResult for results -1 and
     * 2.
     */
    private ProductQueryFragment preferences;

    private final BroadcastReceiver finishReceiver = new FinishReceiver(this);

    static String finishAction() {
        return actionFinish;
    }

    /**
     * A local broadcast reaches only receivers in this process. Notification 2 is also the one
     * onDialogResult cancels.
     */
    public static void sendFinish(Context context) {
        Intent intent = new Intent(actionFinish);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        NotificationHelper.cancelNotification(2);
    }

    public static void onNotificationCleared(Bundle bundle) {
        long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
        // The length is 14 plus the sign of (thread time compared with -1). A thread time of 5 ms
        // gives 15.
        int length = (currentThreadTimeMillis < -1L ? -1 : currentThreadTimeMillis == -1L ? 0 : 1) + 14;
        Object[] result = new Object[1];
        decodeBlocks(new int[]{}, length, result);
        String tag = ((String) result[0]).intern();
        AppLog.LogSink level = AppLog.sink;
        if (level != null) {
            level.log(3, tag, "notification cleared");
        }
        // Records the reminder state with true here. showPrompt records it with false before it
        // shows a dialog.
        ReminderManager.saveReminderState(bundle, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getIntent().getAction();

        setContentView(R.layout.activity_transparent);

        // Registered on every create and matched by the unregister in onDestroy, so each activity
        // object holds exactly one registration.
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter(actionFinish));

        preferences = ProductQueryFragment.obtain(this);

        // On recreation the fragment manager restores the shown dialog itself, so the prompt is
        // built only on a fresh start.
        if (savedInstanceState == null)
        {
            showPrompt();
        }
    }

    private void showPrompt()
    {
        Bundle extras = getIntent().getExtras();

        // Extras that do not match the current reminder close the activity with no dialog. With no
        // extras, an empty bundle is used so fragments always get non-null arguments. A
        // ReminderFragment given that empty bundle reads id 0 and dismisses.
        if (extras != null)
        {
            if (!ReminderManager.getInstance(this).matchesReminder(extras))
            {
                finish();
                return;
            }
            ReminderManager.saveReminderState(extras, false);
        } else {
            extras = new Bundle();
        }

        // Only one prompt stays on screen: the old dialog is dismissed, and every branch that
        // shows a new one uses the same tag.
        Fragment previousPrompt = getSupportFragmentManager().findFragmentByTag("naggingPrompt");
        if (previousPrompt instanceof BaseDialogActivity)
        {
            ((BaseDialogActivity) previousPrompt).dismissSafely();
        }

        String action = getIntent().getAction();
        // A null action is turned into an empty one, because a switch on a null String throws. The
        // empty action then lands in the default branch.
        if (action == null) action = "";

        switch (action)
        {
            case ACTION_SECURITY_RISK_FOLLOWUP: {
                // indexOf on an empty string finds nothing and returns -1, so the length is 12.
                int length = 11 - TextUtils.indexOf("", '0');
                Object[] result = new Object[1];
                decodeBlocks(new int[]{}, length, result);
                GenericPromptFragment.newInstance(R.layout.dialog_security_risk, ((String) result[0]).intern(), extras).show(getSupportFragmentManager(), "naggingPrompt");
                break;
            }

            case ACTION_EOL_POPUP: {
                // The app core must be set before this activity runs. A null core throws rather
                // than showing anything.
                Host host = AppContext.appCore;
                if (host == null) {
                    throw new RuntimeException("You must call initialize() first before getInstance()");
                }
                Host.State state = host.getState();
                // A paid user whose voucher is invalid gets the reminder dialog, and the activity
                // stays open. Any other user has the reminder action handled, and the activity
                // finishes without a dialog.
                if (!state.isFree() && SubscriptionGate.isVoucherInvalid(state)) {
                    ReminderFragment.newInstance(extras).showFragment(this, "naggingPrompt", false);
                    return;
                }
                ReminderManager.getInstance(this).handleReminderAction(getIntent().getExtras());
                finish();
                break;
            }

            case ACTION_TRACKERS_NAGGING: {
                // substring(1, 2) has length 1, so the length is 16. A resource string shorter
                // than two chars would throw here.
                int length = super.getResources().getString(2131820866).substring(1, 2).length() + 15;
                Object[] result = new Object[1];
                decodeBlocks(new int[]{}, length, result);
                GenericPromptFragment.newInstance(R.layout.dialog_trackers, ((String) result[0]).intern(), extras).show(getSupportFragmentManager(), "naggingPrompt");
                break;
            }

            case ACTION_LOGIN:
                SecurityFragment.newInstance(extras).showFragment(this, "naggingPrompt", false);
                break;

            case ACTION_EOS_WARNING:
                ReminderFragment.newInstance(extras).showFragment(this, "naggingPrompt", false);
                break;

            // Covers the popup action, an empty action and any unknown one. When isEolDue holds
            // and isEosEolDue does not, a reminder restored from the extras is shown. Otherwise
            // the main screen starts, the reminder action is handled and this activity finishes.
            default: {
                Host host = AppContext.appCore;
                if (host == null) {
                    throw new RuntimeException("You must call initialize() first before getInstance()");
                }
                Host.State state = host.getState();
                if (SubscriptionGate.isEolDue(state) && !SubscriptionGate.isEosEolDue(state)) {
                    showFragment(extras);
                    return;
                }
                startActivity(new Intent(this, MainActivity.class));
                ReminderManager.getInstance(this).handleReminderAction(getIntent().getExtras());
                finish();
                break;
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        getIntent().getAction();
        intent.getAction();
        // A new intent with the same action and equal extras is ignored, so a repeated delivery
        // does not rebuild the dialog.
        boolean sameAction = TextUtils.equals(intent.getAction(), getIntent().getAction());
        if (sameAction && BundleUtils.bundlesEqual(intent.getExtras(), getIntent().getExtras()))
        {
            return;
        }

        // While the follow-up prompt is current, any other incoming action replaces it at once.
        // The popup action replaces it only when the user's state is not free.
        if (ACTION_SECURITY_RISK_FOLLOWUP.equals(getIntent().getAction()))
        {
            if (!ACTION_SECURITY_POPUP.equals(intent.getAction()))
            {
                setIntent(intent);
                showPrompt();
                return;
            }

            Host host = AppContext.appCore;
            if (host == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            // A free user keeps the follow-up prompt instead of the popup
            if (host.getState().isFree()) {
                return;
            }
        }

        setIntent(intent);
        showPrompt();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        int targetSdkVersion = getApplicationInfo().targetSdkVersion;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
    }

    @Override
    public final void onDialogResult(Class<?> source, int result)
    {
        // Result 1 reopens with the follow-up action through onNewIntent. If the current intent
        // already has that action and the same extras, the equality check there drops it.
        if (result == 1)
        {
            Intent intent = new Intent(getIntent());
            intent.setAction(ACTION_SECURITY_RISK_FOLLOWUP);
            onNewIntent(intent);
            return;
        }
        // Result 3 leaves the activity and notification as they are. Every other result cancels
        // notification 2, handles the reminder and finishes.
        if (result != 3)
        {
            NotificationHelper.cancelNotification(2);

            // -1 starts the product screen together with its declared parent stack, so back
            // navigation leads into the app rather than out.
            if (result == -1) {
                TaskStackBuilder.create(this).addNextIntentWithParentStack(preferences.getIntent()).startActivities();
            } else if (result == 2)
            {
                // Result 2 builds the same parent stack and puts the login screen for the current
                // account on top. Login is therefore shown first, with the product screen behind
                // it.
                TaskStackBuilder stack = TaskStackBuilder.create(this).addNextIntentWithParentStack(preferences.getIntent());

                Host host = AppContext.appCore;
                if (host == null) {
                    throw new RuntimeException("You must call initialize() first before getInstance()");
                }
                Intent loginIntent = LoginActivity.createIntent(this, host.getState().getAccountId());
                stack.addNextIntent(loginIntent);
                stack.startActivities();
            }

            ReminderManager.getInstance(this).handleReminderAction(getIntent().getExtras());
            finish();
        }
    }

    /**
     * Unlike the EOL and EOS branches, which build a fresh ReminderFragment from the extras, this
     * path restores one from the extras.
     */
    private void showFragment(Bundle extras)
    {
        app.vpn.ReminderFragment.restoreState(extras).showFragment(this, "naggingPrompt", false);
    }

    private static Intent createActionIntent(Context context, String action)
    {
        Intent intent = new Intent(context, NaggingPromptActivity.class);
        // With SINGLE_TOP and CLEAR_TOP, a running instance receives the intent in onNewIntent
        // instead of a new one being stacked. NEW_TASK lets a non-activity context start it.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(action);
        return intent;
    }

    public static Intent createTrackersIntent(Context context)
    {
        return createActionIntent(context, ACTION_TRACKERS_NAGGING);
    }

    public static Intent createLoginIntent(Context context)
    {
        return createActionIntent(context, ACTION_LOGIN);
    }

    public static Intent createEolIntent(Context context)
    {
        return createActionIntent(context, ACTION_EOL_POPUP);
    }

    public static Intent createEosIntent(Context context)
    {
        return createActionIntent(context, ACTION_EOS_WARNING);
    }

    /**
     * showPrompt has no case for this action, so it follows the default branch unless onNewIntent
     * drops it first.
     */
    public static Intent createSecurityPopupIntent(Context context)
    {
        return createActionIntent(context, ACTION_SECURITY_POPUP);
    }

    // Decodes an obfuscated string block by block with the round keys in keyWords
    private static void decodeBlocks(int[] data, int length, Object[] outputRef)
    {
        // Empty data returns an empty string before the key table is read.
        if (data.length == 0) { outputRef[0] = ""; return; }
        BlockCipherState state = new BlockCipherState();
        char[] block = new char[4];
        char[] output = new char[data.length * 2];

        // Each key passes through KeyTransform into a new array, so keyWords itself is never
        // changed.
        int[] keys = keyWords;
        if (keys != null)
        {
            int count = keys.length;
            int[] transformed = new int[count];
            for (int i = 0; i < count; i++) {
                transformed[i] = KeyTransform.apply(keys[i]);
            }
            keys = transformed;
        }
        // A working copy that reverseKeys is called on before and after each block. Indexes 0 to
        // 17 are read, so at least 18 keys are needed: 16 round keys and two final ones.
        int[] roundKeys = new int[keys.length];
        System.arraycopy(keys, 0, roundKeys, 0, keys.length);

        state.index = 0;
        while (state.index < data.length)
        {
            // Each block takes two ints, index and index+1. They are split into four 16-bit chars
            // and joined back into 32-bit left and right halves.
            block[0] = (char) (data[state.index] >> 16);
            block[1] = (char) data[state.index];
            block[2] = (char) (data[state.index + 1] >> 16);
            block[3] = (char) data[state.index + 1];
            state.left = (block[0] << 16) + block[1];
            state.right = (block[2] << 16) + block[3];
            BlockCipherState.reverseKeys(roundKeys);
            // In each of the 16 rounds, left is XORed with its round key and passed through
            // roundFunction and RoundMixer, and then the halves trade places.
            for (int round = 0; round < 16; round++) {
                state.left ^= roundKeys[round];
                int mixed = RoundMixer.combine(state, BlockCipherState.roundFunction(state.left), state, state);
                state.left = state.right;
                state.right = mixed;
            }
            // This swap undoes the exchange from the last round before keys 16 and 17 are XORed
            // in.
            int left = state.left;
            state.left = state.right;
            state.right = left;
            state.right ^= roundKeys[16];
            state.left ^= roundKeys[17];
            block[0] = (char) (state.left >>> 16);
            block[1] = (char) state.left;
            block[2] = (char) (state.right >>> 16);
            block[3] = (char) state.right;
            BlockCipherState.reverseKeys(roundKeys);
            // Two ints give four chars, so output holds two chars per int, written from index*2.
            output[state.index * 2] = block[0];
            output[state.index * 2 + 1] = block[1];
            output[state.index * 2 + 2] = block[2];
            output[state.index * 2 + 3] = block[3];
            CipherSteps.BlockAdvance.next(state, state);
        }
        // Only the first length chars become the string, so length must not exceed twice
        // data.length.
        outputRef[0] = new String(output, 0, length);
    }

    /**
     * A reminder dialog whose texts, icon and button listeners come from EXTRA_REMINDER_ID. Ids
     * 21, 22 and 23 build content, and any other id dismisses it at once.
     */
    public static class ReminderFragment extends BaseDialogActivity
    {
        /**
         * These flags pick which array decodeString reads. useBytes is checked first, so while it
         * is true only the byte array is used.
         */
        private static boolean useChars = true;
        private static boolean useBytes = true;
        private static char[] alphabet = {};
        private static int alphabetKey = 1239097611;

        /**
         * Kept as fields so ids 21 and 22 share one primary listener, and id 23 uses the secondary
         * one.
         */
        private View.OnClickListener primaryClickListener = new ClickDelegate(this);

        private View.OnClickListener secondaryClickListener = new SecondaryRefreshClickListener(this);

        static NaggingPromptActivity.ReminderFragment newInstance(Bundle extras)
        {
            NaggingPromptActivity.ReminderFragment fragment = new NaggingPromptActivity.ReminderFragment();
            fragment.setArguments(extras);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            setStyle(2, R.style.Theme_FSDialog);
            // Not cancelable, so back and outside taps do not close it. Only the button listeners
            // do.
            setCancelable(false);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View view = inflater.inflate(R.layout.dialog_nagging_reminder, container, false);

            // Attached for every id. Id 23 later hides this button, leaving only the positive
            // action.
            view.findViewById(R.id.reminder_negative_action).setOnClickListener(new TertiaryRefreshClickListener(this));

            BaseBundle args = getArguments();

            if (args != null)
            {
                // getInt returns 0 for a missing key, so arguments without an id reach the final
                // dismiss branch.
                int reminderId = args.getInt("EXTRA_REMINDER_ID");
                int reminderDay = args.getInt("EXTRA_REMINDER_DAY");

                TextView summary = (TextView) view.findViewById(R.id.reminder_summary_text);
                TextView message = (TextView) view.findViewById(R.id.reminder_message_text);
                ImageView icon = (ImageView) view.findViewById(R.id.reminder_icon);
                Button positive = (Button) view.findViewById(R.id.reminder_positive_action);

                // The default button label for ids 21 and 22. It is swapped for the second label
                // when reminderDay is zero or more.
                int positiveText = 2131821516;
                if (reminderId == 21)
                {
                    summary.setText(R.string.reminder_subscription_summary);
                    message.setText(String.format("", getString(R.string.message_expired_short), getString(R.string.app_name_long)));
                    icon.setImageResource(R.drawable.ic_180_expired);

                    if (reminderDay >= 0) {
                        positiveText = 2131821509;
                    }
                    positive.setText(positiveText);
                    positive.setOnClickListener(this.primaryClickListener);

                    float complexToFloat = TypedValue.complexToFloat(0);
                    // complexToFloat(0) is 0.0, so the offset is 127.
                    int length = (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1) + 127;
                    Object[] result = new Object[1];
                    decodeString(new byte[]{}, null, null, length, result);
                    AnalyticsCore.setUserId(((String) result[0]).intern());
                }
                else if (reminderId == 22)
                {
                    message.setText(R.string.reminder_feedback_thankyou);
                    positive.setText(reminderDay >= 0 ? 2131821509 : positiveText);
                    positive.setOnClickListener(this.primaryClickListener);

                    int length = android.os.Process.getGidForName("") + 128;
                    Object[] result = new Object[1];
                    decodeString(new byte[]{}, null, null, length, result);
                    AnalyticsCore.setUserId(((String) result[0]).intern());
                }
                else if (reminderId != 23)
                {
                    dismiss();
                }
                else
                {
                    Format formatDate = DateFormat.getDateInstance();

                    Host host = AppContext.appCore;
                    if (host == null) {
                        throw new RuntimeException("You must call initialize() first before getInstance()");
                    }
                    // The expiry time is multiplied by 1000 into milliseconds for the formatter,
                    // which uses the default date style.
                    String expiryDate = formatDate.format(Long.valueOf(host.getState().getExpiryTime() * 1000L));

                    summary.setText(R.string.reminder_renew_summary);
                    message.setText(String.format(getString(R.string.reminder_renew_message), expiryDate));
                    positive.setText(R.string.reminder_renew_action);

                    positive.setOnClickListener(this.secondaryClickListener);

                    view.findViewById(R.id.reminder_negative_action).setVisibility(View.GONE);

                    // lastIndexOf on an empty string returns -1, so the offset is 127.
                    int length = TextUtils.lastIndexOf("", '0') + 128;
                    Object[] result = new Object[1];
                    decodeString(new byte[]{}, null, null, length, result);
                    AnalyticsCore.setUserId(((String) result[0]).intern());
                }
            } else {
                dismiss();
            }
            return view;
        }

        private void onCloseAction()
        {
            dismiss();
        }

        private void onRenewAction()
        {
            RenewalHelper.openRenewal(getContext());
            dismiss();
        }

        private void onContinueAction()
        {
            // dialogId is set before dismiss, so -1 is in place when the dialog closes.
            dialogId = -1;
            dismiss();
        }

        // Decodes an obfuscated string through the alphabet table
        private static void decodeString(byte[] bytes, char[] chars, int[] ints, int offset, Object[] outputRef)
        {
            // Each output char is a table entry chosen by the input value plus or minus offset,
            // minus the derived key. Input is read from its last element back to the first, so the
            // output comes out in reverse order. Bytes add the offset, while chars and ints
            // subtract it.
            DecodeState pos = new DecodeState();
            char[] table = alphabet;
            if (table != null)
            {
                int len = table.length;
                char[] unmasked = new char[len];
                for (int i = 0; i < len; i++) {
                    unmasked[i] = CharKey.unmask(table[i]);
                }
                table = unmasked;
            }
            int key = KeyDerivation.derive(alphabetKey);
            if (useBytes) {
                pos.length = bytes.length;
                char[] charArray = new char[pos.length];
                pos.index = 0;
                while (pos.index < pos.length) {
                    // Bytes are signed, so a negative byte plus offset must still fall inside the
                    // table.
                    charArray[pos.index] = (char) (table[bytes[pos.length - 1 - pos.index] + offset] - key);
                    DecoderForms.o(pos, pos);
                }
                outputRef[0] = new String(charArray);
                return;
            }
            if (!useChars)
            {
                pos.length = ints.length;
                char[] charArray = new char[pos.length];
                pos.index = 0;
                while (pos.index < pos.length) {
                    charArray[pos.index] = (char) (table[ints[pos.length - 1 - pos.index] - offset] - key);
                    // The int path steps its index directly, while the byte and char paths advance
                    // through DecoderForms.o.
                    pos.index++;
                }
                outputRef[0] = new String(charArray);
                return;
            }
            pos.length = chars.length;
            char[] charArray = new char[pos.length];
            pos.index = 0;
            while (pos.index < pos.length) {
                charArray[pos.index] = (char) (table[chars[pos.length - 1 - pos.index] - offset] - key);
                DecoderForms.o(pos, pos);
            }
            outputRef[0] = new String(charArray);
        }

        /**
         * These static entry points let the separate click listener classes reach the private
         * actions.
         */
        public static void close(NaggingPromptActivity.ReminderFragment reminderFragment) {
            reminderFragment.onCloseAction();
        }

        public static void proceed(NaggingPromptActivity.ReminderFragment reminderFragment) {
            reminderFragment.onContinueAction();
        }

        public static void renew(NaggingPromptActivity.ReminderFragment reminderFragment) {
            reminderFragment.onRenewAction();
        }
    }

    /**
     * A login nag with positive, negative and protected buttons. If its arguments set
     * EXTRA_IS_BUTTON_ACTION, onCreate runs the login action straight away and dismisses.
     */
    public static class SecurityFragment extends BaseDialogActivity
    {
        private static boolean useBytes = true;
        private static boolean useChars = true;
        private static char[] alphabet = {};
        private static int alphabetKey = 1239097843;

        /**
         * Package-visible so that TrackersFragment uses this same listener on its positive button.
         */
        View.OnClickListener dismissListener = new SecurityRefreshClickListener(this);

        static SecurityFragment newInstance(Bundle extras)
        {
            SecurityFragment fragment = new SecurityFragment();
            fragment.setArguments(extras);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            setStyle(2, R.style.Theme_FSDialog);
            setCancelable(false);

            BaseBundle extras = getArguments();

            if (extras != null && extras.getBoolean("EXTRA_IS_BUTTON_ACTION"))
            {
                onLoginAction();
            }
        }

        private static void logEvent(String message) {
            // A thread id below 2^22 shifts to 0, so the offset is 127.
            int length = (android.os.Process.myTid() >> 22) + 127;
            Object[] result = new Object[1];
            decodeString(new byte[]{}, null, null, length, result);
            AnalyticsCore.logWithValue(((String) result[0]).intern(), message);
        }

        private void onLoginAction()
        {
            // dialogId is set to 2 before the event is logged and the dialog dismissed.
            dialogId = 2;
            // MeasureSpec.getSize(0) is 0, so the offset is 127.
            int length = View.MeasureSpec.getSize(0) + 127;
            Object[] result = new Object[1];
            decodeString(new byte[]{}, null, null, length, result);
            logEvent(((String) result[0]).intern());
            dismiss();
        }

        private void startLogin()
        {
            onLoginAction();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View view = inflater.inflate(R.layout.dialog_nagging_security, container, false);

            view.findViewById(R.id.security_positive_action).setOnClickListener(this.dismissListener);

            view.findViewById(R.id.security_negative_action).setOnClickListener(new SecurityShowClickListener(this));

            view.findViewById(R.id.go_protected_action).setOnClickListener(new GoProtectedClickListener(this));

            return view;
        }

        private void onShowTrackers()
        {
            // Sets dialogId to 3, the result onDialogResult leaves alone. The trackers dialog then
            // takes this one's place under the same tag.
            dialogId = 3;
            new TrackersFragment().show(getFragmentManager(), "naggingPrompt");

            long packedPosition = ExpandableListView.getPackedPositionForChild(0, 0);
            // A child packed position has its top bit set, so the value is negative and the offset
            // is 127.
            int length = (packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1) + 128;
            Object[] result = new Object[1];
            decodeString(new byte[]{}, null, null, length, result);
            logEvent(((String) result[0]).intern());

            dismiss();
        }

        private void onDismissAction()
        {
            long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
            // Any thread time above -1 gives a sign of 1, so the offset is 127.
            int length = 128 - (currentThreadTimeMillis < -1L ? -1 : currentThreadTimeMillis == -1L ? 0 : 1);
            Object[] result = new Object[1];
            decodeString(new byte[]{}, null, null, length, result);
            logEvent(((String) result[0]).intern());
            dismiss();
        }

        // Decodes an obfuscated string through the alphabet table
        private static void decodeString(byte[] bytes, char[] chars, int[] ints, int offset, Object[] outputRef)
        {
            DecodeState pos = new DecodeState();
            char[] table = alphabet;
            if (table != null)
            {
                int len = table.length;
                char[] unmasked = new char[len];
                for (int i = 0; i < len; i++) {
                    unmasked[i] = CharKey.unmask(table[i]);
                }
                table = unmasked;
            }
            int key = KeyDerivation.derive(alphabetKey);
            // Unlike ReminderFragment, chars are chosen over ints here when useChars is true. The
            // int path runs only when both flags are false.
            if (useBytes) {
                pos.length = bytes.length;
                char[] charArray = new char[pos.length];
                pos.index = 0;
                while (pos.index < pos.length) {
                    charArray[pos.index] = (char) (table[bytes[pos.length - 1 - pos.index] + offset] - key);
                    DecoderForms.o(pos, pos);
                }
                outputRef[0] = new String(charArray);
                return;
            }
            if (useChars) {
                pos.length = chars.length;
                char[] charArray = new char[pos.length];
                pos.index = 0;
                while (pos.index < pos.length) {
                    charArray[pos.index] = (char) (table[chars[pos.length - 1 - pos.index] - offset] - key);
                    DecoderForms.o(pos, pos);
                }
                outputRef[0] = new String(charArray);
                return;
            }
            pos.length = ints.length;
            char[] charArray = new char[pos.length];
            pos.index = 0;
            while (pos.index < pos.length) {
                charArray[pos.index] = (char) (table[ints[pos.length - 1 - pos.index] - offset] - key);
                pos.index++;
            }
            outputRef[0] = new String(charArray);
        }

        public static void login(SecurityFragment securityFragment) {
            securityFragment.startLogin();
        }

        public static void dismissPrompt(SecurityFragment securityFragment) {
            securityFragment.onDismissAction();
        }

        public static void showTrackers(SecurityFragment securityFragment) {
            securityFragment.onShowTrackers();
        }
    }

    /**
     * Inherits SecurityFragment's onCreate, so its style, non-cancelable setting and
     * immediate-login check also apply here.
     */
    public static class TrackersFragment extends SecurityFragment
    {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View view = inflater.inflate(2131558441, container, false);
            view.findViewById(R.id.security_positive_action).setOnClickListener(dismissListener);
            view.findViewById(R.id.go_protected_action).setOnClickListener(new TrackersActionClickListener(this));

            Host host = AppContext.appCore;
            if (host == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            Host.Account account = host.findAccount(host.getState().getAccountId());
            Context context = requireContext();
            // A fixed fallback name is used when no account matches the current account id.
            Object[] formatArgs = {account != null ? account.getDisplayName() : "Example Vendor"};
            // Formatted with the locale provider's locale, not the default locale.
            String text = String.format(LocaleProvider.instance.getLocale(false), context.getString(2131822027), formatArgs);
            ((TextView) view.findViewById(2131362372)).setText(text);
            return view;
        }

        /**
         * Mirrors onShowTrackers: it sets 3, shows the security dialog under the shared tag and
         * dismisses itself.
         */
        public static void showSecurity(TrackersFragment trackersFragment) {
            trackersFragment.dialogId = 3;
            new SecurityFragment().show(trackersFragment.getFragmentManager(), "naggingPrompt");
            trackersFragment.dismiss();
        }
    }

    /**
     * A dialog whose layout and tracking id come from its arguments. Each button, if the layout
     * has it, logs under the tracking id and dismisses.
     */
    public static class GenericPromptFragment extends BaseDialogActivity
    {
        /**
         * XORed with a constant before expand, but passed raw to CharShift.
         */
        private static final long STREAM_KEY = -8143656503612496326L;

        static GenericPromptFragment newInstance(int layoutId, String trackingId, Bundle extras)
        {
            Bundle args = new Bundle();

            args.putInt("layout_id", layoutId);
            args.putString("tracking_id", trackingId);
            // The caller's extras are nested whole under one key, apart from the layout and
            // tracking entries.
            args.putBundle("extras", extras);

            NaggingPromptActivity.GenericPromptFragment fragment = new NaggingPromptActivity.GenericPromptFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            setStyle(2, R.style.Theme_FSDialog_MatchParent);
            setCancelable(false);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // newInstance always sets arguments, so requireArguments succeeds for fragments built
            // through it.
            View view = inflater.inflate(requireArguments().getInt("layout_id"), container, false);

            String trackingId = requireArguments().getString("tracking_id");

            Button positiveAction = (Button) view.findViewById(R.id.action_positive);
            // Layouts may leave out either button. A missing button simply gets no listener.
            if (positiveAction != null)
            {
                NaggingPromptActivity.GenericPromptFragment fragment = this;
                positiveAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // A touch slop below 256 shifts to 0, so the length is 1.
                        int length = 1 - (ViewConfiguration.getWindowTouchSlop() >> 8);
                        Object[] result = new Object[1];
                        decodeLabel(new char[]{}, length, result);
                        AnalyticsCore.logWithValue(trackingId, ((String) result[0]).intern());
                        fragment.dismiss();
                    }
                });
                ViewHelper.setPressableUnderline(positiveAction);
            }

            View negativeAction = view.findViewById(R.id.action_negative);
            if (negativeAction != null)
            {
                negativeAction.setOnClickListener(new DismissClickListener(this, trackingId));
                // The negative button takes focus, so a key or D-pad press goes to dismiss first.
                negativeAction.requestFocus();
            }

            return view;
        }

        // Decodes an obfuscated label with the stream key
        private static void decodeLabel(char[] data, int length, Object[] outputRef)
        {
            // expand fills chars, whose first four entries serve as key material. Each later char
            // is XORed with entry position % 4 and shifted by CharShift at offset position-4. The
            // string skips those four, so chars must hold at least four entries.
            StreamState state = new StreamState();
            char[] chars = StreamState.expand(STREAM_KEY ^ 0x6132146c6e54ff15L, data, length);
            state.position = 4;
            while (state.position < chars.length) {
                state.offset = state.position - 4;
                chars[state.position] = CipherSteps.CharShift.apply(chars[state.position] ^ chars[state.position % 4], state.offset, STREAM_KEY);
                StreamCursor.advance(state, state);
            }
            outputRef[0] = new String(chars, 4, chars.length - 4);
        }

        /**
         * Static so that DismissClickListener can reset dialogId before dismissing.
         */
        static void clearResult(NaggingPromptActivity.GenericPromptFragment fragment) {
            fragment.dialogId = -1;
        }
    }

}

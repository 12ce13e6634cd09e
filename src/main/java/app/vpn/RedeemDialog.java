/*
 * A dialog for redeeming a subscription code. The user types a code, or it is pre-filled from the
 * clipboard on resume, and button 1 validates it and hands it to AppContext.appCore.redeem
 * together with a RedeemCallback. While the request is pending, every button is hidden and a
 * progress bar is shown. refreshUi rebuilds the title, message, buttons and input from the fields
 * voucherCode, activated, done, errorMessage, errorTitle and extendedDays, and those fields
 * survive recreation through the saved-state bundle. The nested OperatorDialog is a separate
 * full-screen, non-cancelable prompt with login, help and cancel actions.
 */
package app.vpn;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import java.text.DateFormat;
import java.util.Locale;

/**
 * Every method that reads AppContext.appCore throws a RuntimeException when it is null, so the app
 * core must be initialized before this dialog starts, is clicked or refreshes into the activated
 * state.
 */
public class RedeemDialog extends MessageDialog implements Events.SessionListener {
    /**
     * Implemented by the host activity; onDismiss calls onFinish2 only when done is true and the
     * host implements this interface.
     */
    public interface DismissListener {
        void onFinish2();
    }

    static int stateA = 0;
    static int stateB = 1;
    private static int counterA = 0;
    private static int counterB = 1;
    /**
     * The four key chars are filled by initKeys from the static initializer and used as fixed
     * operands in each cipher round of decodeStrings.
     */
    private static char keyA;
    private static char keyB;
    private static char keyC;
    private static char keyD;
    /**
     * Label passed to AnalyticsCore and to RedeemCallback. It is set in the constructor, replaced
     * in handleEvent according to the host activity type, and saved and restored with the instance
     * state.
     */
    private String parent;

    /**
     * Two-step flow for a pending voucher: the first button-1 press only sets this and shows the
     * unlock prompt, and the second press redeems. Once done, it selects the message that shows
     * the session date.
     */
    boolean activated;

    /**
     * When non-null, refreshUi shows the confirmation layout, button 1 redeems this code instead
     * of the typed text, and redeemCode passes true as the second argument to core.redeem.
     */
    String voucherCode;

    /**
     * Once true, text edits no longer clear errors, button 1 becomes Done or Close, and onDismiss
     * notifies the host.
     */
    boolean done;
    /**
     * A non-empty value switches refreshUi to the error layout and the error message color. It is
     * cleared as soon as the user edits the text, unless done is set.
     */
    String errorMessage;
    /**
     * Optional title for the error layout; when empty, the generic sorry title is used instead.
     */
    String errorTitle;

    /**
     * Used only on success without activation: 2 or more selects the expanded message with the
     * count (for example 30 is formatted into it), while 0 or 1 shows the plain success message.
     */
    int extendedDays;

    private final int titleRes;

    static {
        initKeys();
        stateB = (stateA + 9) % 128;
    }

    /**
     * Builds the initial entry layout with an OK primary button and no second button. The watcher
     * below ties typing back to the error state.
     */
    public RedeemDialog() {
        Object[] result = new Object[1];
        decodeStrings(new char[]{}, TextUtils.indexOf("", '0', 0, 0) + 11, result);
        this.parent = ((String) result[0]).intern();
        titleRes = R.string.message_redeem_title;
        setTitle(R.string.redeem_code_title);
        setMessage(R.string.message_redeem_title);
        setHint();
        setButton1(R.string.common_ok, R.style.DialogButtonPrimary);

        RedeemDialog dialog = this;
        setTextWatcher(new TextWatcher() {
            @Override
            public final void beforeTextChanged(CharSequence s, int start, int before, int after) {
            }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public final void afterTextChanged(Editable s) {
                // Skipping when done keeps the final result on screen. Requiring a non-empty error
                // avoids calling refreshUi on every keystroke when nothing needs clearing.
                if (!dialog.done && !TextUtils.isEmpty(dialog.errorMessage)) {
                    dialog.clearErrors();
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        stateB = (stateA + 73) % 128;
        super.onSaveInstanceState(outState);
        outState.putBoolean("com.telteno.freedome.DONE", done);
        outState.putString("com.telteno.freedome.ERROR_MESSAGE", errorMessage);
        outState.putString("com.telteno.freedome.ERROR_TITLE", errorTitle);
        outState.putInt("com.telteno.freedome.EXTENDED_DAYS", extendedDays);
        outState.putString("com.telteno.freedome.PARENT", this.parent);
        stateB = (stateA + 81) % 128;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        stateB = (stateA + 99) % 128;
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState != null) {
            stateA = (stateB + 71) % 128;
            try {
                this.done = savedInstanceState.getBoolean("com.telteno.freedome.DONE");
                this.errorMessage = savedInstanceState.getString("com.telteno.freedome.ERROR_MESSAGE");
                this.errorTitle = savedInstanceState.getString("com.telteno.freedome.ERROR_TITLE");
                this.extendedDays = savedInstanceState.getInt("com.telteno.freedome.EXTENDED_DAYS");
                this.parent = savedInstanceState.getString("com.telteno.freedome.PARENT");
            } catch (Exception e) {
                throw e;
            }
        }
        refreshUi();
    }

    @Override
    public final boolean handleEvent(FragmentActivity activity) {
        if (activity instanceof SubscriptionActivity) {
            stateA = (stateB + 55) % 128;
            Object[] result = new Object[1];
            decodeStrings(new char[]{}, 21 - TextUtils.lastIndexOf("", '0', 0), result);
            this.parent = ((String) result[0]).intern();
        } else if (!(activity instanceof IntroActivity) && !(activity instanceof TutorialActivity)) {
            stateB = (stateA + 5) % 128;
            stateB = (stateA + 95) % 128;
            Object[] result = new Object[1];
            decodeStrings(new char[]{}, 9 - TextUtils.lastIndexOf("", '0', 0), result);
            this.parent = ((String) result[0]).intern();
        } else {
            Object[] result = new Object[1];
            decodeStrings(new char[]{}, Gravity.getAbsoluteGravity(0, 0) + 21, result);
            this.parent = ((String) result[0]).intern();
        }
        AnalyticsCore.reportThreadInfo(this.parent);
        Object[] tag = new Object[1];
        decodeStrings(new char[]{}, 16 - Color.green(0), tag);
        return showFragment(activity, ((String) tag[0]).intern(), false);
    }

    @Override
    public void onStart() {
        super.onStart();
        focusFirstVisible();
        if (AppContext.appCore != null) {
            stateA = (stateB + 103) % 128;
            AppContext.appCore.setListener(this);
            stateA = (stateB + 117) % 128;
            return;
        }
        throw new RuntimeException("You must call initialize() first before getInstance()");
    }

    @Override
    public void onStop() {
        stateB = (stateA + 21) % 128;
        super.onStop();
        if (AppContext.appCore != null) {
            stateA = (stateB + 53) % 128;
            AppContext.appCore.unregisterListener(this);
            return;
        }
        throw new RuntimeException("You must call initialize() first before getInstance()");
    }

    @Override
    public void onResume() {
        stateA = (stateB + 7) % 128;
        if (getInputText().isEmpty()) {
            stateA = (stateB + 99) % 128;
            String fromClipboard = CodeClipboard.readClipboardCode(getContext());
            if (fromClipboard != null) {
                setInputText(fromClipboard);
                CodeClipboard.showToast(getContext());
            }
        }
        super.onResume();
        stateB = (stateA + 83) % 128;
    }

    @Override
    public final void onButton1Click() {
        if (AppContext.appCore != null) {
            stateB = (stateA + 87) % 128;
            if (!SubscriptionGate.shouldDefer(AppContext.appCore.getState()) || this.done || this.voucherCode != null) {
                if (this.voucherCode != null) {
                    if (!this.activated) {
                        this.activated = true;
                        setTitle(R.string.message_redeem_lock);
                        setMessage(R.string.message_redeem_voucher);
                        setFooter(R.string.message_redeem_unlock);
                        setButton1(R.string.command_unlock_now, R.style.DialogButtonPrimary);
                        setButton2(R.string.common_later, R.style.DialogButtonSecondary);
                        return;
                    }
                    redeemCode(this.voucherCode);
                    return;
                }
                dismiss();
                stateA = (stateB + 77) % 128;
                return;
            }
            stateA = (stateB + 111) % 128;
            stateB = (stateA + 103) % 128;
            redeemCode(getInputText().toLowerCase(Locale.US));
            return;
        }
        throw new RuntimeException("You must call initialize() first before getInstance()");
    }

    @Override
    public final void onButton2Click() {
        stateA = (stateB + 77) % 128;
        dismiss();
        stateB = (stateA + 49) % 128;
    }

    @Override
    public final void notifyListener() {
        stateB = (stateA + 119) % 128;
        VpnHelper.showMessage(getActivity(), R.string.code_redeem_another_device, false, R.string.redeem_another_device_button);
        stateB = (stateA + 33) % 128;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        stateB = (stateA + 35) % 128;
        super.onDismiss(dialog);
        if (this.done) {
            FragmentActivity host = getActivity();
            if (host instanceof DismissListener) {
                ((DismissListener) host).onFinish2();
            }
        }
        stateB = (stateA + 79) % 128;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        stateA = (stateB + 35) % 128;
        super.onCreate(savedInstanceState);
        setInputFilters(CodeClipboard.createInputFilters(), CodeClipboard.getSeedConstant());
        stateB = (stateA + 21) % 128;
    }


    @Override
    public final void onSessionUpdate(Events.SessionStats sessionStats) {
        stateA = (stateB + 61) % 128;
        focusFirstVisible();
        stateB = (stateA + 19) % 128;
    }

    /**
     * Resets both error fields and rebuilds the layout, returning to the prompt, confirmation or
     * done layout as the other fields dictate.
     */
    private void clearErrors() {
        stateA = (stateB + 79) % 128;
        this.errorMessage = null;
        this.errorTitle = null;
        refreshUi();
        stateA = (stateB + 27) % 128;
    }

    /**
     * Layout priority: pending voucher confirmation first, then error, then the done or entry
     * texts. Button 1, the message color and the progress bar are set afterwards for every case.
     */
    final void refreshUi() {
        if (this.voucherCode != null) {
            stateB = (stateA + 47) % 128;
            setTitle(R.string.message_redeem_confirm_title);
            setMessage(R.string.message_redeem_question);
            setFooter(R.string.message_redeem_confirm);
            setMiddleLink(R.string.message_redeem_copy_instead);
            this.middleLinkItem.view.setVisibility(View.VISIBLE);
            this.middleLinkItem.view.setEnabled(true);
            setButton1(R.string.common_now, R.style.DialogButtonPrimary);
            setButton2(R.string.common_cancel, R.style.DialogButtonFlat);
            this.button2Item.view.setVisibility(View.VISIBLE);
            this.button2Item.view.setEnabled(true);
        } else if (!TextUtils.isEmpty(this.errorMessage)) {
            if (!TextUtils.isEmpty(this.errorTitle)) {
                stateA = (stateB + 57) % 128;
                setTitleText(this.errorTitle);
            } else {
                setTitle(R.string.common_sorry);
            }
            setMessageText(this.errorMessage);
        } else {
            this.middleLinkItem.view.setVisibility(View.GONE);
            this.middleLinkItem.view.setEnabled(true);
            if (this.done) {
                stateB = (stateA + 1) % 128;
                // Without a host activity, the success texts are not used and the entry texts are
                // shown instead.
                if (getActivity() == null) {
                    setTitle(R.string.redeem_code_title);
                    setMessage(R.string.message_redeem_title);
                } else {
                    setTitle(R.string.code_redeem_success);
                    if (!this.activated) {
                        if (this.extendedDays >= 2) {
                            setMessage(R.string.message_redeem_expanded, Integer.valueOf(this.extendedDays));
                        } else {
                            setMessage(R.string.message_redeem_success);
                        }
                    } else {
                        // The activated success message shows the session date in the default
                        // locale's date format. Button 1 becomes Continue, and the second button
                        // and link are hidden so Continue is the only way out.
                        DateFormat instance = DateFormat.getDateInstance();
                        if (AppContext.appCore != null) {
                            stateB = (stateA + 31) % 128;
                            setMessage(R.string.message_redeem_activated, instance.format(AppContext.appCore.getSessionStats().getDate()));
                        } else {
                            throw new RuntimeException("You must call initialize() first before getInstance()");
                        }
                        setButton1(R.string.common_continue, R.style.DialogButtonPrimary);
                        this.button2Item.view.setVisibility(View.GONE);
                        this.button2Item.view.setEnabled(false);
                        this.middleLinkItem.view.setVisibility(View.GONE);
                        this.middleLinkItem.view.setEnabled(false);
                    }
                }
            } else {
                setTitle(R.string.redeem_code_title);
                setMessage(R.string.message_redeem_title);
            }
        }
        // With a voucher pending and not done, the Now button set above is kept. When done, the
        // label is Done on success and Close on error, for example done with "invalid" set gives
        // Close.
        if (!this.done) {
            if (this.voucherCode == null) {
                setButton1(R.string.common_ok, R.style.DialogButtonPrimary);
                stateB = (stateA + 119) % 128;
            }
        } else {
            stateB = (stateA + 79) % 128;
            setButton1(TextUtils.isEmpty(this.errorMessage) ? R.string.common_done : R.string.common_close, R.style.DialogButtonFlat);
        }
        setMessageStyle(TextUtils.isEmpty(this.errorMessage) ? R.color.dialog_message_enabled : R.color.dialog_message_error);
        this.progressBar.setVisibility(View.GONE);
        this.button1Item.view.setVisibility(View.VISIBLE);
        this.button1Item.view.setEnabled(true);
        // The input and keyboard stay visible while the user may still type: not done or done with
        // an error, and no voucher. Otherwise both are hidden.
        if ((!this.done || !TextUtils.isEmpty(this.errorMessage)) && this.voucherCode == null) {
            return;
        }
        hideKeyboard();
        hideInput();
    }

    // Returns false (and dismisses) when the state is active but the subscription gate does not allow it
    private boolean focusFirstVisible() {
        Host core = AppContext.appCore;
        if (core == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        stateB = (stateA + 45) % 128;
        stateA = (stateB + 19) % 128;
        // onStart and onSessionUpdate ignore the result, but redeemCode stops on false so no
        // redeem request is sent after the dialog has closed.
        Host.State state = core.getState();
        if (!state.isActive()) {
            return true;
        }
        if (!SubscriptionGate.shouldDefer(state)) {
            dismiss();
            return false;
        }
        return true;
    }

    /**
     * An invalid code reports "InvalidChecksum" with the label and sets a localized error, falling
     * back to the resource name when there is no context. A valid code first passes the gate
     * check, then goes to core.redeem with the sanitized code, the label and the original input.
     * The in-progress layout is shown only when redeem returns true; on false the UI is left
     * unchanged.
     */
    private void redeemCode(String code) {
        stateB = (stateA + 81) % 128;
        String sanitized = CodeClipboard.validateCode(code);
        if (sanitized == null) {
            AnalyticsCore.reportTiming("InvalidChecksum", this.parent);
            this.errorMessage = getContext() != null ? getContext().getString(R.string.redeem_error_invalid) : "redeem_error_invalid";
            refreshUi();
            stateA = (stateB + 35) % 128;
        } else {
            if (!focusFirstVisible()) {
                return;
            }
            Host core = AppContext.appCore;
            if (core == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            if (core.redeem(sanitized, this.voucherCode != null, new RedeemCallback(this, sanitized, this.parent, code))) {
                clearErrors();
                setMessage(R.string.message_redeem_progress);
                this.footerItem.view.setVisibility(View.GONE);
                this.progressBar.setVisibility(View.VISIBLE);
                this.button1Item.view.setVisibility(View.GONE);
                this.button1Item.view.setEnabled(false);
                this.button2Item.view.setVisibility(View.GONE);
                this.button2Item.view.setEnabled(false);
                this.middleLinkItem.view.setVisibility(View.GONE);
                this.middleLinkItem.view.setEnabled(false);
                return;
            }
        }
        stateA = (stateB + 99) % 128;
    }


    /**
     * A full-screen dialog with a message naming the operator and three actions: login, help and
     * cancel. It has no saved state of its own and reads the operator id from its arguments.
     */
    public static class OperatorDialog extends BaseDialogActivity {
        /**
         * Arguments are attached only for a non-empty id, so onCreateView reads null both for an
         * empty id and when no arguments exist.
         */
        static OperatorDialog newInstance(String operatorId) {
            OperatorDialog dialog = new OperatorDialog();
            if (!TextUtils.isEmpty(operatorId)) {
                Bundle args = new Bundle();
                args.putString("operator_id", operatorId);
                dialog.setArguments(args);
            }
            return dialog;
        }

        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            setStyle(2, R.style.FullscreenDialogTheme);
            // Not cancelable, so the dialog stays open until code calls dismiss.
            setCancelable(false);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            BaseBundle args = getArguments();
            final String operatorId = args != null ? args.getString("operator_id") : null;
            View view = inflater.inflate(R.layout.redeem_operator_dialog, container, false);
            view.findViewById(R.id.login_action).setOnClickListener(new NamedClickListener(this, operatorId));
            view.findViewById(R.id.help_action).setOnClickListener(new ConfirmClickListener(this));
            view.findViewById(R.id.cancel_action).setOnClickListener(new CancelClickListener(this));
            Host core = AppContext.appCore;
            if (core == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            ServerConfig.Operator product = core.findProduct(core.getState().getProductId());
            Context context = getContext();
            Object[] objArr = new Object[1];
            objArr[0] = product != null ? product.getOperatorName() : "Northwind";
            Locale locale = LocaleProvider.instance.getLocale(false);
            ((TextView) view.findViewById(R.id.text)).setText(String.format(locale, context.getString(R.string.redeem_operator_message), objArr));
            return view;
        }

        /**
         * Opens the login screen for the given operator id, then closes this dialog.
         */
        public static void showAlert(OperatorDialog dialog, String operatorId) {
            dialog.startActivity(LoginActivity.createIntent(dialog.getContext(), operatorId));
            dialog.dismiss();
        }

        public static void showAlert(OperatorDialog dialog) {
            // Opens the help URL with a Back label, then closes this dialog.
            VpnHelper.openUrlWithTitle(dialog.getActivity(), dialog.getString(R.string.redeem_help_url), false, R.string.common_back);
            dialog.dismiss();
        }

        public static void dismissDialog(OperatorDialog dialog) {
            dialog.dismiss();
        }
    }

    /**
     * Assigns the key chars used by every cipher round in decodeStrings; the static initializer
     * calls it before any instance is built.
     */
    static void initKeys() {
        keyC = '\ue7c7';
        keyB = '\uf64c';
        keyA = '\u2f6b';
        keyD = '\u1132';
    }

    // Deciphers the encoded chars two at a time and stores the first `length` chars as a String in result[0]
    private static void decodeStrings(char[] strings, int length, Object[] result) {
        // An empty input skips the cipher and the cursor entirely.
        if (strings.length == 0) { result[0] = ""; return; }
        DecodeCursor cursor = new DecodeCursor();
        char[] decodedStrings = new char[strings.length];
        cursor.position = 0;
        char[] keys = new char[2];

        // The condition is true exactly while cursor.position is below the input length; each pass
        // deciphers one pair of chars.
        while ((cursor.position < strings.length ? 24 : '\n') == 24) {
            keys[0] = strings[cursor.position];
            keys[1] = strings[cursor.position + 1];
            // Each pair goes through 16 rounds. Every round updates the second char from the first
            // and then the first from the second, using the round value that starts at 58224 and
            // drops by 40503 per round.
            int iterations = 58224;
            counterB = (counterA + 13) % 128;
            int loopCounter = 16;

            while (loopCounter > 0) {
                counterB = (counterA + 73) % 128;
                keys[1] = CharMixer.mix(keys[1], keys[0] + iterations ^ (keys[0] << 4) + (char) (int) (keyB ^ 0x92aded83ff4ca3beL), keys[0] >>> 5, keyD);
                keys[0] = CharMixer.mix(keys[0], keys[1] + iterations ^ (keys[1] << 4) + (char) (int) (keyA ^ 0x92aded83ff4ca3beL), keys[1] >>> 5, keyC);
                iterations -= 40503;
                loopCounter--;
                counterA = (counterB + 57) % 128;
            }

            decodedStrings[cursor.position] = keys[0];
            decodedStrings[cursor.position + 1] = keys[1];
            // Shuffler.step updates cursor.position, which is the only value that ends the outer
            // loop.
            Shuffler.step(cursor, cursor);
        }

        // length must not exceed the input length, or the String constructor throws an
        // IndexOutOfBoundsException.
        result[0] = new String(decodedStrings, 0, length);
    }

}

/*
 * Preference dialog whose layout holds a status text, message, progress bar, retry and close
 * buttons. onBindDialogView finds the views, fills the account display name into the status text,
 * wires retry to SubscribeClickListener and close to dismiss. showProgress switches between
 * waiting and idle, and SubscribeCallback writes the final result into the same views. newInstance
 * stores the preference key under "key", the argument PreferenceDialogFragmentCompat reads.
 */
package app.vpn;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceDialogFragmentCompat;

public class SubscriptionProgressDialog extends PreferenceDialogFragmentCompat
{
    TextView statusText;
    Button closeButton;
    Button retryButton;
    ProgressBar progressBar;
    TextView messageText;

    public SubscriptionProgressDialog()
    {
        super();
        return;
    }

    public static SubscriptionProgressDialog newInstance(String key)
    {
        SubscriptionProgressDialog dialog = new SubscriptionProgressDialog();
        Bundle arguments = new Bundle(1);
        arguments.putString("key", key);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        // Clearing all three builder buttons leaves only the layout's own retry and close buttons.
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
        builder.setNeutralButton(null, null);
    }

    /**
     * Closing has no side effect; outcomes are handled by SubscribeCallback instead.
     */
    @Override
    public void onDialogClosed(boolean visible)
    {
    }

    @Override
    public void onBindDialogView(View view)
    {
        super.onBindDialogView(view);
        this.messageText = (TextView) view.findViewById(2131362389);
        this.statusText = (TextView) view.findViewById(2131362375);
        this.progressBar = (ProgressBar) view.findViewById(2131362291);
        this.retryButton = (Button) view.findViewById(2131361938);
        this.closeButton = (Button) view.findViewById(2131361925);
        VpnClient client = AppContext.appCore;
        if (client == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        String printedName = client.getAccount().getDisplayName();
        // The status text's current content serves as a format pattern for the display name; a
        // null or empty name leaves it untouched.
        if (!TextUtils.isEmpty(printedName)) {
            TextView status = this.statusText;
            status.setText(String.format(status.getText().toString(), printedName));
        }
        this.retryButton.setOnClickListener(new SubscribeClickListener(this));
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View clicked)
            {
                getDialog().dismiss();
            }
        });
    }

    /**
     * Only valid after onBindDialogView has set the view fields. True shows the bar, disables both
     * buttons and makes the dialog non-cancelable; false reverses all of this. A failure reaching
     * the dialog is ignored.
     */
    static void showProgress(SubscriptionProgressDialog dialog, boolean visible)
    {
        dialog.progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        boolean enabled = !visible;
        dialog.retryButton.setEnabled(enabled);
        dialog.closeButton.setEnabled(enabled);
        try {
            dialog.getDialog().setCancelable(!visible);
        } catch (Exception e) {
            // the dialog may not exist at this point
        }
    }
}

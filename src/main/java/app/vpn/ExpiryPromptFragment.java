package app.vpn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * The prompt for an in-app subscription whose product is no longer sold (its end of sale has
 * passed): it tells so and opens the page that explains what to do next.
 */
public class ExpiryPromptFragment extends BaseDialogActivity
{
    static ExpiryPromptFragment newInstance(Bundle extras)
    {
        ExpiryPromptFragment fragment = new ExpiryPromptFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(2, R.style.Theme_FSDialog);
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dialog_nagging_reminder, container, false);
        ((TextView) view.findViewById(R.id.reminder_summary_text)).setText(R.string.reminder_subscription_summary);
        ((TextView) view.findViewById(R.id.reminder_message_text)).setText(R.string.message_expired_short);
        Button positive = (Button) view.findViewById(R.id.reminder_positive_action);
        positive.setText(R.string.reminder_renew_action);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VpnHelper.openEolPage(getActivity());
                dismiss();
            }
        });
        view.findViewById(R.id.reminder_negative_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }
}

package common;

import android.app.Activity;
import android.content.Intent;

import app.vpn.SubscriptionActivity;

/**
 * Opens the subscription screen, offering the product that is set as target.
 */
public final class SubscriptionDialog
{
    private final Activity activity;
    private String target;

    public SubscriptionDialog(Activity activity)
    {
        this.activity = activity;
    }

    public SubscriptionDialog setTarget(String target)
    {
        this.target = target;
        return this;
    }

    public void start()
    {
        activity.startActivity(new Intent(activity, SubscriptionActivity.class).putExtra("purchase_target", target));
    }
}

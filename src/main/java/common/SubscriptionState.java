package common;

import android.app.Activity;

/**
 * What a nagging screen was opened for: the product it offers to buy, from the "purchase_target"
 * extra of its intent.
 */
public final class SubscriptionState
{
    public final String purchaseTarget;

    private SubscriptionState(String purchaseTarget)
    {
        this.purchaseTarget = purchaseTarget;
    }

    public static SubscriptionState from(Activity activity)
    {
        return new SubscriptionState(activity.getIntent().getStringExtra("purchase_target"));
    }
}

/*
 * Each row is a Button built in code. getView reads the product's title, price and productId, and
 * compares the id with BillingClient.getStoredProductId to choose the listener.
 */
package app.vpn;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * Lists the store's subscription products on the subscription screen, one button each: a product
 * not bought yet starts its purchase flow, the product already bought shows a prompt instead.
 */
final class SkuAdapter extends BaseAdapter
{
    /**
     * Package-visible for the click listeners, which are given this adapter rather than the
     * activity.
     */
    final SubscriptionActivity activity;
    private final List<SkuDetails> products;

    SkuAdapter(final SubscriptionActivity activity, final List<SkuDetails> products) {
        this.activity = activity;
        this.products = products;
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public SkuDetails getItem(final int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // Only a Button is reused; any other recycled view is dropped and a new button is built.
        final Button button = convertView instanceof Button ? (Button) convertView : new Button(parent.getContext());
        final SkuDetails details = getItem(position);
        button.setText(details.c.optString("title") + "\n" + details.c.optString("price"));
        if (details.c.optString("productId").equals(BillingClient.getStoredProductId())) {
            // The listener is set on every call, recycled buttons included, so a button never
            // keeps the action of the product it showed before.
            button.setOnClickListener(new PromptClickListener(this));
        } else {
            button.setOnClickListener(new ProductBuyClickListener(this, details));
        }
        return button;
    }
}

/*
 * onCreate wires the buttons, opens a PurchaseFlow and asks the store for products and purchases.
 * Every store answer then replaces the list's adapter with one built over the current product
 * details and redraws the days; a failed purchase redraws the days as well. billingManager lives
 * from onCreate to onDestroy, so reloadAccount and the list's buy buttons only work between the
 * two. The inventory fragment is added only on a fresh start, because a retained fragment outlives
 * recreation.
 */
package app.vpn;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * The store screen: the subscription products to buy (SkuAdapter), the remaining days of the current
 * subscription, restoring the store's purchases and redeeming a code.
 */
public class SubscriptionActivity extends EolBaseActivity {

    /** This screen's connection to the store; the product list's buttons buy through it. */
    PurchaseFlow billingManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentAndBanner(R.layout.activity_subscription, R.string.toggle_subscribe);
        ListView products = findViewById(R.id.subscription_products);
        // Until an adapter with entries is set, the no-products view is shown in place of the
        // list.
        products.setEmptyView(findViewById(R.id.subscription_no_products));
        findViewById(R.id.subscription_restore).setOnClickListener(new NativeClickListener(this));
        findViewById(R.id.subscription_redeem).setOnClickListener(view -> new RedeemDialog().handleEvent(this));
        // On recreation the retained fragment is already there, and adding it again would start a
        // second purchase query.
        if (savedInstanceState == null) {
            // checks the purchases of this account once: one in use already refreshes the days
            getSupportFragmentManager().beginTransaction().add(new SubscriptionFragment(), "SubscriptionFragment").commit();
        }
        // Must exist before reloadAccount, which reaches the client through the activity.
        billingManager = new PurchaseFlow();
        reloadAccount(this);
        // Shows the days the host knows now, before any store answer arrives.
        getRemainDays();
    }

    @Override
    public void onDestroy() {
        // Ends this screen's store connection before the activity itself goes.
        billingManager.dispose();
        super.onDestroy();
    }

    /** Days left of the current subscription, as the host state counts them; the screen shows them. */
    final int getRemainDays() {
        Host host = AppContext.appCore;
        // With no host there are no days to show, so this throws instead of returning a count.
        if (host == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        // getQuantityString picks the plural form by days and also formats days into it, so 1 gets
        // the singular form and 5 the plural one.
        int days = host.getState().getDaysLeft();
        ((TextView) findViewById(R.id.subscription_days)).setText(getResources().getQuantityString(R.plurals.reminder_days_left, days, days));
        return days;
    }

    /**
     * Asks the store again for the products (those of the product query the intent brings, else the
     * back end's product list) and for this account's purchases, which restores one not in use yet.
     */
    static void reloadAccount(SubscriptionActivity activity) {
        List<String> productIds = activity.billingManager.parseProductQueryResult(activity.getIntent());
        // A non-null list means the intent named products, which are queried directly; otherwise
        // fetchProducts takes the back end's list.
        if (productIds != null) {
            activity.billingManager.requestProductDetails(productIds);
        } else {
            activity.billingManager.fetchProducts();
        }
    }

    /**
     * Binds the billing client to this activity: purchases launch on top of it, and each store
     * answer rebuilds the product list and refreshes the remaining days.
     */
    final class PurchaseFlow extends BillingClient {
        PurchaseFlow() {
            super(SubscriptionActivity.this);
        }

        void launchPurchase(SkuDetails details) {
            launchPurchaseFlow(SubscriptionActivity.this, details);
        }

        @Override
        public void onPurchasesResult(BillingResult result, List<Purchase> purchases, List<SkuDetails> allDetails) {
            // super runs first, so the base client has handled this answer before the adapter is
            // rebuilt from getSkuDetailsList.
            super.onPurchasesResult(result, purchases, allDetails);
            ((ListView) findViewById(R.id.subscription_products)).setAdapter(new SkuAdapter(SubscriptionActivity.this, getSkuDetailsList()));
            getRemainDays();
        }

        @Override
        protected void onPurchaseFailed(BillingResult result, String sku) {
            // The days are redrawn after a failure too, so the screen matches the host state
            // whatever the store said.
            super.onPurchaseFailed(result, sku);
            getRemainDays();
        }
    }
}

package app.vpn;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.android.billingclient.api.BillingClientImpl;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest {

    @After
    public void emptyStore() {
        BillingClientImpl.storeProducts.clear();
        BillingClientImpl.ownedPurchases.clear();
    }

    private static SubscriptionActivity open(Intent intent) {
        SubscriptionActivity activity = Robolectric.buildActivity(SubscriptionActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static boolean subscribed() {
        return !BillingClient.getStoredProductId().isEmpty() || AppContext.appCore.getState().isStorePurchase();
    }

    @Test
    public void unpaidStoreOffersNothingAndNothingIsBought() {
        Application app = RuntimeEnvironment.getApplication();
        RenewalHelper.openRenewal(app);
        SubscriptionActivity activity = open(shadowOf(app).getNextStartedActivity());

        assertEquals(0, ((ListView) activity.findViewById(R.id.subscription_products)).getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.subscription_no_products).getVisibility());
        assertFalse(subscribed());
    }

    @Test
    public void onlyListedStoreProductIsOfferedAndItsPurchaseFlowDoesNotComplete() throws Exception {
        BillingClientImpl.storeProducts.add(new SkuDetails("{\"productId\":\"year\",\"type\":\"subs\",\"title\":\"Year\",\"price\":\"9\"}"));
        BillingClientImpl.storeProducts.add(new SkuDetails("{\"productId\":\"month\",\"type\":\"subs\",\"title\":\"Month\",\"price\":\"1\"}"));
        // the back end's product list as ProductQueryFragment hands it on names one of them
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubscriptionActivity.class)
                .putExtra("ProductQueryResult", "{\"product_list\":{\"year\":{}}}");
        SubscriptionActivity activity = open(intent);

        ListView products = activity.findViewById(R.id.subscription_products);
        assertEquals(1, products.getCount());
        Button buy = (Button) products.getAdapter().getView(0, null, products);
        assertEquals("Year\n9", buy.getText().toString());

        buy.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BillingClientImpl.ownedPurchases.isEmpty());
        assertFalse(subscribed());

        // the flow left without buying is over: the next buy reaches the store
        BillingClientImpl.nextPurchase = new Purchase("{\"productId\":\"year\",\"purchaseToken\":\"t\"}", "s");
        buy.performClick();
        assertEquals(1, BillingClientImpl.ownedPurchases.size());
    }
}

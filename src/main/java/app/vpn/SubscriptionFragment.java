/*
 * The fragment owns one InventoryQueryListener from onCreate until the query reports back through
 * getRemainDaysFeatureState or the fragment is destroyed, whichever comes first. Both paths clear
 * the reference, and only onDestroy disposes it, so a query that has finished is never disposed a
 * second time.
 */
package app.vpn;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * A fragment without a view on the subscription screen: when created it checks the store's
 * purchases of this account (InventoryQueryListener), which marks a purchase that is already in
 * use and refreshes the remaining days of the screen.
 */
public class SubscriptionFragment extends Fragment
{
    private InventoryQueryListener inventoryQuery;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Retained across recreation of the activity, so the running query is neither repeated nor
        // cut off.
        setRetainInstance(true);
        inventoryQuery = new InventoryQueryListener(this, requireContext());
        // Starts the query at once, with null for the product ids.
        inventoryQuery.requestProductDetails(null);
    }

    // Called by the inventory query once it is finished and has closed its store connection.
    final void getRemainDaysFeatureState()
    {
        inventoryQuery = null;
    }

    @Override
    public void onDestroy()
    {
        // Only a query that is still running is disposed; a finished one has already cleared the
        // field.
        if (inventoryQuery != null) {
            inventoryQuery.dispose();
            inventoryQuery = null;
        }
        super.onDestroy();
    }
}

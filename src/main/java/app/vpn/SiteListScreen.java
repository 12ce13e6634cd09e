/*
 * open starts this screen for a result; onCreate puts a SiteMapFragment in the content view, and
 * that fragment's selection callback ends the screen with the chosen id.
 */
package app.vpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

/**
 * The screen with all sites (map and list), opened from the site chooser. The chosen site id goes
 * back to the opening activity as the "SiteSelection" extra of request 171.
 */
public class SiteListScreen extends EolBaseActivity implements SiteMapFragment.OnSiteSelectedListener
{
    static void open(Activity activity) {
        activity.startActivityForResult(new Intent(activity, SiteListScreen.class), 171);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the map fragment itself, so adding it again
        // would stack a second one.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(android.R.id.content, new SiteMapFragment(), null);
            transaction.commit();
        }
    }

    @Override
    public final void onSiteIdSelected(String siteId) {
        // finish right after setResult hands the id to the caller's onActivityResult; leaving with
        // back gives RESULT_CANCELED and no extra.
        setResult(Activity.RESULT_OK, new Intent().putExtra("SiteSelection", siteId));
        finish();
    }
}

/*
 * Header placeholder screen: it only selects fragment_header_placeholder as its layout and leaves
 * building the view to BaseFragment2's onCreateView, whose result it returns unchanged.
 */
package app.vpn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telteno.freedome.vpn.security.privacy.android.R;

public class PlaceholderFragment extends BaseFragment2 {
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        layoutId = R.layout.fragment_header_placeholder;
        return super.onCreateView(layoutInflater, viewGroup, savedInstanceState);
    }
}

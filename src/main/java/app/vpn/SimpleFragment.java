/*
 * A fragment that only inflates a fixed layout into its container without attaching it, leaving
 * that to the fragment manager.
 */
package app.vpn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.fragment.app.Fragment;

public class SimpleFragment extends Fragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(2131558476, container, false);
  }
}

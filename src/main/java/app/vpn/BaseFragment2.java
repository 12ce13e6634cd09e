package app.vpn;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.fragment.app.Fragment;

/**
 * Extends the {@link Fragment} with visibility related
 * hooks and the possibility of one shot actions.
 */
public abstract class BaseFragment2 extends Fragment {

  /**
   * Reset in onDestroyView, so each view lifecycle gets exactly one true from claimOnce.
   */
  private boolean claimed = false;

  /**
   * Id of the layout inflated as this fragment's view.
   */
  public int layoutId;

  /**
   * Inflates the layout given by {@link #layoutId}.
   */
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // layoutId must be set before the view is created.
    return inflater.inflate(layoutId, container, /* attachToRoot => */ false);
  }

  /**
   * Resets the one shot flag.
   */
  @Override public void onDestroyView() {
    super.onDestroyView();
    claimed = false;
  }

  @Override public void setUserVisibleHint(boolean visible) {
    super.setUserVisibleHint(visible);

    // Hooks fire only while a view exists. Visibility changes before onCreateView or after
    // onDestroyView reach neither onShown nor onHidden.
    if (getView() != null) {
      if (visible) {
        onShown();
      } else {
        onHidden();
      }
    }
  }

  /**
   * Returns {@code true} only on the first call in a lifecycle.
   * Only once operations can take place here.
   */
  public final boolean claimOnce() {
    if (claimed) {
      return false;
    } else {
      claimed = true;
      return true;
    }
  }

  /**
   * Invoked when this fragment becomes visible. Override
   * this method to define an action that takes place then.
   */
  public void onShown() { }

  /**
   * Invoked when this fragment turns invisible. Override
   * this method to define an action that takes place then.
   */
  protected void onHidden() { }

  public interface ActionCallback {
    void onAction();
  }
}

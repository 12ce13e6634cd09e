package app.vpn;

import android.view.View;

/**
 * Forwards a click to the security fragment's refresh. The clicked view is not used.
 */
public final class SecurityRefreshClickListener implements View.OnClickListener {
  private Screens.SecurityFragment target;

  @Override
  public final void onClick(final View unusedView) {
    Screens.SecurityFragment.triggerRefresh(SecurityRefreshClickListener.this.target);
  }

  public SecurityRefreshClickListener(Screens.SecurityFragment fragment) {
    this.target = fragment;
  }
}

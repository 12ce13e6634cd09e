package app.vpn;

import android.view.View;

/**
 * Forwards a click to the security fragment's show action. The clicked view is not used.
 */
public final class SecurityShowClickListener implements View.OnClickListener {
  private Screens.SecurityFragment target;

  @Override
  public final void onClick(final View unusedView) {
    Screens.SecurityFragment.triggerShow(SecurityShowClickListener.this.target);
  }

  public SecurityShowClickListener(Screens.SecurityFragment fragment) {
    this.target = fragment;
  }
}

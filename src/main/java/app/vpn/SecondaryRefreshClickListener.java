package app.vpn;

import android.view.View;

/**
 * Forwards a click to the reminder fragment's secondary refresh. The clicked view is not used.
 */
public final class SecondaryRefreshClickListener implements View.OnClickListener {
  private Screens.ReminderFragment target;

  @Override
  public final void onClick(final View unusedView) {
    Screens.ReminderFragment.refreshSecondary(SecondaryRefreshClickListener.this.target);
  }

  public SecondaryRefreshClickListener(Screens.ReminderFragment fragment) {
    this.target = fragment;
  }
}

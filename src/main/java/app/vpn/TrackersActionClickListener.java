package app.vpn;

import android.view.View;

/**
 * Forwards a click to the trackers fragment's action handler. The clicked view is not used.
 */
public final class TrackersActionClickListener implements View.OnClickListener {
  private Screens.TrackersFragment target;

  @Override
  public final void onClick(final View unusedView) {
    Screens.TrackersFragment.onActionClicked(TrackersActionClickListener.this.target);
  }

  public TrackersActionClickListener(Screens.TrackersFragment fragment) {
    this.target = fragment;
  }
}

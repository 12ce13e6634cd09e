package app.vpn;

import android.view.View;

/**
 * Forwards a click to the trackers fragment's show-security action. The clicked view is not used.
 */
public final class TrackersActionClickListener implements View.OnClickListener {
  private NaggingPromptActivity.TrackersFragment target;

  @Override
  public final void onClick(final View unusedView) {
    NaggingPromptActivity.TrackersFragment.showSecurity(TrackersActionClickListener.this.target);
  }

  public TrackersActionClickListener(NaggingPromptActivity.TrackersFragment fragment) {
    this.target = fragment;
  }
}

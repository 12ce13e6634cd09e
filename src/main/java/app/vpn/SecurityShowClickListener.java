package app.vpn;

import android.view.View;

/**
 * Forwards a click to the security fragment's show-trackers action. The clicked view is not used.
 */
public final class SecurityShowClickListener implements View.OnClickListener {
  private NaggingPromptActivity.SecurityFragment target;

  @Override
  public final void onClick(final View unusedView) {
    NaggingPromptActivity.SecurityFragment.showTrackers(SecurityShowClickListener.this.target);
  }

  public SecurityShowClickListener(NaggingPromptActivity.SecurityFragment fragment) {
    this.target = fragment;
  }
}

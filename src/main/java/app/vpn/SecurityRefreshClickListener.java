package app.vpn;

import android.view.View;

/**
 * Forwards a click to the security fragment's dismiss action. The clicked view is not used.
 */
public final class SecurityRefreshClickListener implements View.OnClickListener {
  private NaggingPromptActivity.SecurityFragment target;

  @Override
  public final void onClick(final View unusedView) {
    NaggingPromptActivity.SecurityFragment.dismissPrompt(SecurityRefreshClickListener.this.target);
  }

  public SecurityRefreshClickListener(NaggingPromptActivity.SecurityFragment fragment) {
    this.target = fragment;
  }
}

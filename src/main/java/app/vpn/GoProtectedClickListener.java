/*
 * Each click passes the fragment captured at construction to the static SecurityFragment.login.
 */
package app.vpn;

import android.view.View;

/**
 * Forwards a click to the security fragment's login action. The clicked view is not used.
 */
public final class GoProtectedClickListener implements View.OnClickListener {
  /**
   * Not final, unlike the field in ConfirmClickListener, but only the constructor assigns it, so
   * it keeps the fragment it was given.
   */
  private NaggingPromptActivity.SecurityFragment target;

  @Override
  public final void onClick(final View unusedView) {
    NaggingPromptActivity.SecurityFragment.login(GoProtectedClickListener.this.target);
  }

  public GoProtectedClickListener(NaggingPromptActivity.SecurityFragment fragment) {
    this.target = fragment;
  }
}

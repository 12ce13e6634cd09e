/*
 * Holds one dialog, fixed at construction, and passes it to the static showAlert on every click.
 */
package app.vpn;

import android.view.View;

/**
 * Forwards a click to the operator dialog's help page. The clicked view is not used.
 */
public final class ConfirmClickListener implements View.OnClickListener {
  /**
   * Set only by the constructor; a null dialog is passed on to showAlert as it is.
   */
  private final RedeemDialog.OperatorDialog target;

  @Override
  public final void onClick(final View unusedView) {
    RedeemDialog.OperatorDialog.showAlert(target);
  }

  public ConfirmClickListener(RedeemDialog.OperatorDialog dialog) {
    this.target = dialog;
  }
}

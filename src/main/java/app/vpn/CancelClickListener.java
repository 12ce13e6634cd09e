/*
 * Keeps the operator dialog given at construction and, on each click, passes it to the static
 * RedeemDialog.OperatorDialog.dismissDialog. Repeated clicks call that method again each time.
 */
package app.vpn;

import android.view.View;

/**
 * Forwards a click to the operator dialog's dismiss action. The clicked view is not used.
 */
public final class CancelClickListener implements View.OnClickListener {
  private final RedeemDialog.OperatorDialog target;

  @Override
  public final void onClick(final View unusedView) {
    RedeemDialog.OperatorDialog.dismissDialog(target);
  }

  public CancelClickListener(RedeemDialog.OperatorDialog dialog) {
    this.target = dialog;
  }
}

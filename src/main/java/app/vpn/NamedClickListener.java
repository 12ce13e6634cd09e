/*
 * Holds a dialog and an operator id fixed at construction and passes both to the static
 * RedeemDialog.OperatorDialog.showAlert on every click. Each instance therefore always reports the
 * same operator, however often it is clicked.
 */
package app.vpn;

import android.view.View;

/**
 * Forwards a click to the operator dialog's action that opens the login screen for the operator.
 * The clicked view is not used.
 */
public final class NamedClickListener implements View.OnClickListener {
  private final RedeemDialog.OperatorDialog target;
  private final String operatorId;

  @Override
  public final void onClick(final View unusedView) {
    RedeemDialog.OperatorDialog.showAlert(target, operatorId);
  }

  public NamedClickListener(RedeemDialog.OperatorDialog dialog, String operatorId) {
    this.target = dialog;
    this.operatorId = operatorId;
  }
}

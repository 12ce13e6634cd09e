/*
 * Dialog that holds the login fragment and sends the back key to LoginFragment.onBackClicked.
 * super.onBackPressed is never called, so whether the dialog closes depends entirely on the
 * fragment.
 */
package app.vpn;

import android.app.Dialog;
import android.content.Context;

/**
 * Dialog of the login screen. The back key goes to the login fragment's own back handling instead
 * of closing the dialog.
 */
final class BackAwareDialog extends Dialog {
    private final LoginActivity.LoginFragment fragment;

    BackAwareDialog(LoginActivity.LoginFragment fragment, Context context, int themeResId) {
        super(context, themeResId);
        this.fragment = fragment;
    }

    @Override
    public void onBackPressed() {
        LoginActivity.LoginFragment.onBackClicked(fragment);
    }
}

/*
 * Builds a themed confirmation dialog from a layout. When z is true, two of its text views get
 * alternate strings. One button only dismisses the dialog. The other passes the message and the
 * dialog to ConfirmDialogs$2, which carries out the action and then dismisses.
 */
package app.vpn;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;

public final class ConfirmDialogs {
    public static Dialog createDialog(Context context, final String message, boolean z) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, 2131886451));
        View inflate = View.inflate(context, 2131558509, null);
        if (z) {
            ((TextView) inflate.findViewById(2131362396)).setText(2131822044);
            ((TextView) inflate.findViewById(2131362172)).setText(2131822043);
        }
        builder.setView(inflate);
        // The dialog is created before the listeners are attached, so both click handlers can
        // capture the same instance and close it.
        final Dialog create = builder.create();
        inflate.findViewById(2131361917).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                create.dismiss();
            }
        });
        inflate.findViewById(2131361918).setOnClickListener(new ConfirmDialogs$2(message, create));
        return create;
    }
}

package app.vpn;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Utility class to bind necessary fields for mail.
 *
 */
public final class EmailIntent {

    /**
     * The log file is attached through LogFileProvider, so receiving apps get a content URI
     * instead of a file path.
     */
    public EmailIntent(Context context, String recipient, String subject, String message) {
        intent = new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_EMAIL, new String[] {recipient})
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, message)
                .putExtra(Intent.EXTRA_STREAM, LogFileProvider.uriFor(context, 1));
    }

    /**
     * Displays a picker for activities that can process mail.
     *
     * @param activity Activity to base on
     * @param title Title of picker dialog
     */
    public void showChooser(Activity activity, String title) {
        // The selector is set on a copy, so the shared intent field is not changed by each call.
        final Intent send = new Intent(intent);

        // Use a "mailto:" selector so that the picker offers mail apps.
        final String data = "mailto:" + send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0];
        final Intent selectorIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(data));

        send.setSelector(selectorIntent);
        final Intent chooser = new Intent(Intent.ACTION_PICK_ACTIVITY);
        chooser.putExtra(Intent.EXTRA_INTENT, send);
        chooser.putExtra(Intent.EXTRA_TITLE, title);
        try {
            // The picker returns the chosen activity with request code 1; if no activity can
            // handle it, nothing is shown.
            activity.startActivityForResult(chooser, 1);
        } catch (ActivityNotFoundException error) {
            // there was no valid activity to display for this intent
        }
    }

    public final Intent intent;
}

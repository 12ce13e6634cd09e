/*
 * Opens another app with an invitation text, using one of three intents. The first is a SEND
 * intent pinned to one package, the second a VIEW of a tweet-composing web URL, and the third a
 * mailto SENDTO shown through a chooser. Only the first catches ActivityNotFoundException; the
 * other two let it reach the caller.
 */
package app.vpn;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Hands an invitation text to the app that shares it.
 */
final class Messenger {
    private Messenger() {
    }

    /**
     * Without the Facebook app, missingAppMessage is shown instead.
     */
    static void shareToFacebook(Activity activity, String missingAppMessage, String title, String body) {
        // setPackage restricts the SEND to that single package. If that package is missing,
        // startActivity throws ActivityNotFoundException instead of offering other apps.
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .setPackage("com.facebook.katana")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, body);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, missingAppMessage, Toast.LENGTH_LONG).show();
        }
    }

    static void shareToTwitter(Context context, String body) {
        // Uri.encode percent-escapes the text so that it stays within the text parameter; "a b&c"
        // becomes a%20b%26c. FLAG_ACTIVITY_NEW_TASK is needed because context may not be an
        // Activity.
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://twitter.com/intent/tweet?text=" + Uri.encode(body)))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    static void shareByEmail(Context context, String subject, String body) {
        // SENDTO with a bare mailto: URI limits the choice to email apps. Subject and text travel
        // as extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, body);
        // The chooser is titled with the subject. NEW_TASK goes on the chooser intent because that
        // is the intent started from a context that may not be an Activity.
        context.startActivity(Intent.createChooser(intent, subject).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}

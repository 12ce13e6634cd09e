/*
 * Closes a NaggingActivity when its own finish broadcast arrives. Each NaggingActivity builds one
 * receiver that holds a reference to itself. The activity registers that receiver with
 * LocalBroadcastManager for finishAction in onCreate and unregisters it in onDestroy, and
 * finishAll sends the broadcast.
 */
package com.telteno.freedome.vpn.security.privacy.android.subscription;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.vpn.AppLog;

final class FinishReceiver extends BroadcastReceiver
{
    /**
     * Subtracted from every character after the shift is added; char arithmetic wraps at 16 bits.
     */
    private static int offset = 40;
    private NaggingActivity activity;
    
    FinishReceiver(final NaggingActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onReceive(final Context context, final Intent intent) {
        if (NaggingActivity.finishAction.equals(intent.getAction())) {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                // Closes only when finish_all is true or a reminder-day key is present, so a
                // finishAll(context, false) broadcast, which carries neither, closes nothing here.
                if (extras.getBoolean("finish_all") || extras.containsKey("EXTRA_REMINDER_DAY")) {
                    final String tag = decode(15, true, 3, 142, new char[]{}).intern();
                    if (AppLog.sink != null) {
                        AppLog.sink.log(3, tag, "finishing for hide request");
                    }
                    this.activity.finish();
                }
            }
        }
    }
    
    // Shifts, rotates and optionally reverses the encoded characters.
    private static String decode(final int length, final boolean reverse, final int rotation, final int shift, final char[] encoded) {
        // An empty input returns before any indexing, so length is never checked against it.
        if (encoded.length == 0) return "";
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            chars[index] = (char)(encoded[index] + shift);
            chars[index] -= offset;
        }
        // Rotates left by rotation: with length 5 and rotation 2, abcde becomes cdeab.
        if (rotation > 0) {
            final char[] copy = new char[length];
            System.arraycopy(chars, 0, copy, 0, length);
            final int split = length - rotation;
            System.arraycopy(copy, 0, chars, split, rotation);
            System.arraycopy(copy, rotation, chars, 0, split);
        }
        if (reverse) {
            final char[] reversed = new char[length];
            for (int index = 0; index < length; index++) {
                reversed[index] = chars[length - index - 1];
            }
            chars = reversed;
        }
        return new String(chars);
    }
}

/*
 * Receives the delete intents that NotificationHelper attaches to notifications, first passing
 * each one to NotificationGroup.handleCleared so group bookkeeping stays current. It then treats
 * the intent action as a class name and calls that class's static onNotificationCleared(Bundle)
 * with the intent extras, on the main thread. Reflection failures other than a missing method, and
 * exceptions thrown by the callback, are logged as stack traces to AppLog.sink when a sink is set.
 * Each log tag comes from one of two private decoding helpers, and the static initializer sets
 * shiftKey before either can run.
 */
package app.vpn;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.preference.PreferenceScreen;

import java.lang.reflect.Method;

/**
 * Listens to cleared notifications to call the callback specified by the caller
 */
public class NotificationClearedService extends IntentService
{
    // keys used to decode the log tags
    private static int shiftKey;
    /**
     * XORed with a second constant inside decodeKeyed to form the mask applied to every
     * transformed character.
     */
    private static long tagKey = 7284575477860479823L;

    /**
     * onHandleIntent runs on the IntentService worker thread, so the callback is posted through
     * this main-looper handler to run on the UI thread.
     */
    private final Handler mainHandler = new Handler( Looper.getMainLooper() );

    static {
        // Runs once at class load, so shiftKey is set before decodeShifted can read it.
        initShiftKey();
    }

    public NotificationClearedService()
    {
        // IntentService uses this name for its worker thread.
        super( NotificationClearedService.class.getName() );
    }

    @Override
    protected void onHandleIntent( final Intent intent )
    {
        // A null intent has neither an action nor group extras, so there is nothing to do.
        if ( null == intent ) {
            return;
        }

        // notifyWithPendingIntent sets the action to a class name. Delete intents built from a
        // null intent, such as the group summary's, carry no action.
        final String callbackName = intent.getAction();

        // always handle notifications cleared to cancel the summary if
        // the last child has been cleared
        NotificationHelper.NotificationGroup.handleCleared( intent );

        // Intents without an action stop here, after the group bookkeeping.
        if ( TextUtils.isEmpty( callbackName ) ) {
            return;
        }

        try {
            // An unknown class makes Class.forName throw ClassNotFoundException, which is logged
            // by the general catch below.
            final Class<?> callbackClass = Class.forName( callbackName );
            // getMethod finds public methods only, inherited ones included. A class without the
            // method takes the silent NoSuchMethodException branch.
            final Method method = callbackClass.getMethod( "onNotificationCleared", Bundle.class );
            final Bundle extras = intent.getExtras();

            mainHandler.post( new Runnable() {
                @Override
                public final void run()
                {
                    try {
                        // The receiver is null, so the method must be static. An instance method
                        // makes invoke throw, and that exception is logged below.
                        method.invoke( null, extras );
                    } catch ( Exception e ) {
                        Object[] result = new Object[1];
                        decodeKeyed( new char[] {}, ( KeyEvent.getMaxKeyCode() >> 16 ) + 30529, result );
                        String tag = ( (String) result[0] ).intern();
                        String stackTrace = Log.getStackTraceString( e );
                        AppLog.LogSink logger = AppLog.sink;
                        if ( logger != null ) {
                            logger.log( 5, tag, stackTrace );
                        }
                    }
                }
            } );
        } catch ( NoSuchMethodException e ) {
            // ignore: the callback class has no onNotificationCleared method
        } catch ( Exception e ) {
            Object[] result = new Object[1];
            decodeShifted( true, new char[] {}, getApplicationInfo().targetSdkVersion + 243,
                    MotionEvent.axisFromString( "" ) + 3, getPackageName().codePointAt( 14 ) - 76, result );
            String tag = ( (String) result[0] ).intern();
            String stackTrace = Log.getStackTraceString( e );
            AppLog.LogSink logger = AppLog.sink;
            if ( logger != null ) {
                logger.log( 5, tag, stackTrace );
            }
        }
    }

    // Decodes an encoded string with the long key into out[0]
    private static void decodeKeyed( char[] encoded, int seed, Object[] out )
    {
        // The first loop computes one long per input character: a transform driven by the shared
        // state object, XORed with the key mask.
        KeyedCipherState state = new KeyedCipherState();
        state.seed = seed;
        int length = encoded.length;
        long[] values = new long[length];
        state.position = 0;
        while ( state.position < encoded.length ) {
            values[state.position] = KeyedCipher.transform( encoded[state.position], state, state ) ^ ( tagKey ^ 0xafa20f2fd15dcc84L );
            DecoderForms.M( state, state );
        }
        // The second pass narrows each long to a char, keeping only its low 16 bits.
        char[] chars = new char[length];
        state.position = 0;
        while ( state.position < encoded.length ) {
            chars[state.position] = (char) (int) values[state.position];
            DecoderForms.M( state, state );
        }
        out[0] = new String( chars );
    }

    // Decodes an encoded string by offset, rotation and optional reversal into out[0]
    private static void decodeShifted( boolean reverse, char[] encoded, int offset, int shift, int length, Object[] out )
    {
        // Empty input returns at once, before the length argument is used.
        if ( encoded.length == 0 ) { out[0] = ""; return; }
        ShiftCipherState state = new ShiftCipherState();
        // The output size comes from the length argument, not from encoded.length, and the loop
        // indexes encoded up to that length.
        char[] chars = new char[length];
        state.position = 0;
        while ( state.position < length ) {
            state.current = encoded[state.position];
            // Each character is first shifted by offset, then passed with shiftKey through
            // DecoderForms.q.
            chars[state.position] = (char) ( state.current + offset );
            int position = state.position;
            chars[position] = DecoderForms.q( chars[position], shiftKey );
            ShiftCipher.advance( state, state );
        }
        // Rotates the characters left by shift, which must not exceed length. For example, length
        // 5, shift 2 and "abcde" give "cdeab".
        if ( shift > 0 ) {
            state.shift = shift;
            char[] copy = new char[length];
            System.arraycopy( chars, 0, copy, 0, length );
            System.arraycopy( copy, 0, chars, length - state.shift, state.shift );
            System.arraycopy( copy, state.shift, chars, 0, length - state.shift );
        }
        // Reversal runs after the rotation, so the example above ends as "baedc".
        if ( reverse ) {
            char[] reversed = new char[length];
            state.position = 0;
            while ( state.position < length ) {
                reversed[state.position] = chars[length - state.position - 1];
                ShiftCipher.advance( state, state );
            }
            chars = reversed;
        }
        out[0] = new String( chars );
    }

    static void initShiftKey()
    {
        // Key read by decodeShifted on every character.
        shiftKey = 1434181220;
    }

}

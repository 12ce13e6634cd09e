/*
 * Gives Robolectric a host implementation of one native AndroidCharacter method, using ICU's
 * mirror lookup.
 */
package app.vpn;

import android.icu.lang.UCharacter;
import android.text.AndroidCharacter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's half of AndroidCharacter.getMirror, a native method that Robolectric leaves
 * returning 0: the Unicode mirror of a character ('0' stays '0'), as Android gives it.
 */
@Implements(AndroidCharacter.class)
public class ShadowAndroidCharacter {

    @Implementation
    protected static char getMirror(char ch) {
        // UCharacter works on int code points, so the result is narrowed back to char; for
        // example, '(' gives ')', and a character with no mirror comes back unchanged.
        return (char) UCharacter.getMirror(ch);
    }
}

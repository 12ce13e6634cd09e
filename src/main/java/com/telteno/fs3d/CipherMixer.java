/*
 * One empty static mix overload for CipherState, so calling it changes nothing.
 */
package com.telteno.fs3d;

import app.vpn.CipherState;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class CipherMixer {
    public static void mix(CipherState a, int b, char c) { }
}

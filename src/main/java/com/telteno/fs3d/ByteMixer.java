/*
 * Static overloads named mix, plus one mixRound, each take an app.vpn state object, an int and a
 * char. Every body is empty, so a call returns at once and changes nothing.
 */
package com.telteno.fs3d;

import app.vpn.CipherState;
import app.vpn.CipherState3;
import app.vpn.MixState;
import app.vpn.CipterState;

// Helpers of the hidden-string routines in their smallest compilable form. They decode nothing.
public final class ByteMixer {
    public static void mix(CipherState a, int b, char c) { }
    public static void mix(CipherState3 a, int b, char c) { }
    public static void mix(MixState a, int b, char c) { }
    public static void mixRound(CipherState3 a, int b, char c) { }
    public static void mix(CipterState a, int b, char c) { }
}

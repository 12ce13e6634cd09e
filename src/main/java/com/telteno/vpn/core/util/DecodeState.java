/*
 * Holds one static lock object and one static int, shared package-wide.
 */
package com.telteno.vpn.core.util;

// State of SysUtil's string routine: the lock it holds and the loop counter it shares. It decodes nothing.
final class DecodeState {
    static final Object lock = new Object();
    static int index;
}

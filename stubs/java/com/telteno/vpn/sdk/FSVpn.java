package com.telteno.vpn.sdk;

import android.os.Parcelable;

/**
 * Stand-in for the VPN SDK module's FSVpn facade, which is not in this tree. It holds only the
 * members the app's code uses: the client message type that MessageOfTheDay and
 * DeprecationMessage implement, and the error codes that OpenVpnService reports.
 */
public final class FSVpn {
    private FSVpn() {
    }

    /** A message from the server that the app shows to the user. */
    public interface ClientMessage extends Parcelable {
        String getTitle();

        String getMessage();

        String getReasonUrlText();

        String getReasonUrl();

        void onShown();

        boolean isUpgradeRequired();
    }

    public static final class Errors {
        private Errors() {
        }

        /** Error codes passed to the state manager and to ConnectCallback.setState. */
        public static final class Code {
            public static final int CONSENT_FAILED = 1;
            public static final int CANNOT_CREATE_INTERFACE = 2;

            private Code() {
            }
        }
    }
}

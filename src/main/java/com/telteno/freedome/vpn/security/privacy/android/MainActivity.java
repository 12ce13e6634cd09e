package com.telteno.freedome.vpn.security.privacy.android;

import app.vpn.EolBaseActivity;

/** The launcher and main screen. */
public class MainActivity extends EolBaseActivity {
}

/*
 * Decides, from the permission group named in the launching intent, whether to show a dialog about
 * removing the location permission or to close at once. On API 31 and later, onCreate asks the
 * PackageManager for the group of ACCESS_FINE_LOCATION on the main executor. It shows
 * LocationPermissionDialog only if that group equals the requested one; every other path finishes
 * the activity. The dialog finishes its host activity when it is destroyed, so closing the dialog
 * also closes the screen.
 */
package com.telteno.freedome.vpn.security.privacy.android.settings;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.telteno.freedome.vpn.security.privacy.android.R;

import java.util.function.Consumer;

import app.vpn.MessageDialog;
import app.vpn.OrientationLockActivity;

public class LocationRationaleActivity extends OrientationLockActivity {

    public static class LocationPermissionDialog extends MessageDialog {
        public LocationPermissionDialog() {
            setTitle(R.string.remove_location_permission_dialog_title, new Object[0]);
            setMessage(R.string.remove_location_permission_dialog_message, new Object[0]);
            useSingleButton();
            setButton1(R.string.remove_location_permission_dialog_remove_button, 2131886259);
        }

        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            // The upgrade message replaces the default one only when both the device and the app's
            // target SDK are 31 or higher.
            if (Build.VERSION.SDK_INT >= 31 && requireContext().getApplicationInfo().targetSdkVersion >= 31) {
                setMessage(R.string.remove_location_permission_dialog_message_upgrade, new Object[0]);
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            requireActivity().finish();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.dummy_activity);
        final String stringExtra = getIntent().getStringExtra("android.intent.extra.PERMISSION_GROUP_NAME");
        if (!TextUtils.isEmpty(stringExtra) && Build.VERSION.SDK_INT >= 31) {
            final LocationRationaleActivity activity = this;
            getPackageManager().getGroupOfPlatformPermission("android.permission.ACCESS_FINE_LOCATION", getMainExecutor(), new Consumer() {
                @Override
                public final void accept(Object obj) {
                    String str = (String) obj;
                    if (TextUtils.equals(stringExtra, str)) {
                        new LocationPermissionDialog().showFragment(activity, LocationPermissionDialog.class.getName(), false);
                        return;
                    }
                    activity.finish();
                }
            });
            // Returning here keeps the activity open until the asynchronous callback either shows
            // the dialog or finishes the activity.
            return;
        }
        finish();
    }
}

/*
 * The activity makes sure fine location is granted and location services are on (Android Q and
 * later), and lets the user choose which Wi-Fi networks, held as profile ids, stay in the core's
 * checked set. Control runs from onCreate to onStart, which registers the Wi-Fi receiver and calls
 * checkLocationPermission. That either requests the permission or shows the rationale dialog, and
 * onRequestPermissionsResult handles the answer. AppOps changes and Wi-Fi broadcasts feed
 * updateStatus and selectEntry. In the transparent mode the content stays hidden, and the activity
 * finishes as soon as the permission is found granted.
 */
package app.vpn;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.ListPreference;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public class LocationPermissionActivity extends EolBaseActivity implements AppOpsManager.OnOpChangedListener {

    private View contentView;
    private ViewGroup listContainer;
    private TextView titleText;
    private TextView summaryText;
    private CheckedTextView useCheckBox;
    private FrameLayout actionLayout;
    private ArrayAdapter<String> listAdapter;
    /**
     * Parallel to entries: labels.get(i) is the shown text for entries.get(i). addEntry and
     * selectEntry always change both lists at the same index so the adapter rows line up.
     */
    private final ArrayList<String> labels = new ArrayList<>();
    final ArrayList<Events.ProfileId> entries = new ArrayList<>();
    /**
     * Replaced in onCreate by the core's profile ids. Every real change is written back through
     * core.setProfiles, and EntryAdapter reads it to tick rows.
     */
    Set<Events.ProfileId> checkedEntries = new HashSet<>();
    ListView listView;
    View emptyView;
    /**
     * The network currently shown in the action row. It is kept out of the list rows while
     * selected and put back at the top when another network replaces it.
     */
    private Events.ProfileId selectedEntry;
    /**
     * True from a requestPermissions call until onRequestPermissionsResult. It stops
     * checkLocationPermission from issuing a second request and keeps the list hidden in
     * updateStatus.
     */
    private boolean requestPending;
    private AppOpsManager appOpsManager;
    private AlertDialog rationaleDialog;
    /**
     * True only when both the device and the app's target SDK are S or later. It picks the title
     * text in onCreate, updateStatus and the rationale dialog.
     */
    private boolean needsSettingsIntent;
    /**
     * Set only by setEntryChecked when the set really changed; onDestroy logs an analytics event
     * if it is set.
     */
    private boolean changed;

    /**
     * onOpChanged posts through this handler so updateStatus runs on the thread that created the
     * activity, not on whichever thread delivers the AppOps callback.
     */
    private final Handler handler = new Handler();
    /**
     * Lives from onStart to onStop. On each network state change it reselects the stored profile
     * id, so the action row follows the current Wi-Fi network.
     */
    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                Events.ProfileId id = Events.ProfileId.fromStored();
                selectEntry(id);
            }
        }
    };

    /**
     * Does nothing below Q. The transparent action makes onCreate hide the content and banner, so
     * only the permission flow is visible.
     */
    public static void launch(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent intent = new Intent(context, LocationPermissionActivity.class);
            intent.setAction(".transparent");
            context.startActivity(intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();

        setContentView(R.layout.activity_location_permission);
        getBannerView().titleView.setText(R.string.app_name);

        contentView = findViewById(R.id.eol_scroll_view);
        listContainer = (ViewGroup) findViewById(R.id.container);
        titleText = (TextView) findViewById(R.id.title_text);
        summaryText = (TextView) findViewById(R.id.summary_text);
        useCheckBox = (CheckedTextView) findViewById(R.id.use_checkbox);
        actionLayout = (FrameLayout) findViewById(R.id.action_layout);
        listView = (ListView) findViewById(R.id.list_view);
        emptyView = findViewById(R.id.empty_view);
        needsSettingsIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.S;
        if (needsSettingsIntent) {
            titleText.setText(R.string.must_allow_location_settings_title);
        }

        // When the Wi-Fi warning is not needed, the second warning text is replaced by the
        // location services disclosure.
        if (!VpnHelper.shouldShowWifiWarning(this)) {
            TextView warning2 = (TextView) findViewById(R.id.warning_text2);
            warning2.setText(R.string.system_location_services_disclosure);
        }

        // Transparent launch keeps content and banner gone. Any other action reveals them at once
        // through isReady.
        if (".transparent".equals(action)) {
            contentView.setVisibility(View.GONE);
            getBannerView().setVisibility(View.GONE);
        } else {
            isReady();
        }

        // The adapter wraps labels directly, so rows added to labels appear after
        // notifyDataSetChanged.
        listAdapter = new EntryAdapter(this, this, labels);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses the list's checked state for the clicked row as the new wanted state;
                // setEntryChecked ignores it when the set already agrees.
                setEntryChecked(entries.get(position), listView.isItemChecked(position));
            }
        });

        actionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only acts while a current network is shown and its checkbox is enabled;
                // selectEntry disables it for open networks.
                if (selectedEntry != null && useCheckBox.isEnabled()) {
                    useCheckBox.toggle();
                    setEntryChecked(selectedEntry, useCheckBox.isChecked());
                }
            }
        });

        Events core = AppContext.appCore;
        if (core == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        // Each stored id becomes a row through addEntry, which drops null, duplicate, open and
        // empty-label ids.
        checkedEntries = core.getProfileIds();
        for (Events.ProfileId entry : checkedEntries) {
            addEntry(entry, false);
        }

        listAdapter.notifyDataSetChanged();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ((Button)findViewById(R.id.button_error)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = v.getContext();

                    // if fine location is not granted, direct to app details
                    if (!Network2.hasFineLocation(context)) {
                        Intent intent = new Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.getPackageName(), null));
                        startActivityForResult(intent, 1122);
                        return;
                    }

                    // if location service is not enabled, direct to location settings
                    if (!Network2.isLocationEnabled(context)) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, 1122);
                        return;
                    }

                    listContainer.setVisibility(View.GONE);
                }
            });

            // Built once here; it is non-null only on Q and later. Every other use of
            // rationaleDialog sits behind the same version check or after updateStatus's early
            // return below Q.
            rationaleDialog = onClearClicked();

            // Watches foreground changes of the fine location op. The callback is filtered to this
            // package in onOpChanged, and watching stops in onDestroy.
            appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            appOpsManager.startWatchingMode(AppOpsManager.OPSTR_FINE_LOCATION, null,
                    AppOpsManager.WATCH_FOREGROUND_CHANGES, this);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String action = intent.getAction();

        // A reused instance opened without the transparent action reveals its content, then the
        // permission state is checked again.
        if (!".transparent".equals(action)) {
            isReady();
        }

        checkLocationPermission();
    }

    /**
     * Hidden content marks the transparent mode; the permission paths use it to choose between
     * finishing and updating the screen.
     */
    private boolean isContentHidden() {
        return (findViewById(R.id.eol_scroll_view).getVisibility() != View.VISIBLE);
    }

    private void isReady() {
        findViewById(R.id.eol_scroll_view).setVisibility(View.VISIBLE);
        getBannerView().setVisibility(View.VISIBLE);
        // Gives the window the content's background, replacing the background used while the
        // activity was hidden.
        getWindow().setBackgroundDrawable(contentView.getBackground());
    }

    private void setEntryChecked(Events.ProfileId entry, boolean checked) {
        // add and remove return false when the set is unchanged. So checking an id that is already
        // present, or unchecking one that is absent, returns here without marking changed or
        // writing to the core.
        if (checked ? !checkedEntries.add(entry) : !checkedEntries.remove(entry)) {
            return;
        }

        changed = true;
        Events core = AppContext.appCore;
        if (core == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        core.setProfiles(checkedEntries);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Same version check as the place where appOpsManager was assigned, so it is never null
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            appOpsManager.stopWatchingMode(this);
        }

        // The event name is built by decodeString from the 24-entry bit array. params gives offset
        // 19, count 24, no shift and no rotation, and the result is logged.
        if (changed) {
            byte[] bits = {1, 0, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 0, 0, 1, 0, 1, 1, 1, 0, 1, 0};
            int[] params = {19, 24, 0, 0};
            Object[] out = new Object[1];
            decodeString(bits, true, params, out);
            AnalyticsCore.logEvent(((String) out[0]).intern());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        checkLocationPermission();
    }

    /**
     * Without fine location and with no request pending, the system dialog is asked for directly
     * only when no rationale is due and the settings key exists. The key is written when the
     * rationale dialog is dismissed. Otherwise the rationale is shown first. On a first run, for
     * example, the key is absent, so the dialog appears, and the next check requests. With the
     * permission held, the dialog is closed and the transparent mode finishes.
     */
    private void checkLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!Network2.hasFineLocation(this)) {
                if (!requestPending) {
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                            && AppController.getSettings().contains("LocationPermissionRequested")) {
                        requestPermissions(Network2.LOCATION_PERMISSIONS, 1122);
                        requestPending = true;
                    } else {
                        // shows the rationale dialog
                        showRationale();
                    }
                }
            } else {
                rationaleDialog.dismiss();
                if (isContentHidden()) {
                    finish();
                }
            }
        }

        updateStatus();
    }

    @Override
    public void onStop() {
        super.onStop();

        unregisterReceiver(wifiReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The request has returned, so checkLocationPermission may ask again later and
        // updateStatus may show the list.
        requestPending = false;

        // On denial the rationale is shown again if the system still allows it. If not, a hidden
        // activity reveals its content so the error screen shows instead of an empty window.
        if (!Network2.hasFineLocation(this)) {
            // selected DENY option
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                // shows the rationale dialog
                showRationale();
            } else {
                if (isContentHidden()) {
                    isReady();
                }
            }
        } else {
            // selected ALLOW option
            if (isContentHidden()) {
                finish();
            }
        }

        updateStatus();
    }

    @Override
    public void onOpChanged(String op, String packageName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Only changes for this package refresh the screen.
            if (TextUtils.equals(packageName, getPackageName())) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateStatus();
                    }
                });
            }
        }
    }

    private void updateStatus() {
        // Below Q there is no permission to check: the screen always shows the summary and the
        // current network.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            summaryText.setVisibility(View.VISIBLE);
            listContainer.setVisibility(View.GONE);
            selectEntry(Events.ProfileId.fromStored());
            return;
        }

        boolean serviceEnabled = Network2.isLocationEnabled(this);
        boolean permissionAllowed = Network2.hasFineLocation(this);

        // With service and permission both fine, the list is hidden and the stored id chosen,
        // which fills the action row.
        if (serviceEnabled && permissionAllowed) {
            summaryText.setVisibility(View.VISIBLE);
            listContainer.setVisibility(View.GONE);
            selectEntry(Events.ProfileId.fromStored());
            return;
        }

        summaryText.setVisibility(View.GONE);
        actionLayout.setVisibility(View.GONE);
        // The list stays hidden while a request is in flight or the rationale dialog is up, so it
        // does not show behind them.
        listContainer.setVisibility(requestPending || rationaleDialog.isShowing() ? View.GONE : View.VISIBLE);
        // Example: service on, permission off, needsSettingsIntent false gives
        // must_allow_location_settings. With the service off the enable-service text wins whatever
        // the permission state.
        titleText.setText(!serviceEnabled
                ? R.string.must_enable_location_service
                : !needsSettingsIntent
                ? R.string.must_allow_location_settings
                : R.string.must_allow_location_settings_title);
    }

    /**
     * Returns null below Q. The positive button hides the list and starts a request. Cancel, by
     * button or back, finishes a hidden activity or refreshes a visible one. Any dismissal stores
     * the current time under the key that checkLocationPermission tests only for presence.
     */
    private AlertDialog onClearClicked() {
        AlertDialog dialog = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this,
                    R.style.Theme_Dialog_Alert);
            builder.setTitle(R.string.app_name);
            builder.setMessage(needsSettingsIntent
                            ? R.string.must_allow_location_settings_title
                            : R.string.must_allow_location_settings);
            builder.setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {
                            listContainer.setVisibility(View.GONE);
                            requestPermissions(Network2.LOCATION_PERMISSIONS, 1122);
                            requestPending = true;
                        }
                    });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (isContentHidden()) {
                        finish();
                    } else {
                        updateStatus();
                    }
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    AppController.getSettingsEditor().putLong("LocationPermissionRequested",
                            TimeUtil.now()).apply();
                }
            });

            dialog = builder.create();
            // A touch outside cannot close the dialog, so it closes only through its buttons, back
            // or an explicit dismiss.
            dialog.setCanceledOnTouchOutside(false);
        }

        return dialog;
    }

    private void showRationale() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Guards against a second show while a request result or state check repeats.
            if (!rationaleDialog.isShowing()) {
                rationaleDialog.show();
            }
        }
    }

    /**
     * Ignores null, already listed, open-network and empty-label ids. addFirst puts the row at
     * index 0 in both lists, otherwise at the end.
     */
    private void addEntry(Events.ProfileId entry, boolean addFirst) {
        if (entry == null || entries.contains(entry)) {
            return;
        }
        if (WifiNetInfo.isOpenSsid(entry.value)) {
            return;
        }
        String label = WifiNetInfo.unquoteSsid(entry.value);
        if (label.isEmpty()) {
            return;
        }
        if (!addFirst) {
            labels.add(label);
            entries.add(entry);
        } else {
            labels.add(0, label);
            entries.add(0, entry);
        }
    }

    private void selectEntry(Events.ProfileId entry) {
        // Same id as now shown, including null after null, changes nothing.
        if (Objects.equals(entry, selectedEntry)) {
            return;
        }
        if (entry != null) {
            // The new current network leaves the list because it is shown in the action row
            // instead.
            int index = entries.indexOf(entry);
            if (index >= 0) {
                labels.remove(index);
                entries.remove(index);
                listAdapter.notifyDataSetChanged();
            }
        }
        // The previous network returns to the top of the list only if it was checked. Example: A
        // shown and checked, B at index 2: B is removed, A is inserted at 0, and B fills the
        // action row.
        if (selectedEntry != null && useCheckBox.isChecked()) {
            addEntry(selectedEntry, true);
            listAdapter.notifyDataSetChanged();
        }

        String text = entry != null
                ? WifiNetInfo.unquoteSsid(entry.value)
                : null;
        // No network, or one whose unquoted label is empty, clears the selection and hides the
        // action row.
        if (entry == null || TextUtils.isEmpty(text)) {
            selectedEntry = null;
            summaryText.setText(R.string.no_wifi_network);
            actionLayout.setVisibility(View.GONE);
            return;
        }
        // Open networks get a suffix and a disabled checkbox, so they can never be added to the
        // checked set from here.
        if (WifiNetInfo.isOpenSsid(entry.value)) {
            text += String.format(Locale.US, " (%s)",
                    getString(R.string.open_network));
            useCheckBox.setEnabled(false);
        } else {
            useCheckBox.setEnabled(true);
        }

        selectedEntry = entry;
        listContainer.setVisibility(View.GONE);
        actionLayout.setVisibility(View.VISIBLE);
        useCheckBox.setText(text);
        useCheckBox.setChecked(checkedEntries.contains(entry));
        summaryText.setText(R.string.summary_location_permission);
    }

    /**
     * Backed by labels; check marks are taken from the activity's entries and checkedEntries at
     * the same index.
     */
    final class EntryAdapter extends ArrayAdapter<String> {

        private LocationPermissionActivity activity;

        EntryAdapter(LocationPermissionActivity activity, Context context, List<String> objects) {
            super(context, R.layout.item_list, objects);
            this.activity = activity;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // The empty view is made invisible when the adapter has no rows and visible otherwise,
            // after every data change.
            emptyView.setVisibility(isEmpty() ? View.INVISIBLE : View.VISIBLE);
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            View view = super.getView(index, convertView, parent);
            // Row checks are re-synced from checkedEntries each time a row view is built, so
            // recycled views never keep a stale tick.
            activity.listView.setItemChecked(index,
                    activity.checkedEntries.contains(activity.entries.get(index)));
            return view;
        }
    }

    /**
     * Filled by the static initializer through onFinish2 before any call to decodeString.
     */
    private static char[] encodedChars5;
    private static int decodeIndexA, decodeIndexB = 1;

    static {
        onFinish2();
    }

    /**
     * params holds offset, count, shift and rotate, and out[0] receives the result. The table is
     * first mapped char by char through CharTransform.transform. Then count chars are copied from
     * offset. When bits is given, each char is combined with the previous result char, starting
     * from '\0': DecoderForms.K where the bit is 1, CharCipher.combine otherwise. The result is
     * then rotated, optionally reversed, and finally shift is subtracted.
     */
    private static void decodeString(byte[] bits, boolean reverse, int[] params, java.lang.Object[] out) {
        try {
            IndexCursor cursor = new IndexCursor();
            int offset = params[0], count = params[1], shift = params[2], rotate = params[3];
            char[] chars = encodedChars5;
            if (chars != null) {
                int total = chars.length;
                char[] mapped = new char[total];
                int j = 0;
                while (j < total) {
                    int op = decodeIndexA + 39;
                    decodeIndexB = op % 128;
                    if (op % 2 == 0) {
                        mapped[j] = CharTransform.transform(chars[j]);
                        j += 0;
                    } else {
                        char c = chars[j];
                        try {
                            mapped[j] = CharTransform.transform(c);
                            j++;
                        } catch (Exception error) {
                            throw error;
                        }
                    }
                }
                chars = mapped;
            }
            char[] buf;
            buf = new char[count];
            try {
                // Needs offset plus count within the table and count within bits, or the copy or
                // the bit lookup throws.
                System.arraycopy(chars, offset, buf, 0, count);
                if (bits != null) {
                    char[] tmp = new char[count];
                    cursor.pos = 0;
                    char c = '\0';
                    while (cursor.pos < count) {
                        if (bits[cursor.pos] == 1) {
                            tmp[cursor.pos] = DecoderForms.K(buf[cursor.pos], c);
                        } else {
                            try {
                                tmp[cursor.pos] = CipherTable.CharCipher.combine(buf[cursor.pos], c);
                            } catch (Exception error) {
                                throw error;
                            }
                        }
                        c = tmp[cursor.pos];
                        Stepper.advance(cursor, cursor);
                    }
                    buf = tmp;
                }
                if (rotate > 0) {
                    char[] tmp = new char[count];
                    System.arraycopy(buf, 0, tmp, 0, count);
                    // Rotates left by rotate. Example: count 5, rotate 2, split 3; "abcde" becomes
                    // "cdeab".
                    int split = count - rotate;
                    System.arraycopy(tmp, 0, buf, split, rotate);
                    System.arraycopy(tmp, rotate, buf, 0, split);
                }
                if (reverse) {
                    char[] tmp = new char[count];
                    cursor.pos = 0;
                    while (cursor.pos < count) {
                        // Index i takes the char at count-1-i, so the first and last chars swap,
                        // and so on inward.
                        tmp[cursor.pos] = buf[count - cursor.pos - 1];
                        cursor.pos++;
                    }
                    buf = tmp;
                }
                if (shift > 0) {
                    int op = decodeIndexB + 41;
                    decodeIndexA = op % 128;
                    if (op % 2 != 0) {
                        cursor.pos = 1;
                    } else {
                        cursor.pos = 0;
                    }
                    while (cursor.pos < count) {
                        buf[cursor.pos] = (char) (buf[cursor.pos] - params[2]);
                        cursor.pos++;
                        int op2 = decodeIndexA + 17;
                        decodeIndexB = op2 % 128;
                    }
                }
                out[0] = new String(buf);
            } catch (Exception error) {
                throw error;
            }
        } catch (Throwable error) {
            throw error;
        }
    }

    /**
     * Called from the static initializer to load the character table that decodeString reads.
     */
    static void onFinish2() {
        encodedChars5 = new char[]{'\u86d8', '\u8666', '\u8676', '\u8677', '\u8676', '\u866f', '\u8667', '\u869c', '\u8663', '\u866a', '\u866a', '\u8694', '\u8691', '\u866e', '\u866d', '\u8672', '\u8672', '\u866d', '\u8675', '\u86db', '\u868d', '\u868c', '\u8692', '\u8691', '\u8697', '\u868e', '\u868b', '\u868b', '\u8686', '\u868e', '\u8691', '\u8696', '\u8691', '\u8691', '\u86b5', '\u86b4', '\u868f', '\u8688', '\u8689', '\u868c', '\u8696', '\u868e', '\u868e'};
    }

}

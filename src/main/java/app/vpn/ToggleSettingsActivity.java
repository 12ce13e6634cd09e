/*
 * Base screen for a single on/off setting. Subclasses supply the title, info dialog, flag getter
 * and setter, summary and detail texts, a layer kind and an analytics key, and this class wires
 * them to a switch, two text views and a layer view. updateViews is the one place that syncs the
 * views. It runs on create, on start, after each user toggle, and when the core reports an enabled
 * change or a connection state change. Listeners are registered with the core in onStart and
 * removed in onStop. A locked policy disables the switch and shows a subscribe button, which
 * reports an analytics event before it opens SubscriptionActivity.
 */
package app.vpn;

import android.content.Intent;
import android.os.Bundle;
import android.text.AndroidCharacter;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import androidx.appcompat.widget.SwitchCompat;

/**
 * Listens to its own switch and to the core's boolean and connection-state callbacks, and all
 * three paths end in updateViews.
 */
public abstract class ToggleSettingsActivity extends EolBaseActivity implements CompoundButton.OnCheckedChangeListener, Events.BooleanListener, Events.StateListener
{

    // Key character and substitution table used to decode the analytics label
    private static char labelKey = '\ub3e8';
    /**
     * Each entry goes through CharMask.unmask before decodeLabel uses it as a lookup table.
     */
    private static char[] labelTable = {};

    /**
     * Assigned in onCreate; updateViews uses it without a null check, so updateViews must not run
     * before then.
     */
    protected SwitchCompat toggleSwitch;
    private SelectorCircleView layerView;
    private TextView statusText;
    private TextView detailText;

    /**
     * Title string resource of the screen.
     */
    protected abstract int isReady();

    /**
     * Fragment providing information about settings item.
     */
    protected abstract InfoDialogFragment onFinish2();

    /**
     * Checks if feature is enabled.
     */
    protected abstract boolean isFeatureEnabled();

    /**
     * Enables or disables feature.
     */
    protected abstract void setFeatureEnabled(boolean isChecked);

    /**
     * Returns summary text.
     */
    protected abstract int getSummaryResId(boolean isEnabled, boolean isLocked);

    /**
     * Returns detailed guidance text.
     */
    protected int getDetailResId(boolean isEnabled, boolean isLocked)
    {
        // The default detail text ignores both flags; subclasses may override this to vary the
        // guidance.
        return R.string.setting_location_info;
    }

    /**
     * Gets layer kind for display.
     */
    protected abstract int onClearClicked();


    /**
     * Returns the key used for analytics events.
     */
    protected abstract String getPrefKey();


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // isReady is called for the layout banner, the title and the switch description, so it
        // should return the same resource every time.
        setContentAndBanner(R.layout.item_settings_toggle, isReady());

        setTitle(isReady());

        toggleSwitch = findViewById(R.id.switch_content);
        toggleSwitch.setContentDescription(getString(isReady()));
        statusText = findViewById(R.id.text_status);
        detailText = findViewById(R.id.text_detail);
        layerView = findViewById(R.id.layer_view);
        layerView.setUpper();

        // updateViews runs before the checked listener is attached, so setting the initial checked
        // state does not call setFeatureEnabled or send a toggle report.
        updateViews(false);

        toggleSwitch.setOnCheckedChangeListener(this);

        getBannerView().setActionButton(R.string.menu_info, true, view ->
        {
            onFinish2().show(getHost());
        });

        Host host = AppContext.appCore;
        if ((host != null))
        {
            // Only a locked policy wires up and shows the subscribe button; otherwise its
            // visibility stays as the layout defines it.
            if (host.getPolicy().isLocked())
            {
                var subscribeButton = findViewById(R.id.btn_subscribe);
                subscribeButton.setOnClickListener(view -> {
                    String key = getPrefKey();
                    char[] encoded = {};
                    Object[] result = new Object[1];
                    // The length and shift are computed at call time from the mirror of '0' and
                    // the current thread id shifted right by 22 bits. The label built here is
                    // reported with the subscription key before SubscriptionActivity starts.
                    decodeLabel(57 - AndroidCharacter.getMirror('0'), (byte) (27 - (android.os.Process.myTid() >> 22)), encoded, result);
                    AnalyticsCore.reportWithKeys(key, ((String) result[0]).intern());
                    startActivity(new Intent(this, SubscriptionActivity.class));
                });
                subscribeButton.setVisibility( View.VISIBLE);
            }
        }
        else
        {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
    }


    /**
     * Decodes an obfuscated label into result[0].
     */
    private static void decodeLabel(int length, byte shift, char[] encoded, Object[] result)
    {
        // With no encoded chars the method returns at once, before it touches the table or the
        // length argument.
        if (encoded.length == 0) { result[0] = ""; return; }
        PairCursor cursor = new PairCursor();
        char[] source = labelTable;
        char[] table;
        // Each table entry is unmasked into a new array, so labelTable itself is left unchanged; a
        // null table is passed through as it is.
        if (source != null)
        {
            int count = source.length;
            table = new char[count];
            for (int i = 0; i < count; i++)
            {
                table[i] = CharMask.unmask(source[i]);
            }
        }
        else
        {
            table = source;
        }
        // key serves as the row width of the table grid: an index is row * key + column.
        char key = CharMask.unmask(labelKey);
        char[] output = new char[length];
        int pairedLength;
        // An odd length leaves one trailing char outside the pairs, and it is decoded alone by
        // subtracting shift. For a length of 9, pairedLength is 8 and output[8] = encoded[8] -
        // shift.
        if (length % 2 != 0)
        {
            pairedLength = length - 1;
            output[pairedLength] = (char) (encoded[pairedLength] - shift);
        }
        else
        {
            pairedLength = length;
        }
        if (pairedLength > 1)
        {
            cursor.index = 0;
            while (cursor.index < pairedLength)
            {
                cursor.first = encoded[cursor.index];
                cursor.second = encoded[cursor.index + 1];
                // Pairs are decoded from their positions in the table grid. Two equal chars skip
                // the lookup and are each shifted down by shift.
                if (cursor.first != cursor.second)
                {
                    // PairLocator.locate fills in the rows and columns of both chars in the
                    // cursor. When its result equals the second column, the first index comes from
                    // CipherMath.columnShiftIndex and the second from the second char's own cell.
                    if (PairLocator.locate(cursor, cursor, key, cursor, cursor, key, cursor, cursor, key, cursor, cursor, key, cursor) == cursor.secondColumn)
                    {
                        int firstIndex = CipherMath.columnShiftIndex(cursor, cursor, key, key, cursor, cursor, key, key, cursor, key, cursor);
                        int secondIndex = cursor.secondRow * key + cursor.secondColumn;
                        output[cursor.index] = table[firstIndex];
                        output[cursor.index + 1] = table[secondIndex];
                    }
                    else if (cursor.firstRow == cursor.secondRow)
                    {
                        // Same row: both columns step one to the left with wrap-around, so column
                        // 0 becomes key - 1. Adding key before subtracting 1 keeps the value
                        // non-negative.
                        cursor.firstColumn = (cursor.firstColumn + key - 1) % key;
                        cursor.secondColumn = (cursor.secondColumn + key - 1) % key;
                        int firstIndex = cursor.firstRow * key + cursor.firstColumn;
                        int secondIndex = cursor.secondRow * key + cursor.secondColumn;
                        output[cursor.index] = table[firstIndex];
                        output[cursor.index + 1] = table[secondIndex];
                    }
                    else
                    {
                        // Different rows and columns: each char takes the other's column and keeps
                        // its own row, like the opposite corners of a rectangle. With key 5, cells
                        // (1,2) and (3,4) map to indices 1*5+4 = 9 and 3*5+2 = 17.
                        int firstIndex = cursor.firstRow * key + cursor.secondColumn;
                        int secondIndex = cursor.secondRow * key + cursor.firstColumn;
                        output[cursor.index] = table[firstIndex];
                        output[cursor.index + 1] = table[secondIndex];
                    }
                }
                else
                {
                    output[cursor.index] = (char) (cursor.first - shift);
                    output[cursor.index + 1] = (char) (cursor.second - shift);
                }
                cursor.index += 2;
            }
        }
        // A final XOR with 0x359a is applied to every output char, including the odd trailing one.
        for (int i = 0; i < length; i++)
        {
            output[i] ^= 0x359a;
        }
        result[0] = new String(output);
    }


    @Override
    public void onStart()
    {
        super.onStart();
        updateViews(false);
        // The subclass's key is set as the analytics user id each time the screen starts.
        AnalyticsCore.setUserId(getPrefKey());
        Events events = AppContext.appCore;
        if ((events != null))
        {
            // This registration is paired with the unregistration in onStop, so each start is
            // matched by one removal.
            events.setListener(this);
        }
        else
        {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
    }


    @Override
    public void onStop()
    {
        super.onStop();
        Events events = AppContext.appCore;
        if ((events != null))
        {
            events.unregisterListener(this);
        }
        else
        {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
    }


    private void updateViews(boolean stateChanged)
    {
        Host host = AppContext.appCore;
        if ((host != null))
        {
            // Update the enabled state of the switch
            boolean isLocked = host.getPolicy().isLocked();
            // A locked policy forces the switch off and disabled, whatever the stored flag says.
            // The summary and detail are then requested with that forced value.
            boolean isChecked = !isLocked && isFeatureEnabled();
            boolean isToggleEnabled = !isLocked;
            toggleSwitch.setChecked(isChecked);
            toggleSwitch.setEnabled(isToggleEnabled);

            // Update the texts
            int summary = getSummaryResId(isChecked, isLocked);
            statusText.setText(summary);
            int detail = getDetailResId(isChecked, isLocked);
            detailText.setText(detail);

            // Update the state of the layer view
            layerView.setLayerState(TrackerUtils.isStateActive(onClearClicked()), stateChanged);
        }
        else
        {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked)
    {
        // The new value is stored first so that updateViews, which reads isFeatureEnabled again,
        // shows it.
        setFeatureEnabled(isChecked);
        updateViews(true);
    }


    @Override
    public final void navigate()
    {
        // Overrides the activity transition animation.
        overridePendingTransition(R.anim.enter_transit, R.anim.exit_stay);
    }


    @Override
    public void onEnabledChanged(boolean isEnabled)
    {
        // Core callbacks ignore their argument and rebuild every view from the current state.
        updateViews(true);
    }


    @Override
    public final void onStateChanged(Events.ConnectionState state)
    {
        updateViews(true);
    }

}

/*
 * Settings screen for the tracker feature, giving ToggleSettingsActivity its texts, preference key
 * and behaviour. The enabled state is read from and written to AppContext.appCore, which must be
 * initialized first or each access throws. Turning the feature off while the core is system
 * managed sends the user to VPN settings instead of changing it. The preference key comes from a
 * private decoder that shifts each character, passes it through DecoderForms.q with cipherKey,
 * then optionally rotates and reverses the result.
 */
package app.vpn;

import android.view.ViewConfiguration;

public class TrackerSwitchPreference extends ToggleSettingsActivity {

    private static int cipherKey = 1434181315;

    
    @Override
    protected final
    int onClearClicked() {
        // Always returns 2, whatever the state.
        return 2;
    }

    
    
    @Override
    protected final
    int getDetailResId(boolean enabled, boolean clear)
    {
        // Only the enabled, not-clear case gives the no-trackers text; for example enabled=true
        // with clear=true still returns trackers-detected.
        if (!enabled || clear) {
            return R.string.tracker_mapper_summary_trackers_detected;
        }
        else {
            return R.string.tracker_mapper_summary_no_trackers;
        }
    }

    
    @Override
    protected final
    int getSummaryResId(boolean enabled, boolean clear) {
        // The clear flag wins over enabled: (false, true) and (true, true) both give the clear
        // warning.
        if (clear) {
            return R.string.high_warning_tracker_clear;
        }
        else if (enabled) {
            return R.string.high_warning_tracker_enabled;
        }
        else {
            return R.string.tracker_mapper_disabled_warning;
        }
    }

    
    @Override
    protected final
    boolean isFeatureEnabled() {
        Events core = AppContext.appCore;
        if (core == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        return core.isEnabled();
    }

    
    @Override
    protected final
    void setFeatureEnabled(boolean enabled) {
        // Enabling always goes straight to applyChange; only disabling checks whether the core is
        // system managed.
        if (!enabled) {
            Events status = AppContext.appCore;
            if (status == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            // In the system-managed case applyChange is skipped, so the core state is left as it
            // was.
            if (status.isSystemManaged()) {
                // hand over to the VPN settings and keep the switch on
                VpnHelper.openVpnSettings(this);

                // undo the switch change
                toggleSwitch.setChecked(true);
                return;
            }
        }
        Events core = AppContext.appCore;
        if (core == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        core.applyChange(enabled);
    }

    
    @Override
    protected final
    InfoDialogFragment onFinish2() {
        return new InfoDialogFragment().withText(R.string.tracker_info);
    }

    
    @Override
    protected final
    int isReady() {
        // Returns a string resource id, not a flag, and always the same one.
        return R.string.high_warning_vpn_not_enabled;
    }

    
   @Override
   public final
   void onEnabledChanged(boolean enabled)
   {
       // keep the switch in sync with the new state
       if (toggleSwitch.isChecked() != enabled) {
           toggleSwitch.toggle();
       }
       super.onEnabledChanged(enabled);
   }

    
    // Decodes the characters, then optionally rotates and reverses the result
    private static
    void decode(boolean reverse, char[] data, int offset, int rotation, int length, Object[] out) {
        // Empty data gives an early result; otherwise data must hold at least length characters.
        if (data.length == 0) { out[0] = ""; return; }
        CharCursor cursor = new CharCursor();
        char[] result = new char[length];
        cursor.index = 0;
        while (cursor.index < length) {
            cursor.current = data[cursor.index];
            // The char addition wraps at 16 bits before q mixes in cipherKey.
            result[cursor.index] = (char) (cursor.current + offset);
            int index = cursor.index;
            result[index] = DecoderForms.q(result[index], cipherKey);
            CursorOps.advance(cursor, cursor);
        }
        // Rotates left by rotation, which must not exceed length: with length 5 and rotation 2,
        // "abcde" becomes "cdeab".
        if (rotation > 0) {
            cursor.shift = rotation;
            char[] copy = new char[length];
            System.arraycopy(result, 0, copy, 0, length);
            System.arraycopy(copy, 0, result, length - cursor.shift, cursor.shift);
            System.arraycopy(copy, cursor.shift, result, 0, length - cursor.shift);
        }
        // Reversal runs after rotation, so "cdeab" becomes "baedc"; swapping the two steps gives
        // another result.
        if (reverse) {
            char[] reversed = new char[length];
            cursor.index = 0;
            while (cursor.index < length) {
                reversed[cursor.index] = result[length - cursor.index - 1];
                CursorOps.advance(cursor, cursor);
            }
            result = reversed;
        }
        out[0] = new String(result);
    }

    
    @Override
    protected final
    String getPrefKey() {
        char[] data = {};
        // For any edge slop or fade duration below 65536 the right shift adds 0, leaving offset
        // 117 and length 29.
        int offset = (ViewConfiguration.getEdgeSlop() >> 16) + 117;
        // Code point 4 of "Tracker Mapper" is 'k' (107), so rotation is 14.
        int rotation = "Tracker Mapper".codePointAt(4) - 93;
        int length = 29 - (ViewConfiguration.getScrollBarFadeDuration() >> 16);
        Object[] out = new Object[1];
        decode(true, data, offset, rotation, length, out);
        return ((String) out[0]).intern();
    }
}

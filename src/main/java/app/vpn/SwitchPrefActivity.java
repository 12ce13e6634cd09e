/*
 * Sets up the shared toggle-settings screen for the device location switch. It supplies the title
 * and info dialog, reads and writes the feature flag through AppContext.appCore, and chooses the
 * summary text from the lock, enabled, running and connection states. Each toggle change is also
 * reported to AnalyticsCore under a key that decodeString builds, and getPrefKey returns another
 * key built the same way. decodeString is static and takes only cipherSeed, the given chars and an
 * integer seed as input.
 */
package app.vpn;

import androidx.preference.PreferenceScreen;

/**
 * Activity for switch setting preferences
 */
public class SwitchPrefActivity extends ToggleSettingsActivity
{

    /**
     * Seed for decodeString: it is XORed with a fixed constant, and that value is then XORed into
     * every scrambled char.
     */
    private static long cipherSeed = -18639674814826269L;

    /**
     * Title string resource of the screen.
     */
    @Override
    protected final int isReady()
    {
        return R.string.intro_deviceloc_switch_title;
    }


    /**
     * Fragment providing information about settings item.
     */
    @Override
    protected final InfoDialogFragment onFinish2()
    {
        return new InfoDialogFragment().withText(R.string.setting_deviceloc_info);
    }


    /**
     * Checks if feature is enabled.
     */
    @Override
    protected final boolean isFeatureEnabled()
    {
        Events events = AppContext.appCore;
        if ((events != null))
        {
            // isReady on the core gives the switch's current on/off state.
            return events.isReady();
        }
        else
        {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
    }


    /**
     * Enables or disables feature.
     */
    @Override
    protected final void setFeatureEnabled(boolean isChecked)
    {
        Events events = AppContext.appCore;
        if ((events != null))
        {
            // The core flag is changed first. The event key is then built with a seed of the
            // package name length plus 19260, and the toggle is reported under that key.
            events.setEnabled(isChecked);
            char[] encoded = {};
            Object[] result = new Object[1];
            decodeString(encoded, getPackageName().length() + 19260, result);
            String eventKey = ((String) result[0]).intern();
            AnalyticsCore.reportToggle(eventKey, isChecked);
        }
        else
        {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
    }


    /**
     * Returns summary text.
     */
    @Override
    protected final int getSummaryResId(boolean isEnabled, boolean isLocked)
    {
        // Order matters: a locked policy wins over everything, then a disabled feature. Only an
        // enabled, unlocked feature looks at the running and connection states. For example,
        // isLocked true with isEnabled true still returns the plan text.
        if (isLocked)
        {
            return R.string.status_available_plan;
        }
        else if (!isEnabled)
        {
            return R.string.setting_status_paused;
        }
        else
        {
            Events events = AppContext.appCore;
            if ((events != null))
            {
                // A stopped core gives the start-enabled text whatever the connection state is.
                if (!events.isRunning())
                {
                    return R.string.setting_isStartEnabled;
                }
                Events current = AppContext.appCore;
                if (current == null)
                {
                    throw new RuntimeException("You must call initialize() first before getInstance()");
                }
                // While the core is running, a SUSPENDED connection falls back to the same text as
                // a stopped core, and any other state returns the fixed resource id.
                if (current.getConnectionState() != Events.ConnectionState.SUSPENDED)
                {
                    return 2131820805;
                }
                else
                {
                    return R.string.setting_isStartEnabled;
                }
            }
            else
            {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
        }
    }


    /**
     * Gets layer kind for display.
     */
    @Override
    protected final int onClearClicked()
    {
        // The base class passes this value to TrackerUtils.isStateActive to set the layer view's
        // state.
        return 1;
    }


    /**
     * Returns the key used for analytics events.
     */
    @Override
    protected final String getPrefKey()
    {
        char[] encoded = {};
        Object[] result = new Object[1];
        // The seed is a fixed number, so this key does not depend on the package name or SDK
        // level, unlike the toggle event key.
        decodeString(encoded, 0 + 46783, result);
        return ((String) result[0]).intern();
    }


    /**
     * Decodes an obfuscated string into result[0].
     */
    private static void decodeString(char[] encoded, int seed, Object[] result)
    {
        // The cursor carries the seed into CipherMath.scramble. In the first pass each encoded
        // char is scrambled and XORed with the adjusted cipherSeed into a long. DecoderForms.M is
        // the only step that moves the index forward, so both loops depend on it to end.
        SeedCursor cursor = new SeedCursor();
        cursor.seed = seed;
        int length = encoded.length;
        long[] mixed = new long[length];
        cursor.index = 0;
        while (cursor.index < encoded.length)
        {
            mixed[cursor.index] = CipherMath.scramble(encoded[cursor.index], cursor, cursor) ^ (cipherSeed ^ 0xafa20f2fd15dcc84L);
            DecoderForms.M(cursor, cursor);
        }
        char[] chars = new char[length];
        // The index is reset because the second pass reuses the same cursor. Each long is narrowed
        // to a char, which keeps only its low 16 bits.
        cursor.index = 0;
        while (cursor.index < encoded.length)
        {
            chars[cursor.index] = (char) (int) mixed[cursor.index];
            DecoderForms.M(cursor, cursor);
        }
        result[0] = new String(chars);
    }

}

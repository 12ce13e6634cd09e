/*
 * Shows how long the tracker has been running. onCreate picks a heading from the host policy's
 * lock state. onStart reads the last update value from the shared app core and passes it to
 * showElapsed, and onDuration runs the same formatting whenever the duration listener fires. Every
 * path that reads AppContext.appCore throws a RuntimeException when it is null, so the core must
 * be set up before this activity starts. onClearClicked gives the base activity a string that
 * decodeString builds from cipherSeed, the given chars and an offset taken from the app's target
 * SDK version.
 */
package app.vpn;

import android.os.Bundle;
import android.text.Html;

/**
 * Activity that shows tracker status and duration
 */
public class StatusInfoActivity extends BaseTimerActivity implements Events.DurationListener
{

    /**
     * Key mixed into decodeString: it is XORed with a constant before expansion and is also passed
     * to each CharMixer step, so changing it changes every string built here.
     */
    private static long cipherSeed = 3243433448435327966L;

    /**
     * Returns a decoded string for the base activity.
     */
    @Override
    protected final String onClearClicked()
    {
        char[] encoded = {};
        Object[] result = new Object[1];
        // The offset depends on the app's targetSdkVersion, so the string built here varies with
        // that build setting.
        decodeString(encoded, getApplicationInfo().targetSdkVersion - 33, result);
        return ((String) result[0]).intern();
    }


    /**
     * Fills data labels
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getBannerView().titleView.setText(R.string.status_title);
        setTitle(R.string.status_title);
        setLayer(2);

        Host host = AppContext.appCore;
        if ((host != null))
        {
            // When the policy is not locked, the numbered title is shown and the method returns
            // before the elapsed-duration heading can be set.
            if (!host.getPolicy().isLocked())
            {
                titleText.setText(R.string.status_title_num);
                return;
            }
            titleText.setText(R.string.status_line1_elapsed_duration);
        }
        else
        {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
    }


    /**
     * Displays the elapsed time
     */
    private void showElapsed(long elapsedTime)
    {
        String time = TrackerUtils.formatDuration(elapsedTime);
        // Quantity 0 selects the plural form used for the last-update label.
        String duration = ResourceUtils.getBagQuantityText(this, R.plurals.status_last_update, 0);

        Host host = AppContext.appCore;
        if ((host != null))
        {
            boolean isLocked = host.getPolicy().isLocked();
            if (!isLocked)
            {
                subtitleText.setText(Html.fromHtml(String.format("", time, duration)));
            }
            else
            {
                // Locked mode adds a third format argument: the started label, upper-cased in the
                // locale that LocaleProvider returns.
                String startedFmt = getString(R.string.status_started_duration).toUpperCase(LocaleProvider.instance.getLocale(false));
                subtitleText.setText(Html.fromHtml(String.format("", time, duration, startedFmt)));
            }
        }
        else
        {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
    }


    /**
     * Shows the time of the last update
     */
    @Override
    public void onStart()
    {
        super.onStart();
        Events events = AppContext.appCore;
        if ((events != null))
        {
            // The core's last update value goes straight to showElapsed as the elapsed time.
            long duration = events.getLastUpdate();
            showElapsed(duration);
        }
        else
        {
           throw new RuntimeException("You must call initialize() first before getInstance()");
        }

    }


    /**
     * Called when the duration changes
     */
    @Override
    public final void onDuration(long duration)
    {
        // Update duration
        showElapsed(duration);
    }


    /**
     * Decodes an obfuscated string into result[0].
     */
    private static void decodeString(char[] encoded, int offset, Object[] result)
    {
        StreamState state = new StreamState();
        char[] chars = StreamState.expand(cipherSeed ^ 0x6132146c6e54ff15L, encoded, offset);
        // The first four chars act as a repeating key. Each later char is XORed with chars[index %
        // 4] and mixed with its position counted from index 4. Only the chars after the first four
        // become the result.
        state.index = 4;
        while (state.index < chars.length)
        {
            state.position = state.index - 4;
            chars[state.index] = CharMixer.instance.mix(chars[state.index] ^ chars[state.index % 4], state.position, cipherSeed);
            StreamSteps.advance(state, state);
        }
        result[0] = new String(chars, 4, chars.length - 4);
    }

}

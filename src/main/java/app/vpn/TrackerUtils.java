/*
 * Static helpers for tracker classes: one maps a list id to a check on the core's state, the other
 * scales a number by its size before formatting it with the app locale.
 */
package app.vpn;

/**
 * Helper methods for trackerinfo-related classes
 */
public final
class TrackerUtils
{
    static
    boolean isStateActive(int listId) {
        Events core = AppContext.appCore;
        if (core == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        // Ids 0 and 1 both need enabled and not suspended, plus running for 0 or ready for 1; id 2
        // needs only enabled; any other id is false.
        switch (listId) {
            case 0:
                return  (core.isRunning() &&
                         core.isEnabled() &&
                         core.getConnectionState() != Events.ConnectionState.SUSPENDED);

            case 1:
                return  (core.isReady() &&
                         core.isEnabled() &&
                         core.getConnectionState() != Events.ConnectionState.SUSPENDED);

            case 2:
                return  core.isEnabled();

            default:
                return false;
        }
    }

    
    
    /**
     * Formats the value scaled by its magnitude
     */
    public static
    String formatDuration(long secs) {
        // The input is divided by 1000 before the thresholds are tested: 5,000,000 becomes 5000,
        // which takes the middle branch and is divided by 1000.0.
        long scaled = secs / 1000;
        if (scaled / 1000000 > 0) {
            return String.format(LocaleProvider.instance.getLocale(false), "", scaled / 1E06);
        }
        else if (scaled / 1000 > 0) {
            return String.format(LocaleProvider.instance.getLocale(false), "", scaled / 1000.0);
        }
        else {
            return String.format(LocaleProvider.instance.getLocale(false), "", scaled);
        }
    }
}

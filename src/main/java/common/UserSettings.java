package common;

import java.util.List;

import app.vpn.AppContext;
import app.vpn.Events;

/**
 * The settings of the logged-in user.
 */
public final class UserSettings
{
    public static final UserSettings instance = new UserSettings();

    private UserSettings()
    {
    }

    /**
     * The token of the account the user is logged in with, or null when there is none.
     * {@code refresh} asks for a new token; this app keeps no token of its own to refresh.
     */
    public String getAccountToken(boolean refresh)
    {
        Events core = AppContext.appCore;
        if (core == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        List<? extends Events.AccountInfo> accounts = core.getAccounts();
        return accounts.isEmpty() ? null : accounts.get(0).getToken();
    }
}

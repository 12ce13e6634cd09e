/*
 * Read-only accessors only. Each entry exposes strings for its key, activation URL, names, logo id
 * and country, plus the list from getHnis; nothing here sets or checks them.
 */
package app.vpn;

import java.util.List;

/**
 * The entries of the operator list of the server configuration: the mobile operators through
 * which an account can be activated.
 */
public interface OperatorModel
{
    interface OperatorEntry
    {
        String getKey();

        String getActivationUrl();

        String getOperatorName();

        String getPrintedName();

        String getLoginLogoId();

        String getCountryName();

        List<String> getHnis();
    }
}

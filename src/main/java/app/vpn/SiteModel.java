/*
 * Read-only accessors with no behavior; a group lists its sites by id through getSiteIds, whose
 * element type is not declared.
 */
package app.vpn;

import java.util.List;

/**
 * The entries of the site list of the server configuration: sites (VPN locations) and the groups
 * (countries or regions) they belong to.
 */
public interface SiteModel
{
    interface SiteEntry
    {
        String getId();

        String getGroup();

        String getShortName();

        String getLongName();

        String getLine1();

        String getLine2();

        String getFlagId();

        double getLatitude();

        double getLongitude();
    }

    interface GroupEntry
    {
        String getId();

        String getDisplayName();

        List getSiteIds();
    }
}

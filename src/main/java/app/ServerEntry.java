package app;

/**
 * One server of the server index (OpenVpnService.EntryIndex): its id, the group it belongs to and
 * the version of its entry.
 */
public final class ServerEntry
{
    public String id;
    public String groupId;
    public int version;
}

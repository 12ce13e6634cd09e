// Stand-in for the tracker graph module's update statistics (the protection-log graph module is not in the tree).
package com.telteno.clp.protlog;

public final class DataUpdateStatistics
{
	private final long updates;

	public DataUpdateStatistics(long updates)
	{
		this.updates = updates;
	}

	/** The number of events the update added. */
	public long totalUpdates()
	{
		return updates;
	}
}

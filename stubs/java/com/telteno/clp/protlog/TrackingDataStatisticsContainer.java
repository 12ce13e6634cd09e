// Stand-in for the tracker graph module's statistics (the protection-log graph module is not in the tree):
// the totals of the tracking data and its top trackers and top tracking sites.
package com.telteno.clp.protlog;

import org.json.JSONObject;

public final class TrackingDataStatisticsContainer
{
	private final long trackingEvents;
	private final long unsafeSiteEvents;
	private final long trackers;
	private final long trackerSites;
	private final long unsafeSites;
	private final JSONObject data;

	TrackingDataStatisticsContainer(long trackingEvents, long unsafeSiteEvents, long trackers, long trackerSites, long unsafeSites, JSONObject data)
	{
		this.trackingEvents = trackingEvents;
		this.unsafeSiteEvents = unsafeSiteEvents;
		this.trackers = trackers;
		this.trackerSites = trackerSites;
		this.unsafeSites = unsafeSites;
		this.data = data;
	}

	public long totalTrackingEvents()
	{
		return trackingEvents;
	}

	public long totalUnsafeSiteEvents()
	{
		return unsafeSiteEvents;
	}

	public long totalTrackers()
	{
		return trackers;
	}

	public long totalTrackerSites()
	{
		return trackerSites;
	}

	public long totalUnsafeSites()
	{
		return unsafeSites;
	}

	/** {"topTrackers": [{"url", "counter"}...], "topTrackingSites": [...]}, most events first. */
	public JSONObject getData()
	{
		return data;
	}
}

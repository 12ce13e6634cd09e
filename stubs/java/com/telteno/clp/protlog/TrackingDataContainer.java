// Stand-in for the tracker graph module's data store (the protection-log graph module is not in the tree).
// It keeps the tracking events put in, as JSON {"events": [{"site", "tracker"} or {"site", "unsafe": true}],
// "nextDataTime"}, and counts them per tracker and per site.
package com.telteno.clp.protlog;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrackingDataContainer
{
	private final JSONArray events = new JSONArray();
	private long nextDataTime;

	/** Adds the events of an update message; a message that is not valid JSON adds none. */
	public DataUpdateStatistics updateData(String message)
	{
		long added = 0;
		synchronized (events) {
			try {
				JSONObject update = new JSONObject(message);
				JSONArray newEvents = update.optJSONArray("events");
				if (newEvents != null) {
					for (int i = 0; i < newEvents.length(); i++) {
						events.put(newEvents.getJSONObject(i));
						added++;
					}
				}
				nextDataTime = update.optLong("nextDataTime", nextDataTime);
			} catch (JSONException e) {
				// not an update: nothing added
			}
		}
		return new DataUpdateStatistics(added);
	}

	/** All data kept, in the form updateData reads. */
	public String getData()
	{
		synchronized (events) {
			if (events.length() == 0 && nextDataTime == 0) {
				return "";
			}
			try {
				return new JSONObject().put("events", events).put("nextDataTime", nextDataTime).toString();
			} catch (JSONException e) {
				return "";
			}
		}
	}

	/** When the next data is due (0 when none is). */
	public long getNextDataTime()
	{
		return nextDataTime;
	}

	/** Counts per node: the events of each tracker, tracking site or unsafe site. */
	final Map<String, Integer> count(CLPNodeType type)
	{
		Map<String, Integer> counts = new HashMap<>();
		synchronized (events) {
			for (int i = 0; i < events.length(); i++) {
				JSONObject event = events.optJSONObject(i);
				String key = nodeOf(event, type);
				if (key != null) {
					counts.put(key, counts.getOrDefault(key, 0) + 1);
				}
			}
		}
		return counts;
	}

	private static String nodeOf(JSONObject event, CLPNodeType type)
	{
		if (event == null) {
			return null;
		}
		boolean unsafe = event.optBoolean("unsafe");
		switch (type) {
		case NodeTracker:
			return unsafe ? null : event.optString("tracker", null);
		case NodeSite:
			return unsafe || !event.has("tracker") ? null : event.optString("site", null);
		default:
			return unsafe ? event.optString("site", null) : null;
		}
	}

	/** The nodes linked with a node, with the number of events they share. */
	final List<Pair<String, Integer>> links(CLPNodeType type, String name)
	{
		Map<String, Integer> counts = new HashMap<>();
		synchronized (events) {
			for (int i = 0; i < events.length(); i++) {
				JSONObject event = events.optJSONObject(i);
				if (event == null || event.optBoolean("unsafe") || !event.has("tracker")) {
					continue;
				}
				String site = event.optString("site");
				String tracker = event.optString("tracker");
				if (type == CLPNodeType.NodeSite && name.equals(site)) {
					counts.put(tracker, counts.getOrDefault(tracker, 0) + 1);
				} else if (type == CLPNodeType.NodeTracker && name.equals(tracker)) {
					counts.put(site, counts.getOrDefault(site, 0) + 1);
				}
			}
		}
		List<Pair<String, Integer>> links = new ArrayList<>();
		for (Map.Entry<String, Integer> entry : counts.entrySet()) {
			links.add(new Pair<>(entry.getKey(), entry.getValue()));
		}
		return links;
	}

	private static long sum(Map<String, Integer> counts)
	{
		long total = 0;
		for (int count : counts.values()) {
			total += count;
		}
		return total;
	}

	private static JSONArray top(Map<String, Integer> counts, long limit) throws JSONException
	{
		List<Map.Entry<String, Integer>> entries = new ArrayList<>(counts.entrySet());
		Collections.sort(entries, (a, b) -> b.getValue() - a.getValue());
		JSONArray array = new JSONArray();
		for (int i = 0; i < entries.size() && i < limit; i++) {
			array.put(new JSONObject().put("url", entries.get(i).getKey()).put("counter", entries.get(i).getValue()));
		}
		return array;
	}

	/** The totals, with the top {@code limit} trackers and tracking sites. */
	public TrackingDataStatisticsContainer getStatistics(long limit)
	{
		Map<String, Integer> trackers = count(CLPNodeType.NodeTracker);
		Map<String, Integer> sites = count(CLPNodeType.NodeSite);
		Map<String, Integer> unsafe = count(CLPNodeType.NodeUnsafe);
		JSONObject data = new JSONObject();
		try {
			data.put("topTrackers", top(trackers, limit)).put("topTrackingSites", top(sites, limit));
		} catch (JSONException e) {
			// the counts are plain strings and numbers
		}
		return new TrackingDataStatisticsContainer(sum(trackers), sum(unsafe), trackers.size(), sites.size(), unsafe.size(), data);
	}
}

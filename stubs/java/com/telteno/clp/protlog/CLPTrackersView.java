// Stand-in for the tracker graph view (the protection-log graph module and its renderer are not in the tree).
// It draws nothing; it keeps the tracking data it is given, the selected node and the view state, and answers
// node details, statistics text and back presses from that data.
package com.telteno.clp.protlog;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import java.util.Map;

public class CLPTrackersView extends TextureView implements TextureView.SurfaceTextureListener
{
	public interface ReplaceTrackingDataCallback
	{
		void onTrackingDataReplaced(long tag);
	}

	public interface BackButtonHandler
	{
		void backButtonHandled(boolean handled);
	}

	public interface HumanReadableTextStatsCallback
	{
		void onHumanReadableTextStats(String stats);
	}

	// node colours, RGBA
	private static final int SITE_COLOR = 0x3399FFFF;
	private static final int TRACKER_COLOR = 0xFF9933FF;
	private static final int UNSAFE_COLOR = 0xFF3333FF;

	protected final Handler _uiMessageHandler = new Handler(Looper.getMainLooper());
	private TrackingDataContainer container = new TrackingDataContainer();
	private GraphViewState state = GraphViewState.Default;
	private CLPNodeType selectedType;
	private String selectedName;
	private boolean paused;
	private long replaceCount;

	public CLPTrackersView(Context context, String config)
	{
		super(context);
		setSurfaceTextureListener(this);
	}

	public void setPaused(boolean paused)
	{
		this.paused = paused;
	}

	public boolean isPaused()
	{
		return paused;
	}

	public void centerView(long durationMs)
	{
	}

	public void setSelectionInfoVisibility(boolean visible, long durationMs)
	{
	}

	public boolean setCenteringMargin(float left, float top, float right, float bottom)
	{
		return true;
	}

	public void replaceTrackingDataContainer(TrackingDataContainer container, final ReplaceTrackingDataCallback callback)
	{
		this.container = container;
		final long tag = ++replaceCount;
		_uiMessageHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				callback.onTrackingDataReplaced(tag);
			}
		});
	}

	private void changeState(GraphViewState newState)
	{
		GraphViewState oldState = state;
		state = newState;
		onGraphViewStateChanged(oldState, newState);
	}

	/** Selects a node that the data has; any other name clears the selection. */
	public boolean selectNodeWithName(CLPNodeType type, String name)
	{
		if (type == null || name == null || !container.count(type).containsKey(name)) {
			if (selectedName != null) {
				selectedName = null;
				selectedType = null;
				changeState(GraphViewState.NodeUnselectAnimation);
				changeState(GraphViewState.Default);
			}
			return false;
		}
		selectedType = type;
		selectedName = name;
		changeState(GraphViewState.NodeSelectAnimation);
		changeState(GraphViewState.NodeSelected);
		getNodeDetails(type, name);
		return true;
	}

	/** Hands the details of a node to onNodeDetailsRequested. */
	public void getNodeDetails(CLPNodeType type, String name)
	{
		int color = type == CLPNodeType.NodeSite ? SITE_COLOR : type == CLPNodeType.NodeTracker ? TRACKER_COLOR : UNSAFE_COLOR;
		CLPNodeDetails details = new CLPNodeDetails(type, name, color);
		details.links.addAll(container.links(type, name));
		onNodeDetailsRequested(details);
	}

	/** A back press clears the selected node; the handler hears whether there was one. */
	public void handleBack(BackButtonHandler handler)
	{
		boolean selected = selectedName != null;
		if (selected) {
			selectNodeWithName(null, null);
		}
		handler.backButtonHandled(selected);
	}

	/** The statistics as text: the totals, then each tracker and tracking site with its events. */
	public void getHumanReadableTextStats(HumanReadableTextStatsCallback callback)
	{
		TrackingDataStatisticsContainer stats = container.getStatistics(0);
		StringBuilder text = new StringBuilder();
		if (stats.totalTrackingEvents() + stats.totalUnsafeSiteEvents() > 0) {
			text.append("Tracking events: ").append(stats.totalTrackingEvents()).append('\n');
			text.append("Unsafe site events: ").append(stats.totalUnsafeSiteEvents()).append('\n');
			appendCounts(text, "Trackers", container.count(CLPNodeType.NodeTracker));
			appendCounts(text, "Tracking sites", container.count(CLPNodeType.NodeSite));
			appendCounts(text, "Unsafe sites", container.count(CLPNodeType.NodeUnsafe));
		}
		callback.onHumanReadableTextStats(text.toString());
	}

	private static void appendCounts(StringBuilder text, String title, Map<String, Integer> counts)
	{
		text.append(title).append(": ").append(counts.size()).append('\n');
		for (Map.Entry<String, Integer> entry : counts.entrySet()) {
			text.append("  ").append(entry.getKey()).append(' ').append(entry.getValue()).append('\n');
		}
	}

	public void onGraphViewStateChanged(GraphViewState oldState, GraphViewState newState)
	{
	}

	public void onNodeClicked(CLPNodeType type, String name)
	{
	}

	public void onNodeDetailsRequested(CLPNodeDetails details)
	{
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
	{
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
	{
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
	{
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface)
	{
	}
}

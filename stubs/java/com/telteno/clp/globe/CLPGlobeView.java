// Stand-in for the globe view of the globe module (the module and its GL renderer are not in the tree).
// It draws nothing special: it keeps the colours and the node it is given, and runs its rendering
// lifecycle (thread started, GL ready, thread exit) when it is attached to and detached from a window.
package com.telteno.clp.globe;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;

public class CLPGlobeView extends View implements TextureView.SurfaceTextureListener
{
	private boolean paused;
	private int backgroundColor;
	private int foregroundColor;
	private int borderColor;
	private float borderWidth;
	private String nodeName;
	private String nodeId;
	private float nodeLatitude;
	private float nodeLongitude;

	public CLPGlobeView(Context context)
	{
		super(context);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// there is no GL surface: the rendering starts once the view is in a window
		onSurfaceTextureAvailable(null, getWidth(), getHeight());
	}

	@Override
	protected void onDetachedFromWindow()
	{
		onSurfaceTextureDestroyed(null);
		super.onDetachedFromWindow();
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
	{
		onRenderingThreadStarted();
		onOpenGLReady();
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
	{
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
	{
		onRenderingThreadExit();
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface)
	{
	}

	public void onRenderingThreadStarted()
	{
	}

	public void onOpenGLReady()
	{
	}

	public void onRenderingThreadExit()
	{
	}

	public void setPaused(boolean paused)
	{
		this.paused = paused;
	}

	public void setGlobeBackgroundColor(int color)
	{
		backgroundColor = color;
	}

	public void setGlobeForegroundColor(int color)
	{
		foregroundColor = color;
	}

	public void setGlobeBorderColor(int color)
	{
		borderColor = color;
	}

	public void setGlobeBorderWidth(float width)
	{
		borderWidth = width;
	}

	/** Shows a node (a site) on the globe, at once or moving there over {@code duration} ms. */
	public boolean setNode(String name, String id, float latitude, float longitude, long duration, boolean instantaneous)
	{
		nodeName = name;
		nodeId = id;
		nodeLatitude = latitude;
		nodeLongitude = longitude;
		return true;
	}
}

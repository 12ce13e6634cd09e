package app.vpn;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.TypedValue;

import com.telteno.clp.globe.CLPGlobeView;

/**
 * Keeps the last node given to setNode so it can be shown again after the render thread restarts,
 * and reapplies colours and border width from resources every time rendering starts. Surface setup
 * goes to the parent only once EolBaseActivity reports it is initialized.
 */
public class GlobeView extends CLPGlobeView {
    private boolean renderExited = false;
    private String nodeId;
    private float nodeLatitude = 0.0f;
    private float nodeLongitude = 0.0f;
    private String nodeName;

    public GlobeView(Context context) {
        super(context);
    }

    @Override
    public void onRenderingThreadExit() {
        super.onRenderingThreadExit();
        // Marks that a render thread has ended, so the next start restores the stored node.
        this.renderExited = true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Before initialization the surface is ignored, so this callback starts no rendering.
        if (EolBaseActivity.isInitialized()) {
            super.onSurfaceTextureAvailable(surface, width, height);
        }
    }

    @Override
    public void onRenderingThreadStarted() {
        super.onRenderingThreadStarted();
        setGlobeBackgroundColor(getContext().getColor(R.color.globe_background));
        int globeForegroundColor = getContext().getColor(R.color.globe_foreground);
        setGlobeForegroundColor(globeForegroundColor);
        getResources();
        // Keeps the foreground's RGB and sets alpha to 0x3f; for example, 0xFF2196F3 becomes
        // 0x3F2196F3, roughly 25% opacity.
        setGlobeBorderColor(globeForegroundColor & 0xffffff | 0x3f000000);
        TypedValue typedValue = new TypedValue();
        // resolveRefs is true so a referenced value is followed; getFloat needs the dimen to be
        // stored as a float.
        getResources().getValue(R.dimen.globe_border_width, typedValue, true);
        setGlobeBorderWidth(typedValue.getFloat());
        // The node is restored only after an earlier exit and only if one was set, with duration 0
        // and instantaneous true, so the globe jumps to it without animating.
        if (this.renderExited) {
            String currentNodeId = this.nodeId;
            if (currentNodeId != null) {
                setNode(this.nodeName, currentNodeId, this.nodeLatitude, this.nodeLongitude, 0, true);
            }
        }
    }

    @Override
    public boolean setNode(String nodeName2, String nodeId2, float nodeLatitude2, float nodeLongitude2, long duration, boolean instantaneous) {
        // The fields are stored before the parent call, so a later restart replays the latest node
        // even if the parent returns false.
        this.nodeName = nodeName2;
        this.nodeId = nodeId2;
        this.nodeLatitude = nodeLatitude2;
        this.nodeLongitude = nodeLongitude2;
        return super.setNode(nodeName2, nodeId2, nodeLatitude2, nodeLongitude2, duration, instantaneous);
    }

    public final boolean applyNode(Events.ServerDetails serverDetails) {
        // Animated change with duration 500 and instantaneous false; the tag is used as the node
        // name and the protocol as the node id.
        return setNode(serverDetails.getTag(), serverDetails.getProtocol(), (float) serverDetails.getLongitude(), (float) serverDetails.getLatitude(), 500, false);
    }
}

/*
 * Builds the tutorial screen on PulseFragment's layout. It shows the tutorial button and a
 * not-connected status, adds a GlHiddenView globe, centers the background on wide screens, and
 * puts the server list into tutorial and auto mode. When a current server exists, the globe and
 * header show it. A TutorialLayoutListener on the server list starts the stroke pulse after
 * layout.
 */
package app.vpn;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The tutorial screen
 */
public class TutorialFragment extends PulseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        layoutId = R.layout.fragment_tutorial;

        View view = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        View tutorialButton = view.findViewById(R.id.tutorialLeftButtonContainer);
        tutorialButton.setVisibility(View.VISIBLE);

        TextView vpnStatusTextView = (TextView) view.findViewById(R.id.vpnStatus);
        vpnStatusTextView.setText(R.string.not_connected);

        View container2 = view.findViewById(R.id.glContainer);
        GlHiddenView glView = new GlHiddenView(this, getContext(), container2);

        // When EolBaseActivity is not initialized, the globe and its container are hidden, but the
        // globe is still added to the layout below.
        if (!EolBaseActivity.isInitialized()) {
            glView.setVisibility(View.GONE);
            container2.setVisibility(View.GONE);
        }

        // Lets the globe fill its parent with a layout weight of 1.
        LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        glView.setLayoutParams(newParams);

        ViewGroup parent = view.findViewById(R.id.containerContainer);
        parent.addView(glView);

        View tutorialBackground = view.findViewById(R.id.tutorialBackground);
        tutorialBackground.setBackgroundResource(R.drawable.tutorial_layer);

        /* make sure we position the tutorial background in the middle*/
        if (getResources().getConfiguration().screenWidthDp >= 600) {
            // This cast needs tutorialBackground to sit in a LinearLayout. For example, a
            // 600dp-wide screen is centered, while a 411dp one keeps its XML gravity.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tutorialBackground.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            tutorialBackground.setLayoutParams(layoutParams);
        }

        View serverChooserLayer = view.findViewById(R.id.serverChooserLayer);
        serverChooserLayer.setPadding(0, 0, 0, 0);

        SiteChooserView tutorialView = (SiteChooserView) view.findViewById(R.id.serverListView);
        tutorialView.setTutorialMode();
        tutorialView.loadSites();
        tutorialView.setAutoMode(true);

        Events core = AppContext.appCore;
        // AppContext.appCore must be set before this screen is built, or creating the view throws.
        if (core == null) throw new RuntimeException("You must call initialize() first before getInstance()");
        Events.ServerDetails servernode = core.getCurrentServer();
        if (servernode != null) {
            // With no current server, the globe node, server name and state icon are left as the
            // layout defines them.
            glView.applyNode(servernode);
            ((TextView) view.findViewById(R.id.vpnServerName)).setText(servernode.getId());
            ((ImageView) view.findViewById(R.id.vpnStateIcon)).setImageDrawable(
                    DrawableCache.getDrawable(getContext(), servernode.getProtocol())
            );
        }

        int itemViewPadding = getResources().getDimensionPixelSize(R.dimen.tutorial_server_item_padding);
        // The listener is registered here and removed nowhere in this class, so it runs on every
        // later layout pass of the server list.
        TutorialLayoutListener mLayoutListener = new TutorialLayoutListener(this, tutorialView, tutorialBackground, itemViewPadding);
        tutorialView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);

        return view;
    }
}

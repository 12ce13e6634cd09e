/*
 * Shows an end-of-support or end-of-life banner whose visibility, icon, title and button text
 * follow the app core's current state. The constructor inflates the layout, binds the state once,
 * and wires the close icon to EolBannerCloseListener and the action button to the caller's
 * listener. bindState can be called again to refresh the banner after the state changes.
 */
package app.vpn;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public final class EolBannerView extends FrameLayout {
    private ImageView iconView;
    private TextView titleView;
    private ImageView closeView;
    private Button actionButton;

    public EolBannerView(final Context context, final OnClickListener onActionButtonClick) {
        super(context);
        inflate(getContext(), R.layout.eol_banner, this);

        this.iconView = findViewById(R.id.banner_icon);
        this.titleView = findViewById(R.id.title);
        this.closeView = findViewById(R.id.close_icon);
        this.actionButton = findViewById(R.id.action_button);

        // Binding runs before the listeners are attached, so it throws here, during construction,
        // if the app core is not yet set.
        this.bindState();

        this.closeView.setOnClickListener(new EolBannerCloseListener(this));
        this.actionButton.setOnClickListener(onActionButtonClick);
    }

    /**
     * The banner is hidden when the user closed it before (a positive stored time) or when
     * EolNagged is still at its default of 0. For example, a closed value of 0 with a positive
     * nagged value lets the banner show.
     */
    private static boolean shouldHideBanner() {
        return AppController.getSettings().getLong("EolBannerClosed", 0L) > 0L
                || AppController.getSettings().getLong("EolNagged", 0L) == 0L;
    }

    public final void bindState() {
        final Host host = AppContext.appCore;
        if (host == null) {
            // bindState needs AppContext.appCore to be set beforehand; otherwise it throws.
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        final Host.State state = host.getState();

        // If EOS/EOL is due, show banner
        setVisibility(SubscriptionGate.isEosEolDue(state) && !shouldHideBanner() ? VISIBLE : GONE);

        // Icon and title depend on whether the end of life has been reached
        if (SubscriptionGate.isDueNow(state)) {
            iconView.setImageResource(R.drawable.ic_eos_eol);
            titleView.setText(R.string.banner_subheading_eol);
        } else {
            iconView.setImageResource(R.drawable.ic_eos_eol_warning);
            titleView.setText(R.string.banner_subheading_eos);
        }

        // Button text depends on whether an update is possible
        if (state.canUpdate()) {
            this.actionButton.setText(R.string.banner_update_button);
        } else {
            this.actionButton.setText(R.string.banner_contact_us_button);
        }
    }
}

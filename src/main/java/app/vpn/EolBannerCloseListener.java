/*
 * Hides the banner on tap and stores the tap time under EolBannerClosed.
 * EolBannerView.shouldHideBanner treats any positive stored value as a reason to keep the banner
 * hidden whenever its state is bound again.
 */
package app.vpn;

import android.view.View;

public final class EolBannerCloseListener implements View.OnClickListener {
    private EolBannerView banner;

    @Override
    public final void onClick(final View view) {
        this.banner.setVisibility(View.GONE);
        // Remember when the user dismissed the banner
        AppController.getSettingsEditor()
                .putLong("EolBannerClosed", TimeUtil.now())
                .apply();
    }

    public EolBannerCloseListener(EolBannerView banner) {
        this.banner = banner;
    }
}

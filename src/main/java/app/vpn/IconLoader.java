/*
 * Picks a pixel size for remote icons and asks the shared VpnClient to fetch a bitmap at that
 * size. Both public entry points call selectIconSize, which chooses from the sizes table once per
 * process using the display's smallest width and density, then caches two choices in static
 * fields. loadIconInto takes the cached fallbackSize and puts the result straight into an
 * ImageView. sendIconRequest takes currentSize and hands the result to the caller's callback. Both
 * need AppContext.appCore to be set first, or they throw.
 */
package app.vpn;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ImageView;

public final class IconLoader {
    private static int stateF;
    private static final IconSize[] sizes;
    private static int stateE;
    private static IconSize fallbackSize;
    private static IconSize currentSize;
    private static int baseConstant;

    static void initConstants() {
        baseConstant = 1434181202;
    }

    static {
        stateF = 1;
        initConstants();
        TextUtils.indexOf("", (char) 48, 0, 0);
        Color.red(0);
        TypedValue.complexToFraction(0, 0.0F, 0.0F);
        // The table holds one entry, so the search in selectIconSize always settles on it,
        // whatever the screen.
        sizes = new IconSize[]{new IconSize()};
        int next = stateF + 37;
        stateE = next % 128;
        if (next % 2 != 0) {
            ((Object) null).hashCode();
        }
    }

    private static IconSize selectIconSize(Context context, boolean isNotification) {
        int next = stateF + 81;
        stateE = next % 128;
        if (next % 2 != 0) {
            // Once currentSize is set, later calls skip the measuring and reuse the cached pair,
            // so a configuration change after the first call does not change the size.
            IconSize cached = currentSize;
            int length = ((Object[]) null).length;
            if (cached != null) {
                return isNotification ? fallbackSize : currentSize;
            }
        } else if (currentSize != null) {
            return isNotification ? fallbackSize : currentSize;
        }

        int computeStep = stateF + 63;
        stateE = computeStep % 128;
        Configuration config = context.getResources().getConfiguration();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Banner target in dp is a quarter of the smallest screen width, but never less than half
        // the dimension resource. For example, 360dp at density 2 with a smaller dimension gives
        // 90dp, which is 180px.
        float bannerDp = (float) config.smallestScreenWidthDp / 4.0F;
        float notificationDp = context.getResources().getDimension(2131165356) / 2.0F;
        bannerDp = Math.max(bannerDp, notificationDp);
        int targetBannerPx = (int) (bannerDp * metrics.density);
        // Notification target is the banner quarter-width divided by 1.5; 360dp at density 2 gives
        // 60dp, which is 120px.
        int targetNotificationPx = (int) ((float) config.smallestScreenWidthDp / 4.0F / 1.5F * metrics.density);
        int i = sizes.length - 1;

        // Walks from the last entry to the first. An entry replaces a slot when its width reaches
        // that slot's target, or when the slot is still empty. So a lower-index entry that is
        // large enough wins over one seen earlier in the walk.
        while (i >= 0) {
            IconSize size = sizes[i];
            int width = size.width;
            boolean useCurrent;
            if (width >= targetBannerPx) {
                useCurrent = true;
            } else {
                useCurrent = currentSize == null;
            }

            if (useCurrent) {
                currentSize = size;
            }

            if (width >= targetNotificationPx) {
                useCurrent = true;
            } else {
                useCurrent = fallbackSize == null;
            }

            if (useCurrent) {
                fallbackSize = size;
                int step = stateF + 43;
                stateE = step % 128;
            }

            --i;
        }

        return isNotification ? fallbackSize : currentSize;
    }

    public static void loadIconInto(final ImageView view, String hash) {
        int next = stateE + 39;
        stateF = next % 128;
        Context ctx = view.getContext();
        // Passing true selects fallbackSize, the one sized against the smaller notification
        // target.
        IconSize size = selectIconSize(ctx, true);
        VpnClient client = AppContext.appCore;
        if (client == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }

        int after = stateE + 83;
        stateF = after % 128;
        // If loading fails, the view keeps whatever image it already had, because onFailed does
        // nothing.
        client.requestIcon(hash, size.width, size.height, "icon.png", false, new VpnClient.BannerCallback() {
            @Override
            public final void onLoaded(Bitmap bitmap) {
                view.setImageBitmap(bitmap);
            }

            @Override
            public final void onFailed() {
            }
        });
    }

    public static void sendIconRequest(Context context, String hash, String version, VpnClient.BannerCallback callback) {
        int next = stateE + 39;
        stateF = next % 128;
        // Passing false selects currentSize, the one sized against the larger banner target.
        IconSize size = selectIconSize(context, false);
        VpnClient c = AppContext.appCore;
        if (c == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        } else {
            int after = stateE + 29;
            stateF = after % 128;
            c.requestIcon(hash, size.width, size.height, version, true, callback);
        }
    }

    static final class IconSize {
        /**
         * Every request uses 300 by 180 pixels.
         */
        final int width = 300;
        final int height = 180;
    }
}

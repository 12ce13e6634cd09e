/*
 * Base activity that lays a title toolbar and a full-screen end-of-life overlay over whatever
 * layout a subclass sets, and keeps that overlay in step with VPN client state and settings. Each
 * setContentView variant and setContentAndBanner first set the layout; showBanner then adds the
 * toolbar, and onFinish2 adds the overlay once. setContentAndAddOverlay adds only the overlay.
 * onCreate initializes the FS3D library and registers a VPN listener and a preference listener,
 * and onDestroy removes both; a change seen by either listener calls bindState on the overlay. A
 * per-instance handled flag is cleared in onResume and set by markHandledOnce.
 */
package app.vpn;

import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import com.telteno.fs3d.FS3D;
import com.telteno.fs3d.FS3DLog;

public abstract class EolBaseActivity extends OrientationLockActivity
{
    /**
     * Set to true by the first onCreate of any subclass and never cleared in this class, so
     * isInitialized reports whether FS3D has been initialized at least once in this process.
     */
    private static boolean initialized;
    private static char[] encodedChars;
    /* Branch counters: they only choose between equivalent code paths. */
    private static int flowState;
    private static int flowSeed;
    /**
     * Toolbar from the latest showBanner call, replaced by a new one on each call. It stays null
     * until a setContentView variant or setContentAndBanner runs, and onResume checks for that
     * before moving focus.
     */
    private ActionBarToolbar bannerView;
    /**
     * Created at most once per activity by onFinish2. While it is null, onClearClicked does
     * nothing.
     */
    private EolBannerView overlay;
    private boolean created;
    /**
     * One-shot flag: false after each onResume, set by the first markHandledOnce call that
     * follows.
     */
    private boolean handled = false;
    /**
     * Kept in a field so that onDestroy can unregister the same instance that onCreate registered.
     */
    private final VpnClient.Listener eolListener;
    /**
     * Kept in a field for the same reason as eolListener: unregistering needs the exact instance
     * that was registered.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    static {
        flowSeed = 1;
        initEncodedChars();
        int i = flowState + 31;
        flowSeed = i % 128;
        int i2 = i % 2;
    }

    public EolBaseActivity()
    {
        final EolBaseActivity activity = this;
        // Any VPN state change rebinds the overlay, whatever the value of active.
        this.eolListener = new VpnClient.Listener() {
            @Override
            public final void onStateChanged(boolean active) {
                refreshOverlay(activity);
            }
        };
        this.preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public final void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
                // Only these three keys affect the overlay, and changes to other settings are
                // ignored. Calling equals on the constant also makes a null key simply fail the
                // test instead of throwing.
                if ("EolOverride".equals(key) || "EolBannerClosed".equals(key) || "EolNagged".equals(key)) {
                    refreshOverlay(activity);
                }
            }
        };
    }

    /**
     * Rebinds the given activity's overlay through onClearClicked. It is a no-op when that
     * activity has not created its overlay yet.
     */
    static void refreshOverlay(EolBaseActivity activity) {
        int i = flowSeed + 21;
        flowState = i % 128;
        int i2 = i % 2;
        activity.onClearClicked();
        int i3 = flowSeed + 27;
        flowState = i3 % 128;
        if (i3 % 2 != 0) {
            int i4 = 93 / 0;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.created = true;
        // Uses the application context, which outlives this activity.
        FS3D.initialize(getApplicationContext());
        FS3DLog.setLogLevel(FS3DLog.LogLevel.Warning.ordinal());
        initialized = true;
        Events appCore = AppContext.appCore;
        // AppContext.appCore must be set before any subclass is created, or every onCreate
        // throws here.
        if (appCore == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        int i = flowSeed + 29;
        flowState = i % 128;
        int i2 = i % 2;
        int i3 = flowSeed + 45;
        flowState = i3 % 128;
        if (i3 % 2 == 0) {
            appCore.setListener(this.eolListener);
        } else {
            appCore.setListener(this.eolListener);
            int i4 = 50 / 0;
        }
        // Registered after the VPN listener. onDestroy removes both listeners, and until then the
        // settings object holds a listener that refers to this activity.
        AppController.getSettings().registerOnSharedPreferenceChangeListener(this.preferenceListener);
        int i5 = flowState + 5;
        flowSeed = i5 % 128;
        int i6 = i5 % 2;
    }

    @Override
    public void onDestroy() {
        int i = flowState + 123;
        flowSeed = i % 128;
        int i2 = i % 2;
        super.onDestroy();
        // The same null check as in onCreate: if appCore is null here, this throws before either
        // listener is removed.
        Events appCore = AppContext.appCore;
        if (appCore == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        int i3 = flowState + 13;
        flowSeed = i3 % 128;
        int i4 = i3 % 2;
        int i5 = flowSeed + 47;
        flowState = i5 % 128;
        if (i5 % 2 == 0) {
            appCore.unregisterListener(this.eolListener);
        } else {
            appCore.unregisterListener(this.eolListener);
            ((Object) null).hashCode();
        }
        AppController.getSettings().unregisterOnSharedPreferenceChangeListener(this.preferenceListener);
    }

    /**
     * Reads the static flag that onCreate sets, so it is false until some subclass instance has
     * been created.
     */
    public static boolean isInitialized() {
        int i = flowSeed + 61;
        flowState = i % 128;
        boolean result = initialized;
        if (i % 2 != 0) {
            int i2 = 72 / 0;
        }
        return result;
    }

    private void showBanner(String str) {
        // Adds the toolbar on top of the existing content with width MATCH_PARENT (-1) and height
        // WRAP_CONTENT (-2).
        this.bannerView = new ActionBarToolbar(this);
        this.bannerView.titleView.setText(str);
        addContentView(this.bannerView, new ViewGroup.LayoutParams(-1, -2));
        // The overlay is added after the toolbar, so it is placed above it in the content frame.
        onFinish2();
        int i = flowState + 45;
        flowSeed = i % 128;
        int i2 = i % 2;
    }

    private void onClearClicked() {
        int i = flowSeed + 85;
        flowState = i % 128;
        int i2 = i % 2;
        // Reads the field once into a local, then rebinds the overlay only if it exists.
        EolBannerView eolBannerView = this.overlay;
        if (eolBannerView != null) {
            int i3 = flowState + 37;
            flowSeed = i3 % 128;
            int i4 = i3 % 2;
            eolBannerView.bindState();
            int i5 = flowSeed + 117;
            flowState = i5 % 128;
            int i6 = i5 % 2;
        }
    }

    private void onFinish2() {
        int i = flowState + 75;
        flowSeed = i % 128;
        int i2 = i % 2;
        // This null check keeps one overlay per activity, so repeated setContentView calls add a
        // toolbar each time but never a second overlay. The overlay fills the whole content area
        // (-1, -1).
        if (this.overlay == null) {
            final EolBaseActivity activity = this;
            EolBannerView eolBannerView = new EolBannerView(this, new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // A click on the overlay opens the end-of-life page, using this activity as
                    // host.
                    VpnHelper.openEolPage(activity.getHost());
                }
            });
            this.overlay = eolBannerView;
            addContentView(eolBannerView, new ViewGroup.LayoutParams(-1, -1));
        }
        int i3 = flowSeed + 45;
        flowState = i3 % 128;
        int i4 = i3 % 2;
    }

    @Override
    public void setContentView(int i) {
        int i2 = flowState + 29;
        flowSeed = i2 % 128;
        if (i2 % 2 != 0) {
            super.setContentView(i);
            showBanner("");
        } else {
            super.setContentView(i);
            showBanner("");
            int i3 = 52 / 0;
        }
        int i4 = flowState + 43;
        flowSeed = i4 % 128;
        int i5 = i4 % 2;
    }

    /**
     * Calls super.setContentView directly, so the overridden version does not add a second,
     * untitled toolbar. i is a layout resource and i2 is a string resource for the toolbar title.
     */
    public final void setContentAndBanner(int i, int i2)
    {
        int i3 = flowState + 45;
        flowSeed = i3 % 128;
        if (i3 % 2 == 0)
        {
            super.setContentView(i);
            showBanner(getString(i2));
            ((Object) null).hashCode();
        } else {
            super.setContentView(i);
            showBanner(getString(i2));
        }
        int i4 = flowState + 63;
        flowSeed = i4 % 128;
        int i5 = i4 % 2;
    }

    @Override
    public void setContentView(View view) {
        int i = flowSeed + 19;
        flowState = i % 128;
        if (i % 2 != 0) {
            super.setContentView(view);
            showBanner("");
            ((Object) null).hashCode();
        } else {
            super.setContentView(view);
            showBanner("");
        }
        int i2 = flowState + 55;
        flowSeed = i2 % 128;
        if (i2 % 2 != 0) {
            return;
        }
        ((Object) null).hashCode();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams layoutParams) {
        int i = flowState + 103;
        flowSeed = i % 128;
        int i2 = i % 2;
        super.setContentView(view, layoutParams);
        showBanner("");
        int i3 = flowState + 5;
        flowSeed = i3 % 128;
        int i4 = i3 % 2;
    }

    /**
     * Also bypasses the override, so only the overlay is added and bannerView is left as it was.
     * If no banner was shown earlier it stays null, and onResume then skips the focus request.
     */
    public final void setContentAndAddOverlay(int i) {
        int i2 = flowSeed + 57;
        flowState = i2 % 128;
        int i3 = i2 % 2;
        super.setContentView(i);
        onFinish2();
        int i4 = flowSeed + 53;
        flowState = i4 % 128;
        if (i4 % 2 == 0) {
            return;
        }
        ((Object) null).hashCode();
    }

    @Override
    public void onStart() {
        int i = flowState + 45;
        flowSeed = i % 128;
        int i2 = i % 2;
        super.onStart();
        // Rebinds the overlay each time the activity becomes visible.
        onClearClicked();
        int i3 = flowSeed + 31;
        flowState = i3 % 128;
        int i4 = i3 % 2;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Clearing handled here lets markHandledOnce return true again once after each resume.
        isReady();
        ActionBarToolbar actionBarToolbar = this.bannerView;
        if (actionBarToolbar != null)
        {
            int i = flowSeed + 95;
            flowState = i % 128;
            int i2 = i % 2;
            // Gives the toolbar's navigation button focus on each resume, but only when a toolbar
            // exists.
            actionBarToolbar.navButton.requestFocus();
        }
        int i3 = flowSeed + 59;
        flowState = i3 % 128;
        if (i3 % 2 != 0) {
            int i4 = 5 / 0;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // After the default handling, navigate is called only when the activity is finishing and
        // is not the root of its task. In this class navigate does nothing beyond the branch
        // counters, so the effect comes from subclass overrides.
        if (isFinishing()) {
            int i = flowState + 117;
            flowSeed = i % 128;
            int i2 = i % 2;
            if (!isTaskRoot()) {
                int i3 = flowSeed + 91;
                flowState = i3 % 128;
                int i4 = i3 % 2;
                NavigationAction action = NavigationAction.NAVIGATE_BACK;
                navigate();
            }
        }
    }

    @Override
    public boolean shouldUpRecreateTask(Intent targetIntent) {
        boolean upTaskRoot;
        if (!isTaskRoot()) {
            int i = flowState + 79;
            flowSeed = i % 128;
            int i2 = i % 2;
            upTaskRoot = super.shouldUpRecreateTask(targetIntent);
        } else {
            upTaskRoot = true;
        }
        int i3 = flowState + 83;
        flowSeed = i3 % 128;
        if (i3 % 2 != 0) {
            return upTaskRoot;
        }
        ((Object) null).hashCode();
        return upTaskRoot;
    }

    @Override
    public FragmentManager getFragmentManager() {
        int i = flowState + 43;
        flowSeed = i % 128;
        FragmentManager fragmentManager = super.getFragmentManager();
        if (i % 2 == 0) {
            int i2 = 93 / 0;
        }
        return fragmentManager;
    }

    @Override
    public LoaderManager getLoaderManager() {
        int i = flowSeed + 53;
        flowState = i % 128;
        LoaderManager loaderManager = super.getLoaderManager();
        if (i % 2 != 0) {
            ((Object) null).hashCode();
        }
        int i2 = flowState + 71;
        flowSeed = i2 % 128;
        if (i2 % 2 == 0) {
            int i3 = 64 / 0;
        }
        return loaderManager;
    }

    /**
     * Returns true on the first call after construction or after each onResume, and sets handled
     * so that later calls take the early branch.
     */
    public final boolean markHandledOnce() {
        if (this.handled) {
            int i = flowSeed + 57;
            flowState = i % 128;
            return i % 2 != 0;
        }
        this.handled = true;
        int i2 = flowSeed + 85;
        flowState = i2 % 128;
        if (i2 % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return true;
    }

    private void isReady() {
        int i = flowState + 67;
        flowSeed = i % 128;
        int i2 = i % 2;
        this.handled = false;
        int i3 = flowState + 93;
        flowSeed = i3 % 128;
        int i4 = i3 % 2;
    }

    public final ActionBarToolbar getBannerView()
    {
        int i = flowState + 111;
        flowSeed = i % 128;
        ActionBarToolbar actionBarToolbar = this.bannerView;
        if (i % 2 == 0) {
            int i2 = 26 / 0;
        }
        int i3 = flowState + 35;
        flowSeed = i3 % 128;
        int i4 = i3 % 2;
        return actionBarToolbar;
    }

    /**
     * Decodes a fixed drawable resource scaled to the screen's pixel width and height. If decoding
     * throws OutOfMemoryError, the error is caught and the image view is left unchanged. When a
     * log sink is set, the stack trace is logged at priority 5, which matches Android's Log.WARN.
     */
    public final void setScreenImage(ImageView imageView) {
        int i = flowSeed + 13;
        flowState = i % 128;
        int i2 = i % 2;
        try {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            imageView.setImageBitmap(ResourceUtils.loadResourceBitmap(this, 2131230936, displayMetrics.widthPixels, displayMetrics.heightPixels));
        } catch (OutOfMemoryError e) {
            String stackTrace = Log.getStackTraceString(e);
            AppLog.LogSink logSink = AppLog.sink;
            if (logSink != null) {
                logSink.log(5, "setImageBitmap", stackTrace);
            }
            return;
        }
        int i3 = flowSeed + 21;
        flowState = i3 % 128;
        int i4 = i3 % 2;
    }

    static void initEncodedChars() {
        encodedChars = new char[]{'\u86d6', '\u868d', '\u868d', '\u868c', '\u8689', '\u86b0', '\u86b1', '\u868e', '\u8688',
                '\u86b3', '\u86bf', '\u8694'};
    }

    /**
     * Returns this activity typed as FragmentActivity; the overlay's click listener passes it to
     * VpnHelper.openEolPage.
     */
    public final FragmentActivity getHost() {
        int i = flowSeed + 11;
        flowState = i % 128;
        int i2 = i % 2;
        int i3 = flowState + 79;
        flowSeed = i3 % 128;
        int i4 = i3 % 2;
        return this;
    }

    /**
     * Hook called from onBackPressed; subclasses override it to act on leaving a non-root screen.
     */
    public void navigate() {
        int i = flowState + 31;
        flowSeed = i % 128;
        int i2 = i % 2;
    }

    public enum NavigationAction {
        NAVIGATE_UP, NAVIGATE_BACK
    }

}

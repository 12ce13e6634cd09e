/*
 * Shows an expired-subscription prompt, either as a dialog fragment or as a renewal web page, and
 * closes once the user answers. showPrompt maps the launch intent's action to a PromptFragment
 * layout; otherwise it chooses the reminder fragment or the web page from platform level and
 * subscription status. The webView field doubles as mode state: null means dialog, non-null but
 * unattached means the page is loading behind loadingView, and attached means the page is visible.
 * Lifecycle, Back and close handling branch on that state, and PromptWebViewClient and
 * TimeoutRunnable read and reset these package-private fields.
 */
package com.telteno.freedome.vpn.security.privacy.android.subscription;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.telteno.vpn.core.util.SysUtil;

import java.util.Locale;

import app.vpn.BaseDialogActivity;
import app.vpn.ReminderFragment;
import app.vpn.ReminderManager;
import app.vpn.ViewHelper;

import common.Analytics;
import common.AppContext;
import common.BundleComparer;
import common.LicenseUtils;
import common.LocalBroadcaster;
import app.vpn.AppLog;
import common.NotificationHelper;
import common.Subscription;
import common.SubscriptionChecks;
import common.SubscriptionDialog;
import common.SubscriptionManager;
import common.SubscriptionState;
import common.UserSettings;

public class NaggingActivity extends AppCompatActivity implements BaseDialogActivity.DialogResultListener
{
    /**
     * Shared by finishAll and the receiver's filter; built from the simple class name so sender
     * and filter use the same string.
     */
    static final String finishAction = (NaggingActivity.class.getSimpleName() + ".ACTION_FINISH");
    private static char[] encodedChars;
    private static long decodeKey;
    
    /**
     * Created in the constructor so the same instance is registered in onCreate and unregistered
     * in onDestroy.
     */
    private BroadcastReceiver finishReceiver;
    /**
     * PromptWebViewClient adds the finished page into this container and hides loadingView.
     */
    ViewGroup container;
    View loadingView;
    private SubscriptionState subscriptionState;
    WebView webView;
    
    @Override
    public final void onDialogResult(final Class<?> source, final int result) {
        // Result 1 reroutes to the security-risk follow-up prompt by passing a copy of the current
        // intent, extras included, through onNewIntent instead of closing.
        if (result == 1) {
            final Intent intent = new Intent(this.getIntent());
            intent.setAction("ACTION_SECURITY_RISK_FOLLOWUP");
            this.onNewIntent(intent);
            return;
        }
        // Every other result closes: notification 2 and its children are cancelled first, then the
        // reminder action runs.
        final NotificationHelper.NotificationGroup notification = NotificationHelper.getGroup(AppController.getInstance(), 2);
        if (notification.manager != null) {
            notification.manager.cancel(2);
            notification.cancelChild(2, true);
        }
        // -1 is the value PromptFragment's subscribe button stores in dialogId; it opens the
        // purchase dialog for the state's target before finishing.
        if (result == -1) {
            new SubscriptionDialog(this).setTarget(this.subscriptionState.purchaseTarget).start();
        }
        ReminderManager.getInstance(this).handleReminderAction(this.getIntent().getExtras());
        this.finish();
    }
    
    public NaggingActivity() {
        this.finishReceiver = new FinishReceiver(this);
    }
    
    /**
     * Sends the finish broadcast to running instances in this process, and cancels the reminder
     * notification even when no instance is running.
     */
    public static void finishAll(final Context context, final boolean finishAll) {
        final Intent intent = new Intent(NaggingActivity.finishAction);
        intent.putExtra("finish_all", finishAll);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        final NotificationHelper.NotificationGroup notification = NotificationHelper.getGroup(AppController.getInstance(), 2);
        if (notification.manager != null) {
            notification.manager.cancel(2);
            notification.cancelChild(2, true);
        }
    }
    
    @Keep
    public static void onNotificationCleared(final Bundle bundle) {
        final String tag = decode(15, 0, '\ue2f3').intern();
        if (AppLog.sink != null) {
            AppLog.sink.log(3, tag, "notification cleared");
        }
        // Passes true here, where showPrompt passes false for the same reminder extras.
        ReminderManager.saveReminderState(bundle, true);
    }
    
    /**
     * Called from the static initializer, so decode has its table before any instance or static
     * method runs.
     */
    static void initStatics() {
        encodedChars = new char[] {};
        decodeKey = -2856158448910924024L;
    }
    
    static {
        initStatics();
    }
    
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        decode(15, 0, '\ue2f3').intern();
        this.getIntent().getAction();
        this.setContentView(2131558453);
        this.container = (ViewGroup)this.findViewById(2131362316);
        this.loadingView = this.findViewById(2131362290);
        // Registered before any prompt is built, so a finish broadcast during setup still closes
        // the activity; onDestroy undoes it.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.finishReceiver, new IntentFilter(NaggingActivity.finishAction));
        this.subscriptionState = SubscriptionState.from(this);
        // A fresh start builds the prompt from the intent; a recreated activity relies on restored
        // state instead.
        if (bundle == null) {
            this.showPrompt();
        }
        else {
            // The fragment manager has already brought the dialog back, so nothing is rebuilt.
            if (this.getSupportFragmentManager().findFragmentByTag("naggingPrompt") != null) {
                return;
            }
            // No prompt dialog was restored, so the renewal page was on screen.
            this.webView = (WebView)this.container.findViewById(2131362559);
            // A non-null bundle makes setupWebView skip the URL load; onRestoreInstanceState,
            // which runs after onCreate, fills the new WebView from the saved state.
            this.setupWebView(bundle);
        }
    }
    
    private void showPrompt() {
        // Extras are saved as reminder state and forwarded; a missing bundle becomes an empty one
        // so PromptFragment arguments still hold a bundle.
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            ReminderManager.saveReminderState(extras, false);
        }
        else {
            extras = new Bundle();
        }
        // A dialog left from an earlier intent is dismissed so a call from onNewIntent does not
        // stack two fragments under the same tag.
        final Fragment existing = this.getSupportFragmentManager().findFragmentByTag("naggingPrompt");
        if (existing instanceof BaseDialogActivity) {
            ((BaseDialogActivity)existing).dismissAllowingStateLoss();
        }
        String action = this.getIntent().getAction();
        // Switching on a null String throws NullPointerException, so a missing action is mapped to
        // the default branch.
        if (action == null) {
            action = "";
        }
        // Three actions pick a fixed layout and tracking id; any other action, including the popup
        // action from popupIntent, falls through to the status check.
        switch (action) {
            case "ACTION_SECURITY_RISK_FOLLOWUP": {
                PromptFragment.newInstance(2131558444, "expired.risk", extras).show(this.getSupportFragmentManager(), "naggingPrompt");
                return;
            }
            case "ACTION_FEATURE_COMPARISON_NAGGING": {
                PromptFragment.newInstance(2131558443, "expired.comparison", extras).show(this.getSupportFragmentManager(), "naggingPrompt");
                return;
            }
            case "ACTION_TRACKERS_NAGGING": {
                PromptFragment.newInstance(2131558445, "expired.trackers", extras).show(this.getSupportFragmentManager(), "naggingPrompt");
                return;
            }
            default: {
                break;
            }
        }
        // Throws when the subscription manager was not initialized; setupWebView and onNewIntent
        // check the same way.
        if (SubscriptionManager.instance == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        final Subscription.Status status = SubscriptionManager.instance.getStatus();
        // Below API 23, when the renewal page is unsupported, or for any status other than an
        // inactive paid voucher, the reminder fragment is shown.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!SubscriptionChecks.isRenewalPageSupported()) {
                ReminderFragment.restoreState(this.getIntent().getExtras()).showFragment(this, "naggingPrompt", false);
                return;
            }
            // Expired paid vouchers get the renewal web page instead of the dialog.
            if ("paid-voucher".equals(status.getType()) && !status.isActive()) {
                // A null bundle means the page is loaded fresh.
                this.setupWebView(null);
                return;
            }
        }
        ReminderFragment.restoreState(this.getIntent().getExtras()).showFragment(this, "naggingPrompt", false);
    }
    
    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        decode(15, 0, '\ue2f3').intern();
        this.getIntent().getAction();
        intent.getAction();
        // A redelivered intent with the same action and equal extras keeps the current prompt
        // instead of rebuilding it.
        if (TextUtils.equals(intent.getAction(), this.getIntent().getAction())) {
            if (BundleUtils.bundlesEqual(intent.getExtras(), this.getIntent().getExtras())) {
                return;
            }
        }
        // A notification popup does not replace the risk follow-up while the subscription is active.
        if ("ACTION_SECURITY_RISK_FOLLOWUP".equals(this.getIntent().getAction())) {
            // Any action other than the popup replaces the risk follow-up.
            if (!"com.telteno.freedome.NOTIFICATION_SHOW_POPUP".equals(intent.getAction())) {
                this.setIntent(intent);
                this.showPrompt();
                return;
            }
            if (SubscriptionManager.instance == null) {
                throw new RuntimeException("You must call initialize() first before getInstance()");
            }
            if (SubscriptionManager.instance.getStatus().isActive()) {
                return;
            }
        }
        this.setIntent(intent);
        this.showPrompt();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only the page has state to save here; the dialog fragment is saved by the fragment
        // manager.
        if (this.webView == null) {
            return;
        }
        this.webView.saveState(bundle);
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        if (this.webView != null) {
            this.webView.restoreState(bundle);
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        decode(15, 0, '\ue2f3').intern();
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.finishReceiver);
        if (this.webView == null) {
            return;
        }
        // The view is detached from container before WebView.destroy, which expects a detached
        // view.
        this.container.removeView(this.webView);
        this.webView.destroy();
        this.webView = null;
    }
    
    @Override
    public void onConfigurationChanged(final Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Without a page the activity is recreated, and onCreate then finds the restored dialog;
        // with a page the WebView keeps its loaded content.
        if (this.webView == null) {
            this.recreate();
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        if (this.webView != null) {
            this.webView.onPause();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if (this.webView != null) {
            this.webView.onResume();
        }
    }
    
    @Override
    public void onBackPressed() {
        // With a page, Back walks the page history; at its start the activity closes as a
        // non-subscribe exit.
        if (this.webView == null) {
            super.onBackPressed();
            return;
        }
        if (!this.webView.canGoBack()) {
            this.closeWithRedirect(false);
            return;
        }
        this.webView.goBack();
    }
    
    void closeWithRedirect(final boolean subscribe) {
        // webView must be non-null here. While the page is still loading and unattached, the
        // activity closes without cancelling the notification, handling the reminder or logging.
        if (this.webView.getParent() != null) {
            final NotificationHelper.NotificationGroup notification = NotificationHelper.getGroup(AppController.getInstance(), 2);
            if (notification.manager != null) {
                notification.manager.cancel(2);
                notification.cancelChild(2, true);
            }
            ReminderManager.getInstance(this).handleReminderAction(this.getIntent().getExtras());
            // Logs subscribe for an exit through a link or new window, and an empty value for
            // Back.
            String primary = "subscribe";
            if (!subscribe) {
                primary = "";
            }
            AnalyticsCore.logWithValue("daysleft.web", primary);
        }
        this.finish();
    }
    
    @SuppressLint({ "SetJavaScriptEnabled" })
    void setupWebView(final Bundle bundle) {
        (this.webView = new WebView(new ContextThemeWrapper(this.container.getContext(), 2131821147))).setId(2131362559);
        this.webView.setScrollBarStyle(33554432);
        this.webView.setScrollbarFadingEnabled(false);
        final WebSettings settings = this.webView.getSettings();
        // Scripts run but cannot open windows on their own, and file and content access is off;
        // multiple-window support sends user-opened windows to onCreateWindow below.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setSupportMultipleWindows(true);
        // loadingView and the background colour stay until the page finishes or hideError falls
        // back to the dialog.
        this.loadingView.setVisibility(View.VISIBLE);
        this.container.setBackgroundColor(ContextCompat.getColor(this, 2131099918));
        this.webView.setWebViewClient(new PromptWebViewClient(this));
        final NaggingActivity naggingActivity = this;
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public final boolean onCreateWindow(final WebView view, final boolean isDialog, final boolean isUserGesture, final Message message) {
                // A user-opened window gets a throwaway WebView so the message completes, then the
                // activity closes as a subscribe exit; that WebView is never added to a view.
                // Other requests go to the default handler.
                if (isUserGesture) {
                    ((WebView.WebViewTransport)message.obj).setWebView(new WebView(view.getContext()));
                    message.sendToTarget();
                    naggingActivity.closeWithRedirect(true);
                    return true;
                }
                return super.onCreateWindow(view, isDialog, isUserGesture, message);
            }
        });
        // With saved state the page comes from onRestoreInstanceState, so no URL is loaded.
        if (bundle != null) {
            return;
        }
        if (SubscriptionManager.instance == null) {
            throw new RuntimeException("You must call initialize() first before getInstance()");
        }
        // The country of the subscription language's locale, lowercased (FI becomes fi), and the
        // encoded account token fill the two path slots; Locale.US keeps formatting independent of
        // the device locale.
        final Object[] args = { SysUtil.getLocale(this, SubscriptionManager.instance.getLanguage()).getCountry().toLowerCase(), LicenseUtils.encode(UserSettings.instance.getAccountToken(false)) };
        final String url = String.format(Locale.US, "https://redirect.vpn.example/app/notify-renew/%1$s/%2$s", args);
        this.webView.loadUrl(url);
    }
    
    /**
     * The three launchers differ only in action; this one starts the activity, while the other two
     * return the intent for the caller to start.
     */
    public static void startComparison(final Activity activity) {
        final Intent intent = new Intent(activity, NaggingActivity.class);
        intent.setFlags(872415232);
        intent.setAction("ACTION_FEATURE_COMPARISON_NAGGING");
        activity.startActivity(intent);
    }
    
    public static Intent trackersIntent(final Context context) {
        final Intent intent = new Intent(context, NaggingActivity.class);
        intent.setFlags(872415232);
        intent.setAction("ACTION_TRACKERS_NAGGING");
        return intent;
    }
    
    public static Intent popupIntent(final Context context) {
        final Intent intent = new Intent(context, NaggingActivity.class);
        intent.setFlags(872415232);
        intent.setAction("com.telteno.freedome.NOTIFICATION_SHOW_POPUP");
        return intent;
    }
    
    // Decodes a string stored in encodedChars.
    private static String decode(final int length, final int offset, final char key) {
        // Returns before indexing when the table is empty; otherwise reads length chars from
        // offset, XORs each with index*decodeKey and key in long arithmetic, and keeps the low 16
        // bits.
        if (encodedChars.length == 0) return "";
        final char[] array = new char[length];
        for (int index = 0; index < length; index++) {
            array[index] = (char)(encodedChars[offset + index] ^ index * decodeKey ^ key);
        }
        return new String(array);
    }
    
    /**
     * Dialog for the action-specific prompts; layout, tracking id and extras travel in arguments
     * so a recreated fragment rebuilds the same view.
     */
    public static class PromptFragment extends BaseDialogActivity
    {
        static PromptFragment newInstance(final int layoutId, final String trackingId, final Bundle extras) {
            final Bundle arguments = new Bundle();
            arguments.putInt("layout_id", layoutId);
            arguments.putString("tracking_id", trackingId);
            arguments.putBundle("extras", extras);
            final PromptFragment promptFragment = new PromptFragment();
            promptFragment.setArguments(arguments);
            return promptFragment;
        }
        
        @Override
        public void onCreate(final Bundle bundle) {
            super.onCreate(bundle);
            this.setStyle(2, 2131821030);
            // Not cancelable, so Back or an outside touch does not close it; its buttons do.
            this.setCancelable(false);
        }
        
        @Override
        public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
            // Layouts differ, so each button is wired only if the inflated layout contains it.
            final View view = layoutInflater.inflate(this.getArguments().getInt("layout_id"), viewGroup, false);
            final String string = this.getArguments().getString("tracking_id");
            final Button button = (Button)view.findViewById(2131362242);
            if (button != null) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(final View clicked) {
                        // Logs the tracking id with an empty value and leaves dialogId unchanged.
                        AnalyticsCore.logWithValue(string, "");
                        PromptFragment.this.dismiss();
                    }
                });
                ViewHelper.setPressableUnderline(button);
            }
            final View viewById = view.findViewById(2131361952);
            if (viewById != null) {
                viewById.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(final View clicked) {
                        // Marks the dismissal as a subscribe choice before it is logged and
                        // closed.
                        PromptFragment.this.dialogId = -1;
                        Analytics.track(string, "subscribe");
                        PromptFragment.this.dismiss();
                    }
                });
            }
            return view;
        }
    }
}

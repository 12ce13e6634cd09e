/*
 * Drives the operator login flow under Robolectric against the test back end. The shared helper
 * waits until the configuration request has started and the client status has arrived; the tests
 * then open LoginActivity directly, or through the main screen's button. The first test sets a
 * ready SIM, checks the operator list and the web login URL's query, then hands the WebView client
 * a redirect to the URL's own redirect_url and waits for the error pane. The second checks that
 * closing the login asks first and that the dialog's cancel button finishes the activity.
 * RedeemTest also calls awaitStatus before opening its screen.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.telteno.freedome.vpn.security.privacy.android.MainActivity;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** Operator login: the back end's operators, the web login URL, and the back end's answer to the sign-in's redirect. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /** Waits for the back end's configuration and the client status (no subscription). */
    static void awaitStatus() throws InterruptedException {
        RuntimeEnvironment.getApplication();
        // Polls until the monitor has a request in flight, so the clock advance below comes after
        // the back end has been asked.
        BackendTest.await(() -> AppController.getMonitor().getCurrentRequest() != null);
        // Moves Robolectric's system clock one minute past the moment the request was seen, before
        // the state is queried and the status awaited; the three steps stay in this order.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        AppContext.appCore.isActive();
        // Returns only once Scheduler reports a client status, so a caller's later checks on the
        // app state see the unsubscribed status rather than none.
        BackendTest.await(Scheduler::hasClientStatus);
    }

    @Test
    public void operatorListLoadsTheWebLoginAndTheRefusedRedirectIsShown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager phone = (TelephonyManager) app.getSystemService("phone");
        // The operator code set here is the one the first listed operator matches, which the red
        // mark checks below depend on; the SIM is also marked ready.
        shadowOf(phone).setSimOperator("24802");
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        awaitStatus();
        // as the status screen's login button starts it (request 111): no operator named
        FragmentActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class)).setup().get();
        // Runs pending main-looper work so the login dialog is showing before getLatestDialog
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();

        ListView operators = dialog.findViewById(R.id.loginList);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.loginPaneList).getVisibility());
        // The test back end offers two operators, and both are listed.
        assertEquals(2, operators.getCount());
        // the SIM's network is one of the first operator's
        assertEquals(View.VISIBLE, operators.getAdapter().getView(0, null, operators).findViewById(R.id.red_xmark).getVisibility());
        assertEquals(View.GONE, operators.getAdapter().getView(1, null, operators).findViewById(R.id.red_xmark).getVisibility());

        // Selects the second operator by position 1, with no row view passed; the dialog then puts
        // a WebView as the first child of loginContainer.
        operators.performItemClick(null, 1, 1);
        WebView web = (WebView) ((ViewGroup) dialog.findViewById(R.id.loginContainer)).getChildAt(0);
        // The URL the WebView was last asked to load: its path carries the chosen operator's id,
        // and its query carries the client details checked below.
        Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("/login/6661002", url.getPath());
        assertEquals("Westlink Telecom", url.getQueryParameter("operator"));
        assertEquals("mob-android", url.getQueryParameter("client_os"));
        assertEquals("en-US", url.getQueryParameter("locale"));
        assertEquals(Build.MODEL, url.getQueryParameter("device_name"));
        assertEquals("PRIVACY", url.getQueryParameter("product_category"));

        // the sign-in page (not rebuilt) ends by redirecting to the nonce the URL carried
        Uri back = Uri.parse(url.getQueryParameter("redirect_url") + "/?token=t1");
        // Calls the WebView client's override hook as the WebView would for a main-frame GET
        // redirect; the anonymous request supplies only the fields that hook can read.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return back; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
        // The answer to the token arrives asynchronously, so this polls until the error pane is
        // visible instead of idling the looper once.
        BackendTest.await(() -> dialog.findViewById(R.id.loginPaneError).getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.message_product_error), ((TextView) dialog.findViewById(R.id.loginErrorMsg)).getText().toString());
        // A refused token leaves the app inactive and starts no further activity.
        assertFalse(AppContext.appCore.getState().isActive());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void statusLoginButtonAfterLeavingTheMainScreenOpensLoginWhoseCloseAsksAndCancelCloses() throws Exception {
        awaitStatus();
        // Accepting the EULA and marking the tutorial done lets MainActivity be built past its
        // first-run steps.
        AppController.getSettingsEditor().putBoolean("EulaAccepted", true).putBoolean("TutorialDone", true).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause().resume(); // another screen (Tracker map) and back
        // The settings view's click starts LoginActivity; the intent is read back from the
        // activity's shadow and reused to build the login screen.
        main.get().findViewById(R.id.settings).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // Pauses the main screen as the login screen comes to the front.
        main.pause();

        FragmentActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Closing from the title bar does not finish the activity at once: it shows a second
        // dialog, whose message is checked next.
        ShadowDialog.getLatestDialog().findViewById(R.id.loginBtnTitleClose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(login.getString(R.string.error_could_not_connect_to_service), ((TextView) error.findViewById(R.id.message)).getText().toString());
        // button2 is the question dialog's cancel button; clicking it finishes the login activity.
        error.findViewById(R.id.button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(login.isFinishing());
    }
}

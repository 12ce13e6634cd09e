/*
 * Drives the app's back-end flow through one test. Starting the application makes the monitor
 * dispatcher send a registration request, whose sites are compared with serverconfig.json. The
 * test then loads a flag bitmap and parses a no-store image response. It advances the clock so the
 * controller fetches the client status, has a deactivation fail with a token error, and finally
 * checks that a queue whose certificate is not ready still accepts an immediate request. The steps
 * share application-wide state (AppController, AppContext.appCore, Scheduler), so their order
 * matters. Answers arrive on the main looper, so each wait goes through await.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** The app's requests to the back end (the stand-in, TestVpnApplication) through its own queue. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {

    /** Runs the main looper, where the queue answers, until the condition holds (at most 15 s). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 150 rounds of 100 ms give the 15 s cap. The condition is tested before each idle, so one
        // that already holds returns at once.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // A condition still false after the last round fails the test here rather than later.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void registersThenStoresTheSitesTheFlagsAndARefusedStatus() throws Exception {
        // Makes sure the Robolectric application exists before the monitor is fetched from
        // AppController.
        RuntimeEnvironment.getApplication();
        Dispatcher monitor = AppController.getMonitor();
        // The registration request is created asynchronously, so the test waits for it before
        // reading it.
        await(() -> monitor.getCurrentRequest() != null);
        assertTrue(monitor.verifyCert());
        assertEquals(monitor.getCurrentRequest().getSites(), ServerConfig.load("serverconfig.json").getSites());
        assertFalse(monitor.getCurrentRequest().hasNoSites());
        String flag = monitor.getSelectedSite().getFlagId();
        // loadBitmap returns null until the flag for the selected site has arrived, hence the
        // wait.
        await(() -> AppContext.appCore.loadBitmap(flag) != null);
        // A flag that the server says not to store is still shown.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Builds a 32x32 PNG. Its byte size also fills Content-Length below, so body and header
        // agree.
        Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Calls parseNetworkResponse directly without a queue. A success shows that a
        // Cache-Control of no-store does not make parsing fail.
        Response<Bitmap> response = new BitmapRequest.CacheAwareImageRequest("http://localhost/flags/de.png", bitmap -> { }, 32, 32,
                error -> { }).parseNetworkResponse(new NetworkResponse(200, png.toByteArray(), false, 0, Arrays.asList(
                new Header("Content-Type", "image/png"), new Header("Content-Length", String.valueOf(png.size())),
                new Header("Cache-Control", "no-store"))));
        assertTrue(response.isSuccess());

        // The controller asks for the client status once the last answer is half a minute old.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        assertTrue(AppContext.appCore.isActive());
        // The status request runs asynchronously after the clock advance.
        await(Scheduler::hasClientStatus);
        assertFalse(AppContext.appCore.getPolicy().isValid());

        // A one-element array lets the anonymous callback store its result. Null means no answer
        // yet.
        String[] refused = new String[1];
        monitor.submit("1234-5678", new Dispatcher.DeactivateCallback() {
            @Override
            public void onComplete() {
                refused[0] = "accepted";
            }

            @Override
            public void onError(DeactivateReason reason) {
                refused[0] = reason.name();
            }
        });
        await(() -> refused[0] != null);
        assertEquals("InvalidToken", refused[0]);
        assertFalse(AppContext.appCore.getPolicy().isValid());

        // An urgent request is queued while another waits for the certificate.
        CachingRequestQueue queue = CachingRequestQueue.create(RuntimeEnvironment.getApplication(), new CachingRequestQueue.CertState() {
            @Override
            public boolean isCertReady() {
                return false;
            }

            @Override
            public boolean isKeyReady() {
                return true;
            }
        });
        // The certificate is never ready while the key is, so this plain request waits.
        queue.add(new StringRequest("http://localhost/a/status", answer -> { }, error -> { }));
        StringRequest urgent = new StringRequest("http://localhost/status", answer -> { }, error -> { }) {
            @Override
            public Priority getPriority() {
                return Priority.IMMEDIATE;
            }
        };
        // An IMMEDIATE request must come back as the same object from add.
        assertSame(urgent, queue.add(urgent));
    }
}

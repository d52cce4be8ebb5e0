/*
 * PopPornDeviceAdminReceiver: the warning before admin is turned off; turning it off on a paired
 * phone reports admin_disabled to the server and finishes the held broadcast once, whether the
 * worker or the 8 s timeout comes first; an unpaired phone reports nothing.
 */
package pl.minelio.popporn;

import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.support.PolicyHelper;
import app.support.SecurePrefs;
import familyserver.FamilyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceAdminReceiverTest {
    private FamilyServer server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a PendingResult of type TYPE_UNREGISTERED and attaches it to the receiver, so that
     * when the receiver finishes it the shadow's future completes. onReceive with
     * ACTION_DEVICE_ADMIN_DISABLED goes through DeviceAdminReceiver's dispatch to the disable
     * handling. The result is returned so callers can wait on or check that future.
     */
    private BroadcastReceiver.PendingResult disableAdmin() {
        PopPornDeviceAdminReceiver receiver = new PopPornDeviceAdminReceiver();
        BroadcastReceiver.PendingResult pending = new BroadcastReceiver.PendingResult(0, null, null,
                BroadcastReceiver.PendingResult.TYPE_UNREGISTERED, false, false, null, 0, 0);
        receiver.setPendingResult(pending);
        receiver.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
        return pending;
    }

    private String queue() {
        // Reads the stored tamper queue. A missing key also reads as "[]", so "nothing queued" and
        // "never written" compare the same.
        return SecurePrefs.prefs(app).getString("pending_tampers", "[]");
    }

    private int serverEvents(String deviceId) throws Exception {
        // The server changes state on its own threads, so it is read under the server's monitor.
        synchronized (server) {
            JSONArray tampers = server.state.getJSONObject("devices").getJSONObject(deviceId).getJSONArray("tampers");
            // Every stored tamper must be admin_disabled, so a report of any other kind fails here
            // rather than being counted.
            for (int i = 0; i < tampers.length(); i++)
                assertEquals("admin_disabled", tampers.getJSONObject(i).getString("kind"));
            return tampers.length();
        }
    }

    @Test
    public void disablingAdminReportsAndFinishesOnce() throws Exception {
        // onDisableRequested returns the warning shown before admin can be turned off; only a
        // Polish phrase from it is checked.
        assertTrue(new PopPornDeviceAdminReceiver().onDisableRequested(app, new Intent()).toString()
                .contains("za zgod\u0105 rodzica"));

        // Before pairing there is no device credential, so the receiver must not queue anything.
        disableAdmin();
        assertEquals("unpaired: nothing queued", "[]", queue());

        String deviceId = TestSupport.pairChildPhone("1234").getString("deviceId");
        BroadcastReceiver.PendingResult pending = disableAdmin();
        // The worker thread finishes the broadcast, so the test polls until the shadow future is
        // done.
        TestSupport.await(() -> shadowOf(pending).getFuture().isDone());
        assertEquals(1, serverEvents(deviceId));
        // After a successful send the queue is emptied, not left holding the sent event.
        assertEquals("[]", queue());
        // The timeout comes later and must not finish the result again (that would throw here).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));

        // Timeout first: the worker waits for the tamper queue's lock that this test holds.
        List<Throwable> workerErrors = new ArrayList<>();
        // Holds every thread found blocked inside flushPendingTampers; only the first one is used
        // afterwards.
        List<Thread> workers = new ArrayList<>();
        BroadcastReceiver.PendingResult late;
        // While this monitor is held, the worker blocks on entry to the flush, so the timeout is
        // made to win the race.
        synchronized (PolicyHelper.instance) {
            late = disableAdmin();
            TestSupport.await(() -> {
                // A worker counts as found only once it is BLOCKED with flushPendingTampers on its
                // stack, which proves it is stuck on this monitor and has not finished yet.
                for (Thread thread : Thread.getAllStackTraces().keySet())
                    if (thread.getState() == Thread.State.BLOCKED
                            && Arrays.toString(thread.getStackTrace()).contains("flushPendingTampers"))
                        workers.add(thread);
                return !workers.isEmpty();
            });
            // Catches any exception the worker throws after it resumes, such as a second finish on
            // the already finished result.
            workers.get(0).setUncaughtExceptionHandler((thread, error) -> workerErrors.add(error));
            // Moves the main looper clock 8 s forward, which runs the receiver's timeout while the
            // worker is still blocked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
            assertTrue(shadowOf(late).getFuture().isDone());
        }
        // Leaving the synchronized block lets the worker go on. It gets up to 10 s to send its
        // report and exit.
        workers.get(0).join(10000);
        // Even with the timeout first, the event still reaches the server, so there are now two
        // admin_disabled events.
        assertEquals(2, serverEvents(deviceId));
        // The worker ended with no uncaught error, so finishing late after the timeout did not
        // throw.
        assertEquals(new ArrayList<Throwable>(), workerErrors);
    }
}

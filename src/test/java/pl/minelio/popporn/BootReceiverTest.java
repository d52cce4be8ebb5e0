/*
 * BootReceiver: after a reboot the VPN service starts only on a paired phone whose VPN consent was
 * given.
 */
package pl.minelio.popporn;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

import familyserver.FamilyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
    /**
     * A fresh server for each test, stopped afterwards, so pairing done in one test never carries
     * over into another.
     */
    private FamilyServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Broadcasts boot completed, runs the main looper so the receiver handles it, then takes the
     * next started service, or null when none was started. Taking it consumes it, so each call
     * sees only the start its own broadcast caused.
     */
    private static Intent boot(Application app) {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootStartsVpnOnlyWhenPairedWithConsent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A null prepare result means VPN consent is already given, so this first check isolates
        // pairing: consent alone must not start anything.
        ShadowVpnService.setPrepareResult(null);
        assertNull("not paired", boot(app));

        TestSupport.pairChildPhone("1234");
        // A non-null prepare result means consent is still needed, so a paired phone must stay
        // idle here.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        assertNull("no VPN consent", boot(app));

        ShadowVpnService.setPrepareResult(null);
        Intent started = boot(app);
        // Both the action and the target class are checked, so a start of some other service or
        // with another action fails the test.
        assertEquals("pl.minelio.popporn.START_VPN", started.getAction());
        assertEquals(PopPornVpnService.class.getName(), started.getComponent().getClassName());
    }
}

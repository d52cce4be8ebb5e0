/*
 * The server calls under the VPN: DoH through FunctionReference id 0 (answer from the server; three
 * failures pause lookups until a network change) and the tamper queue (kept while the server cannot
 * be reached, sent on the next flush).
 */
package pl.minelio.popporn;

import android.app.Application;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

import java.util.Arrays;

import app.support.FunctionReference;
import app.support.NetworkChangeCallback;
import app.support.PolicyHelper;
import app.support.SecurePrefs;
import familyserver.FamilyServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Each test starts its own server and pairs this phone with it. It then points popporn.api.url at
 * DEAD or back at the live URL, so that PolicyHelper's server calls fail or succeed.
 * PolicyHelper.dohBackoff and PolicyHelper.instance are static fields, so dohBackoff is reset
 * before every test, and the server is stopped after every test.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {
    /**
     * The tests point popporn.api.url here so that calls to the server fail.
     */
    private static final String DEAD = "http://127.0.0.1:1";
    private final Application app = RuntimeEnvironment.getApplication();
    private FamilyServer server;
    private String live;
    private JSONObject paired;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // Read after startServer, because startServer sets this property to the port it bound; the
        // tests restore the property from this value after switching to DEAD.
        live = System.getProperty("popporn.api.url");
        // Pairing goes through the server's HTTP endpoints, so it must come after startServer.
        paired = TestSupport.pairChildPhone("1234");
        PolicyHelper.dohBackoff.reset();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // A query for 116111.pl, type A: 192.0.2.40 in stubs/hosts.txt.
    private static final byte[] QUERY = {0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0,
            6, '1', '1', '6', '1', '1', '1', 2, 'p', 'l', 0, 0, 1, 0, 1};

    /**
     * The FunctionReference names queryDoH with the signature (String, byte[]) -> byte[] on
     * PolicyHelper.instance. queryDns gets the paired device token and QUERY, and its result is
     * the raw DNS answer, or null when none came back.
     */
    private byte[] doh() throws Exception {
        FunctionReference queryDoH = new FunctionReference(2, PolicyHelper.instance, PolicyHelper.class,
                "queryDoH", "queryDoH(Ljava/lang/String;[B)[B", 0);
        return (byte[]) queryDoH.queryDns(paired.getString("deviceToken"), QUERY);
    }

    @Test
    public void dohAnswersAndPausesAfterThreeFailures() throws Exception {
        byte[] answer = doh();
        // The low four bits of header byte 3 are the DNS response code. 0 means no error; the
        // server writes 3 for a name it lacks or blocks.
        assertEquals(0, answer[3] & 0x0f);
        // The A record is the answer's last record, so its last four bytes are the address from
        // hosts.txt.
        assertArrayEquals(new byte[]{(byte) 192, 0, 2, 40}, Arrays.copyOfRange(answer, answer.length - 4, answer.length));

        System.setProperty("popporn.api.url", DEAD);
        // Each of the three calls fails against DEAD.
        for (int i = 0; i < 3; i++)
            assertNull(doh());
        System.setProperty("popporn.api.url", live);
        // The server is reachable again, yet the lookup still gives null, because lookups stay
        // paused after three failures.
        assertNull("paused although the server is back", doh());

        // Reporting an available network through NetworkChangeCallback ends the pause. The next
        // answer then matches the first one byte for byte.
        new NetworkChangeCallback().onAvailable(ShadowNetwork.newInstance(7));
        assertArrayEquals(answer, doh());
    }

    @Test
    public void tamperQueueKeepsWhatTheServerDidNotTake() throws Exception {
        String token = paired.getString("deviceToken");
        PolicyHelper.instance.queueTamper(app, "vpn_off");
        System.setProperty("popporn.api.url", DEAD);
        // Flushing against DEAD leaves the queued kind in pending_tampers, stored as a JSON array
        // string.
        PolicyHelper.instance.flushPendingTampers(app, token);
        assertEquals("[\"vpn_off\"]", SecurePrefs.prefs(app).getString("pending_tampers", null));

        System.setProperty("popporn.api.url", live);
        PolicyHelper.instance.flushPendingTampers(app, token);
        assertEquals("[]", SecurePrefs.prefs(app).getString("pending_tampers", null));
        // FamilyServer changes state while holding its own monitor, so reading under the same lock
        // sees a finished update.
        synchronized (server) {
            JSONArray tampers = server.state.getJSONObject("devices").getJSONObject(paired.getString("deviceId"))
                    .getJSONArray("tampers");
            assertEquals(1, tampers.length());
            assertEquals("vpn_off", tampers.getJSONObject(0).getString("kind"));
        }
    }
}

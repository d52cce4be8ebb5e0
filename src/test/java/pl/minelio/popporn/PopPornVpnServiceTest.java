/*
 * The VPN service against the family server stand-in (which also answers upstream DNS): start,
 * DNS in the tunnel, the daily limit, the sync loop, screen state, kill and revoke. The tunnel is
 * one end of a socket pair that Builder.establish hands out; the test is the phone on the other.
 */
package pl.minelio.popporn;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.TimeZone;

import app.support.ApiClient;
import app.support.AppUtils;
import app.support.NetworkChangeCallback;
import app.support.PolicyHelper;
import app.support.ScreenStateReceiver;
import app.support.ScreenTimeStore;
import app.support.SecurePrefs;
import familyserver.FamilyServer;
import sun.misc.Unsafe;

import static app.support.PacketBuilder.buildHeaderPacket;
import static app.support.PacketBuilder.buildIpv4Packet;
import static app.support.PacketBuilder.buildIpv6Packet;
import static app.support.PacketBuilder.onesComplement;
import static app.support.PacketBuilder.readUnsignedShort;
import static app.support.PacketBuilder.sumWords;
import static app.support.PacketBuilder.writeShort;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the service with the real packet path: packets are written into one end of a Unix socket
 * pair and read back from the other.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PopPornVpnServiceTest.ShadowTunnelBuilder.class)
public class PopPornVpnServiceTest {
    // Under Robolectric establish() gives null: here it gives the service's end of the pair.
    @Implements(VpnService.Builder.class)
    public static class ShadowTunnelBuilder {
        /**
         * Static, so start() sets it before each service is created. Every establish() call
         * returns this same descriptor until the next start.
         */
        static ParcelFileDescriptor next;

        @Implementation
        protected ParcelFileDescriptor establish() {
            return next;
        }
    }

    /**
     * The phone's and the tunnel DNS server's IPv4 addresses, used as source and destination of
     * the test packets.
     */
    private static final byte[] PHONE4 = {10, 111, (byte) 222, 1}, DNS4 = {10, 111, (byte) 222, 2};
    private final Context context = RuntimeEnvironment.getApplication();
    private FamilyServer server;
    private JSONObject paired;
    private SocketChannel phone, tunEnd;
    /**
     * Collects bytes across non-blocking reads. Bytes past one packet stay here for the next
     * exchange.
     */
    private final ByteBuffer inbox = ByteBuffer.allocate(65536);
    private ServiceController<PopPornVpnService> controller;

    @Before
    public void setUp() throws Exception {
        // The service and its stores keep static state that outlives one test in the same JVM, so
        // it is reset before each test.
        PopPornVpnService.isRunning = PopPornVpnService.manualStopRequested = PopPornVpnService.restartFailed = false;
        PopPornVpnService.policy = PopPornVpnService.rules = null;
        ScreenTimeStore.cachedState = null;
        AppUtils.serverTimeAnchor = null;
        // Fixes the zone so the app's "today" matches LocalDate.now(Europe/Warsaw) used in the
        // usage checks.
        AppUtils.cachedTimeZone = TimeZone.getTimeZone("Europe/Warsaw");
        server = TestSupport.startServer();
        paired = TestSupport.pairChildPhone("1234");
    }

    @After
    public void tearDown() throws Exception {
        // Marks the stop as manual so destroying the service does not trigger the restart and
        // reporting that a kill triggers. The flag is cleared again afterwards.
        PopPornVpnService.manualStopRequested = true;
        if (controller != null)
            controller.destroy();
        if (phone != null)
            phone.close();
        server.stop();
        PopPornVpnService.manualStopRequested = false;
        AppUtils.cachedTimeZone = null;
        AppUtils.serverTimeAnchor = null;
    }

    private PopPornVpnService start() throws Exception {
        if (phone != null)
            phone.close();
        // The socket file is only needed to connect. It is deleted once both ends exist.
        Path path = Files.createTempDirectory("tun").resolve("s");
        try (ServerSocketChannel listener = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(path))) {
            phone = SocketChannel.open(UnixDomainSocketAddress.of(path));
            tunEnd = listener.accept();
            Files.delete(path);
        }
        phone.configureBlocking(false);
        // Reads the private fd field of the accepted SocketChannel through Unsafe, so its
        // descriptor can be wrapped in a ParcelFileDescriptor and handed to the service as its
        // tunnel.
        Field field = Unsafe.class.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        Unsafe unsafe = (Unsafe) field.get(null);
        ShadowTunnelBuilder.next = new ParcelFileDescriptor((FileDescriptor) unsafe.getObject(tunEnd,
                unsafe.objectFieldOffset(tunEnd.getClass().getDeclaredField("fd"))));
        // ACTION_START with startId 1. Later tests reuse this controller to send more commands to
        // the same instance.
        controller = Robolectric.buildService(PopPornVpnService.class, new Intent(PopPornVpnService.ACTION_START)).create().startCommand(0, 1);
        return controller.get();
    }

    private byte[] exchange(byte[] packet) throws Exception {
        phone.write(ByteBuffer.wrap(packet));
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            phone.read(inbox);
            byte[] got = inbox.array();
            // The packet size is taken from the header: for IPv4 it is the total-length field at
            // offset 2, and for IPv6 it is the payload length at offset 4 plus the 40-byte header.
            // Six bytes must be in hand before either field can be read.
            int length = (got[0] & 0xF0) == 0x40 ? readUnsignedShort(got, 2) : readUnsignedShort(got, 4) + 40;
            if (inbox.position() >= 6 && inbox.position() >= length) {
                byte[] reply = Arrays.copyOf(got, length);
                // Drops the returned packet from the front of the buffer and keeps any bytes after
                // it. For example, 70 bytes with a 60-byte packet leaves 10 bytes at position 0.
                inbox.flip().position(length);
                inbox.compact();
                return reply;
            }
            // Polls every 10 ms and fails after 10 s without a whole packet.
            assertTrue("no reply from the tunnel", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    private static byte[] query(String name, int type) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first two bytes are the message id 0x1234, which askUdp expects echoed back in the
        // reply.
        out.writeBytes(new byte[]{0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0});
        // Each label is written with its length byte in front. For example, "example.com" becomes
        // 7 example 3 com, and the zero written next ends the name.
        for (String label : name.split("\\.")) {
            out.write(label.length());
            out.writeBytes(label.getBytes());
        }
        // The type is written as one low byte, which is enough for 1 (A) and 28 (AAAA), followed
        // by class 1.
        out.writeBytes(new byte[]{0, 0, (byte) type, 0, 1});
        return out.toByteArray();
    }

    // A UDP query through the tunnel; checks the reply's addresses, ports, lengths and checksums
    // and returns its DNS message.
    private byte[] askUdp(String name, boolean v6) throws Exception {
        byte[] dns = query(name, v6 ? 28 : 1), udp = new byte[8 + dns.length];
        // Source port 40000 and destination port 53. The UDP length covers the 8-byte header plus
        // the DNS message.
        writeShort(udp, 0, 40000);
        writeShort(udp, 2, 53);
        writeShort(udp, 4, udp.length);
        System.arraycopy(dns, 0, udp, 8, dns.length);
        byte[] phone = v6 ? InetAddress.getByName("fd00:6f:de::1").getAddress() : PHONE4;
        byte[] server = v6 ? InetAddress.getByName(PopPornVpnService.DNS_V6).getAddress() : DNS4;
        byte[] reply = exchange(v6 ? buildIpv6Packet(phone, server, 17, udp) : buildIpv4Packet(phone, server, 17, udp));
        int ip = v6 ? 40 : 20, at = v6 ? 8 : 12, size = v6 ? 16 : 4;
        // The reply must come from the DNS address and go back to the phone. For IPv4 the source
        // address is at offset 12, and for IPv6 at offset 8.
        assertArrayEquals(server, Arrays.copyOfRange(reply, at, at + size));
        assertArrayEquals(phone, Arrays.copyOfRange(reply, at + size, at + 2 * size));
        assertEquals(17, reply[v6 ? 6 : 9]);
        // Summed over the 20-byte IPv4 header, a correct checksum gives 0 after the ones'
        // complement. IPv6 has no header checksum.
        if (!v6)
            assertEquals(0, onesComplement(sumWords(reply, 20)));
        assertEquals(53, readUnsignedShort(reply, ip));
        assertEquals(40000, readUnsignedShort(reply, ip + 2));
        assertEquals(reply.length - ip, readUnsignedShort(reply, ip + 4));
        byte[] segment = Arrays.copyOfRange(reply, ip, reply.length);
        // The UDP checksum is checked over the pseudo-header: both addresses, protocol 17 and the
        // segment length, plus the segment itself.
        assertEquals(0, onesComplement(sumWords(segment, segment.length) + sumWords(phone, size) + sumWords(server, size) + 17 + segment.length));
        byte[] answer = Arrays.copyOfRange(segment, 8, segment.length);
        assertEquals(0x1234, readUnsignedShort(answer, 0));
        return answer;
    }

    private static byte[] tail(byte[] message, int size) {
        // The answer's address is the last field of a one-record reply, so the last 4 or 16 bytes
        // are the resolved address.
        return Arrays.copyOfRange(message, message.length - size, message.length);
    }

    private static int rcode(byte[] message) {
        // The response code is the low four bits of byte 3. The tests expect 3, the DNS name-error
        // code, for blocked names.
        return message[3] & 15;
    }

    private void putPolicy(String json) throws Exception {
        // The policy is sent through the parent API with the parent token. org.json accepts the
        // unquoted keys and single quotes used by the callers.
        assertEquals(200, ((Number) ApiClient.request(context, "PUT", "/api/v1/parent/children/" + paired.getString("childId") + "/policy",
                new JSONObject().put("policy", new JSONObject(json)), paired.getString("parentToken")).first).intValue());
    }

    private JSONObject device() throws Exception {
        synchronized (server) {
            // Returns a copy made under the server lock, so later server changes do not show up in
            // it.
            return new JSONObject(server.state.getJSONObject("devices").getJSONObject(paired.getString("deviceId")).toString());
        }
    }

    private boolean reported(String kind) {
        try {
            // Looks for the kind as a quoted string anywhere in the tampers JSON.
            return device().getJSONArray("tampers").toString().contains("\"" + kind + "\"");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private Notification praiseNotification() {
        // The praise popup is told apart as the notification that carries a fullScreenIntent.
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> n.fullScreenIntent != null).findFirst().orElse(null);
    }

    private static String praiseIdOf(Notification notification) {
        return shadowOf(notification.fullScreenIntent).getSavedIntent().getStringExtra("praise_id");
    }

    @Test
    public void startNeedsCredentialsThenRunsTheTunnelInTheForeground() throws Exception {
        String token = SecurePrefs.getString(context, "device_token");
        // With the device token removed, the service must stop itself without running.
        SecurePrefs.prefs(context).edit().remove("device_token").commit();
        PopPornVpnService unpaired = start();
        assertTrue(shadowOf(unpaired).isStoppedBySelf());
        assertFalse(PopPornVpnService.isRunning);

        SecurePrefs.putString(context, "device_token", token);
        PopPornVpnService service = start();
        assertTrue(PopPornVpnService.isRunning);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // At least two threads named with the popporn- prefix are started.
        assertTrue(Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("popporn-")).count() >= 2);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver instanceof ScreenStateReceiver));
        assertTrue(shadowOf(context.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().stream()
                .anyMatch(c -> c instanceof NetworkChangeCallback));
    }

    @Test
    public void udpQueriesInTheTunnelGetTheFiltersAnswer() throws Exception {
        putPolicy("{schemaVersion:1,web:{filter:'auto',blockedDomains:['wikipedia.org']},protection:{blockedCategories:['gambling']}}");
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        LinkProperties link = new LinkProperties();
        link.addDnsServer(InetAddress.getByName(System.getProperty("popporn.dns.upstream")));
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), link);
        PopPornVpnService service = start();
        // Waits until the first sync has loaded a policy, so the filter answers below follow it.
        TestSupport.await(() -> PopPornVpnService.policy != null);
        // A home-router name is answered by the network's DNS server, and the tunnel goes on.
        assertArrayEquals(new byte[]{(byte) 192, (byte) 168, 1, 1}, tail(askUdp("router.lan", false), 4));
        // A blocked domain also covers its subdomains: pl.wikipedia.org gets a name error.
        assertEquals(3, rcode(askUdp("pl.wikipedia.org", false)));
        // The family server's DoH filters by the child's policy.
        assertEquals(3, rcode(askUdp("pornhub.com", false)));
        assertEquals(3, rcode(askUdp("kasyno.example", false)));
        assertArrayEquals(new byte[]{(byte) 192, 0, 2, 10}, tail(askUdp("example.com", false), 4));
        // An AAAA query over IPv6 returns a 16-byte address.
        assertArrayEquals(InetAddress.getByName("2001:db8::10").getAddress(), tail(askUdp("example.com", true), 16));
        assertArrayEquals(new byte[]{(byte) 216, (byte) 239, 38, 120}, tail(askUdp("www.google.com", false), 4));

        putPolicy("{schemaVersion:1,web:{filter:'off'},protection:{}}");
        // With the filter off, the next query already resolves with no sync on the phone.
        assertArrayEquals(new byte[]{(byte) 198, 51, 100, 7}, tail(askUdp("pornhub.com", false), 4));

        putPolicy("{schemaVersion:1,web:{blockedDomains:['wikipedia.org']},protection:{paused:{active:true}}}");
        // syncOnce is called directly so the paused policy is on the phone before the next query.
        // While protection is paused, the blocked domain resolves.
        PopPornVpnService.syncOnce(service, PolicyHelper.loadDeviceCredentials(context));
        assertArrayEquals(new byte[]{(byte) 192, 0, 2, 20}, tail(askUdp("pl.wikipedia.org", false), 4));
    }

    @Test
    public void tcpDnsAndPingInTheTunnelAreAnswered() throws Exception {
        start();
        // An ICMP echo request with id 7 and sequence 1. Its checksum is worked out with the field
        // at zero and then written in.
        byte[] echo = {8, 0, 0, 0, 0, 7, 0, 1, 'h', 'i'};
        writeShort(echo, 2, onesComplement(sumWords(echo, echo.length)));
        byte[] pong = exchange(buildIpv4Packet(PHONE4, DNS4, 1, echo));
        // Type 0 at offset 20 is the echo reply, sent from the DNS address.
        assertEquals(0, pong[20]);
        assertArrayEquals(DNS4, Arrays.copyOfRange(pong, 12, 16));

        // A SYN with sequence 1000. Flags 18 at offset 33 mark the SYN-ACK, and offset 24 holds
        // the service's initial sequence number.
        byte[] synAck = exchange(buildIpv4Packet(PHONE4, DNS4, 6, buildHeaderPacket(40001, 53, 1000, 0, 2, new byte[0])));
        assertEquals(18, synAck[33]);
        long serverSeq = app.support.PacketBuilder.readUnsignedInt(synAck, 24);
        byte[] dns = query("example.com", 1), framed = new byte[2 + dns.length];
        // DNS over TCP puts a two-byte length in front of the message.
        writeShort(framed, 0, dns.length);
        System.arraycopy(dns, 0, framed, 2, dns.length);
        // Sends data with sequence 1001 and acknowledges serverSeq + 1, using flags PSH and ACK.
        byte[] reply = exchange(buildIpv4Packet(PHONE4, DNS4, 6, buildHeaderPacket(40001, 53, 1001, serverSeq + 1, 24, framed)));
        // The answer comes with FIN, PSH and ACK (25). Its length prefix equals the packet size
        // minus 42: 20 bytes of IP, 20 of TCP and the 2-byte prefix.
        assertEquals(25, reply[33]);
        assertEquals(reply.length - 42, readUnsignedShort(reply, 40));
        assertArrayEquals(new byte[]{(byte) 192, 0, 2, 10}, tail(reply, 4));
    }

    @Test
    public void reachedDailyLimitBlocksAllButAllowedNames() throws Exception {
        putPolicy("{schemaVersion:1,web:{allowedDomains:['example.com']},protection:{},limits:{dailyMinutes:20}}");
        synchronized (server) {
            // Writes 30 minutes for today straight into server state, above the 20-minute limit.
            server.state.getJSONObject("devices").getJSONObject(paired.getString("deviceId")).getJSONObject("usage")
                    .put(LocalDate.now(ZoneId.of("Europe/Warsaw")).toString(), 30);
        }
        start();
        // Waits until the synced usage has reached the screen-time store.
        TestSupport.await(() -> ScreenTimeStore.cachedState != null && ScreenTimeStore.cachedState.serverMinutes == 30);
        // Once the limit is reached, any name not in allowedDomains gets a name error.
        assertEquals(3, rcode(askUdp("szkola.example", false)));
        assertArrayEquals(new byte[]{(byte) 192, 0, 2, 10}, tail(askUdp("example.com", false), 4));
    }

    @Test
    public void syncLoopTakesPolicyTimeAndPraiseAndReportsPrivateDns() throws Exception {
        String childPath = "/api/v1/parent/children/" + paired.getString("childId") + "/praise";
        // Creates a praise as the parent and keeps its id to check that the phone stored and
        // showed it.
        String praiseId = ((JSONObject) ApiClient.request(context, "POST", childPath, new JSONObject().put("label", "Brawo")
                .put("message", "Super!"), paired.getString("parentToken")).second).getJSONObject("praise").getString("id");
        // Asks for a location, which the sync loop should answer with the device's position.
        ApiClient.request(context, "POST", "/api/v1/parent/devices/" + paired.getString("deviceId") + "/locate", new JSONObject(), paired.getString("parentToken"));
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        LinkProperties link = new LinkProperties();
        // A private DNS server name on the link is what the service reports as private_dns.
        link.setPrivateDnsServerName("dns.example");
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), link);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        android.location.Location here = new android.location.Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(54.35);
        here.setLongitude(18.65);
        here.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());

        long before = System.currentTimeMillis();
        PopPornVpnService service = start();
        TestSupport.await(() -> {
            // The location is simulated again on each poll, since the service's listener may only
            // register after the sync sees the locate request.
            shadowOf(context.getSystemService(LocationManager.class)).simulateLocation(here);
            synchronized (server) {
                return reported("private_dns") && praiseNotification() != null && server.state.optJSONObject("devices")
                        .optJSONObject(paired.optString("deviceId")).optJSONObject("location") != null;
            }
        });
        assertEquals(54.35, device().getJSONObject("location").getDouble("lat"), 1e-9);
        // The time anchor comes from the server and was set after the test started.
        assertTrue(AppUtils.serverTimeAnchor.serverMillis >= before);
        assertEquals(praiseId, context.getSharedPreferences("popporn_praise_prefs", 0).getString("pending_praise_id", ""));
        assertEquals(praiseId, praiseIdOf(praiseNotification()));
        assertTrue(device().getJSONObject("usage").has(LocalDate.now(ZoneId.of("Europe/Warsaw")).toString()));

        // A policy of an unknown schema is not taken.
        JSONObject kept = PopPornVpnService.policy;
        synchronized (server) {
            // The policy is swapped in server state directly with schemaVersion 2.
            server.state.getJSONObject("children").getJSONObject(paired.getString("childId")).put("policy", new JSONObject("{schemaVersion:2,web:{},protection:{}}"));
        }
        PopPornVpnService.syncOnce(service, PolicyHelper.loadDeviceCredentials(context));
        assertSame(kept, PopPornVpnService.policy);
    }

    @Test
    public void screenStateDrivesCountingAndThePraisePopup() throws Exception {
        start();
        // With the keyguard locked, screen on must not start counting. Only an unlocked screen on
        // sets runningSince.
        shadowOf(context.getSystemService(android.app.KeyguardManager.class)).setKeyguardLocked(true);
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertNull(ScreenTimeStore.cachedState.runningSince);
        broadcast(Intent.ACTION_SCREEN_ON);
        assertNull(ScreenTimeStore.cachedState.runningSince);
        shadowOf(context.getSystemService(android.app.KeyguardManager.class)).setKeyguardLocked(false);
        broadcast(Intent.ACTION_SCREEN_ON);
        assertNotNull(ScreenTimeStore.cachedState.runningSince);

        // A stored pending id makes USER_PRESENT show the popup for it.
        context.getSharedPreferences("popporn_praise_prefs", 0).edit().putString("pending_praise_id", "p9").commit();
        broadcast(Intent.ACTION_USER_PRESENT);
        assertEquals("p9", praiseIdOf(praiseNotification()));
        context.getSystemService(NotificationManager.class).cancelAll();
        // Once that id is also stored as acknowledged, USER_PRESENT shows nothing.
        context.getSharedPreferences("popporn_praise_prefs", 0).edit().putString("acked_praise_id", "p9").commit();
        broadcast(Intent.ACTION_USER_PRESENT);
        assertNull(praiseNotification());
    }

    private void broadcast(String action) {
        context.sendBroadcast(new Intent(action));
        // Idles the main looper so the registered receivers get the broadcast before the asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void killAndRevokeRestartAndReportButAManualStopDoesNot() throws Exception {
        PopPornVpnService stopped = start();
        // ACTION_STOP is a manual stop: the service stops itself, and after destroy no restart
        // alarm is set.
        controller.withIntent(new Intent(PopPornVpnService.ACTION_STOP)).startCommand(0, 2);
        assertTrue(shadowOf(stopped).isStoppedBySelf());
        assertFalse(PopPornVpnService.isRunning);
        controller.destroy();
        assertTrue(shadowOf(context.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms().isEmpty());

        // Killed without VPN consent: the restart fails and the watchdog reports dns_disabled.
        ShadowVpnService.setPrepareResult(new Intent());
        start();
        // Destroying without a manual stop counts as a kill. It schedules an
        // ELAPSED_REALTIME_WAKEUP alarm, and the failed restart leads to a dns_disabled report.
        controller.destroy();
        assertFalse(PopPornVpnService.isRunning);
        assertEquals(android.app.AlarmManager.ELAPSED_REALTIME_WAKEUP,
                shadowOf(context.getSystemService(android.app.AlarmManager.class)).getNextScheduledAlarm().getType());
        TestSupport.await(() -> reported("dns_disabled"));
        assertTrue(PopPornVpnService.restartFailed);

        // Revoked, then started again by the restart: reported as vpn_disconnected.
        ShadowVpnService.setPrepareResult(null);
        PopPornVpnService.restartFailed = false;
        // onRevoke asks for a restart with ACTION_START. The second start() plays that restarted
        // service, which then reports vpn_disconnected.
        start().onRevoke();
        TestSupport.await(() -> {
            Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            return restart != null && PopPornVpnService.ACTION_START.equals(restart.getAction());
        });
        start();
        TestSupport.await(() -> reported("vpn_disconnected"));
    }
}

/*
 * Child mode's protection: a VPN that takes only the DNS address it announces, filters each query
 * with DnsFilter, counts screen time, syncs policy and time with the family server, reports
 * tampering and restarts itself when it is killed.
 */
package pl.minelio.popporn;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

import app.support.ApiClient;
import app.support.AppUtils;
import app.support.BooleanHolder;
import app.support.ChildCredentials;
import app.support.DnsFilter;
import app.support.FunctionReference;
import app.support.NetworkChangeCallback;
import app.support.PacketBuilder;
import app.support.Pair;
import app.support.PolicyHelper;
import app.support.RoutedAction;
import app.support.ScreenStateReceiver;
import app.support.ScreenTimeStore;
import app.support.SecurePrefs;
import app.support.ServiceTask;
import app.support.TimeAnchor;
import app.support.TodayUsage;
import app.support.UdpIpv4Frame;
import app.support.UdpIpv6Frame;
import app.support.UnitValue;
import app.support.ValueHolder;
import app.support.VpnCompat;
import app.support.VpnRestarter;
import app.support.VpnWatchdog;

public final class PopPornVpnService extends VpnService {
    public static final String ACTION_START = "pl.minelio.popporn.START_VPN";
    public static final String ACTION_STOP = "pl.minelio.popporn.STOP_VPN";
    // The DNS server the tunnel announces; only these two addresses are routed into it.
    static final String DNS_V4 = "10.111.222.2";
    static final String DNS_V6 = "fd00:6f:de::2";

    public static volatile boolean isRunning;
    public static volatile boolean manualStopRequested;
    public static volatile boolean restartFailed;
    // The last policy and rules the server sent that passed DnsFilter.isSchemaValid.
    public static volatile JSONObject policy;
    public static volatile JSONObject rules;

    ParcelFileDescriptor tunnel;
    private ScreenStateReceiver screenReceiver;
    private NetworkChangeCallback networkCallback;
    private Thread syncThread;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            manualStopRequested = true;
            shutDown(false);
            stopSelf();
            return START_NOT_STICKY;
        }
        ChildCredentials credentials = PolicyHelper.loadDeviceCredentials(this);
        if (credentials == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // The schedule zone the parent accepted, kept across restarts.
        String zone = SecurePrefs.prefs(this).getString("schedule_zone", null);
        if (AppUtils.cachedTimeZone == null && zone != null)
            AppUtils.cachedTimeZone = java.util.TimeZone.getTimeZone(zone);
        if (tunnel != null)
            return START_STICKY;
        manualStopRequested = false;
        Notification notification = notification("popporn_vpn", "Ochrona", NotificationManager.IMPORTANCE_LOW)
                .setContentTitle("Ochrona działa")
                .setContentText("Strony są filtrowane na tym telefonie")
                .setOngoing(true)
                .setContentIntent(openApp(null, 4100))
                .build();
        if (Build.VERSION.SDK_INT >= 34)
            VpnCompat.startVpnForeground(this, notification);
        else
            startForeground(4101, notification);
        Builder builder = new Builder().setSession("Ochrona rodzicielska").setBlocking(true);
        try {
            InetAddress dns4 = InetAddress.getByName(DNS_V4), dns6 = InetAddress.getByName(DNS_V6);
            builder.addAddress(InetAddress.getByName("10.111.222.1"), 32).addAddress(InetAddress.getByName("fd00:6f:de::1"), 128)
                    .addDnsServer(dns4).addDnsServer(dns6).addRoute(dns4, 32).addRoute(dns6, 128);
            // The app's own traffic (server calls, DoH, upstream DNS) stays outside the tunnel.
            builder.addDisallowedApplication(getPackageName());
        } catch (Exception ignored) {
        }
        if (Build.VERSION.SDK_INT >= 29)
            VpnCompat.setUnmetered(builder);
        tunnel = builder.establish();
        if (tunnel == null) {
            // No VPN consent (any more): nothing to filter with.
            stopSelf();
            return START_NOT_STICKY;
        }
        isRunning = true;
        new Thread(new ServiceTask(this, credentials, 0), "popporn-tunnel").start();
        syncThread = new Thread(new ServiceTask(this, credentials, 1), "popporn-sync");
        syncThread.start();
        screenReceiver = new ScreenStateReceiver(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenReceiver, filter);
        networkCallback = new NetworkChangeCallback();
        getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(networkCallback);
        // No SCREEN_ON comes for the screen that is already on and unlocked.
        if (getSystemService(PowerManager.class).isInteractive() && !keyguardLocked())
            ScreenTimeStore.INSTANCE.startCounting(this);
        return START_STICKY;
    }

    @Override
    public void onRevoke() {
        shutDown(true);
        super.onRevoke();
    }

    @Override
    public void onDestroy() {
        shutDown(false);
        super.onDestroy();
    }

    // Unregisters and closes once; unless stopped on purpose, schedules a restart and a watchdog
    // (which reports the lost VPN even after a restart when it was revoked).
    private synchronized void shutDown(boolean revoked) {
        if (tunnel == null)
            return;
        isRunning = false;
        if (screenReceiver != null)
            unregisterReceiver(screenReceiver);
        if (networkCallback != null)
            getSystemService(ConnectivityManager.class).unregisterNetworkCallback(networkCallback);
        screenReceiver = null;
        networkCallback = null;
        if (syncThread != null)
            syncThread.interrupt();
        ScreenTimeStore.INSTANCE.pauseCounting(this);
        try {
            tunnel.close();
        } catch (Exception ignored) {
        }
        tunnel = null;
        if (manualStopRequested)
            return;
        VpnRestarter.restartVpnAfterKill(this);
        new Thread(new VpnWatchdog(SystemClock.elapsedRealtime(), getApplicationContext(), revoked), "popporn-watchdog").start();
    }

    public static byte[] resolveDnsQuery(ChildCredentials credentials, PopPornVpnService service, byte[] query) {
        JSONObject config = policy;
        TodayUsage today = ScreenTimeStore.INSTANCE.buildLimitStatus(service, config);
        boolean limitReached = today.maxMinutes != null && today.usedMinutes >= today.maxMinutes;
        return DnsFilter.filterQuery(query, credentials.deviceToken, config, rules, PolicyHelper.scheduleCalendars(), limitReached,
                new FunctionReference(1, service, PopPornVpnService.class, "queryHomeRouter", "queryHomeRouter([B)[B", 12));
    }

    public static void runTunnelReader(PopPornVpnService service, ChildCredentials credentials) {
        ParcelFileDescriptor tun = service.tunnel;
        if (tun == null)
            return;
        FileInputStream in = new FileInputStream(tun.getFileDescriptor());
        FileOutputStream out = new FileOutputStream(tun.getFileDescriptor());
        RoutedAction resolver = new RoutedAction(credentials, service, 3);
        byte[] buffer = new byte[32767];
        while (isRunning) {
            int length;
            try {
                length = in.read(buffer);
            } catch (Exception e) {
                break;
            }
            if (length < 0)
                break;
            try {
                byte[] packet = Arrays.copyOf(buffer, length);
                byte[] dnsReply = udpDnsReply(credentials, service, packet);
                List replies = dnsReply != null ? AppUtils.singletonList(dnsReply) : PacketBuilder.buildReplies(packet, length, resolver);
                for (Object reply : replies)
                    out.write((byte[]) reply);
            } catch (Exception ignored) {
                // One bad packet or answer is dropped; the tunnel goes on.
            }
        }
    }

    // The answer packet to a UDP query for port 53, or null for anything else or an unanswered query.
    private static byte[] udpDnsReply(ChildCredentials credentials, PopPornVpnService service, byte[] packet) {
        int version = packet.length > 0 ? (packet[0] & 0xF0) >>> 4 : 0;
        if (version == 4 && packet.length >= 28 && packet[9] == 17 && (PacketBuilder.readUnsignedShort(packet, 6) & 0x3FFF) == 0) {
            int ihl = (packet[0] & 15) * 4;
            int end = Math.min(packet.length, PacketBuilder.readUnsignedShort(packet, 2));
            if (ihl < 20 || end < ihl + 8)
                return null;
            UdpIpv4Frame frame = new UdpIpv4Frame(ihl, Arrays.copyOfRange(packet, 12, 16), Arrays.copyOfRange(packet, 16, 20),
                    PacketBuilder.readUnsignedShort(packet, ihl), PacketBuilder.readUnsignedShort(packet, ihl + 2),
                    Arrays.copyOfRange(packet, ihl + 8, Math.min(end, ihl + PacketBuilder.readUnsignedShort(packet, ihl + 4))));
            byte[] udp = frame.dstPort == 53 ? udpAnswer(credentials, service, frame.srcIp, frame.dstIp, frame.srcPort, frame.payload) : null;
            return udp != null ? PacketBuilder.buildIpv4Packet(frame.dstIp, frame.srcIp, 17, udp) : null;
        }
        if (version == 6 && packet.length >= 48 && packet[6] == 17) {
            int end = Math.min(packet.length, PacketBuilder.readUnsignedShort(packet, 4) + 40);
            UdpIpv6Frame frame = new UdpIpv6Frame(Arrays.copyOfRange(packet, 8, 24), Arrays.copyOfRange(packet, 24, 40),
                    PacketBuilder.readUnsignedShort(packet, 40), PacketBuilder.readUnsignedShort(packet, 42),
                    Arrays.copyOfRange(packet, 48, Math.max(48, Math.min(end, 40 + PacketBuilder.readUnsignedShort(packet, 44)))));
            byte[] udp = frame.dstPort == 53 ? udpAnswer(credentials, service, frame.srcIp, frame.dstIp, frame.srcPort, frame.payload) : null;
            return udp != null ? PacketBuilder.buildIpv6Packet(frame.dstIp, frame.srcIp, 17, udp) : null;
        }
        return null;
    }

    // The UDP segment from port 53 back to the asker, its checksum over the pseudo-header.
    private static byte[] udpAnswer(ChildCredentials credentials, PopPornVpnService service, byte[] asker, byte[] server, int askerPort, byte[] query) {
        byte[] answer = resolveDnsQuery(credentials, service, query);
        if (answer == null)
            return null;
        byte[] udp = new byte[8 + answer.length];
        PacketBuilder.writeShort(udp, 0, 53);
        PacketBuilder.writeShort(udp, 2, askerPort);
        PacketBuilder.writeShort(udp, 4, udp.length);
        System.arraycopy(answer, 0, udp, 8, answer.length);
        long pseudo = PacketBuilder.sumWords(asker, asker.length) + PacketBuilder.sumWords(server, server.length) + 17 + udp.length;
        int checksum = PacketBuilder.onesComplement(PacketBuilder.sumWords(udp, udp.length) + pseudo);
        // A computed 0 is sent as 0xFFFF: 0 would mean "no checksum".
        PacketBuilder.writeShort(udp, 6, checksum == 0 ? 0xFFFF : checksum);
        return udp;
    }

    public static void runSyncLoop(PopPornVpnService service, ChildCredentials credentials) {
        while (isRunning) {
            try {
                syncOnce(service, credentials);
            } catch (Exception ignored) {
            }
            try {
                Thread.sleep(60000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    static void syncOnce(PopPornVpnService service, ChildCredentials credentials) throws Exception {
        String token = credentials.deviceToken;
        Pair answer = ApiClient.request(service, "GET", "/api/v1/device/policy", null, token);
        JSONObject body = (JSONObject) answer.second;
        if (((Number) answer.first).intValue() == 200 && body != null) {
            JSONObject newPolicy = body.optJSONObject("policy");
            if (newPolicy != null && DnsFilter.isSchemaValid(newPolicy)) {
                policy = newPolicy;
                rules = body.optJSONObject("rules");
            }
            long serverTime = body.optLong("serverTime", 0L);
            if (serverTime > 0)
                AppUtils.serverTimeAnchor = new TimeAnchor(serverTime, SystemClock.elapsedRealtime());
            if (!body.isNull("childAge"))
                SecurePrefs.putString(service, "child_age", body.optString("childAge"));
        }
        ScreenTimeStore store = ScreenTimeStore.INSTANCE;
        store.recordScreenTime(service);
        TodayUsage today = store.buildLimitStatus(service, policy);
        Pair usage = ApiClient.request(service, "POST", "/api/v1/device/usage",
                new JSONObject().put("day", today.day).put("minutes", today.usedMinutes), token);
        if (usage.second != null && ((JSONObject) usage.second).has("minutes"))
            store.recordServerMinutes(service, ((JSONObject) usage.second).getInt("minutes"), today.day);
        PolicyHelper helper = PolicyHelper.instance;
        if (VpnRestarter.activePrivateDnsHost(service) != null)
            helper.queueTamper(service, "private_dns");
        helper.flushPendingTampers(service, token);
        if (body == null)
            return;
        if (body.optBoolean("locateRequested", false)) {
            try {
                MainActivity.locationContext = service.getApplicationContext();
                MainActivity.requestFreshLocation(new BooleanHolder(), new ValueHolder(), location -> {
                    Location at = (Location) location;
                    if (at == null)
                        return UnitValue.UNIT;
                    try {
                        ApiClient.request(service, "POST", "/api/v1/device/location", new JSONObject()
                                .put("lat", at.getLatitude()).put("lng", at.getLongitude()).put("accuracy", at.getAccuracy()), token);
                    } catch (Exception ignored) {
                    }
                    return UnitValue.UNIT;
                });
            } catch (Throwable ignored) {
                // No location this round; the server asks again.
            }
        }
        JSONObject praise = body.optJSONObject("praise");
        String praiseId = praise != null ? praise.optString("id", "") : "";
        SharedPreferences praisePrefs = service.getSharedPreferences("popporn_praise_prefs", Context.MODE_PRIVATE);
        if (!praiseId.isEmpty() && !praiseId.equals(praisePrefs.getString("pending_praise_id", ""))
                && !VpnRestarter.isPraiseAcked(service, praiseId)) {
            praisePrefs.edit().putString("pending_praise_id", praiseId).apply();
            service.launchFullScreenPraisePopup(praiseId);
        }
    }

    // The query over UDP to the DNS servers of the networks outside the VPN; the app's own traffic
    // stays outside the tunnel (addDisallowedApplication), so the socket needs no protect().
    public byte[] queryHomeRouter(byte[] query) {
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        for (Network network : connectivity.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
            LinkProperties link = connectivity.getLinkProperties(network);
            if (capabilities == null || link == null || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                continue;
            for (InetAddress server : link.getDnsServers()) {
                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.setSoTimeout(2000);
                    socket.send(new DatagramPacket(query, query.length, server, 53));
                    byte[] buffer = new byte[4096];
                    DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                    socket.receive(reply);
                    return Arrays.copyOf(buffer, reply.getLength());
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    public boolean keyguardLocked() {
        KeyguardManager keyguard = getSystemService(KeyguardManager.class);
        return keyguard != null && keyguard.isKeyguardLocked();
    }

    public void launchFullScreenPraisePopup(String praiseId) {
        PendingIntent open = openApp(praiseId, 4103);
        Notification notification = notification("popporn_praise", "Pochwały", NotificationManager.IMPORTANCE_HIGH)
                .setContentTitle("Pochwała od rodzica!")
                .setContentText("Rodzic przesłał Ci pochwałę. Zobacz!")
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setAutoCancel(true)
                .setContentIntent(open)
                .setFullScreenIntent(open, true)
                .build();
        getSystemService(NotificationManager.class).notify(4103, notification);
    }

    private Notification.Builder notification(String channel, String name, int importance) {
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(channel, name, importance));
        return new Notification.Builder(this, channel).setSmallIcon(R.drawable.tako_ochrona);
    }

    private PendingIntent openApp(String praiseId, int requestCode) {
        Intent intent = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (praiseId != null)
            intent.putExtra("praise_id", praiseId);
        return PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}

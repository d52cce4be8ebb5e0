/*
 * DnsFilter.filterQuery: the verdict on one query under a policy. DoH (a loopback HTTP port) and
 * the UDP upstream (127.0.0.1:53) answer with different addresses, which tell the path taken.
 */
package app.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DnsFilterTest {
    static final String DOH = "203.0.113.1", UDP = "198.51.100.53", NX = "nx", EMPTY = "empty";
    final String apiUrl = System.getProperty("popporn.api.url");
    HttpServer doh;
    DatagramSocket udp;
    volatile int dohHits;
    JSONObject config, rules;
    ArrayList<Calendar> clocks = at(4, 12, 0);
    boolean limitReached;
    Router router = new Router();

    // The home router's answer: addr (null: no answer) with rcode; flip spoils one byte.
    static final class Router implements Transform {
        byte[] addr;
        int rcode, flip = -1, calls;

        @Override
        public Object apply(Object query) {
            calls++;
            if (addr == null) return null;
            // Four bytes past the last record, which the local path cuts off.
            byte[] r = Arrays.copyOf(reply((byte[]) query, rcode, addr), ((byte[]) query).length + 16 + addr.length);
            if (flip >= 0) r[flip] ^= (byte) 0x80;
            return r;
        }
    }

    static byte[] reply(byte[] query, int rcode, byte[] addr) {
        byte[] r = Arrays.copyOf(query, query.length + 12 + addr.length);
        r[2] = (byte) 0x81;
        r[3] = (byte) (0x80 | rcode);
        r[7] = 1;
        byte[] record = {(byte) 0xc0, 12, 0, (byte) (addr.length == 4 ? 1 : 28), 0, 1, 0, 0, 0, 60, 0, (byte) addr.length};
        System.arraycopy(record, 0, r, query.length, 12);
        System.arraycopy(addr, 0, r, query.length + 12, addr.length);
        return r;
    }

    static byte[] ip(String literal) throws java.io.IOException {
        return InetAddress.getByName(literal).getAddress();
    }

    static byte[] query(String name, int type) {
        byte[] q = new byte[18 + name.length()];
        q[0] = 0x42;
        q[1] = 0x24;
        q[2] = 1;
        q[5] = 1;
        int at = 12;
        for (String label : name.split("\\.")) {
            q[at++] = (byte) label.length();
            for (char c : label.toCharArray()) q[at++] = (byte) c;
        }
        q[at + 2] = (byte) type;
        q[at + 4] = 1;
        return q;
    }

    // Wednesday 4 June 2025 (day 2 is a Monday), Warsaw time.
    static ArrayList<Calendar> at(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Europe/Warsaw"));
        c.set(2025, Calendar.JUNE, day, hour, minute, 0);
        return new ArrayList<>(Arrays.asList(c));
    }

    @Before
    public void setUp() throws Exception {
        doh = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        doh.createContext("/api/v1/device/dns-query", exchange -> {
            dohHits++;
            byte[] r = reply(exchange.getRequestBody().readAllBytes(), 0, ip(DOH));
            exchange.sendResponseHeaders(200, r.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(r);
            }
        });
        doh.start();
        dohUp(true);
        System.setProperty("popporn.dns.upstream", "127.0.0.1");
        // Other test runs on this machine may hold the DNS port for a moment.
        for (int tries = 0; udp == null; tries++) {
            try {
                udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", 53));
            } catch (BindException busy) {
                if (tries == 100) throw busy;
                Thread.sleep(200);
            }
        }
        Thread responder = new Thread(() -> {
            byte[] buffer = new byte[512];
            try {
                while (true) {
                    DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                    udp.receive(in);
                    byte[] r = reply(Arrays.copyOf(buffer, in.getLength()), 0, ip(UDP));
                    udp.send(new DatagramPacket(r, r.length, in.getSocketAddress()));
                }
            } catch (Exception closed) {
            }
        });
        responder.setDaemon(true);
        responder.start();
    }

    @After
    public void tearDown() {
        doh.stop(0);
        udp.close();
        // Leaves no DoH pause behind for later tests.
        dohUp(false);
    }

    void dohUp(boolean up) {
        System.setProperty("popporn.api.url", up ? "http://127.0.0.1:" + doh.getAddress().getPort() : apiUrl);
        PolicyHelper.dohBackoff.reset();
    }

    void policy(String configJson, String rulesJson) throws Exception {
        config = new JSONObject(configJson);
        rules = new JSONObject(rulesJson);
    }

    byte[] filter(byte[] query) {
        return DnsFilter.filterQuery(query, "device-token", config, rules, clocks, limitReached, router);
    }

    // NX, EMPTY, or the one address answered.
    String answer(String name, int type) throws Exception {
        byte[] q = query(name, type), r = filter(q);
        assertEquals(q[1], r[1]);
        if ((r[3] & 15) == 3) return NX;
        if (r[7] == 0) return EMPTY;
        return InetAddress.getByAddress(Arrays.copyOfRange(r, q.length + 12, r.length)).getHostAddress();
    }

    void expect(String verdict, String... names) throws Exception {
        for (String name : names) assertEquals(name, verdict, answer(name, 1));
    }

    @Test
    public void blockedAllowedAndClosed() throws Exception {
        policy("{web:{blockedDomains:[' Gry.example '],allowedDomains:['szkola.example']},protection:{}}", "{}");
        expect(NX, "gry.example", "www.gry.example");
        expect(DOH, "magry.example", "szkola.example");
        // The allow list beats the daily limit, lock now and closed mode.
        limitReached = true;
        expect(NX, "inna.example");
        expect(DOH, "lekcje.szkola.example");
        limitReached = false;
        config.put("lockNow", new JSONObject("{active:true}"));
        expect(NX, "inna.example");
        expect(DOH, "szkola.example");
        config.remove("lockNow");
        config.getJSONObject("protection").put("closedMode", true);
        expect(NX, "inna.example");
        expect(DOH, "szkola.example");
        // In closed mode a self-harm name is also sent to the server before its NXDOMAIN.
        int hits = dohHits;
        expect(NX, "myproana.com");
        assertEquals(hits + 1, dohHits);
        // Help lines and the app's own hosts are never blocked.
        expect(DOH, "116111.pl");
        expect(UDP, "api.help-site.example");
    }

    @Test
    public void pauseAndSchedules() throws Exception {
        String always = "start:'12:00',end:'13:00',days:[1,2,3,4,5,6,7]}";
        policy("{web:{blockedDomains:['gry.example']},protection:{paused:{active:true,until:'2025-06-04T10:30:00Z'}},"
                + "schedules:[{enabled:true,target:{kind:'all'},start:'22:00',end:'7:00',days:[1]},"
                + "{enabled:false,target:{kind:'all'}," + always + ",{enabled:true,target:{kind:'apps'}," + always + "]}", "{}");
        // Paused (12:00 Warsaw is 10:00Z): every name goes upstream unfiltered.
        expect(UDP, "gry.example");
        clocks = at(4, 12, 30);
        expect(NX, "gry.example");
        config.getJSONObject("protection").getJSONObject("paused").put("until", "niedługo");
        expect(UDP, "gry.example");
        config.remove("protection");
        // Monday 22:00 to 7:00, across midnight; the end minute is free; only "all" enabled ones.
        expect(DOH, "nauka.example");
        clocks = at(2, 23, 0);
        expect(NX, "nauka.example");
        clocks = at(3, 6, 59);
        expect(NX, "nauka.example");
        clocks = at(3, 7, 0);
        expect(DOH, "nauka.example");
        // Any of the clocks (schedule zone, device zone) inside a window blocks.
        clocks.addAll(at(2, 22, 0));
        expect(NX, "nauka.example");
    }

    @Test
    public void servicesBypassAndImages() throws Exception {
        policy("{web:{},protection:{blockedServices:['GameChat','searchengines','tiktok'],blockImageSearch:true}}",
                "{serviceDomainsAdd:{gamechat:['czat.example']},serviceDomainsRemove:{gamechat:['vivox.com']},"
                        + "bypassDomains:['proxy.example']}");
        expect(NX, "voice.roblox.com", "czat.example", "news.google.pl", "dns.google", "a.proxy.example",
                "encrypted-tbn1.gstatic.com", "images.google.de");
        // Only the services that the app enforces itself; the server filters the rest.
        expect(DOH, "vivox.com", "tiktok.com");
        // Safe search on: the search engine is forged, not blocked; off: blocked.
        expect("216.239.38.120", "www.google.com");
        config.getJSONObject("protection").put("safeSearch", false).put("blockBypass", false).put("blockImageSearch", false);
        expect(NX, "www.google.com");
        expect(DOH, "dns.google", "encrypted-tbn1.gstatic.com");
    }

    @Test
    public void categoriesWithAndWithoutDoh() throws Exception {
        policy("{web:{},protection:{blockedCategories:['shopping','gambling','selfharm']}}",
                "{blockedByCategory:{gambling:['kasyno.example']},trustedDomains:['xvideos.com'],"
                        + "keywordStems:[{stem:'samobojstw',category:'selfharm'},{stem:'porno'}]}");
        expect(NX, "doz.pl");
        // Other lists are the server's job while DoH answers, the phone's when it does not.
        String[] lists = {"sts.pl", "kasyno.example", "pornhub.com", "grabify.link", "porno.example"};
        expect(DOH, lists);
        dohUp(false);
        expect(NX, lists);
        expect(NX, "a.b.xxx", "samobojstwo.example");
        expect(UDP, "xvideos.com", "stop-samobojstw.pl", "hyperreal.info");
        config.getJSONObject("web").put("filter", "off");
        expect(UDP, "pornhub.com", "porno.example");
    }

    @Test
    public void safeSearchForged() throws Exception {
        policy("{web:{},protection:{}}", "{safeSearchIPs:{bingSafeIPv4:'10.1.2.3',bingSafeIPv6:'dns.example'}}");
        expect("216.239.38.120", "images.google.co.uk");
        expect("10.1.2.3", "www.bing.com");
        expect("216.239.38.119", "www.youtube.com");
        expect(DOH, "mail.google.com");
        assertEquals("2001:4860:4802:32:0:0:0:78", answer("www.google.com", 28));
        assertEquals("2620:1ec:c11:0:0:0:0:220", answer("bing.com", 28));
        assertEquals(EMPTY, answer("duckduckgo.com", 28));
        assertEquals(EMPTY, answer("www.google.com", 15));
        config.getJSONObject("protection").put("youtubeMode", "strict").put("safeSearch", false);
        expect("216.239.38.120", "m.youtube.com");
        expect(DOH, "www.google.com");
        config.getJSONObject("protection").put("youtubeMode", "off");
        expect(DOH, "www.youtube.com");
    }

    @Test
    public void localNames() throws Exception {
        policy("{web:{blockedDomains:['nas']},protection:{}}", "{}");
        router.addr = ip("192.168.1.10");
        byte[] q = query("drukarka", 1);
        assertArrayEquals(reply(q, 0, router.addr), filter(q));
        expect("192.168.1.10", "printer.lan");
        router.addr = ip("fd00::1");
        assertEquals("fd00:0:0:0:0:0:0:1", answer("5.1.168.192.in-addr.arpa", 28));
        // A public address for a local name, or a reply that is not the answer to this query.
        router.addr = ip("8.8.8.8");
        expect(EMPTY, "drukarka");
        router.addr = ip("192.168.1.10");
        for (int flip : new int[]{1, 2, 5, 14}) {
            router.flip = flip;
            expect(EMPTY, "drukarka");
        }
        router.flip = -1;
        // No answer, SERVFAIL or REFUSED: filtered and resolved as any other name.
        router.rcode = 2;
        expect(DOH, "drukarka");
        router.rcode = 5;
        expect(DOH, "drukarka.home");
        router.addr = null;
        expect(DOH, "drukarka");
        int calls = router.calls;
        expect(NX, "nas");
        expect(DOH, "drukarka.example");
        assertEquals(calls, router.calls);
    }

    @Test
    public void malformedQueriesGetNothing() throws Exception {
        policy("{web:{},protection:{}}", "{}");
        byte[] q = query("a.example", 1);
        assertNull(filter(Arrays.copyOf(q, 16)));
        assertNull(filter(Arrays.copyOf(q, q.length - 1)));
        assertNull(filter(query("", 1)));
        byte[][] spoiled = {q.clone(), q.clone(), q.clone(), q.clone()};
        spoiled[0][2] = (byte) 0x81; // a response
        spoiled[1][5] = 2; // two questions
        spoiled[2][12] = (byte) 0xc0; // a compression pointer
        spoiled[3][12] = 60; // a label past the end
        for (byte[] bad : spoiled) assertNull(filter(bad));
    }
}

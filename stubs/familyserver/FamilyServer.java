/*
 * A stand-in for the family server, which cannot be had: a small HTTP server (loopback only) that
 * does the work of every endpoint the app calls, with its state in `state` (saved to the JSON file
 * given on the command line, if any), plus DNS answers from stubs/hosts.txt over DoH and UDP; over
 * DoH it filters names by the device's child's policy.
 * Parents come from stubs/parents.json (e-mail rodzic@example.com, password haslo123).
 *
 *   mvn -q test-compile exec:java -Dexec.mainClass=familyserver.FamilyServer -Dexec.args="8787 53 [state.json]"
 *
 * Every body is JSON. "parent/..." calls need "Authorization: Bearer <token from login>", the
 * "device/..." calls the deviceToken from /pair. Errors: 400 / 401 / 404 with {error}.
 * Times are ISO-8601 strings (Instant), days "yyyy-MM-dd" in the server's zone.
 *
 * POST /api/v1/parent/login {email,password} -> {token,email,name}; 401 for an unknown pair
 * GET  /api/v1/parent/children -> {children:[{id,name,age,policy,rules,requests (open ones:
 *      {id,deviceId,kind,text,...,status,time}),praise,lessons,checkins,missions,extraMinutes
 *      {day:minutes},devices:[{id,name,lastSeen,usedMinutes,location|null,locateRequested,
 *      locateRequestedAt,tampers:[{kind,time}]}]}]}
 * POST /api/v1/parent/children {name[,age]} -> {child} with the default policy (see defaultPolicy)
 * PUT  /api/v1/parent/children/{id}/policy {policy} -> {policy}; 400 unless schemaVersion 1 with web
 *      and protection
 * POST /api/v1/parent/children/{id}/praise {label,message} -> {praise:{id,label,message,time,acked}}
 * POST /api/v1/parent/pairing {childId,pin (4-8 digits)} -> {code,childId}
 * GET  /api/v1/parent/pairing/{code} -> {code,childId,paired,deviceId|null}
 * POST /api/v1/parent/devices/{id}/locate -> {ok,requestedAt}
 * DELETE /api/v1/parent/devices/{id} -> {ok}
 * POST /api/v1/parent/requests/{id} {approved,minutes} -> {request}; approved minutes raise today's
 *      limits (dailyMinutes, weekendMinutes when set) in the policy the device gets
 * POST /api/v1/pair {code,deviceName} -> {deviceId,deviceToken,childId,childLabel,childAge|null,
 *      pinSaltHex,pinHashHex} (hash = hex SHA-256 of the salt bytes then the PIN's UTF-8 bytes);
 *      404 for an unknown or used code
 * GET  /api/v1/device/policy -> {policy,rules,serverTime (epoch ms),childId,childLabel,childAge,
 *      locateRequested,praise (newest unacked {id,label,message,time,acked} or null)}
 * POST /api/v1/device/usage {day,minutes} -> {day,minutes} (the larger of stored and sent)
 * POST /api/v1/device/tamper {kind} -> {ok,kind,time}
 * POST /api/v1/device/location {lat,lng,accuracy} -> {ok}; the device's location becomes the body
 *      plus time, and locateRequested goes false
 * POST /api/v1/device/checkin {lat,lng,accuracy,...} -> {checkin: body + deviceId,time}
 * POST /api/v1/device/requests {kind,text,...} -> {request: body + id,deviceId,status "open",time}
 * POST /api/v1/device/missions {...} -> {mission: body + deviceId,time}
 * POST /api/v1/device/lessons {id (a LessonCatalog id)} -> {lessons:[ids]}
 * POST /api/v1/device/unpair -> {ok}
 * POST /api/v1/device/pause {until (ISO or null: no end)} -> {policy}; protection.paused {active,until}
 * GET  /api/v1/device/badges -> {badges:[{id,title,earned}],lessons:[ids]}: one badge per
 *      LessonCatalog lesson (its id and title) and "all_lessons" for all of them
 * GET  /api/v1/device/praise -> {praise:[{id,label,message,time,acked}]}
 * POST /api/v1/device/praise/{id}/ack -> {praise}
 * POST /api/v1/device/dns-query (application/dns-message) -> application/dns-message answer, as the
 *      UDP one, but NXDOMAIN for a name whose category in hosts.txt the child's policy blocks:
 *      "adult" unless web.filter is "off", "security" always, and protection.blockedCategories
 * UDP DNS on the given port: A/AAAA for names in stubs/hosts.txt, NXDOMAIN for others. Both bind
 * 127.0.0.1; UDP binds to popporn.dns.upstream instead when that is a loopback address.
 */
package familyserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.support.HtLesson;
import app.support.LessonCatalog;

public final class FamilyServer {
    private static final Set<String> WORDS = new HashSet<>(Arrays.asList("parent", "login", "children",
            "policy", "praise", "pairing", "devices", "locate", "requests", "pair", "device", "usage", "tamper",
            "location", "checkin", "missions", "lessons", "unpair", "pause", "badges", "ack", "dns-query"));

    public final JSONObject state;
    private final int askedHttpPort;
    private final int dnsPort;
    private final File stateFile;
    private final Map<String, List<byte[]>> hosts = new HashMap<>();
    private final Map<String, String> categories = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private DatagramSocket udp;
    private ExecutorService pool;

    public FamilyServer(int httpPort, int dnsUdpPort, File stateFileOrNull) throws IOException {
        askedHttpPort = httpPort;
        dnsPort = dnsUdpPort;
        stateFile = stateFileOrNull;
        JSONObject loaded = new JSONObject();
        try {
            if (stateFile != null && stateFile.isFile())
                loaded = new JSONObject(Files.readString(stateFile.toPath()));
            if (!loaded.has("parents"))
                loaded.put("parents", new JSONObject(Files.readString(new File("stubs/parents.json").toPath()))
                        .getJSONArray("parents"));
            for (String key : new String[]{"parentTokens", "children", "devices", "pairings"})
                if (!loaded.has(key))
                    loaded.put(key, new JSONObject());
        } catch (JSONException e) {
            throw new IOException(e);
        }
        state = loaded;
        for (String line : Files.readAllLines(new File("stubs/hosts.txt").toPath())) {
            String[] parts = line.replaceAll("#.*", "").trim().split("\\s+");
            int first = parts[0].endsWith(":") ? 1 : 0;
            for (int i = first + 1; i < parts.length; i++) {
                String name = parts[i].toLowerCase(Locale.ROOT);
                hosts.computeIfAbsent(name, k -> new ArrayList<>()).add(InetAddress.getByName(parts[first]).getAddress());
                if (first == 1)
                    categories.put(name, parts[0].substring(0, parts[0].length() - 1));
            }
        }
    }

    public static void main(String[] args) throws Exception {
        FamilyServer server = new FamilyServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                args.length > 2 ? new File(args[2]) : null);
        server.start();
        System.out.println("Family server stand-in: http://127.0.0.1:" + server.httpPort()
                + ", DNS udp " + server.udp.getLocalSocketAddress());
    }

    public void start() throws IOException {
        InetAddress dnsAddress = InetAddress.getByName("127.0.0.1");
        String upstream = System.getProperty("popporn.dns.upstream");
        if (upstream != null && InetAddress.getByName(upstream).isLoopbackAddress())
            dnsAddress = InetAddress.getByName(upstream);
        udp = new DatagramSocket(new InetSocketAddress(dnsAddress, dnsPort));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), askedHttpPort), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread thread = new Thread(r, "family-server");
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        Thread dns = new Thread(this::serveUdp, "family-server-dns");
        dns.setDaemon(true);
        dns.start();
    }

    public void stop() {
        http.stop(0);
        udp.close();
        pool.shutdownNow();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    private void serveUdp() {
        byte[] buffer = new byte[2048];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                byte[] answer = dnsAnswer(Arrays.copyOf(buffer, packet.getLength()), Collections.emptySet());
                if (answer != null)
                    udp.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // closed by stop(), or one bad packet
            }
        }
    }

    // The answer to a DNS query from hosts.txt, NXDOMAIN for a name of a blocked category, or null
    // when the query cannot be parsed.
    byte[] dnsAnswer(byte[] q, Set<String> blockedCategories) {
        if (q.length < 17 || (q[2] & 0x80) != 0 || ((q[4] & 0xff) << 8 | (q[5] & 0xff)) < 1)
            return null;
        int pos = 12;
        StringBuilder name = new StringBuilder();
        for (int length = q[pos] & 0xff; length != 0; length = q[pos] & 0xff) {
            if (length > 63 || pos + 1 + length >= q.length)
                return null;
            name.append(name.length() > 0 ? "." : "").append(new String(q, pos + 1, length, StandardCharsets.US_ASCII));
            pos += 1 + length;
        }
        pos++;
        if (pos + 4 > q.length)
            return null;
        int qtype = (q[pos] & 0xff) << 8 | (q[pos + 1] & 0xff);
        pos += 4;
        String host = name.toString().toLowerCase(Locale.ROOT);
        List<byte[]> addresses = blockedCategories.contains(categories.get(host)) ? null : hosts.get(host);
        List<byte[]> answers = new ArrayList<>();
        if (addresses != null)
            for (byte[] address : addresses)
                if (qtype == 1 && address.length == 4 || qtype == 28 && address.length == 16)
                    answers.add(address);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(q, 0, 2);
        out.write(0x80 | (q[2] & 0x01));
        out.write(0x80 | (addresses == null ? 3 : 0));
        out.writeBytes(new byte[]{0, 1, 0, (byte) answers.size(), 0, 0, 0, 0});
        out.write(q, 12, pos - 12);
        for (byte[] address : answers) {
            out.writeBytes(new byte[]{(byte) 0xc0, 12, 0, (byte) qtype, 0, 1, 0, 0, 0, 60, 0, (byte) address.length});
            out.writeBytes(address);
        }
        return out.toByteArray();
    }

    private static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] reply;
        String type = "application/json; charset=utf-8";
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            if (!path.startsWith("/api/v1/"))
                throw new Fail(404, "unknown path");
            List<String> ids = new ArrayList<>();
            StringBuilder key = new StringBuilder(method).append(' ');
            for (String segment : path.substring(8).split("/")) {
                boolean word = WORDS.contains(segment);
                if (!word)
                    ids.add(segment);
                key.append(key.charAt(key.length() - 1) == ' ' ? "" : "/").append(word ? segment : "*");
            }
            if (key.toString().equals("POST device/dns-query")) {
                Set<String> blocked = new HashSet<>(Collections.singleton("security"));
                synchronized (this) {
                    JSONObject policy = state.getJSONObject("children").getJSONObject(device(token).getString("childId"))
                            .getJSONObject("policy");
                    if (!policy.getJSONObject("web").optString("filter").equals("off"))
                        blocked.add("adult");
                    JSONArray named = policy.getJSONObject("protection").optJSONArray("blockedCategories");
                    for (int i = 0; named != null && i < named.length(); i++)
                        blocked.add(named.getString(i));
                }
                reply = dnsAnswer(body, blocked);
                if (reply == null)
                    throw new Fail(400, "bad dns message");
                type = "application/dns-message";
            } else {
                JSONObject in = body.length > 0 ? new JSONObject(new String(body, StandardCharsets.UTF_8)) : new JSONObject();
                synchronized (this) {
                    // Written out while locked: the answer may hold parts of the live state.
                    reply = route(key.toString(), ids, in, token).toString().getBytes(StandardCharsets.UTF_8);
                    if (!method.equals("GET"))
                        save();
                }
            }
        } catch (Fail e) {
            status = e.status;
            reply = error(e.getMessage());
        } catch (JSONException e) {
            status = 400;
            reply = error(e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            reply = error(String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static byte[] error(String message) {
        try {
            return new JSONObject().put("error", message).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void save() {
        if (stateFile == null)
            return;
        try {
            Files.writeString(stateFile.toPath(), state.toString(2));
        } catch (IOException | JSONException e) {
            System.err.println("Family server: state not saved: " + e);
        }
    }

    private JSONObject route(String key, List<String> ids, JSONObject in, String token) throws JSONException {
        String id = ids.isEmpty() ? null : ids.get(0);
        String now = Instant.now().toString();
        JSONObject children = state.getJSONObject("children");
        JSONObject devices = state.getJSONObject("devices");
        JSONObject pairings = state.getJSONObject("pairings");
        switch (key) {
            case "POST parent/login": {
                JSONArray parents = state.getJSONArray("parents");
                for (int i = 0; i < parents.length(); i++) {
                    JSONObject parent = parents.getJSONObject(i);
                    if (parent.getString("email").equalsIgnoreCase(in.optString("email").trim())
                            && parent.getString("password").equals(in.optString("password"))) {
                        String newToken = randomHex(24);
                        state.getJSONObject("parentTokens").put(newToken, parent.getString("email"));
                        return new JSONObject().put("token", newToken).put("email", parent.getString("email"))
                                .put("name", parent.optString("name"));
                    }
                }
                throw new Fail(401, "wrong e-mail or password");
            }
            case "GET parent/children": {
                String parent = parent(token);
                JSONArray list = new JSONArray();
                for (String childId : names(children)) {
                    JSONObject child = children.getJSONObject(childId);
                    if (child.getString("parent").equals(parent))
                        list.put(childView(child));
                }
                return new JSONObject().put("children", list);
            }
            case "POST parent/children": {
                String parent = parent(token);
                String name = in.optString("name").trim();
                if (name.isEmpty())
                    throw new Fail(400, "name required");
                JSONObject child = new JSONObject().put("id", nextId("c")).put("name", name)
                        .put("age", in.has("age") ? in.get("age") : JSONObject.NULL).put("parent", parent)
                        .put("policy", defaultPolicy()).put("rules", new JSONObject())
                        .put("extraMinutes", new JSONObject()).put("requests", new JSONArray())
                        .put("praise", new JSONArray()).put("lessons", new JSONArray())
                        .put("checkins", new JSONArray()).put("missions", new JSONArray());
                children.put(child.getString("id"), child);
                return new JSONObject().put("child", childView(child));
            }
            case "PUT parent/children/*/policy": {
                JSONObject child = child(parent(token), id);
                JSONObject policy = in.optJSONObject("policy");
                if (policy == null || policy.optInt("schemaVersion") != 1 || policy.optJSONObject("web") == null
                        || policy.optJSONObject("protection") == null)
                    throw new Fail(400, "policy needs schemaVersion 1, web and protection");
                child.put("policy", policy);
                return new JSONObject().put("policy", policy);
            }
            case "POST parent/children/*/praise": {
                JSONObject child = child(parent(token), id);
                JSONObject praise = new JSONObject().put("id", nextId("p")).put("label", in.optString("label"))
                        .put("message", in.optString("message")).put("time", now).put("acked", false);
                child.getJSONArray("praise").put(praise);
                return new JSONObject().put("praise", praise);
            }
            case "POST parent/pairing": {
                JSONObject child = child(parent(token), in.optString("childId"));
                String pin = in.optString("pin");
                if (!pin.matches("[0-9]{4,8}"))
                    throw new Fail(400, "pin must have 4-8 digits");
                String code;
                do {
                    code = String.format("%06d", random.nextInt(1000000));
                } while (pairings.has(code));
                String salt = randomHex(16);
                pairings.put(code, new JSONObject().put("code", code).put("childId", child.getString("id"))
                        .put("pinSaltHex", salt).put("pinHashHex", pinHash(salt, pin)).put("createdAt", now)
                        .put("deviceId", JSONObject.NULL));
                return new JSONObject().put("code", code).put("childId", child.getString("id"));
            }
            case "GET parent/pairing/*": {
                JSONObject pairing = pairings.optJSONObject(id);
                if (pairing == null)
                    throw new Fail(404, "unknown code");
                child(parent(token), pairing.getString("childId"));
                return new JSONObject().put("code", id).put("childId", pairing.getString("childId"))
                        .put("paired", !pairing.isNull("deviceId")).put("deviceId", pairing.get("deviceId"));
            }
            case "POST parent/devices/*/locate": {
                JSONObject device = parentDevice(token, id);
                device.put("locateRequested", true).put("locateRequestedAt", now);
                return new JSONObject().put("ok", true).put("requestedAt", now);
            }
            case "DELETE parent/devices/*":
                parentDevice(token, id);
                devices.remove(id);
                return new JSONObject().put("ok", true);
            case "POST parent/requests/*": {
                String parent = parent(token);
                for (String childId : names(children)) {
                    JSONObject child = children.getJSONObject(childId);
                    JSONArray requests = child.getJSONArray("requests");
                    for (int i = 0; i < requests.length() && child.getString("parent").equals(parent); i++) {
                        JSONObject request = requests.getJSONObject(i);
                        if (!request.getString("id").equals(id))
                            continue;
                        boolean approved = in.optBoolean("approved");
                        int minutes = Math.max(0, in.optInt("minutes"));
                        request.put("status", approved ? "approved" : "denied").put("minutes", minutes)
                                .put("answeredAt", now);
                        if (approved && minutes > 0) {
                            JSONObject extra = child.getJSONObject("extraMinutes");
                            String today = LocalDate.now().toString();
                            extra.put(today, extra.optInt(today) + minutes);
                        }
                        return new JSONObject().put("request", request);
                    }
                }
                throw new Fail(404, "unknown request");
            }
            case "POST pair": {
                JSONObject pairing = pairings.optJSONObject(in.optString("code").trim());
                if (pairing == null || !pairing.isNull("deviceId"))
                    throw new Fail(404, "unknown or used code");
                JSONObject child = children.optJSONObject(pairing.getString("childId"));
                if (child == null)
                    throw new Fail(404, "child removed");
                JSONObject device = new JSONObject().put("id", nextId("d")).put("childId", child.getString("id"))
                        .put("name", in.optString("deviceName", "Telefon")).put("token", randomHex(24))
                        .put("pairedAt", now).put("lastSeen", now).put("usage", new JSONObject())
                        .put("tampers", new JSONArray()).put("location", JSONObject.NULL)
                        .put("locateRequested", false).put("locateRequestedAt", JSONObject.NULL);
                devices.put(device.getString("id"), device);
                pairing.put("deviceId", device.getString("id"));
                return new JSONObject().put("deviceId", device.getString("id")).put("deviceToken", device.getString("token"))
                        .put("childId", child.getString("id")).put("childLabel", child.getString("name"))
                        .put("childAge", child.get("age")).put("pinSaltHex", pairing.getString("pinSaltHex"))
                        .put("pinHashHex", pairing.getString("pinHashHex"));
            }
        }
        JSONObject device = device(token);
        JSONObject child = children.getJSONObject(device.getString("childId"));
        switch (key) {
            case "GET device/policy": {
                JSONObject praise = null;
                JSONArray all = child.getJSONArray("praise");
                for (int i = 0; i < all.length(); i++)
                    if (!all.getJSONObject(i).optBoolean("acked"))
                        praise = all.getJSONObject(i);
                return new JSONObject().put("policy", devicePolicy(child)).put("rules", child.getJSONObject("rules"))
                        .put("serverTime", System.currentTimeMillis()).put("childId", child.getString("id"))
                        .put("childLabel", child.getString("name")).put("childAge", child.get("age"))
                        .put("locateRequested", device.optBoolean("locateRequested"))
                        .put("praise", praise != null ? praise : JSONObject.NULL);
            }
            case "POST device/usage": {
                String day = in.optString("day", LocalDate.now().toString());
                JSONObject usage = device.getJSONObject("usage");
                usage.put(day, Math.max(usage.optInt(day), in.optInt("minutes")));
                return new JSONObject().put("day", day).put("minutes", usage.getInt(day));
            }
            case "POST device/tamper": {
                String kind = in.optString("kind").trim();
                if (kind.isEmpty())
                    throw new Fail(400, "kind required");
                device.getJSONArray("tampers").put(new JSONObject().put("kind", kind).put("time", now));
                return new JSONObject().put("ok", true).put("kind", kind).put("time", now);
            }
            case "POST device/location":
                device.put("location", new JSONObject(in.toString()).put("time", now)).put("locateRequested", false);
                return new JSONObject().put("ok", true);
            case "POST device/checkin":
                return new JSONObject().put("checkin", record(child, "checkins", in, device, now));
            case "POST device/missions":
                return new JSONObject().put("mission", record(child, "missions", in, device, now));
            case "POST device/requests":
                return new JSONObject().put("request", record(child, "requests", in, device, now)
                        .put("id", nextId("r")).put("status", "open"));
            case "POST device/lessons": {
                String lessonId = in.optString("id");
                if (lesson(lessonId) == null)
                    throw new Fail(400, "unknown lesson");
                JSONArray lessons = child.getJSONArray("lessons");
                if (!contains(lessons, lessonId))
                    lessons.put(lessonId);
                return new JSONObject().put("lessons", lessons);
            }
            case "POST device/unpair":
                devices.remove(device.getString("id"));
                return new JSONObject().put("ok", true);
            case "POST device/pause": {
                JSONObject policy = child.getJSONObject("policy");
                policy.getJSONObject("protection").put("paused", new JSONObject().put("active", true)
                        .put("until", in.isNull("until") ? JSONObject.NULL : in.getString("until")));
                return new JSONObject().put("policy", devicePolicy(child));
            }
            case "GET device/badges": {
                JSONArray lessons = child.getJSONArray("lessons");
                JSONArray badges = new JSONArray();
                for (Object item : LessonCatalog.scenarios) {
                    HtLesson lesson = (HtLesson) item;
                    badges.put(new JSONObject().put("id", lesson.id).put("title", lesson.title)
                            .put("earned", contains(lessons, lesson.id)));
                }
                badges.put(new JSONObject().put("id", "all_lessons").put("title", "Mistrz akademii")
                        .put("earned", lessons.length() >= LessonCatalog.scenarios.size()));
                return new JSONObject().put("badges", badges).put("lessons", lessons);
            }
            case "GET device/praise":
                return new JSONObject().put("praise", child.getJSONArray("praise"));
            case "POST device/praise/*/ack": {
                JSONArray all = child.getJSONArray("praise");
                for (int i = 0; i < all.length(); i++)
                    if (all.getJSONObject(i).getString("id").equals(id))
                        return new JSONObject().put("praise", all.getJSONObject(i).put("acked", true).put("ackedAt", now));
                throw new Fail(404, "unknown praise");
            }
            default:
                throw new Fail(404, "unknown endpoint " + key);
        }
    }

    // schemaVersion 1 with the keys DnsFilter.filterQuery and ScreenTimeStore.buildLimitStatus read.
    static JSONObject defaultPolicy() throws JSONException {
        return new JSONObject().put("schemaVersion", 1)
                .put("web", new JSONObject().put("filter", "auto").put("allowedDomains", new JSONArray())
                        .put("blockedDomains", new JSONArray()))
                .put("protection", new JSONObject().put("safeSearch", true).put("youtubeMode", "moderate")
                        .put("blockBypass", true).put("blockImageSearch", false).put("closedMode", false)
                        .put("blockedCategories", new JSONArray(Arrays.asList("violence", "hate", "drugs",
                                "strangers", "gambling", "weapons")))
                        .put("blockedServices", new JSONArray())
                        .put("paused", new JSONObject().put("active", false).put("until", JSONObject.NULL)))
                .put("schedules", new JSONArray())
                .put("lockNow", new JSONObject().put("active", false).put("until", JSONObject.NULL))
                .put("limits", new JSONObject().put("dailyMinutes", 120).put("weekendMinutes", JSONObject.NULL));
    }

    // The child's policy with today's approved extra minutes added to its limits.
    private static JSONObject devicePolicy(JSONObject child) throws JSONException {
        endPassedLock(child);
        JSONObject policy = new JSONObject(child.getJSONObject("policy").toString());
        int extra = child.getJSONObject("extraMinutes").optInt(LocalDate.now().toString());
        JSONObject limits = policy.optJSONObject("limits");
        if (extra > 0 && limits != null)
            for (String key : new String[]{"dailyMinutes", "weekendMinutes"})
                if (limits.optInt(key) > 0)
                    limits.put(key, limits.getInt(key) + extra);
        return policy;
    }

    // A lock whose end has passed is over (the filter reads lockNow.active alone).
    private static void endPassedLock(JSONObject child) throws JSONException {
        JSONObject lockNow = child.getJSONObject("policy").optJSONObject("lockNow");
        if (lockNow != null && !lockNow.isNull("until") && Instant.parse(lockNow.getString("until")).isBefore(Instant.now()))
            lockNow.put("active", false);
    }

    private JSONObject childView(JSONObject child) throws JSONException {
        endPassedLock(child);
        JSONObject view = new JSONObject(child.toString());
        JSONArray open = new JSONArray();
        JSONArray requests = child.getJSONArray("requests");
        for (int i = 0; i < requests.length(); i++)
            if (requests.getJSONObject(i).optString("status").equals("open"))
                open.put(requests.getJSONObject(i));
        view.put("requests", open);
        JSONArray list = new JSONArray();
        JSONObject devices = state.getJSONObject("devices");
        for (String deviceId : names(devices)) {
            JSONObject device = devices.getJSONObject(deviceId);
            if (device.getString("childId").equals(child.getString("id")))
                list.put(new JSONObject().put("id", deviceId).put("name", device.getString("name"))
                        .put("lastSeen", device.getString("lastSeen"))
                        .put("usedMinutes", device.getJSONObject("usage").optInt(LocalDate.now().toString()))
                        .put("location", device.get("location")).put("locateRequested", device.optBoolean("locateRequested"))
                        .put("locateRequestedAt", device.get("locateRequestedAt")).put("tampers", device.getJSONArray("tampers")));
        }
        return view.put("devices", list);
    }

    private static JSONObject record(JSONObject child, String list, JSONObject in, JSONObject device, String now) throws JSONException {
        JSONObject entry = new JSONObject(in.toString()).put("deviceId", device.getString("id")).put("time", now);
        child.getJSONArray(list).put(entry);
        return entry;
    }

    private String parent(String token) {
        String email = token == null ? null : state.optJSONObject("parentTokens").optString(token, null);
        if (email == null)
            throw new Fail(401, "parent token required");
        return email;
    }

    private JSONObject child(String parent, String childId) throws JSONException {
        JSONObject child = state.getJSONObject("children").optJSONObject(childId);
        if (child == null || !child.getString("parent").equals(parent))
            throw new Fail(404, "unknown child");
        return child;
    }

    private JSONObject parentDevice(String token, String deviceId) throws JSONException {
        JSONObject device = state.getJSONObject("devices").optJSONObject(deviceId);
        if (device == null)
            throw new Fail(404, "unknown device");
        child(parent(token), device.getString("childId"));
        return device;
    }

    private JSONObject device(String token) throws JSONException {
        JSONObject devices = state.getJSONObject("devices");
        for (String deviceId : names(devices)) {
            JSONObject device = devices.getJSONObject(deviceId);
            if (device.getString("token").equals(token))
                return device.put("lastSeen", Instant.now().toString());
        }
        throw new Fail(401, "device token required");
    }

    private static HtLesson lesson(String id) {
        for (Object item : LessonCatalog.scenarios)
            if (((HtLesson) item).id.equals(id))
                return (HtLesson) item;
        return null;
    }

    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++)
            if (value.equals(array.optString(i)))
                return true;
        return false;
    }

    private static List<String> names(JSONObject object) {
        List<String> names = new ArrayList<>();
        object.keys().forEachRemaining(names::add);
        return names;
    }

    private String nextId(String prefix) throws JSONException {
        int next = state.optInt("nextId", 1);
        state.put("nextId", next + 1);
        return prefix + next;
    }

    private String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return hex(data);
    }

    static String pinHash(String saltHex, String pin) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] salt = new byte[saltHex.length() / 2];
            for (int i = 0; i < salt.length; i++)
                salt[i] = (byte) Integer.parseInt(saltHex.substring(2 * i, 2 * i + 2), 16);
            digest.update(salt);
            return hex(digest.digest(pin.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data)
            text.append(String.format("%02x", b & 0xff));
        return text.toString();
    }
}

/*
 * Helpers shared by the tests: the family server stand-in on a free loopback port, waiting while
 * the main looper runs, finding and clicking views by their text, and pairing this phone as the
 * child Ola's through the server's own endpoints.
 */
package pl.minelio.popporn;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.BindException;
import java.util.Random;
import java.util.function.BooleanSupplier;

import app.support.ApiClient;
import app.support.Pair;
import app.support.SecurePrefs;
import familyserver.FamilyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/**
 * Provides static helpers that the tests call in a fixed order. startServer comes first, since it
 * sets the popporn.* system properties that the server calls are pointed at. pairChildPhone
 * follows: its requests reach that server through ApiClient, and it saves the credentials into
 * SecurePrefs. await lets main-looper work and other threads move on until a condition holds.
 * findText and clickText drive the UI by walking the view tree.
 */
public final class TestSupport {
    private TestSupport() {
    }

    // HTTP on a free 127.0.0.1 port (popporn.api.url); UDP DNS on port 53 of a random 127.x.y.z
    // address (popporn.dns.upstream), so that test runs side by side do not take the same socket.
    static FamilyServer startServer() throws Exception {
        Random random = new Random();
        // attempt counts the failed binds. The 21st BindException is rethrown, so at most 21
        // random addresses are tried.
        for (int attempt = 0; ; attempt++) {
            // Set before the server is built, because start() binds its UDP socket to this
            // address. The first and last octets avoid 0 and 255, for example 127.45.0.200.
            System.setProperty("popporn.dns.upstream",
                    "127." + (1 + random.nextInt(254)) + "." + random.nextInt(256) + "." + (1 + random.nextInt(254)));
            try {
                // HTTP port 0 lets the system pick a free port, which httpPort() reads back. With
                // no state file, the state lives only in memory.
                FamilyServer server = new FamilyServer(0, 53, null);
                server.start();
                System.setProperty("popporn.api.url", "http://127.0.0.1:" + server.httpPort());
                return server;
            } catch (BindException e) {
                if (attempt == 20)
                    throw e;
            }
        }
    }

    /**
     * The main looper is idled before every check, so the condition is tested at least once even
     * after the deadline has passed. Between rounds the helper sleeps 20 ms so work on other
     * threads, such as the server's pool, can move on. If the condition still fails after about 10
     * s, the test fails.
     */
    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > deadline)
                fail("condition not met within 10 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static TextView findText(View root, String text) {
        // A view that is not VISIBLE hides its whole subtree, so text inside an INVISIBLE or GONE
        // container is never found.
        if (root == null || root.getVisibility() != View.VISIBLE)
            return null;
        // Matches on a substring. The search is depth-first in child order, so the first match
        // wins.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text))
            return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    static void clickText(View root, String text) {
        View view = findText(root, text);
        assertNotNull("no text " + text, view);
        // The matched text view is often not clickable itself, so this climbs to the nearest
        // clickable ancestor. Reaching a parent that is not a View yields null and fails the
        // assertion below.
        while (view != null && !view.isClickable())
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        assertNotNull("nothing clickable holds " + text, view);
        view.performClick();
    }

    // Parent login, a child "Ola", a pairing with that parent PIN and POST /api/v1/pair; the
    // credentials go to SecurePrefs as the app stores them.
    static JSONObject pairChildPhone(String pin) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String parentToken = call(context, "/api/v1/parent/login",
                new JSONObject().put("email", "rodzic@example.com").put("password", "haslo123"), null).getString("token");
        String childId = call(context, "/api/v1/parent/children", new JSONObject().put("name", "Ola"), parentToken)
                .getJSONObject("child").getString("id");
        String code = call(context, "/api/v1/parent/pairing",
                new JSONObject().put("childId", childId).put("pin", pin), parentToken).getString("code");
        JSONObject paired = call(context, "/api/v1/pair",
                new JSONObject().put("code", code).put("deviceName", "Telefon Oli"), null);
        SecurePrefs.putString(context, "device_id", paired.getString("deviceId"));
        SecurePrefs.putString(context, "device_token", paired.getString("deviceToken"));
        SecurePrefs.putString(context, "child_label", paired.getString("childLabel"));
        SecurePrefs.putString(context, "pin_salt_hex", paired.getString("pinSaltHex"));
        SecurePrefs.putString(context, "pin_hash_hex", paired.getString("pinHashHex"));
        // childAge is JSON null when no age was given; otherwise its value is stored as a string.
        if (!paired.isNull("childAge"))
            SecurePrefs.putString(context, "child_age", paired.get("childAge").toString());
        // Adds childId and parentToken to the pairing answer so that tests can also act as the
        // parent.
        return paired.put("childId", childId).put("parentToken", parentToken);
    }

    private static JSONObject call(Context context, String path, JSONObject body, String token) {
        Pair answer = ApiClient.request(context, "POST", path, body, token);
        // Fails with the path as the message unless the status is 200. first holds the status and
        // second the parsed JSON body.
        assertEquals(path, 200, ((Number) answer.first).intValue());
        return (JSONObject) answer.second;
    }
}

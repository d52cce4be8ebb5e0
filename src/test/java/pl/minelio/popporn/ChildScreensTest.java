/*
 * The child side of MainActivity driven as a user would, against the family server stand-in:
 * start screens and back steps, pairing, the setup steps, the child home, the sync button's
 * bounded retries, and the parent tools behind the parent PIN.
 */
package pl.minelio.popporn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.support.ApiClient;
import app.support.AgeGroup;
import app.support.AppUtils;
import app.support.BackInvokedHandler;
import app.support.BubbleView;
import app.support.Pair;
import app.support.ScreenTimeStore;
import app.support.SecurePrefs;
import app.support.TakoPhrases;
import familyserver.FamilyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.minelio.popporn.TestSupport.await;
import static pl.minelio.popporn.TestSupport.clickText;
import static pl.minelio.popporn.TestSupport.findText;

@RunWith(RobolectricTestRunner.class)
public class ChildScreensTest {
    /**
     * The action the app uses to start the VPN service; several tests expect it on the started
     * service intent.
     */
    private static final String START = "pl.minelio.popporn.START_VPN";
    private final Application app = RuntimeEnvironment.getApplication();
    private FamilyServer server;

    @Before
    public void setUp() throws Exception {
        // These static fields are plain Java state in app classes, and Robolectric does not reset
        // them between tests. Each is cleared here so a running flag, a policy, cached screen time
        // or a time zone from one test cannot leak into the next.
        server = TestSupport.startServer();
        PopPornVpnService.isRunning = false;
        PopPornVpnService.manualStopRequested = false;
        PopPornVpnService.policy = null;
        ScreenTimeStore.cachedState = null;
        AppUtils.serverTimeAnchor = null;
        AppUtils.cachedTimeZone = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /**
     * Launches with no intent, as a plain start of the app.
     */
    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Completes the four setup steps the app counts: VPN consent given (null prepare result), the
     * device admin active, notifications and location granted.
     */
    private void finishSetup() {
        ShadowVpnService.setPrepareResult(null);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, PopPornDeviceAdminReceiver.class));
        shadowOf(app).grantPermissions("android.permission.POST_NOTIFICATIONS", "android.permission.ACCESS_FINE_LOCATION");
    }

    /**
     * Returns the first EditText in depth-first order, or null when there is none.
     */
    private static EditText field(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        return null;
    }

    // Opens a parent tool's row, types the PIN into its dialog and presses OK.
    private static void tool(MainActivity activity, String row, String pin) {
        clickText(root(activity), row);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        field(dialog.getWindow().getDecorView()).setText(pin);
        clickText(dialog.getWindow().getDecorView(), "OK");
        // Runs what pressing OK posted, so its toast, dialog or screen is in place before the
        // caller checks it.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Joins the status and the body with one space. Callers cut off the first four characters, a
     * three-digit status plus the space, to parse the JSON, as in "200 {...}".substring(4).
     */
    private static String post(String path, JSONObject body, String token) throws Exception {
        Pair answer = ApiClient.request(RuntimeEnvironment.getApplication(), "POST", path, body, token);
        return answer.first + " " + answer.second;
    }

    @Test
    public void startScreensAndBackSteps() throws Exception {
        MainActivity activity = launch();
        // With no credentials stored the app starts on the phone-user chooser.
        assertNotNull(findText(root(activity), "Kto używa tego telefonu?"));
        // A praise notification tapped after unpairing: the chooser, not the praise popup.
        assertNotNull(findText(root(Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)
                .putExtra("praise_id", "p1")).setup().get()), "Kto używa tego telefonu?"));
        clickText(root(activity), "To telefon dziecka");
        assertNotNull(findText(root(activity), "Kod od rodzica"));
        // Back from the pairing screen returns to the chooser, and so does the arrow button; back
        // on the chooser itself finishes the activity.
        activity.onBackPressed();
        assertNotNull(findText(root(activity), "Kto używa tego telefonu?"));
        clickText(root(activity), "To telefon dziecka");
        clickText(root(activity), "←");
        assertNotNull(findText(root(activity), "Kto używa tego telefonu?"));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // A parent logged in: the parent home.
        SecurePrefs.putString(app, "parent_token", new JSONObject(post("/api/v1/parent/login",
                new JSONObject().put("email", "rodzic@example.com").put("password", "haslo123"), null).substring(4)).getString("token"));
        // The parent home loads the children from the server in the background, so the test waits
        // for its heading.
        MainActivity parent = launch();
        await(() -> findText(root(parent), "Twoje dzieci") != null);

        // Paired: the first setup step not done, then home.
        TestSupport.pairChildPhone("1234");
        // Consent is already given, so step 1 counts as done and the child screen opens on step 2
        // of 4. Back goes to step 1.
        ShadowVpnService.setPrepareResult(null);
        MainActivity child = launch();
        assertNotNull(findText(root(child), "krok 2 z 4"));
        child.onBackPressed();
        assertNotNull(findText(root(child), "krok 1 z 4"));
        // Once all steps are done, a new launch goes straight to the child home.
        finishSetup();
        child = launch();
        assertNotNull(findText(root(child), "Cześć, Ola!"));
        // Tapping Tako's greeting swaps it for another line.
        clickText(root(child), "Siema! Tu Tako w pelerynie.");
        assertEquals("Link jest sus? Pytamy rodzica.", ((BubbleView) child.tako.value).getBubbleText());
        clickText(root(child), "⚙");
        assertNotNull(findText(root(child), "Dla rodzica"));
        // The back-invoked callback path must leave the parent settings the same way the back
        // button does.
        new BackInvokedHandler(child).onBackInvoked();
        assertNotNull(findText(root(child), "Cześć, Ola!"));
    }

    @Test
    public void pairingCodeStoresCredentialsThenProtectionStarts() throws Exception {
        // The login uses an account that is already on the server when it starts.
        String token = new JSONObject(post("/api/v1/parent/login",
                new JSONObject().put("email", "rodzic@example.com").put("password", "haslo123"), null).substring(4)).getString("token");
        String childId = new JSONObject(post("/api/v1/parent/children", new JSONObject().put("name", "Ola"), token)
                .substring(4)).getJSONObject("child").getString("id");
        String code = new JSONObject(post("/api/v1/parent/pairing", new JSONObject().put("childId", childId).put("pin", "1234"), token)
                .substring(4)).getString("code");
        MainActivity activity = launch();
        clickText(root(activity), "To telefon dziecka");
        EditText field = field(root(activity));
        // An empty code only shows a hint and sends nothing.
        clickText(root(activity), "Połącz");
        assertNotNull(findText(root(activity), "Wpisz kod"));
        field.setText("NIEMA1");
        clickText(root(activity), "Połącz");
        await(() -> findText(root(activity), "Nieznany kod") != null);
        // An unknown code is rejected by the server and stores no device id.
        assertNull(SecurePrefs.getString(app, "device_id"));

        // Consent is still needed, so a good code must end with the app starting the consent
        // screen for a result.
        ShadowVpnService.setPrepareResult(new Intent("vpn.consent"));
        field.setText(code);
        clickText(root(activity), "Połącz");
        ShadowActivity shadow = shadowOf(activity);
        await(() -> shadow.peekNextStartedActivityForResult() != null);
        assertEquals("vpn.consent", shadow.getNextStartedActivityForResult().intent.getAction());
        assertEquals("Ola", SecurePrefs.getString(app, "child_label"));
        assertNotNull(SecurePrefs.getString(app, "pin_hash_hex"));
        // The device id stored on the phone must also exist among the server's devices, read under
        // the server's lock.
        synchronized (server) {
            assertTrue(server.state.getJSONObject("devices").has(SecurePrefs.getString(app, "device_id")));
        }
        ShadowVpnService.setPrepareResult(null);
        // Consent comes back OK and prepare now returns null, so the service starts and the screen
        // moves on to step 2, the admin step.
        shadow.receiveResult(new Intent("vpn.consent"), Activity.RESULT_OK, null);
        assertEquals(START, shadowOf(app).getNextStartedService().getAction());
        assertNotNull(findText(root(activity), "krok 2 z 4"));
    }

    @Test
    public void eachSetupStepCardDoesItsStep() throws Exception {
        TestSupport.pairChildPhone("1234");
        ShadowVpnService.setPrepareResult(new Intent("vpn.consent"));
        MainActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        clickText(root(activity), "Włącz");
        Intent consent = shadow.getNextStartedActivityForResult().intent;
        assertEquals("vpn.consent", consent.getAction());
        ShadowVpnService.setPrepareResult(null);
        shadow.receiveResult(consent, Activity.RESULT_OK, null);
        assertEquals(START, shadowOf(app).getNextStartedService().getAction());

        assertNotNull(findText(root(activity), "Administrator urządzenia"));
        clickText(root(activity), "Włącz");
        Intent admin = shadow.getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
        // The admin is made active before the result is delivered, because the app reads the admin
        // state when the result arrives.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, PopPornDeviceAdminReceiver.class));
        shadow.receiveResult(admin, Activity.RESULT_OK, null);

        String[][] steps = {{"Powiadomienia", "android.permission.POST_NOTIFICATIONS"}, {"Lokalizacja", "android.permission.ACCESS_FINE_LOCATION"}};
        for (String[] step : steps) {
            assertNotNull(findText(root(activity), step[0]));
            clickText(root(activity), "Włącz");
            assertEquals(step[1], shadow.getLastRequestedPermission().requestedPermissions[0]);
            shadowOf(app).grantPermissions(step[1]);
            // Robolectric records a permission request but never answers it, so the test grants
            // the permission and delivers the result itself; 0 is PERMISSION_GRANTED.
            activity.onRequestPermissionsResult(shadow.getLastRequestedPermission().requestCode, new String[]{step[1]}, new int[]{0});
        }
        assertNotNull(findText(root(activity), "Cześć, Ola!"));
    }

    @Test
    public void childHomeShowsTakoProtectionAndScreenTimeEachMinute() throws Exception {
        JSONObject paired = TestSupport.pairChildPhone("1234");
        synchronized (server) {
            // The child's age is set on the server; it reaches the phone only through the start-up
            // sync.
            server.state.getJSONObject("children").getJSONObject(paired.getString("childId")).put("age", 6);
        }
        finishSetup();
        // Puts 30 minutes, 1,800,000 ms, into the cached screen-time state; the 120-minute limit
        // comes from the server's policy.
        ScreenTimeStore.loadState(app).totalMillis = 30 * 60000L;
        MainActivity activity = launch();
        // The start-up sync brings the limit and the age: 6 is LITTLE, so Tako is redrawn.
        await(() -> findText(root(activity), "30 min z 120 min") != null && activity.homeGroup == AgeGroup.LITTLE);
        BubbleView tako = (BubbleView) activity.tako.value;
        assertEquals("Hau! To ja, Tako!", tako.getBubbleText());
        assertEquals(R.drawable.tako_mini_ochrona, shadowOf(tako.icon.getDrawable()).getCreatedFromResId());
        clickText(root(activity), "Cześć, Ola!");
        assertTrue(new TakoPhrases(AgeGroup.LITTLE).greetings().contains(tako.getBubbleText()));
        // Protection shows as off because the VPN running flag was cleared in setUp.
        assertNotNull(findText(root(activity), "Ochrona wyłączona"));

        ScreenTimeStore.loadState(app).totalMillis = 45 * 60000L;
        // Advancing the clock by 60 seconds makes the once-a-minute refresh show 45 minutes. The
        // remaining time, 120 - 45 = 75 minutes, appears only after the counter is tapped.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertNotNull(findText(root(activity), "45 min z 120 min"));
        assertNull(findText(root(activity), "Zostało 75 min."));
        clickText(root(activity), "45 min z");
        assertNotNull(findText(root(activity), "Zostało 75 min."));

        clickText(root(activity), "Włącz ochronę");
        assertEquals(START, shadowOf(app).getNextStartedService().getAction());

        // With the service marked running, a Private DNS server on the active network makes the
        // refresh show the warning that it bypasses protection. Clearing it and checking again
        // shows protection on, the sync button and the joyful Tako picture.
        PopPornVpnService.isRunning = true;
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        LinkProperties privateDns = new LinkProperties();
        privateDns.setPrivateDnsServerName("dns.example");
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), privateDns);
        clickText(root(activity), "⟳");
        assertNotNull(findText(root(activity), "Prywatny DNS omija ochronę"));
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), new LinkProperties());
        clickText(root(activity), "Sprawdź ponownie");
        assertNotNull(findText(root(activity), "Ochrona włączona"));
        assertNotNull(findText(root(activity), "Synchronizuj teraz"));
        assertEquals(R.drawable.tako_mini_radosc, shadowOf(((BubbleView) activity.tako.value).icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void syncButtonRetriesAFewTimesThenSaysSo() throws Exception {
        TestSupport.pairChildPhone("1234");
        finishSetup();
        PopPornVpnService.isRunning = true;
        // The real server address is saved so it can be restored for the last part of the test.
        String serverUrl = System.getProperty("popporn.api.url");
        AtomicInteger calls = new AtomicInteger();
        // Port 0 lets the system pick a free port on loopback only. Closing the socket at the end
        // of the try makes accept throw, which ends the acceptor thread.
        try (ServerSocket dead = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress())) {
            // Answers every request with 500.
            Thread acceptor = new Thread(() -> {
                while (true)
                    try (Socket socket = dead.accept()) {
                        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream()));
                        // Reads the request head up to its blank line before counting it, so each
                        // counted call is one complete request, answered with 500 and a closed
                        // connection.
                        while (!in.readLine().isEmpty()) {
                        }
                        calls.incrementAndGet();
                        socket.getOutputStream().write("HTTP/1.1 500 x\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
                    } catch (Exception e) {
                        return;
                    }
            });
            acceptor.start();
            // The app reads this property for its requests, so setting it here sends the start-up
            // sync to the failing socket.
            System.setProperty("popporn.api.url", "http://127.0.0.1:" + dead.getLocalPort());
            MainActivity activity = launch();
            // Each poll moves the main looper's clock 3 seconds forward so delayed retries come
            // due; the start-up sync is expected to make 4 requests.
            await(() -> {
                ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
                return calls.get() == 4;
            });
            Thread.sleep(300);
            // Another 30 seconds of looper time and still 4 calls: the retries stop after 4
            // requests instead of going on.
            ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
            assertEquals(4, calls.get());
            clickText(root(activity), "Synchronizuj teraz");
            await(() -> {
                ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
                return findText(root(activity), "Nie mogę połączyć") != null;
            });
            // The button makes another 4 requests, 8 in all, then shows the connection error and
            // enables itself again.
            assertEquals(8, calls.get());
            assertTrue(activity.syncButton.isEnabled());

            System.setProperty("popporn.api.url", serverUrl);
            clickText(root(activity), "Synchronizuj teraz");
            // The button is disabled while a sync runs; with the real server back, that sync
            // succeeds and brings the limit.
            assertFalse(activity.syncButton.isEnabled());
            await(() -> findText(root(activity), "Wszystko aktualne") != null);
            assertNotNull(findText(root(activity), "z 120 min"));
        }
    }

    @Test
    public void parentPinCountsTriesLocksAndAcceptsTheTimeZone() throws Exception {
        TestSupport.pairChildPhone("1234");
        finishSetup();
        MainActivity activity = launch();
        clickText(root(activity), "⚙");
        String zone = "Zaakceptuj obecną strefę czasową";
        // An empty PIN only asks for one and uses no try, since the next wrong PIN still leaves 4.
        tool(activity, zone, "");
        assertEquals("Wpisz PIN rodzica.", ShadowToast.getTextOfLatestToast());
        for (int left = 4; left >= 1; left--) {
            tool(activity, zone, "9999");
            assertEquals("Zły PIN. Zostało prób: " + left + ".", ShadowToast.getTextOfLatestToast());
        }
        // The fifth wrong PIN starts the lock, and while it lasts even the right PIN is refused
        // and no zone is saved.
        tool(activity, zone, "9999");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Za dużo błędnych prób"));
        tool(activity, zone, "1234");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Za dużo błędnych prób"));
        assertNull(SecurePrefs.prefs(app).getString("schedule_zone", null));

        // Setting the lock end 1 ms in the past ends the lock. The right PIN then saves the
        // device's default zone, caches it and shows it on screen.
        SecurePrefs.putString(app, "pin_locked_until", String.valueOf(System.currentTimeMillis() - 1));
        tool(activity, zone, "1234");
        String here = TimeZone.getDefault().getID();
        assertEquals(here, SecurePrefs.prefs(app).getString("schedule_zone", null));
        assertEquals(here, AppUtils.cachedTimeZone.getID());
        assertNotNull(findText(root(activity), "Strefa harmonogramu: " + here));
    }

    @Test
    public void parentToolsPauseProtectionThenUnpair() throws Exception {
        JSONObject paired = TestSupport.pairChildPhone("1234");
        finishSetup();
        MainActivity activity = launch();
        clickText(root(activity), "⚙");
        // After the PIN the test confirms, then picks the first duration. The check below expects
        // that to pause for one hour, 3,600,000 ms, less the time already passed, so the window is
        // 3,500,000 to 3,600,000 ms.
        tool(activity, "Wstrzymaj ochronę", "1234");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        await(() -> findText(root(activity), "Ochrona wstrzymana do") != null);
        synchronized (server) {
            JSONObject paused = server.state.getJSONObject("children").getJSONObject(paired.getString("childId"))
                    .getJSONObject("policy").getJSONObject("protection").getJSONObject("paused");
            assertTrue(paused.getBoolean("active"));
            long until = java.time.Instant.parse(paused.getString("until")).toEpochMilli() - System.currentTimeMillis();
            assertTrue(until > 3500000L && until <= 3600000L);
            // The end time appears on screen as day, month, hours and minutes in the default time
            // zone, the one SimpleDateFormat uses.
            assertNotNull(findText(root(activity), new java.text.SimpleDateFormat("d.MM HH:mm", java.util.Locale.ROOT)
                    .format(java.util.Date.from(java.time.Instant.parse(paused.getString("until"))))));
        }

        // Unpairing goes back to the chooser, marks the stop as manual, sends the stop action to
        // the service and removes the device token. The server then rejects the old token with
        // 401.
        tool(activity, "Odłącz ten telefon", "1234");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> findText(root(activity), "Kto używa tego telefonu?") != null);
        assertTrue(PopPornVpnService.manualStopRequested);
        assertEquals(PopPornVpnService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
        assertNull(SecurePrefs.getString(app, "device_token"));
        assertEquals(401, ((Number) ApiClient.request(app, "GET", "/api/v1/device/policy", null, paired.getString("deviceToken")).first).intValue());
    }
}

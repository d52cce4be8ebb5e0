/*
 * The child's own screens of MainActivity against the family server stand-in: the academy, the
 * badges, help, requests, check-in, offline missions, praise, Tako's voice and fresh locations.
 */
package pl.minelio.popporn;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.CancellationSignal;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.support.ApiClient;
import app.support.BooleanHolder;
import app.support.HtLesson;
import app.support.LessonCatalog;
import app.support.PolicyHelper;
import app.support.QuizOption;
import app.support.SecurePrefs;
import app.support.ValueHolder;
import app.support.VpnRestarter;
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
public class ChildCornerTest {
    /**
     * Robolectric gives each test a fresh application, so keeping it in a field is per test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private FamilyServer server;
    /**
     * The pairing answer; the tests read its childId, deviceToken and parentToken.
     */
    private JSONObject paired;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        paired = TestSupport.pairChildPhone("1234");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private MainActivity start(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return activity;
    }

    private View root() {
        return activity.getWindow().getDecorView();
    }

    /**
     * Reads the child's named list from the server's live state while holding the server's
     * monitor, then rebuilds it from its text. The copy can then be read after the lock is
     * released without seeing later changes. A missing child or list becomes an AssertionError, so
     * the method needs no throws clause and can sit inside await conditions.
     */
    private JSONArray childList(String name) {
        synchronized (server) {
            try {
                return new JSONArray(server.state.getJSONObject("children").getJSONObject(paired.getString("childId"))
                        .getJSONArray(name).toString());
            } catch (org.json.JSONException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Opens the help screen through the same entry the app uses, with the device credentials
     * stored by pairing.
     */
    private void openHelp() {
        MainActivity.childHelpAction(activity, PolicyHelper.loadDeviceCredentials(activity));
    }

    @Test
    public void academyShowsTheAgeGroupsLinesAndRecordsOnlyRightChoices() throws Exception {
        // Age 12 is stored before the activity starts, and the checks below expect the teen
        // variants of rules and feedback.
        SecurePrefs.putString(app, "child_age", "12");
        start(null);
        MainActivity.showAcademy(activity);
        // Every scenario in the catalog must have its title on the academy list.
        for (Object item : LessonCatalog.scenarios)
            assertNotNull(findText(root(), ((HtLesson) item).title));
        HtLesson secrets = (HtLesson) LessonCatalog.scenarios.get(0);
        // The first option of the first scenario is asserted to be wrong, not assumed, so a
        // reordered catalog fails here with a clear cause.
        QuizOption wrong = (QuizOption) secrets.options.get(0);
        assertFalse(wrong.correct);
        clickText(root(), secrets.title);
        assertNotNull(findText(root(), secrets.story));
        assertNotNull(findText(root(), secrets.rule.teen));
        clickText(root(), wrong.label);
        assertNotNull(findText(root(), wrong.feedback.teen));
        // Trying again brings back the options, so the wrong label is on screen once more.
        clickText(root(), "Spróbuj jeszcze raz");
        assertNotNull(findText(root(), wrong.label));

        // Runs the activity's current back step, which returns to the lesson list before the
        // second scenario is opened.
        activity.backStep.get();
        HtLesson photos = (HtLesson) LessonCatalog.scenarios.get(1);
        QuizOption right = (QuizOption) photos.options.get(0);
        assertTrue(right.correct);
        clickText(root(), photos.title);
        clickText(root(), right.label);
        assertNotNull(findText(root(), right.feedback.teen));
        await(() -> findText(root(), "Zapisane") != null);
        // Only the right answer was recorded: the list holds just the second lesson's id, and the
        // wrong pick on the first lesson added nothing.
        assertEquals("[\"photos\"]", childList("lessons").toString());
    }

    @Test
    public void badgesTellEarnedFromNotEarned() throws Exception {
        // Records one lesson through the device API before the screen opens, so exactly one badge
        // should show as earned.
        ApiClient.request(app, "POST", "/api/v1/device/lessons", new JSONObject().put("id", "secrets"),
                paired.getString("deviceToken"));
        start(null);
        MainActivity.showBadges(activity);
        await(() -> findText(root(), "Mistrz akademii") != null);
        assertTrue(findText(root(), "Kiedy tajemnica jest groźna").getText().toString().contains("Zdobyta!"));
        assertTrue(findText(root(), "Mistrz akademii").getText().toString().contains("Jeszcze do zdobycia"));

        // With the server stopped the next load fails, and the screen must show the load error
        // instead of stale badges.
        server.stop();
        MainActivity.showBadges(activity);
        await(() -> findText(root(), "Nie udało się wczytać odznak") != null);
    }

    @Test
    public void helpDialsTheHelplinesAndCallsTheParent() throws Exception {
        start(null);
        openHelp();
        clickText(root(), "116 111");
        // The helpline tap starts an activity whose data is the number without its space.
        assertEquals("tel:116111", shadowOf(app).getNextStartedActivity().getDataString());
        clickText(root(), "112 -");
        Intent dial = shadowOf(app).getNextStartedActivity();
        // For the emergency number the intent must be ACTION_DIAL, which opens the dialer with the
        // number instead of calling straight away.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:112", dial.getDataString());

        clickText(root(), "Zawołaj rodzica");
        await(() -> findText(root(), "Rodzic dostał wiadomość") != null);
        // Calling the parent leaves one request of kind help on the server.
        assertEquals("help", childList("requests").getJSONObject(0).getString("kind"));

        server.stop();
        clickText(root(), "Zawołaj rodzica");
        // With the server gone, the same button shows the failure text that tells the child to
        // phone instead.
        await(() -> findText(root(), "Nie udało się wysłać. Zadzwoń") != null);
    }

    @Test
    public void requestsReachTheServerButAnEmptySiteSendsNothing() throws Exception {
        start(null);
        openHelp();
        clickText(root(), "Poproś rodzica");
        // Pressing with an empty field only shows the hint; the later count of exactly two
        // requests proves nothing was sent for it.
        clickText(root(), "Odblokuj stronę");
        assertNotNull(findText(root(), "Najpierw wpisz adres"));
        // The address is typed with spaces around it, and the server must receive it trimmed.
        find(root(), EditText.class).setText(" gry.example.com ");
        clickText(root(), "Odblokuj stronę");
        await(() -> findText(root(), "Wysłane!") != null);
        clickText(root(), "Więcej czasu");
        // Waits until both requests arrive, then checks they were stored in the order they were
        // sent.
        await(() -> childList("requests").length() == 2);
        JSONArray requests = childList("requests");
        assertEquals("unblock", requests.getJSONObject(0).getString("kind"));
        assertEquals("gry.example.com", requests.getJSONObject(0).getString("text"));
        assertEquals("more_time", requests.getJSONObject(1).getString("kind"));
    }

    @Test
    public void checkinSendsAFreshLocationAndAMissionIsReported() throws Exception {
        // Location permission is granted first, or the check-in could not ask for a position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start(null);
        openHelp();
        clickText(root(), "Jestem bezpieczny/a");
        clickText(root(), "Wyślij rodzicowi");
        ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
        // Fixes are sent again on every poll, because the app's location request may not be
        // registered yet when the loop first runs. A fix sent before then would reach no one.
        await(() -> {
            locations.simulateLocation(LocationManager.NETWORK_PROVIDER, place(52.23, 21.01));
            locations.simulateLocation(LocationManager.GPS_PROVIDER, place(52.23, 21.01));
            return childList("checkins").length() > 0;
        });
        JSONObject checkin = childList("checkins").getJSONObject(0);
        // Coordinates must arrive unchanged, within 1e-9 degrees.
        assertEquals(52.23, checkin.getDouble("lat"), 1e-9);
        assertEquals(21.01, checkin.getDouble("lng"), 1e-9);
        await(() -> findText(root(), "Wysłane!") != null);

        // Steps back from the check-in screen to reach the offline missions.
        activity.backStep.get();
        clickText(root(), "Misje offline");
        clickText(root(), "Zrobione!");
        await(() -> findText(root(), "Misja zaliczona!") != null);
        // Finishing the first mission reports its text, MISSIONS[0], to the server.
        assertEquals(MainActivity.MISSIONS[0], childList("missions").getJSONObject(0).getString("mission"));
    }

    @Test
    public void praiseIsListedAndItsPopupShowsOverTheLockScreenAndAcksIt() throws Exception {
        // The parent creates a praise through the API; the answer's second part is the JSON body,
        // which holds the new praise id.
        String praiseId = ((JSONObject) ApiClient.request(app, "POST", "/api/v1/parent/children/" + paired.getString("childId")
                + "/praise", new JSONObject().put("label", "Super!").put("message", "Brawo za pomoc w domu"),
                paired.getString("parentToken")).second).getJSONObject("praise").getString("id");
        start(null);
        openHelp();
        clickText(root(), "Pochwały");
        await(() -> findText(root(), "Brawo za pomoc w domu") != null);
        // Just viewing the praise list does not acknowledge it.
        assertFalse(VpnRestarter.isPraiseAcked(app, praiseId));

        // Opening the activity with a praise_id extra shows the popup. The activity must show over
        // the lock screen and turn the screen on, and showing it acknowledges the praise on the
        // phone and then on the server.
        start(new Intent(app, MainActivity.class).putExtra("praise_id", praiseId));
        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertTrue(shadowOf(activity).getTurnScreenOn());
        await(() -> findText(root(), "Brawo za pomoc w domu") != null);
        assertTrue(VpnRestarter.isPraiseAcked(app, praiseId));
        // optJSONObject and optBoolean give null and false instead of throwing while the list is
        // still empty, so await keeps polling.
        await(() -> childList("praise").optJSONObject(0).optBoolean("acked"));
        // An id the server does not know leads to the load error text.
        start(new Intent(app, MainActivity.class).putExtra("praise_id", "brak"));
        await(() -> findText(root(), "Nie udało się wczytać pochwały") != null);
    }

    @Test
    public void takoSpeaksOnlyForTheLittleAgeGroup() {
        start(null);
        MainActivity.showAcademy(activity);
        // No age is stored yet, so clicking Tako creates no speech engine at all.
        activity.screenTako.performClick();
        assertNull(activity.tts);

        // Age 6 is stored and the academy reopened so the age is read again; the bubble text is
        // taken before the click because the click must speak the text shown at that moment.
        SecurePrefs.putString(app, "child_age", "6");
        MainActivity.showAcademy(activity);
        String said = activity.screenTako.getBubbleText();
        activity.screenTako.performClick();
        ShadowTextToSpeech voice = shadowOf(activity.tts);
        // The shadow engine does not report its own start, so the test reports a successful init
        // itself. The check that the text was spoken in Polish follows that init.
        voice.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(said, voice.getLastSpokenText());
        assertEquals("pl", voice.getCurrentLanguage().getLanguage());
    }

    @Test
    public void aFreshLocationIsHandedOnceAndATimeoutCancelsTheRequest() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start(null);
        ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
        List<Object> got = new CopyOnWriteArrayList<>();
        request(new ValueHolder(), got);
        await(() -> {
            locations.simulateLocation(LocationManager.NETWORK_PROVIDER, place(50.06, 19.94));
            locations.simulateLocation(LocationManager.GPS_PROVIDER, place(50.06, 19.94));
            return !got.isEmpty();
        });
        // A second fix and a short sleep give any extra delivery time to show up in the list.
        locations.simulateLocation(LocationManager.NETWORK_PROVIDER, place(1, 1));
        Thread.sleep(200);
        assertEquals(1, got.size());
        assertEquals(50.06, ((Location) got.get(0)).getLatitude(), 1e-9);

        // Clearing the last known fixes leaves nothing cached that could answer, so only the
        // timeout can end the second request.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        List<Object> late = new CopyOnWriteArrayList<>();
        ValueHolder signal = new ValueHolder();
        request(signal, late);
        // Moves the main looper's clock one second past the timeout, so the timeout task runs.
        ShadowLooper.idleMainLooper(MainActivity.LOCATION_TIMEOUT_MS + 1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(1, late.size());
        assertNull(late.get(0));
        // The method stored its CancellationSignal in the holder; it must now be cancelled, so the
        // location manager stops the request.
        assertTrue(((CancellationSignal) signal.value).isCanceled());
        locations.simulateLocation(LocationManager.NETWORK_PROVIDER, place(2, 2));
        Thread.sleep(200);
        assertEquals(1, late.size());
    }

    // As the VPN service asks: from a thread that is not the activity's.
    private static void request(ValueHolder signal, List<Object> got) throws InterruptedException {
        // join waits only until requestFreshLocation returns, not for the callback, which comes
        // later; that is why callers poll the list. The lambda returns null because the callback
        // type needs a return value.
        Thread thread = new Thread(() -> MainActivity.requestFreshLocation(new BooleanHolder(), signal, found -> {
            got.add(found);
            return null;
        }));
        thread.start();
        thread.join();
    }

    /**
     * Every fix is stamped with the current wall-clock and elapsed-realtime times and an accuracy
     * of 10 m, so it is fresh when the app receives it. The provider name is the network one even
     * when the fix is sent as GPS.
     */
    private static Location place(double lat, double lng) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * view of the type, or null when there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }
}

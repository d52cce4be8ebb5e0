/*
 * The parent side of MainActivity against the family server stand-in: login, the children list and
 * a new child, pairing, policy controls, praise, the child's requests, locating and unpairing a
 * device.
 */
package pl.minelio.popporn;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.LocalDate;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.support.ApiClient;
import app.support.Pair;
import app.support.SecurePrefs;
import app.support.TemplateCatalog;
import familyserver.FamilyServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ParentSideTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private FamilyServer server;
    private MainActivity activity;
    /**
     * Holds the pairing answer from TestSupport.pairChildPhone (parentToken, deviceToken,
     * childId). It stays null until pairAsParent runs, and openChild uses that to pair lazily.
     */
    private JSONObject paired;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // setup() drives the activity through create, start and resume, so its views exist before
        // a test clicks anything.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // A token the server no longer takes leads to the login form.
    @Test
    public void loginRefusesEmptyFieldsAndWrongPassword() {
        SecurePrefs.putString(context, "parent_token", "wygasly");
        MainActivity.parentHomeAction(activity);
        await(() -> shown("Logowanie rodzica"));
        // The refused token is cleared, so the app does not keep sending it.
        assertNull(SecurePrefs.getString(context, "parent_token"));
        // With both fields empty the form marks E-mail with an error. That check is local and
        // happens before any request.
        click("Zaloguj");
        assertNotNull(field("E-mail").getError());
        field("E-mail").setText("rodzic@example.com");
        field("Hasło").setText("zle");
        click("Zaloguj");
        await(() -> shown("Nieprawidłowy e-mail lub hasło"));
        // A wrong password stores no token.
        assertNull(SecurePrefs.getString(context, "parent_token"));
        field("Hasło").setText("haslo123");
        click("Zaloguj");
        await(() -> shown("Twoje dzieci"));
        assertNotNull(SecurePrefs.getString(context, "parent_token"));
    }

    @Test
    public void homeListsDevicesAndAddsChild() throws Exception {
        pairAsParent();
        // Reports 25 minutes of use for today with the device token, as the child's phone would,
        // so the home card can show "Dziś: 25 min".
        device("POST", "/api/v1/device/usage", new JSONObject().put("day", LocalDate.now().toString()).put("minutes", 25));
        MainActivity.parentHomeAction(activity);
        await(() -> shown("Telefon Oli"));
        assertTrue(shown("Ola") && shown("Chroniony") && shown("Dziś: 25 min"));
        click("Dodaj dziecko");
        // An empty child name is rejected locally with an error on the field.
        assertNotNull(field("Imię dziecka").getError());
        field("Imię dziecka").setText("Kuba");
        click("Dodaj dziecko");
        // The new child's card shows that it has no phone yet, and the server then lists two
        // children: Ola and Kuba.
        await(() -> shown("Brak sparowanego telefonu"));
        assertEquals("Kuba", ((TextView) TestSupport.findText(root(), "Kuba")).getText().toString());
        assertEquals(2, children().length());
    }

    @Test
    public void pairingShowsCodeThenTheNewDevice() throws Exception {
        openChild();
        // A two-digit PIN is rejected before any request is made.
        field("PIN rodzica").setText("12");
        click("Dodaj telefon");
        assertNotNull(field("PIN rodzica").getError());
        field("PIN rodzica").setText("5678");
        click("Dodaj telefon");
        await(() -> shown("Kod parowania: "));
        // Takes the first run of six digits in the label, which is the pairing code.
        Matcher code = Pattern.compile("\\d{6}").matcher(TestSupport.findText(root(), "Kod parowania").getText());
        assertTrue(code.find());
        // Pairs a second device the way a new phone would: with the code only and no token.
        assertEquals(200, status(ApiClient.request(context, "POST", "/api/v1/pair",
                new JSONObject().put("code", code.group()).put("deviceName", "Tablet Oli"), null)));
        // The activity finds the new device by polls posted ahead on the main looper, so the clock
        // must be moved on.
        awaitTicking(() -> shown("Tablet Oli"));
    }

    @Test
    public void controlsReachThePolicy() throws Exception {
        openChild();
        // A limit of 0 is refused locally, so the server policy is unchanged until 90 is saved.
        field("Dzienny limit").setText("0");
        click("Zapisz limit");
        assertNotNull(field("Dzienny limit").getError());
        field("Dzienny limit").setText("90");
        click("Zapisz limit");
        await(() -> !shown("Zapisywanie") && shown("Co widzi dziecko"));
        assertEquals(90, policy().optJSONObject("limits").optInt("dailyMinutes"));
        field("Strona do zablokowania").setText("nie strona");
        click("Zablokuj stronę");
        assertNotNull(field("Strona do zablokowania").getError());
        // The domain is entered with a capital letter and saved lowercase, as the server policy
        // check shows.
        field("Strona do zablokowania").setText("Gry.example.com");
        click("Zablokuj stronę");
        await(() -> !shown("Zapisywanie") && shown("Co widzi dziecko"));
        assertTrue(policy().optJSONObject("web").optJSONArray("blockedDomains").toString().contains("gry.example.com"));
        // The child-view summary stays hidden until "Co widzi dziecko" is clicked.
        assertNull(TestSupport.findText(root(), "Zablokowane strony"));
        click("Co widzi dziecko");
        assertNotNull(TestSupport.findText(root(), "Zablokowane strony: gry.example.com"));

        click("Telefon Oli");
        await(() -> shown("Zablokuj teraz"));
        click("Zablokuj teraz");
        // Picks the third duration option. The check below shows that this option sets lockNow
        // with a null until, which means no end time.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        await(() -> policy().optJSONObject("lockNow").optBoolean("active") && shown("Zakończ blokadę"));
        assertTrue(policy().optJSONObject("lockNow").isNull("until"));
        click("Zakończ blokadę");
        // Ending the lock needs the confirmation dialog's positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !policy().optJSONObject("lockNow").optBoolean("active") && shown("Zablokuj teraz"));

        // Goes back one step to the child screen, where the pause control is shown.
        activity.backStep.get();
        await(() -> shown("Wstrzymaj ochronę"));
        click("Wstrzymaj ochronę");
        // Picks the first pause option. Its until value ends in Z, so it is sent as a UTC instant.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        await(() -> policy().optJSONObject("protection").optJSONObject("paused").optBoolean("active"));
        assertTrue(policy().optJSONObject("protection").optJSONObject("paused").optString("until").endsWith("Z"));
    }

    @Test
    public void everyPraiseTemplateReachesTheChild() throws Exception {
        openChild();
        // Clicks every catalog template by its label. Each click sends one praise.
        for (Object template : TemplateCatalog.templates)
            click(((app.support.Template) template).label);
        // The wait expects exactly four praise items, one for each template click.
        await(() -> device("GET", "/api/v1/device/praise", null).optJSONArray("praise").length() == 4);
        JSONArray praise = device("GET", "/api/v1/device/praise", null).optJSONArray("praise");
        java.util.Set<String> sent = new java.util.HashSet<>();
        for (int i = 0; i < praise.length(); i++)
            sent.add(praise.getJSONObject(i).getString("label") + ": " + praise.getJSONObject(i).getString("message"));
        for (Object item : TemplateCatalog.templates)
            assertTrue(sent.contains(((app.support.Template) item).label + ": " + ((app.support.Template) item).message));
    }

    @Test
    public void requestsAreAnsweredAndLeave() throws Exception {
        pairAsParent();
        for (String[] request : new String[][]{{"more_time", ""}, {"unblock", "wiki.example.org"}, {"help", ""}})
            device("POST", "/api/v1/device/requests", new JSONObject().put("kind", request[0]).put("text", request[1]));
        openChild();
        // The first Zgoda button belongs to the first request shown, more time. Its second option
        // raises the limit to 150 minutes, as read back through the device's policy.
        click("Zgoda");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        await(() -> !shown("Prośba o więcej czasu") && shown("Prośba o odblokowanie"));
        assertEquals(150, device("GET", "/api/v1/device/policy", null).getJSONObject("policy")
                .getJSONObject("limits").getInt("dailyMinutes"));
        // Approving the unblock request adds its domain to allowedDomains.
        click("Zgoda");
        await(() -> !shown("Prośba o odblokowanie") && policy().optJSONObject("web").optJSONArray("allowedDomains")
                .toString().contains("wiki.example.org"));
        // Refusing the help request still removes it, and the server's request list ends up empty.
        click("Odmowa");
        await(() -> !shown("Prośba o pomoc") && children().optJSONObject(0).optJSONArray("requests").length() == 0);
    }

    @Test
    public void locateOpensTheMapAndUnpairRemovesTheDevice() throws Exception {
        openChild();
        click("Telefon Oli");
        await(() -> shown("Znajdź telefon"));
        click("Znajdź telefon");
        await(() -> shown("Szukam telefonu"));
        // Posts a location as the phone would answer the locate request.
        device("POST", "/api/v1/device/location", new JSONObject().put("lat", 52.25).put("lng", 21.0).put("accuracy", 10));
        // The activity polls for the location with posts ahead on the main looper, then opens a
        // geo: map intent at the reported coordinates.
        awaitTicking(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertTrue(map.getDataString().startsWith("geo:52.25,21.0"));

        click("Odłącz telefon");
        // Unpairing needs confirmation. Afterwards the server lists no devices for the child.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shown("Brak sparowanego telefonu"));
        assertEquals(0, children().optJSONObject(0).optJSONArray("devices").length());
    }

    private void pairAsParent() throws Exception {
        paired = TestSupport.pairChildPhone("1234");
        // Storing the parent token makes the activity act as a logged-in parent.
        SecurePrefs.putString(context, "parent_token", paired.getString("parentToken"));
    }

    private void openChild() throws Exception {
        if (paired == null)
            pairAsParent();
        MainActivity.openParentChild(paired.getString("childId"), activity);
        // "Telefon Oli" is the name of the paired device, so its appearance means the child screen
        // has loaded.
        await(() -> shown("Telefon Oli"));
    }

    private JSONArray children() {
        // Fetched with the parent token. body fails the test on any status other than 200.
        return body(ApiClient.request(context, "GET", "/api/v1/parent/children", null, paired.optString("parentToken")))
                .optJSONArray("children");
    }

    private JSONObject policy() {
        // Only the first child's policy is read; most tests have only one child.
        return children().optJSONObject(0).optJSONObject("policy");
    }

    private JSONObject device(String method, String path, JSONObject body) {
        return body(ApiClient.request(context, method, path, body, paired.optString("deviceToken")));
    }

    /**
     * Pair.first holds the HTTP status as a Number and Pair.second holds the parsed JSON body.
     */
    private static JSONObject body(Pair answer) {
        assertEquals(200, status(answer));
        return (JSONObject) answer.second;
    }

    private static int status(Pair answer) {
        return ((Number) answer.first).intValue();
    }

    private View root() {
        return activity.getWindow().getDecorView();
    }

    private boolean shown(String text) {
        return TestSupport.findText(root(), text) != null;
    }

    private void click(String text) {
        TestSupport.clickText(root(), text);
    }

    private EditText field(String hint) {
        EditText found = findHint(root(), hint);
        assertNotNull("no field " + hint, found);
        return found;
    }

    /**
     * Walks the views depth first and returns the first EditText whose hint starts with the given
     * text. A null hint becomes "null" through String.valueOf, so it never matches by accident.
     */
    private static EditText findHint(View view, String hint) {
        if (view instanceof EditText && String.valueOf(((EditText) view).getHint()).startsWith(hint))
            return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = findHint(((ViewGroup) view).getChildAt(i), hint);
            if (found != null)
                return found;
        }
        return null;
    }

    private static void await(BooleanSupplier condition) {
        TestSupport.await(condition);
    }

    // Waits while the main looper's clock moves on, for the polls posted a few seconds ahead.
    private static void awaitTicking(BooleanSupplier condition) {
        TestSupport.await(() -> {
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            return condition.getAsBoolean();
        });
    }
}

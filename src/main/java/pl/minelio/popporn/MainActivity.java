/*
 * The app's one screen. Child mode: setup, the child's home with Tako, screen time, the safety
 * academy, badges, help, requests and the parent tools behind the PIN. Parent mode: login, the
 * children and their devices, pairing, policy controls, praise and requests. Views are built in
 * code with ScreenScale; the static methods below are what the listener classes call.
 */
package pl.minelio.popporn;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.support.BooleanHolder;
import app.support.ChildCredentials;
import app.support.HtLesson;
import app.support.LocationConsumer;
import app.support.LockDuration;
import app.support.MaxWidthLinearLayout;
import app.support.Pair;
import app.support.PermissionType;
import app.support.ScreenScale;
import app.support.TakoPhrases;
import app.support.ThemePalette;
import app.support.Transform;
import app.support.ValueHolder;
import app.support.ValueProvider;

public final class MainActivity extends Activity {
    // Blocking work (server calls) runs here; results go back with runOnUiThread.
    public static final ExecutorService worker = Executors.newCachedThreadPool();
    public final Handler screenTimeHandler = new Handler(Looper.getMainLooper());
    public ScreenScale ui;
    // The back step of the screen on show; null on a start screen, where back leaves the app.
    public ValueProvider backStep;

    // Shows a new scrolling screen and returns its column; back runs backStep.
    public LinearLayout newScreen(ValueProvider back) {
        if (ui == null)
            ui = new ScreenScale(this);
        MaxWidthLinearLayout column = new MaxWidthLinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setMaxContentWidthPx(ui.dp(560));
        column.setPadding(ui.dp(20), ui.dp(24), ui.dp(20), ui.dp(24));
        ScrollView scroll = new ScrollView(this);
        scroll.setBackground(ui.createGradientBackground());
        scroll.addView(column, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_HORIZONTAL));
        setContentView(scroll);
        backStep = back;
        return column;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView pending = new TextView(this);
        pending.setText("Ekran startowy: issue #5");
        setContentView(pending);
    }

    public void refreshScreenTimeCard() {
        throw new UnsupportedOperationException("issue #5");
    }

    public void speak(String text) {
        throw new UnsupportedOperationException("issue #6");
    }

    // ===== Issue #5: start, chooser, child setup and home, parent tools on the child phone =====

    public static Object renderChildScreenDeferred(MainActivity activity) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static Object childScreenView(MainActivity activity) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static Object childScreenHome(MainActivity activity) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static Object childScreenRender(MainActivity activity) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static Object renderChildScreenNow(MainActivity activity) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static Object uiDelegate(MainActivity activity) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static Object showChooserScreen(MainActivity activity) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static Object chooserScreen(MainActivity activity) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static Object childParentToolsRender(MainActivity activity) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static Object acceptZonePinAction(MainActivity activity) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static Object childParentToolsRow(MainActivity activity, ChildCredentials credentials) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static Object showChildParentTools(MainActivity activity, ChildCredentials credentials) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static Object childParentToolsAction(MainActivity activity, ChildCredentials credentials) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static Object askParentPinToUnpair(MainActivity activity, ChildCredentials credentials) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static Object pauseLengthPinAction(MainActivity activity, ChildCredentials credentials) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static Object childScreenAction(MainActivity activity, ValueHolder holder, TakoPhrases phrases, ChildCredentials credentials) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static Object onEditTextSubmit(EditText field, MainActivity activity) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static Object showDialogSafely(Dialog dialog) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static Object setupStepRender(PermissionType step, MainActivity activity) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static Object renderSetupStep(PermissionType step, MainActivity activity) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static Object childScreenTodayAction(MainActivity activity, Boolean ok) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static void acceptZonePinPrompt(MainActivity activity, ChildCredentials credentials, EditText field, DialogInterface dialog, int value) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static void pausePinPrompt(MainActivity activity, ChildCredentials credentials, EditText field, DialogInterface dialog, int value) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static void unpairWithPin(MainActivity activity, ChildCredentials credentials, EditText field, DialogInterface dialog, int value) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static void childScreenClick(TextView textView, MainActivity activity, View view) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static void onPrimaryActionClick(MainActivity activity, View view) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static void refreshButtonAction(MainActivity activity, View view) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static void childHeaderClick(MainActivity activity, View view) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static void onHtBackPressed(MainActivity activity, View view) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static void confirmUnpairAction(MainActivity activity, ChildCredentials credentials, DialogInterface dialog, int value) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static void choosePauseLengthAction(MainActivity activity, ChildCredentials credentials, DialogInterface dialog, int value) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static void confirmUnpair2(String text, MainActivity activity) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static void htCardRowAction(ValueProvider provider, View view) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static void dispatchClick(ValueProvider provider, View view) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static void roundActionClick(ValueProvider provider, View view) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static void onChoiceRowClick(ValueProvider provider, View view) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static void runLinkAction(ValueProvider provider, View view) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static void maybeRefreshChildAge2(MainActivity activity, Pair pair) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static void refreshButtonRetry(MainActivity activity, int value, View view) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static void choosePauseLength2(MainActivity activity, Transform transform, LockDuration[] durations, DialogInterface dialog, int value) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static void pauseProtectionNow2(MainActivity activity, String text, ChildCredentials credentials) {
        throw new UnsupportedOperationException("issue #5");
    }

    public static void refreshButtonClick(MainActivity activity, ChildCredentials credentials, View view) {
        throw new UnsupportedOperationException("issue #5");
    }

    // ===== Issue #6: academy, badges, help, requests, check-in, missions, praise, location =====

    public static Object childScreenStatsAction(MainActivity activity) {
        throw new UnsupportedOperationException("issue #6");
    }

    public static Object lessonRender(MainActivity activity) {
        throw new UnsupportedOperationException("issue #6");
    }

    public static Object showLesson(MainActivity activity) {
        throw new UnsupportedOperationException("issue #6");
    }

    public static Object childHelpAction(MainActivity activity, ChildCredentials credentials) {
        throw new UnsupportedOperationException("issue #6");
    }

    public static Object childHelpRender(MainActivity activity, ValueHolder holder, TakoPhrases phrases, ChildCredentials credentials) {
        throw new UnsupportedOperationException("issue #6");
    }

    public static Object freshLocationAction(MainActivity activity, LocationManager manager, LocationConsumer consumer) {
        throw new UnsupportedOperationException("issue #6");
    }

    public static Object freshLocationCancel(CancellationSignal signal) {
        throw new UnsupportedOperationException("issue #6");
    }

    public static Object requestFreshLocation2() {
        throw new UnsupportedOperationException("issue #6");
    }

    public static Object childBadgesAction(Pair pair, MainActivity activity, JSONObject json) {
        throw new UnsupportedOperationException("issue #6");
    }

    public static Object childHelp(MainActivity activity, Boolean ok) {
        throw new UnsupportedOperationException("issue #6");
    }

    public static void sendOfflineMission(int value, MainActivity activity, TakoPhrases phrases, ValueProvider provider) {
        throw new UnsupportedOperationException("issue #6");
    }

    public static void childAcademy(MainActivity activity, HtLesson lesson, View view) {
        throw new UnsupportedOperationException("issue #6");
    }

    public static void onChildHelpClick(LinearLayout container, MainActivity activity, View view) {
        throw new UnsupportedOperationException("issue #6");
    }

    public static void postChildRequest(MainActivity activity, Transform transform, int value) {
        throw new UnsupportedOperationException("issue #6");
    }

    public static void sendSafeCheckinAction(MainActivity activity, int value, TakoPhrases phrases) {
        throw new UnsupportedOperationException("issue #6");
    }

    public static void requestFreshLocation3(BooleanHolder done, ValueHolder holder, Transform transform) {
        throw new UnsupportedOperationException("issue #6");
    }

    public static void fetchChildPrideAction(MainActivity activity, ChildCredentials credentials, Transform transform) {
        throw new UnsupportedOperationException("issue #6");
    }

    public static void onFreshLocation(BooleanHolder done, ValueHolder holder, Transform transform, Location location) {
        throw new UnsupportedOperationException("issue #6");
    }

    // ===== Issue #7: parent login, children, pairing, controls, praise, requests, devices =====

    // Parent side: the last loaded children, the child on show, the login fields, the shown
    // screen's home list and status line, and what re-renders that screen after a change.
    private volatile org.json.JSONArray parentChildren = new org.json.JSONArray();
    private String parentChildId;
    private EditText parentEmail;
    private EditText parentPassword;
    private LinearLayout parentList;
    private TextView parentStatus;
    private ValueProvider parentRefresh;
    // When the server took the last request for a fresh location.
    private long parentLocateAt;
    private static final ThemePalette PARENT_PALETTE = new ThemePalette(-15322801, -10586480);
    private static final String[] PARENT_DURATIONS = {"Na godzinę", "Do końca dnia", "Do odwołania"};
    private static final int[] PARENT_EXTRA_MINUTES = {15, 30, 60};

    // Loads the children off the UI thread into the home's list; a refused token leads to login.
    public static Object parentHomeRenderAction(MainActivity activity) {
        LinearLayout list = activity.parentList;
        worker.execute(() -> {
            int status = parentLoad(activity);
            if (status == 401) {
                app.support.SecurePrefs.putString(activity, "parent_token", null);
                activity.runOnUiThread(() -> new app.support.ActivityActionSupplier(activity, 14).get());
            } else if (status / 100 == 2)
                activity.runOnUiThread(new app.support.ActionRunnableTwo(activity, list, PARENT_PALETTE, 1));
            else
                parentSay(activity, parentFailure(status));
        });
        return app.support.UnitValue.UNIT;
    }

    // The parent home: the children list (then loaded), a new child's name, reload.
    public static Object parentHomeAction(MainActivity activity) {
        LinearLayout column = parentScreen(activity, "Twoje dzieci", null, new app.support.ActivityActionSupplier(activity, 12));
        activity.parentChildId = null;
        activity.parentList = new LinearLayout(activity);
        activity.parentList.setOrientation(LinearLayout.VERTICAL);
        activity.parentList.addView(parentText(activity, "Wczytywanie…", 16f, 650, PARENT_PALETTE.muted));
        column.addView(activity.parentList);
        LinearLayout card = parentCard(activity, column, "Nowe dziecko");
        EditText name = parentField(activity, "Imię dziecka", android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS, null);
        card.addView(name);
        card.addView(activity.ui.createButton("Dodaj dziecko", -13655124, null, new app.support.EditTextAction(name, activity, 1)));
        column.addView(activity.ui.createButton("Odśwież", -14727561, null, new app.support.ActivityActionSupplier(activity, 12)));
        return parentHomeRenderAction(activity);
    }

    public static Object showParentLogin(MainActivity activity) {
        LinearLayout column = parentScreen(activity, "Logowanie rodzica", new app.support.ActivityActionSupplier(activity, 7), null);
        LinearLayout card = parentCard(activity, column, "Konto rodzica");
        activity.parentEmail = parentField(activity, "E-mail", android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, null);
        activity.parentPassword = parentField(activity, "Hasło", android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD, null);
        card.addView(activity.parentEmail);
        card.addView(activity.parentPassword);
        card.addView(activity.ui.createButton("Zaloguj", -13655124, null, new app.support.ActivityActionSupplier(activity, 15)));
        return app.support.UnitValue.UNIT;
    }

    public static Object parentLogin(MainActivity activity) {
        String email = activity.parentEmail.getText().toString().trim();
        String password = activity.parentPassword.getText().toString();
        if (email.isEmpty() || password.isEmpty()) {
            (email.isEmpty() ? activity.parentEmail : activity.parentPassword).setError("Uzupełnij to pole.");
            return app.support.UnitValue.UNIT;
        }
        activity.parentStatus.setText("Logowanie…");
        JSONObject body = parentPut(parentPut(new JSONObject(), "email", email), "password", password);
        worker.execute(() -> {
            Pair result = app.support.ApiClient.request(activity, "POST", "/api/v1/parent/login", body, null);
            String token = parentBody(result).optString("token");
            if (parentStatus(result) / 100 == 2 && !token.isEmpty()) {
                app.support.SecurePrefs.putString(activity, "parent_token", token);
                activity.runOnUiThread(() -> new app.support.ActivityActionSupplier(activity, 13).get());
            } else
                parentSay(activity, parentStatus(result) == 0 ? parentFailure(0) : "Nieprawidłowy e-mail lub hasło.");
        });
        return app.support.UnitValue.UNIT;
    }

    public static Object childPrideRowAction(String text, MainActivity activity) {
        for (Object item : app.support.TemplateCatalog.templates) {
            app.support.Template template = (app.support.Template) item;
            if (template.label.equals(text))
                parentSend(activity, "POST", "/api/v1/parent/children/" + activity.parentChildId + "/praise",
                        parentPut(parentPut(new JSONObject(), "label", template.label), "message", template.message),
                        () -> parentSay(activity, "Wysłano pochwałę: " + template.label));
        }
        return app.support.UnitValue.UNIT;
    }

    public static Object renderParentChild2(String text, MainActivity activity) {
        LinearLayout box = parentChildScreen(activity, text);
        worker.execute(() -> {
            int status = parentLoad(activity);
            activity.runOnUiThread(() -> {
                if (status / 100 == 2)
                    new app.support.ValueTransformer(activity, 2).apply(box);
                else
                    activity.parentStatus.setText(parentFailure(status));
            });
        });
        return app.support.UnitValue.UNIT;
    }

    // Add a child: its name.
    public static Object onEditTextConfirm(EditText field, MainActivity activity) {
        String name = field.getText().toString().trim();
        if (name.isEmpty()) {
            field.setError("Wpisz imię dziecka.");
            return app.support.UnitValue.UNIT;
        }
        worker.execute(() -> {
            Pair result = parentCall(activity, "POST", "/api/v1/parent/children", parentPut(new JSONObject(), "name", name));
            int status = parentStatus(result) / 100 == 2 ? parentLoad(activity) : parentStatus(result);
            JSONObject added = parentBody(result).optJSONObject("child");
            int index = parentChildIndex(activity, added == null ? "" : added.optString("id"));
            if (index >= 0)
                activity.runOnUiThread(new app.support.ActivityActionRunnable2(activity, index, activity.parentChildren.optJSONObject(index), 3));
            else
                parentSay(activity, parentFailure(status));
        });
        return app.support.UnitValue.UNIT;
    }

    // Block a domain for the child on show.
    public static Object onEditTextApply(EditText field, MainActivity activity) {
        String domain = field.getText().toString().trim().toLowerCase(java.util.Locale.ROOT);
        if (!domain.matches("([a-z0-9-]+\\.)+[a-z]{2,}")) {
            field.setError("Wpisz adres strony, np. example.com.");
            return app.support.UnitValue.UNIT;
        }
        JSONObject policy = parentPolicy(activity, activity.parentChildId);
        parentAddDomain(parentSection(policy, "web"), "blockedDomains", domain);
        parentSavePolicy(activity, activity.parentChildId, policy, activity.parentRefresh);
        return app.support.UnitValue.UNIT;
    }

    // The child's daily screen-time limit in minutes.
    public static Object onEditTextSave(EditText field, MainActivity activity) {
        String text = field.getText().toString().trim();
        int minutes = text.matches("\\d{1,4}") ? Integer.parseInt(text) : 0;
        if (minutes < 1 || minutes > 1440) {
            field.setError("Podaj liczbę minut od 1 do 1440.");
            return app.support.UnitValue.UNIT;
        }
        JSONObject policy = parentPolicy(activity, activity.parentChildId);
        parentPut(parentSection(policy, "limits"), "dailyMinutes", minutes);
        parentSavePolicy(activity, activity.parentChildId, policy, activity.parentRefresh);
        return app.support.UnitValue.UNIT;
    }

    // Add a device: the parent PIN for the tools on the child phone; starts pairing, shows the code.
    public static Object parentControlsScreen(EditText field, MainActivity activity) {
        String pin = field.getText().toString().trim();
        if (!pin.matches("\\d{4,8}")) {
            field.setError("PIN musi mieć od 4 do 8 cyfr.");
            return app.support.UnitValue.UNIT;
        }
        String childId = activity.parentChildId;
        worker.execute(() -> {
            Pair result = parentCall(activity, "POST", "/api/v1/parent/pairing", parentPut(parentPut(new JSONObject(), "childId", childId), "pin", pin));
            JSONObject pairing = parentPut(parentBody(result), "childId", childId);
            String code = pairing.optString("code");
            if (parentStatus(result) / 100 != 2 || code.isEmpty()) {
                parentSay(activity, parentFailure(parentStatus(result)));
                return;
            }
            parentSay(activity, "Kod parowania: " + code + "\nWpisz go na telefonie dziecka.");
            parentLater(new app.support.ActivityTask2(0, pairing, code, activity));
        });
        return app.support.UnitValue.UNIT;
    }

    // Approve a child's request: more time asks how many minutes first.
    public static Object parentDeviceRequestCard(String text1, String text2, MainActivity activity, ValueHolder holder) {
        JSONObject request = parentRequest(activity, text2, text1);
        if ("more_time".equals(request.optString("kind")))
            new android.app.AlertDialog.Builder(activity).setTitle("Ile minut dodać?")
                    .setItems(new String[]{"15 minut", "30 minut", "60 minut"}, new app.support.DialogClickListener(activity, text2, request, 1)).show();
        else
            parentAnswer(activity, text2, request, true, 0, holder);
        return app.support.UnitValue.UNIT;
    }

    // Deny a child's request.
    public static Object parentDeviceRequestCallback(String text1, String text2, MainActivity activity, ValueHolder holder) {
        parentAnswer(activity, text2, parentRequest(activity, text2, text1), false, 0, holder);
        return app.support.UnitValue.UNIT;
    }

    public static Object renderParentDevice2(MainActivity activity, String text1, String text2) {
        LinearLayout column = parentScreen(activity, "Telefon dziecka", new app.support.ResultSupplier(activity, 1, text2),
                new app.support.ActivityAction2(activity, text1, text2, 0));
        worker.execute(() -> {
            int status = parentLoad(activity);
            activity.runOnUiThread(() -> {
                JSONObject child = parentChild(activity, text2);
                JSONObject device = parentDevice(child, text1);
                if (device != null)
                    parentDeviceScreen(activity, column, child, device);
                else
                    activity.parentStatus.setText(status / 100 == 2 ? "Ten telefon nie jest już sparowany." : parentFailure(status));
            });
        });
        return app.support.UnitValue.UNIT;
    }

    // Ask the device for a fresh location, then poll for it.
    public static Object parentDeviceAction(MainActivity activity, String text1, String text2) {
        worker.execute(() -> {
            Pair result = parentCall(activity, "POST", "/api/v1/parent/devices/" + text1 + "/locate", new JSONObject());
            activity.parentLocateAt = parentTime(parentBody(result).optString("requestedAt"));
            if (parentStatus(result) / 100 != 2) {
                parentSay(activity, parentFailure(parentStatus(result)));
                return;
            }
            parentSay(activity, "Szukam telefonu…");
            parentLater(new app.support.ActivityActionRunnable2(activity, 0, text1, 4));
        });
        return app.support.UnitValue.UNIT;
    }

    // Lock now: choose how long.
    public static Object parentDevice(MainActivity activity, String text, ValueHolder holder) {
        List durations = java.util.Arrays.asList(LockDuration.values());
        holder.value = new android.app.AlertDialog.Builder(activity).setTitle("Zablokuj telefon")
                .setItems(PARENT_DURATIONS, new app.support.ListConfirmClickListener(durations, activity, text, holder)).show();
        return app.support.UnitValue.UNIT;
    }

    // Pause protection: choose how long. The choice goes through choosePauseLength2, which hands
    // onChosen the end it worked out for the child phone; the policy takes the chosen LockDuration.
    public static Object parentChildAction(MainActivity activity, String text, JSONObject json) {
        int[] chosen = {0};
        Transform onChosen = until -> {
            new app.support.ActivityCallRunnable(activity, chosen[0], json, parentSection(json, "policy")).run();
            return app.support.UnitValue.UNIT;
        };
        DialogInterface.OnClickListener choose = new app.support.DialogClickListener(activity, onChosen, LockDuration.values(), 2);
        new android.app.AlertDialog.Builder(activity).setTitle("Wstrzymaj ochronę").setItems(PARENT_DURATIONS, (dialog, which) -> {
            chosen[0] = which;
            choose.onClick(dialog, which);
        }).show();
        return app.support.UnitValue.UNIT;
    }

    // The device rows of the child at index in the loaded list.
    public static Object renderParentDevice3(Integer index, MainActivity activity, LinearLayout container) {
        JSONObject child = activity.parentChildren.optJSONObject(index);
        org.json.JSONArray devices = child.optJSONArray("devices");
        if (devices == null || devices.length() == 0)
            container.addView(parentText(activity, "Brak sparowanego telefonu.", 15f, 650, PARENT_PALETTE.muted));
        for (int i = 0; devices != null && i < devices.length(); i++) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(0, activity.ui.dp(8), 0, activity.ui.dp(8));
            parentDeviceLines(activity, row, devices.optJSONObject(i), child.optJSONObject("policy"), PARENT_PALETTE);
            app.support.ActivityTask2 open = new app.support.ActivityTask2(activity, child.optString("id"), i, devices.optJSONObject(i));
            row.setOnClickListener(view -> open.run());
            container.addView(row);
        }
        return app.support.UnitValue.UNIT;
    }

    // Fills the child screen from the loaded list.
    public static Object parentChildRender(MainActivity activity, LinearLayout container) {
        int index = parentChildIndex(activity, activity.parentChildId);
        if (index < 0) {
            activity.parentStatus.setText("Nie znaleziono dziecka.");
            return app.support.UnitValue.UNIT;
        }
        JSONObject child = activity.parentChildren.optJSONObject(index);
        JSONObject policy = parentSection(child, "policy");
        String childId = child.optString("id");
        container.addView(parentText(activity, child.optString("name"), 24f, 950, PARENT_PALETTE.title));

        LinearLayout devices = parentCard(activity, container, "Telefony");
        new app.support.RoutedAction(index, activity, 0).apply(devices);
        EditText pin = parentField(activity, "PIN rodzica do telefonu dziecka (4–8 cyfr)",
                android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD, null);
        devices.addView(pin);
        devices.addView(activity.ui.createButton("Dodaj telefon", -14727561, null, new app.support.EditTextAction(pin, activity)));

        LinearLayout rules = parentCard(activity, container, "Zasady");
        int limit = parentSection(policy, "limits").optInt("dailyMinutes");
        EditText minutes = parentField(activity, "Dzienny limit (minuty)", android.text.InputType.TYPE_CLASS_NUMBER, limit > 0 ? String.valueOf(limit) : null);
        rules.addView(minutes);
        rules.addView(activity.ui.createButton("Zapisz limit", -13655124, null, new app.support.EditTextAction(minutes, activity, 3)));
        EditText domain = parentField(activity, "Strona do zablokowania, np. example.com",
                android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI, null);
        rules.addView(domain);
        rules.addView(activity.ui.createButton("Zablokuj stronę", -2073259, null, new app.support.EditTextAction(domain, activity, 2)));
        rules.addView(activity.ui.createButton("Wstrzymaj ochronę", -1531075, null, new app.support.ActivityTask3(activity, childId, child, 1)));
        TextView sees = parentText(activity, parentChildSees(policy), 15f, 650, PARENT_PALETTE.muted);
        sees.setVisibility(View.GONE);
        TextView toggle = parentText(activity, "Co widzi dziecko ▾", 16f, 850, -14727561);
        toggle.setPadding(0, activity.ui.dp(10), 0, activity.ui.dp(6));
        toggle.setOnClickListener(new app.support.ClickDispatcher(sees, 0));
        rules.addView(toggle);
        rules.addView(sees);

        LinearLayout praise = parentCard(activity, container, "Pochwała");
        for (Object item : app.support.TemplateCatalog.templates) {
            app.support.Template template = (app.support.Template) item;
            praise.addView(parentText(activity, template.message, 15f, 650, PARENT_PALETTE.muted));
            praise.addView(activity.ui.createButton(template.label, -13655124, null, new app.support.ResultSupplier(activity, 0, template.label)));
        }

        org.json.JSONArray requests = child.optJSONArray("requests");
        LinearLayout asks = parentCard(activity, container, "Prośby dziecka");
        if (requests == null || requests.length() == 0)
            asks.addView(parentText(activity, "Brak próśb.", 15f, 650, PARENT_PALETTE.muted));
        for (int i = 0; requests != null && i < requests.length(); i++) {
            JSONObject request = requests.optJSONObject(i);
            ValueHolder card = new ValueHolder();
            LinearLayout item = new LinearLayout(activity);
            item.setOrientation(LinearLayout.VERTICAL);
            card.value = item;
            item.addView(parentText(activity, parentRequestText(request), 16f, 750, PARENT_PALETTE.title));
            String requestId = request.optString("id");
            item.addView(ScreenScale.createRow(activity.ui,
                    activity.ui.createButton("Zgoda", -13655124, null, new app.support.ActivityAction(requestId, childId, activity, card, 0)),
                    activity.ui.createButton("Odmowa", -2073259, null, new app.support.ActivityAction(requestId, childId, activity, card, 1)), null, 8));
            asks.addView(item);
        }
        return app.support.UnitValue.UNIT;
    }

    // Pause protection for the chosen LockDuration: policy protection.paused.
    public static void applyPauseProtection(MainActivity activity, int value, JSONObject json1, JSONObject json2) {
        parentPut(parentSection(json2, "protection"), "paused", parentUntil(true, value));
        parentSavePolicy(activity, json1.optString("id"), json2, activity.parentRefresh);
    }

    public static void parentChildRowAction(String text, MainActivity activity) {
        renderParentChild2(text, activity);
    }

    public static void parentDeviceRowAction(int value, JSONObject json, String text, MainActivity activity) {
        renderParentDevice2(activity, json.optString("id"), text);
    }

    // Polls, bounded, until the child phone has used the pairing code; then shows the child again.
    public static void pairingStepCheck(int value, JSONObject json, String text, MainActivity activity) {
        String childId = json.optString("childId");
        if (activity.isDestroyed() || !childId.equals(activity.parentChildId))
            return;
        worker.execute(() -> {
            Pair result = parentCall(activity, "GET", "/api/v1/parent/pairing/" + text, null);
            if (parentBody(result).optBoolean("paired"))
                activity.runOnUiThread(() -> new app.support.ResultSupplier(activity, 1, childId).get());
            else if (value < 40)
                parentLater(new app.support.ActivityTask2(value + 1, json, text, activity));
            else
                parentSay(activity, "Kod wygasł. Dodaj telefon jeszcze raz.");
        });
    }

    // Opens a map app at the location.
    public static void openDeviceMapNow(int value, JSONObject json, String text, MainActivity activity) {
        String at = json.optDouble("lat") + "," + json.optDouble("lng");
        activity.parentStatus.setText("Położenie: " + at);
        try {
            activity.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                    android.net.Uri.parse("geo:" + at + "?z=" + value + "&q=" + at + "(" + android.net.Uri.encode(text) + ")")));
        } catch (android.content.ActivityNotFoundException e) {
            activity.parentStatus.setText("Położenie: " + at + " (brak aplikacji z mapą)");
        }
    }

    public static void renderChildSeesClick(TextView textView, View view) {
        textView.setVisibility(textView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    // Lock now for the chosen LockDuration: policy lockNow.
    public static void onParentDeviceChosen(List list, String text, MainActivity activity, ValueHolder holder, DialogInterface dialog, int value) {
        JSONObject policy = parentPolicy(activity, text);
        parentPut(policy, "lockNow", parentUntil(true, ((LockDuration) list.get(value)).ordinal()));
        parentSavePolicy(activity, text, policy, activity.parentRefresh);
    }

    // Unpair a device from the parent side.
    public static void parentDeviceDialogConfirm(String text1, String text2, MainActivity activity, ValueHolder holder, DialogInterface dialog, int value) {
        parentSend(activity, "DELETE", "/api/v1/parent/devices/" + text1, null, () -> new app.support.ResultSupplier(activity, 1, text2).get());
    }

    // Opens the child at index after a list load (the one just added).
    public static void parentChildRowOpen(MainActivity activity, int value, JSONObject json) {
        new app.support.ValueTransformer(activity, 2).apply(parentChildScreen(activity, json.optString("id")));
    }

    // Polls, bounded, for a location newer than the one before the request.
    public static void parentDeviceAction(MainActivity activity, int value, String text) {
        if (activity.isDestroyed())
            return;
        worker.execute(() -> {
            parentLoad(activity);
            JSONObject device = null;
            for (int i = 0; device == null && i < activity.parentChildren.length(); i++)
                device = parentDevice(activity.parentChildren.optJSONObject(i), text);
            JSONObject location = device == null ? null : device.optJSONObject("location");
            if (location != null && parentTime(location.optString("time")) >= activity.parentLocateAt)
                activity.runOnUiThread(new app.support.ActivityTask2(activity, location, 16, device.optString("name")));
            else if (value < 20)
                parentLater(new app.support.ActivityActionRunnable2(activity, value + 1, text, 4));
            else
                parentSay(activity, "Telefon nie podał położenia. Spróbuj później.");
        });
    }

    // End the lock.
    public static void parentDeviceDialogAction(MainActivity activity, String text1, String text2, DialogInterface dialog, int value) {
        JSONObject policy = parentPolicy(activity, text1);
        parentPut(policy, "lockNow", parentPut(parentPut(new JSONObject(), "active", false), "until", JSONObject.NULL));
        parentSavePolicy(activity, text1, policy, new app.support.ActivityAction2(activity, text2, text1, 0));
    }

    // Grant the extra minutes chosen for a more-time request.
    public static void confirmParentDevice(MainActivity activity, String text, JSONObject json, DialogInterface dialog, int value) {
        parentAnswer(activity, text, json, true, PARENT_EXTRA_MINUTES[value], null);
    }

    // One row per child: name, each device's status and today's minutes; a click opens the child.
    public static void parentHomeRender(MainActivity activity, LinearLayout container, ThemePalette palette) {
        container.removeAllViews();
        org.json.JSONArray children = activity.parentChildren;
        if (children.length() == 0)
            container.addView(parentText(activity, "Nie dodano jeszcze dziecka.", 16f, 650, palette.muted));
        for (int i = 0; i < children.length(); i++) {
            JSONObject child = children.optJSONObject(i);
            LinearLayout row = ScreenScale.createDefaultCard(activity.ui);
            row.addView(parentText(activity, child.optString("name"), 20f, 850, palette.title));
            org.json.JSONArray devices = child.optJSONArray("devices");
            if (devices == null || devices.length() == 0)
                row.addView(parentText(activity, "Brak sparowanego telefonu.", 15f, 650, palette.muted));
            for (int j = 0; devices != null && j < devices.length(); j++)
                parentDeviceLines(activity, row, devices.optJSONObject(j), child.optJSONObject("policy"), palette);
            app.support.ActivityTask open = new app.support.ActivityTask(activity, child.optString("id"));
            row.setOnClickListener(view -> open.run());
            container.addView(row);
        }
    }

    // A device's name, its state (lock and pause from the policy, else how recently it was seen)
    // and today's minutes.
    private static void parentDeviceLines(MainActivity activity, LinearLayout into, JSONObject device, JSONObject policy, ThemePalette palette) {
        long seen = parentTime(device.optString("lastSeen"));
        JSONObject lock = policy == null ? null : policy.optJSONObject("lockNow");
        app.support.HTState state;
        if (lock != null && lock.optBoolean("active"))
            state = new app.support.HTState(app.support.StatusLevel.WARN, "Zablokowany teraz");
        else if (app.support.DnsFilter.isProtectionPaused(policy, System.currentTimeMillis()))
            state = new app.support.HTState(app.support.StatusLevel.WARN, "Ochrona wstrzymana");
        else if (seen == 0)
            state = new app.support.HTState(app.support.StatusLevel.IDLE, "Jeszcze się nie połączył");
        else if (System.currentTimeMillis() - seen > 15 * 60000L)
            state = new app.support.HTState(app.support.StatusLevel.PROBLEM, "Brak kontaktu od " + parentTimeText(seen));
        else
            state = new app.support.HTState(app.support.StatusLevel.OK, "Chroniony");
        into.addView(parentText(activity, device.optString("name"), 17f, 850, palette.title));
        into.addView(parentText(activity, state.label, 15f, 750, state.level.color));
        into.addView(parentText(activity, "Dziś: " + device.optInt("usedMinutes") + " min", 15f, 650, palette.muted));
    }

    // The device screen: status, last seen, location, locate, lock now / end lock, unpair.
    private static void parentDeviceScreen(MainActivity activity, LinearLayout column, JSONObject child, JSONObject device) {
        String childId = child.optString("id");
        String deviceId = device.optString("id");
        JSONObject policy = parentSection(child, "policy");
        LinearLayout card = ScreenScale.createDefaultCard(activity.ui);
        column.addView(card);
        parentDeviceLines(activity, card, device, policy, PARENT_PALETTE);
        long seen = parentTime(device.optString("lastSeen"));
        card.addView(parentText(activity, "Ostatnio widziany: " + (seen == 0 ? "jeszcze nie" : parentTimeText(seen)), 15f, 650, PARENT_PALETTE.muted));
        JSONObject location = device.optJSONObject("location");
        if (location != null) {
            app.support.ActivityTask2 map = new app.support.ActivityTask2(activity, location, 16, device.optString("name"));
            card.addView(parentText(activity, "Położenie z " + parentTimeText(parentTime(location.optString("time"))), 15f, 650, PARENT_PALETTE.muted));
            card.addView(activity.ui.createButton("Pokaż na mapie", -14727561, null, () -> {
                map.run();
                return app.support.UnitValue.UNIT;
            }));
        }
        card.addView(activity.ui.createButton("Znajdź telefon", -14727561, null, new app.support.ActivityAction2(activity, deviceId, childId, 1)));
        JSONObject lock = policy.optJSONObject("lockNow");
        ValueHolder holder = new ValueHolder();
        if (lock != null && lock.optBoolean("active"))
            column.addView(activity.ui.createButton("Zakończ blokadę", -13655124, null,
                    parentConfirm(activity, "Zakończyć blokadę telefonu?", new app.support.DialogClickListener(activity, childId, deviceId, 0), holder)));
        else
            column.addView(activity.ui.createButton("Zablokuj teraz", -1531075, null, new app.support.ActivityTask3(activity, childId, holder, 0)));
        column.addView(activity.ui.createButton("Odłącz telefon", -2073259, null,
                parentConfirm(activity, "Odłączyć ten telefon? Ochrona na nim przestanie działać.",
                        new app.support.ListConfirmClickListener(deviceId, childId, activity, holder), holder)));
    }

    // A provider that asks a yes/no question; yes runs the listener. The dialog goes to holder.
    private static ValueProvider parentConfirm(MainActivity activity, String question, DialogInterface.OnClickListener yes, ValueHolder holder) {
        return () -> {
            holder.value = new android.app.AlertDialog.Builder(activity).setMessage(question)
                    .setPositiveButton("Tak", yes).setNegativeButton("Anuluj", null).show();
            return app.support.UnitValue.UNIT;
        };
    }

    // What the child sees of the policy, for the "what the child sees" text.
    private static String parentChildSees(JSONObject policy) {
        int limit = parentSection(policy, "limits").optInt("dailyMinutes");
        org.json.JSONArray blocked = parentSection(policy, "web").optJSONArray("blockedDomains");
        JSONObject lock = policy.optJSONObject("lockNow");
        return "Limit dzienny: " + (limit > 0 ? limit + " min" : "brak")
                + "\nZablokowane strony: " + (blocked == null || blocked.length() == 0 ? "brak" : blocked.toString().replaceAll("[\\[\\]\"]", "").replace(",", ", "))
                + "\nOchrona: " + (app.support.DnsFilter.isProtectionPaused(policy, System.currentTimeMillis()) ? "wstrzymana" : "włączona")
                + (lock != null && lock.optBoolean("active") ? "\nTelefon zablokowany przez rodzica" : "");
    }

    private static String parentRequestText(JSONObject request) {
        String kind = request.optString("kind");
        String text = request.optString("text");
        String what = "more_time".equals(kind) ? "Prośba o więcej czasu" : "unblock".equals(kind) ? "Prośba o odblokowanie strony" : "Prośba o pomoc";
        return text.isEmpty() ? what : what + ": " + text;
    }

    // Answers a request; an approved unblock also allows its domain. The card goes, or without
    // one the screen is shown again.
    private static void parentAnswer(MainActivity activity, String childId, JSONObject request, boolean approved, int minutes, ValueHolder card) {
        JSONObject policy = parentPolicy(activity, childId);
        String domain = request.optString("text").trim().toLowerCase(java.util.Locale.ROOT);
        boolean unblock = approved && "unblock".equals(request.optString("kind")) && !domain.isEmpty();
        if (unblock)
            parentAddDomain(parentSection(policy, "web"), "allowedDomains", domain);
        Runnable then = () -> {
            if (card == null) {
                activity.parentRefresh.get();
                return;
            }
            ((android.view.ViewGroup) ((View) card.value).getParent()).removeView((View) card.value);
            activity.parentStatus.setText("Odpowiedź wysłana.");
        };
        parentSend(activity, "POST", "/api/v1/parent/requests/" + request.optString("id"),
                parentPut(parentPut(new JSONObject(), "approved", approved), "minutes", minutes),
                unblock ? () -> parentSavePolicy(activity, childId, policy, () -> {
                    then.run();
                    return app.support.UnitValue.UNIT;
                }) : then);
    }

    private static JSONObject parentRequest(MainActivity activity, String childId, String requestId) {
        org.json.JSONArray requests = parentChild(activity, childId).optJSONArray("requests");
        for (int i = 0; requests != null && i < requests.length(); i++)
            if (requests.optJSONObject(i).optString("id").equals(requestId))
                return requests.optJSONObject(i);
        return parentPut(new JSONObject(), "id", requestId);
    }

    // {active, until} for a LockDuration: an hour, the end of today, or no end.
    private static JSONObject parentUntil(boolean active, int durationOrdinal) {
        Object until = JSONObject.NULL;
        if (durationOrdinal == LockDuration.ONE_HOUR.ordinal())
            until = java.time.Instant.ofEpochMilli(System.currentTimeMillis() + 3600000L).toString();
        else if (durationOrdinal == LockDuration.END_OF_DAY.ordinal())
            until = java.time.LocalDate.now().plusDays(1).atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toString();
        return parentPut(parentPut(new JSONObject(), "active", active), "until", until);
    }

    private static void parentAddDomain(JSONObject web, String key, String domain) {
        org.json.JSONArray list = web.optJSONArray(key);
        if (list == null)
            parentPut(web, key, list = new org.json.JSONArray());
        for (int i = 0; i < list.length(); i++)
            if (domain.equals(list.optString(i)))
                return;
        list.put(domain);
    }

    private static void parentSavePolicy(MainActivity activity, String childId, JSONObject policy, ValueProvider then) {
        activity.parentStatus.setText("Zapisywanie…");
        parentSend(activity, "PUT", "/api/v1/parent/children/" + childId + "/policy", parentPut(new JSONObject(), "policy", policy), then::get);
    }

    // One server call off the UI thread; on success then runs on the UI thread, else the reason shows.
    private static void parentSend(MainActivity activity, String method, String path, JSONObject body, Runnable then) {
        worker.execute(() -> {
            Pair result = parentCall(activity, method, path, body);
            activity.runOnUiThread(() -> {
                if (parentStatus(result) / 100 == 2)
                    then.run();
                else
                    activity.parentStatus.setText(parentFailure(parentStatus(result)));
            });
        });
    }

    private static Pair parentCall(MainActivity activity, String method, String path, JSONObject body) {
        return app.support.ApiClient.request(activity, method, path, body, app.support.SecurePrefs.getString(activity, "parent_token"));
    }

    // Loads the children (off the UI thread); returns the HTTP status.
    private static int parentLoad(MainActivity activity) {
        Pair result = parentCall(activity, "GET", "/api/v1/parent/children", null);
        org.json.JSONArray children = parentBody(result).optJSONArray("children");
        if (parentStatus(result) / 100 == 2 && children != null)
            activity.parentChildren = children;
        return parentStatus(result);
    }

    private static int parentChildIndex(MainActivity activity, String childId) {
        for (int i = 0; i < activity.parentChildren.length(); i++)
            if (activity.parentChildren.optJSONObject(i).optString("id").equals(childId))
                return i;
        return -1;
    }

    private static JSONObject parentChild(MainActivity activity, String childId) {
        int index = parentChildIndex(activity, childId);
        return index < 0 ? new JSONObject() : activity.parentChildren.optJSONObject(index);
    }

    private static JSONObject parentPolicy(MainActivity activity, String childId) {
        return parentSection(parentChild(activity, childId), "policy");
    }

    private static JSONObject parentDevice(JSONObject child, String deviceId) {
        org.json.JSONArray devices = child.optJSONArray("devices");
        for (int i = 0; devices != null && i < devices.length(); i++)
            if (devices.optJSONObject(i).optString("id").equals(deviceId))
                return devices.optJSONObject(i);
        return null;
    }

    // The object under key, added when missing.
    private static JSONObject parentSection(JSONObject parent, String key) {
        JSONObject section = parent.optJSONObject(key);
        if (section == null)
            parentPut(parent, key, section = new JSONObject());
        return section;
    }

    private static JSONObject parentPut(JSONObject target, String key, Object value) {
        try {
            return target.put(key, value);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static int parentStatus(Pair result) {
        return ((Number) result.first).intValue();
    }

    private static JSONObject parentBody(Pair result) {
        return result.second instanceof JSONObject ? (JSONObject) result.second : new JSONObject();
    }

    private static String parentFailure(int status) {
        return status == 0 ? "Brak połączenia z serwerem." : "Serwer odrzucił prośbę (" + status + ").";
    }

    private static long parentTime(String iso) {
        try {
            return iso.isEmpty() ? 0 : java.time.Instant.parse(iso).toEpochMilli();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String parentTimeText(long millis) {
        return new java.text.SimpleDateFormat("d.MM HH:mm", java.util.Locale.ROOT).format(new java.util.Date(millis));
    }

    // The screen's heading and status line; back and the re-render after a change.
    private static LinearLayout parentScreen(MainActivity activity, String title, ValueProvider back, ValueProvider refresh) {
        LinearLayout column = activity.newScreen(back);
        column.addView(activity.ui.createLogo(30f));
        column.addView(parentText(activity, title, 26f, 950, PARENT_PALETTE.title));
        activity.parentStatus = parentText(activity, "", 16f, 750, -2073259);
        column.addView(activity.parentStatus);
        activity.parentRefresh = refresh;
        return column;
    }

    private static LinearLayout parentChildScreen(MainActivity activity, String childId) {
        activity.parentChildId = childId;
        LinearLayout column = parentScreen(activity, "Dziecko", new app.support.ActivityActionSupplier(activity, 13), new app.support.ResultSupplier(activity, 1, childId));
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        column.addView(box);
        return box;
    }

    private static LinearLayout parentCard(MainActivity activity, LinearLayout column, String title) {
        LinearLayout card = ScreenScale.createDefaultCard(activity.ui);
        card.addView(parentText(activity, title, 19f, 850, PARENT_PALETTE.title));
        column.addView(card);
        return card;
    }

    private static TextView parentText(MainActivity activity, String text, float size, int weight, int color) {
        return ScreenScale.createText(activity.ui, text, size, weight, color, 16);
    }

    private static EditText parentField(MainActivity activity, String hint, int inputType, String value) {
        EditText field = new EditText(activity);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setSingleLine(true);
        if (value != null)
            field.setText(value);
        return field;
    }

    private static void parentSay(MainActivity activity, String text) {
        activity.runOnUiThread(() -> activity.parentStatus.setText(text));
    }

    private static void parentLater(Runnable task) {
        new Handler(Looper.getMainLooper()).postDelayed(task, 3000);
    }
}

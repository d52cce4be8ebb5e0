/*
 * The app's one screen. Child mode: setup, the child's home with Tako, screen time, the safety
 * academy, badges, help, requests and the parent tools behind the PIN. Parent mode: login, the
 * children and their devices, pairing, policy controls, praise and requests. Views are built in
 * code with ScreenScale; the static methods below are what the listener classes call.
 */
package pl.minelio.popporn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.support.ThreeArgumentTask;
import app.support.ActivityAction;
import app.support.ParentDeviceAction;
import app.support.IndexedActivityTask;
import app.support.ActivityActionSupplier;
import app.support.ActivityCallRunnable;
import app.support.ActivityFactory;
import app.support.ActivitySupplier;
import app.support.ActivityTask;
import app.support.IndexedJsonTask;
import app.support.TwoArgumentProvider;
import app.support.ActivityWindowFlags;
import app.support.AgeGroup;
import app.support.ApiClient;
import app.support.AppUtils;
import app.support.BackCallbackHelper;
import app.support.BackInvokedHandler;
import app.support.Badge;
import app.support.BooleanHolder;
import app.support.BubbleView;
import app.support.ChildCredentials;
import app.support.ClickDispatcher;
import app.support.ProviderClickListener;
import app.support.ClickHandler;
import app.support.ConfirmClickListener;
import app.support.DialogClickListener;
import app.support.CredentialsDialogListener;
import app.support.DnsFilter;
import app.support.EditTextAction;
import app.support.FontLoader;
import app.support.FunctionReference;
import app.support.HTState;
import app.support.HtLesson;
import app.support.LessonCatalog;
import app.support.ListConfirmClickListener;
import app.support.LocationConsumer;
import app.support.LockDuration;
import app.support.MainActivityProvider;
import app.support.MainActivityTask;
import app.support.MaxWidthLinearLayout;
import app.support.Pair;
import app.support.PermissionType;
import app.support.PinAttemptResult;
import app.support.PolicyHelper;
import app.support.QuizOption;
import app.support.ResultSupplier;
import app.support.RoutedAction;
import app.support.SafeLazy;
import app.support.ScreenScale;
import app.support.ScreenTimeRefresher;
import app.support.ScreenTimeStore;
import app.support.SecurePrefs;
import app.support.StatusLevel;
import app.support.SystemBarsHelper;
import app.support.TakoMood;
import app.support.TakoPhrases;
import app.support.Template;
import app.support.TemplateCatalog;
import app.support.ThemePalette;
import app.support.TodayUsage;
import app.support.Transform;
import app.support.UnitValue;
import app.support.ValueHolder;
import app.support.ValueProvider;
import app.support.ValueTransformer;
import app.support.ViewClickListener;
import app.support.VpnRestartTask;
import app.support.VpnRestarter;

/**
 * Screen state lives in instance fields that the static methods read and write. newScreen replaces
 * the whole content view each time, so fields such as todayText or parentStatus keep views of the
 * screen last built, which may no longer be shown.
 */
public final class MainActivity extends Activity {
    // Blocking work (server calls) runs here; results go back with runOnUiThread.
    public static final ExecutorService worker = Executors.newCachedThreadPool();
    /**
     * Carries the minute refresh, deferred child renders and the sync and check-in retries.
     * onDestroy removes everything on it, so pending retries are dropped with the screen.
     */
    public final Handler screenTimeHandler = new Handler(Looper.getMainLooper());
    /**
     * Set in onCreate, and made by newScreen when still null.
     */
    public ScreenScale ui;
    // The back step of the screen on show; null on a start screen, where back leaves the app.
    public ValueProvider backStep;

    // Shows a new scrolling screen and returns its column; back runs backStep.
    public LinearLayout newScreen(ValueProvider back) {
        // Lets newScreen run even if ui has not been made yet.
        if (ui == null)
            ui = new ScreenScale(this);
        MaxWidthLinearLayout column = new MaxWidthLinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setMaxContentWidthPx(ui.dp(560));
        column.setPadding(ui.dp(20), ui.dp(24), ui.dp(20), ui.dp(24));
        ScrollView scroll = new ScrollView(this);
        scroll.setBackground(ui.createGradientBackground());
        // -1 is MATCH_PARENT for the width and -2 WRAP_CONTENT for the height, with the column
        // centred horizontally in the scroll view.
        scroll.addView(column, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_HORIZONTAL));
        // Content is set before backStep changes, so each screen fully replaces the one before it.
        setContentView(scroll);
        // A null back provider makes onHtBackPressed finish the activity.
        backStep = back;
        return column;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ui = new ScreenScale(this);
        // From API 33 the dispatcher callback carries back. Below that the onBackPressed override
        // does, and both reach onHtBackPressed.
        if (Build.VERSION.SDK_INT >= 33)
            BackCallbackHelper.registerBackCallback(getOnBackInvokedDispatcher(), new BackInvokedHandler(this));
        // When the praise popup is shown, onCreate returns here, so no start screen is rendered
        // and the system bar styling below is skipped for that launch.
        if (showPraiseFromIntent(this)) return;
        // Child mode when this phone is paired, parent mode when a parent logged in, else the chooser.
        ValueProvider start = PolicyHelper.loadDeviceCredentials(this) != null ? new ActivityActionSupplier(this, 5)
                : SecurePrefs.getString(this, "parent_token") != null ? new ActivityActionSupplier(this, 13)
                : new ActivityActionSupplier(this, 8);
        // Renders the chosen start screen at once, on the UI thread.
        start.get();
        // getInsetsController exists only from API 30, hence the check.
        if (Build.VERSION.SDK_INT >= 30)
            SystemBarsHelper.setLightSystemBars(getWindow().getInsetsController(), 24);
    }

    // Today's screen time against the policy's limit, on the child home's card.
    public void refreshScreenTimeCard() {
        // todayText stays null until a child home is built, and on other screens it still points
        // at the last home's card.
        if (todayText == null)
            return;
        TodayUsage usage = ScreenTimeStore.INSTANCE.buildLimitStatus(this, PopPornVpnService.policy);
        Integer limit = usage.maxMinutes;
        // With 45 used and a limit of 60 this reads "45 min z 60 min" and the detail "Zostało 15
        // min."; at 60 used the detail says the limit is used up; with no limit it reads "45 min".
        todayText.setText(usage.usedMinutes + " min" + (limit != null ? " z " + limit + " min" : ""));
        todayDetail.setText(limit == null ? "Bez dziennego limitu."
                : usage.usedMinutes >= limit ? "Limit na dziś wykorzystany." : "Zostało " + (limit - usage.usedMinutes) + " min.");
    }

    public void speak(String text) {
        // The engine is made on first use and starts asynchronously. Until it reports SUCCESS the
        // newest text waits in ttsPending, each call replacing the one before it. If start-up
        // fails, ttsReady stays false and nothing is ever spoken.
        if (tts == null)
            tts = new TextToSpeech(getApplicationContext(), status -> {
                if (status != TextToSpeech.SUCCESS)
                    return;
                // The Polish locale is set before the waiting text is spoken.
                tts.setLanguage(new Locale("pl", "PL"));
                ttsReady = true;
                if (ttsPending != null)
                    tts.speak(ttsPending, TextToSpeech.QUEUE_FLUSH, null, "tako");
                ttsPending = null;
            });
        if (ttsReady)
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "tako");
        else
            ttsPending = text;
    }

    @Override
    protected void onDestroy() {
        // The minute refresh and the speech engine end with the screen.
        screenTimeHandler.removeCallbacksAndMessages(null);
        if (tts != null)
            tts.shutdown();
        super.onDestroy();
    }

    // ===== Child mode: start, chooser, child setup and home, parent tools on the child phone =====

    // The child home's parts that later calls update: Tako (a ValueHolder, as ActivitySupplier
    // takes it), today's card, the main button; the age group and name it was drawn for.
    public ValueHolder tako;
    /**
     * formError points at the error line of the pairing screen built last. pairWithCodeEntered
     * writes to it, also from its worker through runOnUiThread.
     */
    public TextView todayText, todayDetail, formError;
    public View syncButton;
    /**
     * renderHome stores these, and refreshHomeIfChildChanged compares a sync's answer with them to
     * decide whether to redraw.
     */
    public AgeGroup homeGroup;
    public String homeLabel;
    /**
     * phraseIndex cycles through the greetings in childScreenAction and is not reset when the home
     * is rebuilt. syncAttempt is written on the UI thread and read by the worker in
     * refreshButtonClick.
     */
    public int phraseIndex, syncAttempt;
    /**
     * Made once per activity and reused by every home render.
     */
    public ScreenTimeRefresher refresher;

    /**
     * TEXT is the colour used for body text. Only REQ_VPN gets its own handling in
     * onActivityResult; the results of the other two requests just lead to a re-render.
     */
    private static final int TEXT = -15322801, REQ_VPN = 1, REQ_ADMIN = 2, REQ_PERMISSIONS = 3;
    /**
     * The order matches the JSON field names in pairWithCodeEntered one for one, and
     * unpairDeviceNow clears all six.
     */
    private static final String[] CREDENTIAL_KEYS = {"device_id", "device_token", "child_label", "pin_salt_hex", "pin_hash_hex", "child_age"};

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a granted VPN consent starts the service.
        if (requestCode == REQ_VPN && resultCode == RESULT_OK)
            startProtection(this);
        // The re-render runs after every request code, so returning from the admin or permission
        // screens moves on to the next unfinished setup step.
        renderChildScreenNow(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // Whatever was granted or refused, the child screen is worked out again from the current
        // state.
        renderChildScreenNow(this);
    }

    @Override
    public void onBackPressed() {
        onHtBackPressed(this, null);
    }

    private static TextView text(MainActivity activity, String text, float sizeSp, int weight, int color) {
        TextView view = ScreenScale.createText(activity.ui, text, sizeSp, weight, color, 16);
        view.setLayoutParams(ScreenScale.defaultMarginParams(activity.ui, 8, 1));
        return view;
    }

    /**
     * The button's size is fixed on both axes by the LinearLayout params, which header's cast
     * below relies on.
     */
    private static TextView round(MainActivity activity, String label, View.OnClickListener listener) {
        TextView button = activity.ui.createTextView(label, 20f, 850, -1, Gravity.CENTER);
        button.setBackground(activity.ui.createRoundedDrawable(StatusLevel.OK.color, 24, null, 0));
        button.setLayoutParams(new LinearLayout.LayoutParams(activity.ui.dp(48), activity.ui.dp(48)));
        button.setOnClickListener(listener);
        return button;
    }

    // The logo (or a title) with round buttons after it.
    private static void header(MainActivity activity, LinearLayout column, String title, View... buttons) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView head = title == null ? activity.ui.createLogo(32f) : ScreenScale.createText(activity.ui, title, 26f, 950, TEXT, 16);
        row.addView(head, activity.ui.weightParams(0));
        for (View button : buttons) {
            // The cast holds because round sets LinearLayout.LayoutParams, and the left margin is
            // set after addView, before the row is laid out.
            row.addView(button);
            ((LinearLayout.LayoutParams) button.getLayoutParams()).leftMargin = activity.ui.dp(8);
        }
        column.addView(row, ScreenScale.defaultMarginParams(activity.ui, 12, 1));
    }

    private static View button(MainActivity activity, String label, int color, View.OnClickListener listener) {
        LinearLayout button = activity.ui.createButton(label, color, null, null);
        button.setOnClickListener(listener);
        return button;
    }

    private static void cardRow(MainActivity activity, LinearLayout card, String label, ValueProvider action) {
        TextView row = text(activity, label + "  ›", 18f, 800, StatusLevel.OK.color);
        row.setPadding(0, activity.ui.dp(10), 0, activity.ui.dp(10));
        // Kind 2 goes through htCardRowAction, which only calls the provider's get.
        row.setOnClickListener(new ProviderClickListener(action, 2));
        card.addView(row);
    }

    private static void toast(MainActivity activity, String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    private static void onUi(MainActivity activity, ValueProvider action) {
        // For worker threads: the provider runs on the UI thread and its result is dropped.
        activity.runOnUiThread(action::get);
    }

    private static int status(Pair answer) {
        // ApiClient puts the status in first, and 0 means the server could not be reached.
        return ((Number) answer.first).intValue();
    }

    private static ComponentName admin(MainActivity activity) {
        return new ComponentName(activity, PopPornDeviceAdminReceiver.class);
    }

    private static boolean granted(MainActivity activity, String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean stepDone(MainActivity activity, PermissionType step) {
        // Each case checks the live state, so a permission withdrawn in system settings counts as
        // not done on the next render.
        switch (step) {
            case VPN:
                // A null consent intent means the VPN is already allowed for this app.
                return VpnService.prepare(activity) == null;
            case DEVICE_ADMIN:
                return ((DevicePolicyManager) activity.getSystemService(DEVICE_POLICY_SERVICE)).isAdminActive(admin(activity));
            case NOTIFICATIONS:
                // Below API 33 there is no notification permission to ask for, so the step counts
                // as done.
                return Build.VERSION.SDK_INT < 33 || granted(activity, "android.permission.POST_NOTIFICATIONS");
            default:
                // Either fine or coarse location is enough.
                return granted(activity, "android.permission.ACCESS_FINE_LOCATION") || granted(activity, "android.permission.ACCESS_COARSE_LOCATION");
        }
    }

    private static void startProtection(MainActivity activity) {
        // Cleared before the start, so the true value that unpairDeviceNow sets before its stop
        // does not stay set once protection runs again.
        PopPornVpnService.manualStopRequested = false;
        activity.startForegroundService(new Intent(activity, PopPornVpnService.class).setAction(PopPornVpnService.ACTION_START));
    }

    // The child's age group, from the age the server gave (SecurePrefs child_age).
    private static AgeGroup ageGroup(MainActivity activity) {
        String age = SecurePrefs.getString(activity, "child_age");
        Integer years = null;
        try {
            // " 12 " is trimmed to 12. A missing or non-numeric age gives null, and ageGroupOf
            // decides the group for that case.
            years = age != null ? Integer.valueOf(age.trim()) : null;
        } catch (NumberFormatException e) {
            years = null;
        }
        return ScreenTimeStore.ageGroupOf(years);
    }

    private static HTState protectionState(MainActivity activity) {
        // The checks run in order, so a stopped service shows PROBLEM even with private DNS on or
        // a pause active, and private DNS outranks a pause.
        if (!PopPornVpnService.isRunning)
            return new HTState(StatusLevel.PROBLEM, "Ochrona wyłączona");
        if (VpnRestarter.activePrivateDnsHost(activity) != null)
            return new HTState(StatusLevel.WARN, "Prywatny DNS omija ochronę");
        if (DnsFilter.isProtectionPausedNow(PopPornVpnService.policy))
            return new HTState(StatusLevel.IDLE, "Ochrona wstrzymana");
        return new HTState(StatusLevel.OK, "Ochrona włączona");
    }

    // Whether the child home is the screen on show (its card is in the activity's content).
    private static boolean homeShown(MainActivity activity) {
        // Walks up the parent chain from today's card and is true only when it reaches the
        // activity's content frame. Once newScreen has replaced the content, the old tree is
        // detached and the walk stops at a view with no View parent. A null todayText gives false.
        for (View view = activity.todayText; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null)
            if (view.getId() == android.R.id.content)
                return true;
        return false;
    }

    private static void say(MainActivity activity, String text) {
        // Speaks only while the home is on show, so late results from a worker never touch a Tako
        // that is off screen.
        if (homeShown(activity))
            ((BubbleView) activity.tako.value).showText(text, true);
    }

    // The pairing screen: the code from the parent's phone.
    private static Object renderPairing(MainActivity activity) {
        LinearLayout column = activity.newScreen(new ActivityActionSupplier(activity, 7));
        header(activity, column, null, round(activity, "←", new ClickHandler(activity, 3)));
        column.addView(text(activity, "Kod od rodzica", 26f, 950, TEXT));
        column.addView(text(activity, "Rodzic dodaje urządzenie w swojej aplikacji i dostaje kod. Wpisz go tutaj.", 16f, 600, TEXT));
        EditText code = new EditText(activity);
        code.setHint("Kod parowania");
        code.setSingleLine(true);
        // The keyboard offers capitals, but the code is sent trimmed, exactly as typed.
        code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        column.addView(code, ScreenScale.defaultMarginParams(activity.ui, 8, 0));
        // Replaces formError for this screen. It starts hidden and appears only through the
        // formError helper.
        activity.formError = text(activity, "", 15f, 700, StatusLevel.PROBLEM.color);
        activity.formError.setVisibility(View.GONE);
        column.addView(activity.formError);
        column.addView(button(activity, "Połącz", StatusLevel.OK.color,
                new ProviderClickListener(new EditTextAction(code, activity, 0), 3)));
        return UnitValue.UNIT;
    }

    private static void formError(MainActivity activity, String text) {
        activity.formError.setText(text);
        activity.formError.setVisibility(View.VISIBLE);
    }

    // The child home: Tako, protection status, today's screen time, the main button, the tiles.
    private static Object renderHome(MainActivity activity, ChildCredentials credentials) {
        // The home is a start screen, so back finishes the activity.
        LinearLayout column = activity.newScreen(null);
        AgeGroup group = ageGroup(activity);
        TakoPhrases phrases = new TakoPhrases(group);
        HTState state = protectionState(activity);
        activity.homeGroup = group;
        activity.homeLabel = credentials.childLabel;
        header(activity, column, null,
                round(activity, "⟳", new ClickHandler(activity, 1)),
                round(activity, "⚙", new ProviderClickListener(new MainActivityTask(activity, credentials, 0), 4)));
        TextView hello = text(activity, "Cześć, " + credentials.childLabel + "!", 24f, 950, TEXT);
        hello.setOnClickListener(new ClickHandler(activity, 2));
        column.addView(hello);

        // OK gives a cheerful Tako, IDLE (paused) a sleepy one, and PROBLEM or WARN the protective
        // one.
        TakoMood mood = state.level == StatusLevel.OK ? TakoMood.RADOSC
                : state.level == StatusLevel.IDLE ? TakoMood.SEN : TakoMood.OCHRONA;
        activity.tako = new ValueHolder();
        BubbleView bubble = new BubbleView(activity, activity.ui, group, mood, 150, null,
                new FunctionReference(1, activity, MainActivity.class, "speak", "speak(Ljava/lang/String;)V", 2),
                new ActivitySupplier(activity, activity.tako, phrases, credentials, 0));
        activity.tako.value = bubble;
        bubble.showText((String) phrases.greetings().get(0), false);
        column.addView(bubble, ScreenScale.defaultMarginParams(activity.ui, 12, 0));

        // Only PROBLEM and WARN get the alert card with an action row. OK and IDLE get a one-line
        // coloured status.
        if (state.level == StatusLevel.PROBLEM || state.level == StatusLevel.WARN) {
            LinearLayout alert = ScreenScale.createAlertCard(activity.ui, state.label, state.level == StatusLevel.WARN
                    ? "Wyłącz Prywatny DNS w ustawieniach sieci telefonu." : "Tako nie pilnuje teraz internetu.", 0);
            if (state.level == StatusLevel.WARN)
                cardRow(activity, alert, "Sprawdź ponownie", new ActivityActionSupplier(activity, 4));
            else
                cardRow(activity, alert, "Włącz ochronę", new ActivityActionSupplier(activity, 6));
            column.addView(alert);
        } else {
            column.addView(text(activity, "● " + state.label, 18f, 850, state.level.color));
        }

        LinearLayout today = ScreenScale.createDefaultCard(activity.ui);
        activity.todayText = text(activity, "", 20f, 900, TEXT);
        activity.todayDetail = text(activity, "", 16f, 650, TEXT);
        // Starts hidden; tapping the card shows or hides it.
        activity.todayDetail.setVisibility(View.GONE);
        today.addView(text(activity, "Czas ekranu dziś", 15f, 700, StatusLevel.IDLE.color));
        today.addView(activity.todayText);
        today.addView(activity.todayDetail);
        today.setOnClickListener(new ViewClickListener(activity, 1, activity.todayDetail));
        column.addView(today);
        // Called only after todayText and todayDetail are set, because refreshScreenTimeCard
        // returns at once while todayText is null.
        activity.refreshScreenTimeCard();

        // The label is fixed when the screen is built. childScreenTodayAction later treats a
        // disabled syncButton as the sign that the child pressed it.
        activity.syncButton = button(activity, PopPornVpnService.isRunning ? "Synchronizuj teraz" : "Włącz ochronę",
                StatusLevel.OK.color, new ClickHandler(activity, 0));
        column.addView(activity.syncButton);

        ArrayList<View> tiles = new ArrayList<>();
        tiles.add(activity.ui.createFeatureTile("Akademia", TakoMood.NAUKA.drawableFor(group), SKY, null, new ActivityActionSupplier(activity, 10)));
        tiles.add(activity.ui.createFeatureTile("Odznaki", TakoMood.ZABAWA.drawableFor(group), SUN, null, new ActivityActionSupplier(activity, 0)));
        tiles.add(activity.ui.createFeatureTile("Pomoc", TakoMood.PRZYTUL.drawableFor(group), ROSE, null, new MainActivityTask(activity, credentials, 4)));
        column.addView(activity.ui.createGrid(tiles, 2, 14, 150));

        if (activity.refresher == null)
            activity.refresher = new ScreenTimeRefresher(activity);
        // Removing before posting keeps a single pending refresh even when the home is rebuilt
        // several times within a minute.
        activity.screenTimeHandler.removeCallbacks(activity.refresher);
        activity.screenTimeHandler.postDelayed(activity.refresher, 60000L);
        // With no policy yet, for example right after pairing, a sync starts without a view. No
        // button is disabled, so childScreenTodayAction stays silent when it ends.
        if (PopPornVpnService.policy == null)
            refreshButtonRetry(activity, 0, null);
        return UnitValue.UNIT;
    }

    // A dialog asking for the parent PIN; OK goes to the ConfirmClickListener of that mode.
    private static void pinDialog(MainActivity activity, ChildCredentials credentials, String title, String message, int mode) {
        EditText field = new EditText(activity);
        field.setHint("PIN rodzica");
        // Number keyboard with the digits masked.
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        Dialog dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setView(field)
                .setPositiveButton("OK", new ConfirmClickListener(activity, credentials, field, mode))
                .setNegativeButton("Anuluj", null).create();
        new FontLoader(1, dialog).get();
    }

    private static void confirm(MainActivity activity, String title, String message, String yes, DialogInterface.OnClickListener listener) {
        new FontLoader(1, new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(yes, listener).setNegativeButton("Anuluj", null).create()).get();
    }

    // SHA-256 of the salt bytes and the PIN against the stored hash; failures count in
    // SecurePrefs, and after the last of 5 tries the PIN is locked for 5 minutes.
    private static PinAttemptResult checkPin(MainActivity activity, ChildCredentials credentials, String pin) {
        // Either returns a lock result or checks the PIN. A stored lock still running answers with
        // the seconds left rounded up: 1500 ms left gives (1500 + 999) / 1000 = 2 s.
        long now = System.currentTimeMillis();
        String lockText = SecurePrefs.getString(activity, "pin_locked_until");
        long lockedUntil = lockText != null ? Long.parseLong(lockText) : 0L;
        if (lockedUntil > now)
            return new PinAttemptResult(false, true, (int) ((lockedUntil - now + 999) / 1000), 0, 8);
        String failText = SecurePrefs.getString(activity, "pin_failures");
        // Any stored lock time, even an expired one, restarts the count at 0, so after a
        // five-minute lock the child has five fresh tries.
        int failures = lockedUntil > 0 || failText == null ? 0 : Integer.parseInt(failText);
        boolean ok;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            String salt = credentials.pinSaltHex;
            // The salt's hex is read two characters at a time into the digest ahead of the PIN
            // bytes, so the hash is SHA-256(salt || PIN as UTF-8). An odd last character is
            // ignored.
            for (int i = 0; i + 1 < salt.length(); i += 2)
                digest.update((byte) Integer.parseInt(salt.substring(i, i + 2), 16));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest(pin.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            // The hex comparison ignores case, so a stored hash in capitals still matches.
            ok = hex.toString().equalsIgnoreCase(credentials.pinHashHex);
        } catch (Exception e) {
            ok = false;
        }
        // Clears any expired lock, so the next attempt reads the failure count again.
        SecurePrefs.putString(activity, "pin_locked_until", null);
        if (ok) {
            SecurePrefs.putString(activity, "pin_failures", null);
            return new PinAttemptResult(true, false, 0, 0, 12);
        }
        failures++;
        // The fifth wrong PIN in a row locks for 300000 ms, which is five minutes, and resets the
        // count.
        if (failures >= 5) {
            SecurePrefs.putString(activity, "pin_failures", null);
            SecurePrefs.putString(activity, "pin_locked_until", String.valueOf(now + 300000L));
            return new PinAttemptResult(false, true, 300, 0, 8);
        }
        SecurePrefs.putString(activity, "pin_failures", String.valueOf(failures));
        // The first wrong PIN leaves 5 - 1 = 4 tries.
        return new PinAttemptResult(false, false, 0, 5 - failures, 4);
    }

    // The PIN typed in the field, checked; says why when it is refused.
    private static boolean pinOk(MainActivity activity, ChildCredentials credentials, EditText field) {
        String pin = field.getText().toString().trim();
        if (pin.isEmpty()) {
            toast(activity, "Wpisz PIN rodzica.");
            return false;
        }
        PinAttemptResult result = checkPin(activity, credentials, pin);
        if (result.locked)
            toast(activity, "Za dużo błędnych prób. Spróbuj za " + (result.retryAfterSec + 59) / 60 + " min.");
        else if (!result.ok)
            toast(activity, "Zły PIN. Zostało prób: " + result.remainingAttempts + ".");
        return result.ok;
    }

    public static Object renderChildScreenDeferred(MainActivity activity) {
        // Posting puts the render after the current callback, so the screen is not rebuilt while
        // that callback is still running.
        activity.screenTimeHandler.post(() -> renderChildScreenNow(activity));
        return UnitValue.UNIT;
    }

    public static Object childScreenView(MainActivity activity) {
        return renderChildScreenNow(activity);
    }

    public static Object childScreenHome(MainActivity activity) {
        return renderChildScreenNow(activity);
    }

    public static Object childScreenRender(MainActivity activity) {
        return renderChildScreenNow(activity);
    }

    // Child mode's screen: pairing while not paired, then the first setup step not done, else home.
    public static Object renderChildScreenNow(MainActivity activity) {
        // Reads the stored credentials on every call, so pairing or unpairing done in the meantime
        // is picked up.
        ChildCredentials credentials = PolicyHelper.loadDeviceCredentials(activity);
        if (credentials == null)
            return renderPairing(activity);
        // Steps are tried in enum order, and the first one not done goes to ActivityFactory.
        for (PermissionType step : PermissionType.values())
            if (!stepDone(activity, step))
                return new ActivityFactory(step, activity).get();
        return renderHome(activity, credentials);
    }

    // Protection on: VPN consent first (the answer comes to onActivityResult), then the service.
    public static Object turnProtectionOn(MainActivity activity) {
        // A non-null intent is the consent screen. Its answer reaches onActivityResult with
        // REQ_VPN, which starts the service there.
        Intent consent = VpnService.prepare(activity);
        if (consent != null) {
            activity.startActivityForResult(consent, REQ_VPN);
            return UnitValue.UNIT;
        }
        startProtection(activity);
        // Consent was already given, so the service starts at once and the screen is worked out
        // again.
        return renderChildScreenNow(activity);
    }

    public static Object showChooserScreen(MainActivity activity) {
        return chooserScreen(activity);
    }

    public static Object chooserScreen(MainActivity activity) {
        LinearLayout column = activity.newScreen(null);
        header(activity, column, null);
        // The chooser shows Tako in the KID group whatever age is stored.
        BubbleView bubble = new BubbleView(activity, activity.ui, AgeGroup.KID, TakoMood.HEJ, 160, null, null, null);
        bubble.showText("Cześć! Jestem Tako.", false);
        column.addView(bubble, ScreenScale.defaultMarginParams(activity.ui, 16, 0));
        column.addView(text(activity, "Kto używa tego telefonu?", 22f, 900, TEXT));
        column.addView(activity.ui.createButton("Jestem rodzicem", StatusLevel.OK.color, null, new ActivityActionSupplier(activity, 14)));
        column.addView(activity.ui.createButton("To telefon dziecka", StatusLevel.WARN.color, null, new ActivityActionSupplier(activity, 2)));
        return UnitValue.UNIT;
    }

    public static Object childParentToolsRender(MainActivity activity) {
        ChildCredentials credentials = PolicyHelper.loadDeviceCredentials(activity);
        return credentials != null ? showChildParentTools(activity, credentials) : chooserScreen(activity);
    }

    public static Object acceptZonePinAction(MainActivity activity) {
        ChildCredentials credentials = PolicyHelper.loadDeviceCredentials(activity);
        if (credentials != null)
            pinDialog(activity, credentials, "Strefa czasowa", "Ustawić strefę harmonogramu na " + TimeZone.getDefault().getID() + "?", 0);
        return UnitValue.UNIT;
    }

    public static Object childParentToolsRow(MainActivity activity, ChildCredentials credentials) {
        return showChildParentTools(activity, credentials);
    }

    // The parent tools screen; each tool asks for the parent PIN.
    public static Object showChildParentTools(MainActivity activity, ChildCredentials credentials) {
        LinearLayout column = activity.newScreen(new ActivityActionSupplier(activity, 3));
        header(activity, column, "Dla rodzica", round(activity, "←", new ClickHandler(activity, 3)));
        column.addView(text(activity, "Te ustawienia zmienia rodzic. Każda zmiana wymaga PIN-u rodzica.", 16f, 600, TEXT));
        // Read straight from the preferences, not through SecurePrefs.getString, matching
        // acceptZonePinPrompt, which writes it the same way.
        String zone = SecurePrefs.prefs(activity).getString("schedule_zone", null);
        column.addView(text(activity, "Strefa harmonogramu: " + (zone != null ? zone : "nie ustawiona"), 15f, 700, TEXT));
        JSONObject policy = PopPornVpnService.policy;
        if (DnsFilter.isProtectionPausedNow(policy)) {
            JSONObject paused = policy.optJSONObject("protection").optJSONObject("paused");
            // A JSON null "until" shows as a pause with no end; otherwise the ISO time is parsed
            // and shown as day.month hour:minute.
            column.addView(text(activity, "Ochrona wstrzymana" + (paused.isNull("until") ? " bez końca" : " do " + parentTimeText(parentTime(paused.optString("until")))), 15f, 700, StatusLevel.WARN.color));
        }
        LinearLayout card = ScreenScale.createDefaultCard(activity.ui);
        cardRow(activity, card, "Wstrzymaj ochronę", new MainActivityTask(activity, credentials, 5));
        cardRow(activity, card, "Zaakceptuj obecną strefę czasową", new ActivityActionSupplier(activity, 16));
        cardRow(activity, card, "Odłącz ten telefon", new MainActivityTask(activity, credentials, 3));
        column.addView(card);
        return UnitValue.UNIT;
    }

    public static Object childParentToolsAction(MainActivity activity, ChildCredentials credentials) {
        return showChildParentTools(activity, credentials);
    }

    public static Object askParentPinToUnpair(MainActivity activity, ChildCredentials credentials) {
        pinDialog(activity, credentials, "Odłącz telefon", "Wpisz PIN rodzica.", 2);
        return UnitValue.UNIT;
    }

    public static Object pauseLengthPinAction(MainActivity activity, ChildCredentials credentials) {
        pinDialog(activity, credentials, "Wstrzymaj ochronę", "Wpisz PIN rodzica.", 1);
        return UnitValue.UNIT;
    }

    // Tako says the next of the age group's phrases (the bubble's hide callback).
    public static Object childScreenAction(MainActivity activity, ValueHolder bubble, TakoPhrases phrases, ChildCredentials credentials) {
        List lines = phrases.greetings();
        // The first greeting is shown when the home is built, so the first hide moves to index 1;
        // with three greetings the order is 1, 2, 0, 1, and so on.
        activity.phraseIndex = (activity.phraseIndex + 1) % lines.size();
        ((BubbleView) bubble.value).showText((String) lines.get(activity.phraseIndex), true);
        return UnitValue.UNIT;
    }

    // The pairing code: POST /api/v1/pair, the credentials to SecurePrefs, then protection starts.
    public static Object pairWithCodeEntered(EditText field, MainActivity activity) {
        String code = field.getText().toString().trim();
        // An empty code is refused on the spot, with no request.
        if (code.isEmpty()) {
            formError(activity, "Wpisz kod z telefonu rodzica.");
            return UnitValue.UNIT;
        }
        // A message left from an earlier try is hidden before the new request.
        activity.formError.setVisibility(View.GONE);
        worker.execute(() -> {
            JSONObject body = new JSONObject();
            try {
                body.put("code", code).put("deviceName", Build.MODEL);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            Pair answer = ApiClient.request(activity, "POST", "/api/v1/pair", body, null);
            JSONObject json = (JSONObject) answer.second;
            if (!wentThrough(answer) || json == null) {
                // Status 0 reads as no connection. Any other failure, or a 2xx answer with no JSON
                // body, reads as an unknown code.
                String error = status(answer) == 0 ? "Brak połączenia z serwerem. Spróbuj ponownie." : "Nieznany kod. Sprawdź kod u rodzica.";
                activity.runOnUiThread(() -> formError(activity, error));
                return;
            }
            String[] fields = {"deviceId", "deviceToken", "childLabel", "pinSaltHex", "pinHashHex", "childAge"};
            for (int i = 0; i < fields.length; i++)
                SecurePrefs.putString(activity, CREDENTIAL_KEYS[i], json.isNull(fields[i]) ? null : json.optString(fields[i]));
            // Dropping the old policy makes the home that follows start a sync, through
            // renderHome's null check.
            PopPornVpnService.policy = null;
            onUi(activity, new ActivityActionSupplier(activity, 6));
        });
        return UnitValue.UNIT;
    }

    public static Object showDialogSafely(Dialog dialog) {
        Context context = dialog.getContext();
        // Unwraps ContextWrapper layers until an Activity turns up or there is nothing left to
        // unwrap.
        while (!(context instanceof Activity) && context instanceof ContextWrapper)
            context = ((ContextWrapper) context).getBaseContext();
        // The dialog is shown unless its activity is finishing or destroyed; a context with no
        // Activity behind it still shows it.
        if (!(context instanceof Activity) || !((Activity) context).isFinishing() && !((Activity) context).isDestroyed())
            dialog.show();
        return UnitValue.UNIT;
    }

    // Does one setup step; the answer comes back to onActivityResult / onRequestPermissionsResult.
    public static Object setupStepRender(PermissionType step, MainActivity activity) {
        // A step already done just re-renders, which moves on to the next step or to the home.
        if (stepDone(activity, step))
            return renderChildScreenNow(activity);
        switch (step) {
            case VPN:
                return turnProtectionOn(activity);
            case DEVICE_ADMIN:
                activity.startActivityForResult(new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                        .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin(activity))
                        .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Chroni ochronę przed wyłączeniem bez wiedzy rodzica."), REQ_ADMIN);
                break;
            case NOTIFICATIONS:
                activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, REQ_PERMISSIONS);
                break;
            default:
                activity.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, REQ_PERMISSIONS);
        }
        return UnitValue.UNIT;
    }

    // One setup step's screen; back goes to the step before it.
    public static Object renderSetupStep(PermissionType step, MainActivity activity) {
        int index = step.ordinal();
        // Back leads to the previous step's screen. The first step has no back step, so back
        // finishes the activity.
        LinearLayout column = activity.newScreen(index > 0 ? new ActivityFactory(PermissionType.values()[index - 1], activity) : null);
        header(activity, column, null);
        // NOTIFICATIONS, ordinal 2, reads "krok 3 z 4".
        column.addView(text(activity, "Przygotujmy telefon: krok " + (index + 1) + " z " + PermissionType.values().length, 16f, 700, StatusLevel.IDLE.color));
        // Rows are picked by ordinal, so they must stay in PermissionType's order and number.
        String[][] texts = {
                {"Ochrona internetu", "Tako sprawdza strony przez VPN w telefonie. Zgódź się na połączenie VPN."},
                {"Administrator urządzenia", "Dzięki temu ochrony nie da się wyłączyć bez wiedzy rodzica."},
                {"Powiadomienia", "Tako pokaże pochwały od rodzica i ważne wiadomości."},
                {"Lokalizacja", "Rodzic zobaczy, gdzie jest telefon, gdy o to poprosi."}};
        LinearLayout card = ScreenScale.createDefaultCard(activity.ui);
        card.addView(text(activity, texts[index][0], 22f, 900, TEXT));
        card.addView(text(activity, texts[index][1], 16f, 600, TEXT));
        column.addView(card);
        column.addView(button(activity, stepDone(activity, step) ? "Gotowe, dalej" : "Włącz", StatusLevel.OK.color,
                new ProviderClickListener(new ActivityFactory(activity, step), 3)));
        return UnitValue.UNIT;
    }

    // After a sync: today's card again, the main button back, and Tako says how it went.
    public static Object childScreenTodayAction(MainActivity activity, Boolean ok) {
        // The start-up sync (no button given) says nothing.
        boolean asked = activity.syncButton != null && !activity.syncButton.isEnabled();
        // Enabled again only after asked has read the disabled state.
        if (activity.syncButton != null)
            activity.syncButton.setEnabled(true);
        activity.refreshScreenTimeCard();
        if (asked)
            say(activity, ok ? "Gotowe! Wszystko aktualne." : "Nie mogę połączyć się z serwerem. Spróbuję później.");
        return UnitValue.UNIT;
    }

    public static void acceptZonePinPrompt(MainActivity activity, ChildCredentials credentials, EditText field, DialogInterface dialog, int which) {
        if (!pinOk(activity, credentials, field))
            return;
        // The phone's current zone becomes the schedule zone.
        TimeZone zone = TimeZone.getDefault();
        SecurePrefs.prefs(activity).edit().putString("schedule_zone", zone.getID()).apply();
        // Setting the cache at once makes PolicyHelper.scheduleCalendars use the new zone without
        // waiting for another read.
        AppUtils.cachedTimeZone = zone;
        toast(activity, "Zapisano strefę czasową " + zone.getID() + ".");
        onUi(activity, new ActivityActionSupplier(activity, 9));
    }

    public static void pausePinPrompt(MainActivity activity, ChildCredentials credentials, EditText field, DialogInterface dialog, int which) {
        if (!pinOk(activity, credentials, field))
            return;
        // After the PIN comes a confirmation; its positive button is CredentialsDialogListener
        // kind 1, which goes on to choosePauseLengthAction.
        confirm(activity, "Wstrzymać ochronę?", "Przez wybrany czas Tako nie będzie sprawdzać stron.", "Wybierz czas",
                new CredentialsDialogListener(activity, credentials, 1));
    }

    public static void unpairWithPin(MainActivity activity, ChildCredentials credentials, EditText field, DialogInterface dialog, int which) {
        if (!pinOk(activity, credentials, field))
            return;
        // Kind 0 takes the confirmed choice to confirmUnpairAction.
        confirm(activity, "Odłączyć ten telefon?", "Ochrona zostanie wyłączona, a telefon zniknie z konta rodzica.", "Odłącz",
                new CredentialsDialogListener(activity, credentials, 0));
    }

    // Shows or hides the detail line of today's card.
    public static void childScreenClick(TextView textView, MainActivity activity, View view) {
        textView.setVisibility(textView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    // The home's main button: protection on when it is off, else sync now.
    public static void onPrimaryActionClick(MainActivity activity, View view) {
        // The clicked view goes along as well, so refreshButtonRetry can disable it while the sync
        // runs.
        if (!PopPornVpnService.isRunning)
            turnProtectionOn(activity);
        else
            refreshButtonRetry(activity, 0, view);
    }

    public static void refreshButtonAction(MainActivity activity, View view) {
        // With neither credentials nor a parent token, a press does nothing.
        if (PolicyHelper.loadDeviceCredentials(activity) != null)
            renderChildScreenNow(activity);
        else if (SecurePrefs.getString(activity, "parent_token") != null)
            new ActivityActionSupplier(activity, 13).get();
    }

    // Tako says one of the age group's greetings.
    public static void childHeaderClick(MainActivity activity, View view) {
        List greetings = new TakoPhrases(activity.homeGroup).greetings();
        // Any greeting may come up, the one just shown included.
        say(activity, (String) greetings.get(new Random().nextInt(greetings.size())));
    }

    public static void onHtBackPressed(MainActivity activity, View view) {
        if (activity.backStep != null)
            activity.backStep.get();
        else
            activity.finish();
    }

    public static void confirmUnpairAction(MainActivity activity, ChildCredentials credentials, DialogInterface dialog, int which) {
        worker.execute(new ActivityTask(credentials.deviceId, activity));
    }

    // The LockDuration list; the chosen one ends in pauseProtectionNow (off the UI thread).
    public static void choosePauseLengthAction(MainActivity activity, ChildCredentials credentials, DialogInterface dialog, int which) {
        // The dialog click runs on the UI thread, so the server call is handed to the worker.
        // until is null for a pause with no end.
        Transform onChosen = until -> {
            worker.execute(new ThreeArgumentTask(activity, credentials, until, 0));
            return UnitValue.UNIT;
        };
        new FontLoader(1, new AlertDialog.Builder(activity).setTitle("Na jak długo?")
                .setItems(new String[]{"1 godzina", "Do końca dnia", "Bez końca"},
                        new DialogClickListener(activity, onChosen, LockDuration.values(), 2)).create()).get();
    }

    // On a worker thread: stop the VPN on purpose, unpair on the server, forget the credentials.
    public static void unpairDeviceNow(String deviceId, MainActivity activity) {
        ChildCredentials credentials = PolicyHelper.loadDeviceCredentials(activity);
        // Unpairs only if this phone still holds the device id that the dialog was opened for.
        if (credentials == null || !credentials.deviceId.equals(deviceId))
            return;
        // The flag is set before the stop request goes out.
        PopPornVpnService.manualStopRequested = true;
        activity.startService(new Intent(activity, PopPornVpnService.class).setAction(PopPornVpnService.ACTION_STOP));
        Pair answer = ApiClient.request(activity, "POST", "/api/v1/device/unpair", new JSONObject(), credentials.deviceToken);
        if (!wentThrough(answer)) {
            // When the server refuses, protection starts again and the phone stays paired.
            startProtection(activity);
            activity.runOnUiThread(() -> toast(activity, "Nie udało się odłączyć telefonu. Sprawdź internet."));
            onUi(activity, new MainActivityTask(activity, credentials, 1));
            return;
        }
        // The credentials are cleared only after the server has agreed.
        for (String key : CREDENTIAL_KEYS)
            SecurePrefs.putString(activity, key, null);
        PopPornVpnService.policy = null;
        onUi(activity, new ActivityActionSupplier(activity, 7));
    }

    public static void htCardRowAction(ValueProvider provider, View view) {
        // This and the next four handlers work alike: each calls the provider's get and ignores
        // the clicked view.
        provider.get();
    }

    public static void dispatchClick(ValueProvider provider, View view) {
        provider.get();
    }

    public static void roundActionClick(ValueProvider provider, View view) {
        provider.get();
    }

    public static void onChoiceRowClick(ValueProvider provider, View view) {
        provider.get();
    }

    public static void runLinkAction(ValueProvider provider, View view) {
        provider.get();
    }

    // After a sync: the home again when the child's age group or name changed.
    public static void refreshHomeIfChildChanged(MainActivity activity, Pair ageAndLabel) {
        // String.valueOf makes a null label "null", so a missing label still compares.
        if (homeShown(activity) && (ScreenTimeStore.ageGroupOf((Integer) ageAndLabel.first) != activity.homeGroup
                || !String.valueOf(ageAndLabel.second).equals(activity.homeLabel)))
            new ActivityActionSupplier(activity, 1).get();
    }

    // Sync attempt number value (0 first, then up to 3 retries).
    public static void refreshButtonRetry(MainActivity activity, int attempt, View view) {
        ChildCredentials credentials = PolicyHelper.loadDeviceCredentials(activity);
        if (credentials == null)
            return;
        // A single field per activity, so two syncs running at once share one retry count.
        activity.syncAttempt = attempt;
        if (view != null)
            view.setEnabled(false);
        // ThreeArgumentTask kind 2 runs refreshButtonClick on the worker with these credentials
        // and this view.
        worker.execute(new ThreeArgumentTask(activity, credentials, view, 2));
    }

    public static void pauseLengthChosen(MainActivity activity, Transform onChosen, LockDuration[] durations, DialogInterface dialog, int which) {
        Calendar now = ScreenTimeStore.currentCalendar(activity);
        String until = null;
        // ONE_HOUR gives now plus 3600000 ms as an ISO instant.
        if (durations[which] == LockDuration.ONE_HOUR) {
            until = Instant.ofEpochMilli(now.getTimeInMillis() + 3600000L).toString();
        } else if (durations[which] == LockDuration.END_OF_DAY) {
            // END_OF_DAY is the next midnight in the zone of the calendar from
            // ScreenTimeStore.currentCalendar; adding a day rolls over month and year ends. At
            // 21:40 it gives 00:00 of the next day.
            now.add(Calendar.DAY_OF_MONTH, 1);
            now.set(Calendar.HOUR_OF_DAY, 0);
            now.set(Calendar.MINUTE, 0);
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);
            until = Instant.ofEpochMilli(now.getTimeInMillis()).toString();
        }
        // Any other duration leaves until null, which means the pause has no end.
        onChosen.apply(until);
    }

    // On a worker thread: the pause on the server, then in the policy the filter uses (the server's answer).
    public static void pauseProtectionNow(MainActivity activity, String untilIso, ChildCredentials credentials) {
        JSONObject body = new JSONObject();
        try {
            // JSONObject.NULL sends an explicit null, so the server receives a pause with no end.
            body.put("until", untilIso != null ? untilIso : JSONObject.NULL);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        Pair answer = ApiClient.request(activity, "POST", "/api/v1/device/pause", body, credentials.deviceToken);
        JSONObject policy = answer.second != null ? ((JSONObject) answer.second).optJSONObject("policy") : null;
        if (!wentThrough(answer) || policy == null) {
            activity.runOnUiThread(() -> toast(activity, "Nie udało się wstrzymać ochrony. Sprawdź internet."));
            return;
        }
        // The policy from the server's answer replaces the one the filter reads.
        PopPornVpnService.policy = policy;
        activity.runOnUiThread(() -> toast(activity, "Ochrona wstrzymana."));
        onUi(activity, new MainActivityTask(activity, credentials, 2));
    }

    // On a worker thread: GET /api/v1/device/policy; a failure is retried a few times.
    public static void refreshButtonClick(MainActivity activity, ChildCredentials credentials, View view) {
        Pair answer = ApiClient.request(activity, "GET", "/api/v1/device/policy", null, credentials.deviceToken);
        JSONObject json = (JSONObject) answer.second;
        Transform done = new ValueTransformer(activity, 0);
        // Only exactly 200 counts here, not every 2xx status.
        if (status(answer) == 200 && json != null) {
            JSONObject policy = json.optJSONObject("policy");
            // An invalid or missing policy is not adopted, but the age and the finish callback
            // still go through.
            if (policy != null && DnsFilter.isSchemaValid(policy))
                PopPornVpnService.policy = policy;
            // isNull is also true when the key is missing, so a missing or null age clears the
            // stored child_age.
            Integer age = json.isNull("childAge") ? null : json.optInt("childAge");
            SecurePrefs.putString(activity, "child_age", age != null ? age.toString() : null);
            activity.runOnUiThread(new VpnRestartTask(activity, new Pair(age, credentials.childLabel), 0));
            activity.runOnUiThread(() -> done.apply(Boolean.TRUE));
        } else if (activity.syncAttempt < 3) {
            // Attempts 0 to 3 give at most four requests, 2 s apart. A failure at attempt 2
            // schedules attempt 3, and a failure at attempt 3 reports FALSE.
            activity.screenTimeHandler.postDelayed(new IndexedActivityTask(activity, activity.syncAttempt + 1, view, 2), 2000L);
        } else {
            activity.runOnUiThread(() -> done.apply(Boolean.FALSE));
        }
    }

    // ===== Child mode: academy, badges, help, requests, check-in, missions, praise, location =====

    // The lesson on show (showLesson renders it), the Tako of the child screen on show, the site
    // typed for an unblock request, and Tako's voice (speak) for the youngest children.
    public HtLesson openLesson;
    /**
     * childPage replaces this on every child page, so late results always go to the Tako of the
     * page on show.
     */
    public BubbleView screenTako;
    /**
     * Set on the UI thread before the worker that sends the unblock request reads it.
     */
    public String requestSite = "";
    public TextToSpeech tts;
    public boolean ttsReady;
    public String ttsPending;
    // Context for location requests, which the VPN service makes without an activity.
    public static volatile Context locationContext;
    // Location callbacks run on this executor, made on first use.
    public static final SafeLazy locationExecutor = new SafeLazy(new MainActivityProvider());
    public static final long LOCATION_TIMEOUT_MS = 20000;
    // postChildRequest's kinds, by index.
    public static final String[] REQUEST_KINDS = {"more_time", "unblock", "help"};
    /**
     * The mission's text itself is what is sent to the server.
     */
    public static final String[] MISSIONS = {
            "Pobaw się na dworze przez pół godziny",
            "Narysuj coś dla kogoś z rodziny",
            "Przeczytaj kilka stron książki"
    };
    static final int SKY = -13655124, SUN = -1531075, ROSE = -2073259, LEAF = -13722021, ASH = -5195580;

    // The praise popup of PopPornVpnService (extra praise_id): over the lock screen, acked. Also
    // keeps the application context for location requests. True when the praise was shown.
    public static boolean showPraiseFromIntent(MainActivity activity) {
        // Set on every start, before the praise check, so requestFreshLocation has a context even
        // when called without the activity.
        locationContext = activity.getApplicationContext();
        String praiseId = activity.getIntent().getStringExtra("praise_id");
        // With no praise id, or on a phone that is not paired, the normal start follows.
        if (praiseId == null || PolicyHelper.loadDeviceCredentials(activity) == null)
            return false;
        if (Build.VERSION.SDK_INT >= 27) {
            ActivityWindowFlags.showOverLockScreen(activity);
            ActivityWindowFlags.wakeScreen(activity);
        }
        LinearLayout column = childPage(activity, backHome(activity), "Pochwała od rodzica", TakoMood.PRZYTUL,
                "Masz wiadomość od rodzica!", 9);
        TextView message = bodyText(activity, "Wczytuję…");
        column.addView(message);
        column.addView(activity.ui.createButton("Dziękuję!", LEAF, null, backHome(activity)));
        Transform show = json -> {
            JSONArray items = json == null ? null : ((JSONObject) json).optJSONArray("praise");
            // The failure text is set first and replaced only when an item with this id is found,
            // so a null body or a missing id both leave it.
            message.setText("Nie udało się wczytać pochwały. Sprawdź internet.");
            for (int i = 0; items != null && i < items.length(); i++)
                if (praiseId.equals(items.optJSONObject(i).optString("id")))
                    message.setText(praiseText(items.optJSONObject(i)));
            return UnitValue.UNIT;
        };
        ChildCredentials credentials = PolicyHelper.loadDeviceCredentials(activity);
        // Kind 4 runs fetchPraise on the worker, which calls show on the UI thread.
        worker.execute(new ThreeArgumentTask(activity, credentials, show, 4));
        // VpnRestarter.isPraiseAcked reads these, so the popup is not shown again.
        SharedPreferences prefs = activity.getSharedPreferences("popporn_praise_prefs", MODE_PRIVATE);
        // Copied because the set returned by getStringSet must not be changed in place.
        Set<String> acked = new HashSet<>(prefs.getStringSet("acked_praise_ids", Collections.emptySet()));
        acked.add(praiseId);
        prefs.edit().putString("acked_praise_id", praiseId).putStringSet("acked_praise_ids", acked).apply();
        // The ack's result is not checked.
        worker.execute(() -> deviceCall(activity, "POST", "/api/v1/device/praise/" + praiseId + "/ack"));
        return true;
    }

    // A child screen of this section: Tako saying `say` (spoken for the youngest through the
    // FunctionReference speechId), then the title. Returns the screen's column.
    static LinearLayout childPage(MainActivity activity, ValueProvider back, String title, TakoMood mood, String say, int speechId) {
        LinearLayout column = activity.newScreen(back);
        // Each child page replaces screenTako with a new bubble.
        activity.screenTako = new BubbleView(activity, activity.ui, ageGroup(activity), mood, 130, say,
                new FunctionReference(1, activity, MainActivity.class, "speak", "speak(Ljava/lang/String;)V", speechId), null);
        column.addView(activity.screenTako);
        column.addView(ScreenScale.createText(activity.ui, title, 26f, 950, 0, 24));
        return column;
    }

    static TextView bodyText(MainActivity activity, String text) {
        return activity.ui.createTextView(text, 16f, 600, TEXT, Gravity.START);
    }

    static ValueProvider backHome(MainActivity activity) {
        return new ActivityActionSupplier(activity, 5);
    }


    // A device call with the stored device token; fields are name, value pairs of the body.
    static Pair deviceCall(Context context, String method, String path, Object... fields) {
        ChildCredentials credentials = PolicyHelper.loadDeviceCredentials(context);
        // A call with no fields has a null body, so ApiClient writes nothing and sends no
        // Content-Type.
        JSONObject body = fields.length == 0 ? null : new JSONObject();
        try {
            // fields alternate name and value, so ("id", "x") gives {"id":"x"}; an odd count
            // throws ArrayIndexOutOfBoundsException. The phone must be paired, since the
            // credentials are used unchecked.
            for (int i = 0; i < fields.length; i += 2)
                body.put((String) fields[i], fields[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return ApiClient.request(context, method, path, body, credentials.deviceToken);
    }

    static boolean wentThrough(Pair answer) {
        // 200 to 299 count; status 0 (no connection) and every error status do not.
        return status(answer) / 100 == 2;
    }

    // Off the UI thread: GET path, then onResult(body, or null when it failed) on the UI thread.
    static void deviceGet(MainActivity activity, String path, String token, Transform onResult) {
        Pair answer = ApiClient.request(activity, "GET", path, null, token);
        // Any status outside 2xx hands null to onResult, even if the server sent a JSON body.
        JSONObject body = wentThrough(answer) ? (JSONObject) answer.second : null;
        activity.runOnUiThread(() -> onResult.apply(body));
    }

    static String praiseText(JSONObject praise) {
        return praise.optString("label") + "\n" + praise.optString("message");
    }

    public static Object showBadges(MainActivity activity) {
        AgeGroup group = ageGroup(activity);
        LinearLayout column = childPage(activity, backHome(activity), "Odznaki", TakoMood.RADOSC,
                new TakoPhrases(group).pick("Zobacz swoje odznaki!", "Twoje odznaki z Akademii.", "Twoje odznaki. Zbieraj dalej."), 4);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.addView(bodyText(activity, "Wczytuję…"));
        column.addView(list);
        Transform render = new RoutedAction(new Pair(list, group), activity, 1);
        // The token is read on the UI thread before the worker starts, so the phone must be paired
        // at this point.
        String token = PolicyHelper.loadDeviceCredentials(activity).deviceToken;
        worker.execute(() -> deviceGet(activity, "/api/v1/device/badges", token, render));
        return UnitValue.UNIT;
    }

    public static Object showAcademy(MainActivity activity) {
        AgeGroup group = ageGroup(activity);
        LinearLayout column = childPage(activity, backHome(activity), "Akademia Tako", TakoMood.NAUKA,
                new TakoPhrases(group).pick("Pouczymy się razem?", "Wybierz misję w Akademii!", "Wybierz temat. Krótko i konkretnie."), 2);
        // Every catalog entry is cast to HtLesson, and each one gets a card that opens it.
        for (Object item : LessonCatalog.scenarios) {
            HtLesson lesson = (HtLesson) item;
            LinearLayout card = ScreenScale.createDefaultCard(activity.ui);
            card.addView(ScreenScale.createText(activity.ui, lesson.title, 18f, 850, 0, 24));
            card.setClickable(true);
            card.setOnClickListener(new ViewClickListener(activity, lesson));
            column.addView(card);
        }
        column.addView(activity.ui.createButton("Moje odznaki", SUN, null, new ActivityActionSupplier(activity, 0)));
        return UnitValue.UNIT;
    }

    // The lesson in `lesson`: Tako says the rule line, then the story, the question and the options.
    public static Object showLesson(MainActivity activity) {
        // childAcademy sets openLesson just before this runs.
        HtLesson lesson = activity.openLesson;
        AgeGroup group = ageGroup(activity);
        LinearLayout column = childPage(activity, new ActivityActionSupplier(activity, 10), lesson.title,
                TakoMood.NAUKA, lesson.rule.lineFor(group), 3);
        LinearLayout story = ScreenScale.createDefaultCard(activity.ui);
        story.addView(bodyText(activity, lesson.story));
        column.addView(story);
        LinearLayout quiz = ScreenScale.createDefaultCard(activity.ui);
        quiz.addView(ScreenScale.createText(activity.ui, lesson.question, 17f, 850, 0, 24));
        for (Object item : lesson.options) {
            QuizOption option = (QuizOption) item;
            TextView choice = bodyText(activity, option.label);
            choice.setBackground(activity.ui.createRoundedDrawable(-1, 18, SKY, 2));
            choice.setPadding(activity.ui.dp(14), activity.ui.dp(12), activity.ui.dp(14), activity.ui.dp(12));
            // The lambda becomes the ValueProvider; kind 5 reaches onChoiceRowClick, which calls
            // it.
            choice.setOnClickListener(new ProviderClickListener(() -> chooseOption(activity, lesson, option, quiz), 5));
            quiz.addView(choice, activity.ui.marginParams(10, 0));
        }
        column.addView(quiz);
        ChildCredentials credentials = PolicyHelper.loadDeviceCredentials(activity);
        column.addView(activity.ui.createButton("Pomoc", ROSE, null, new MainActivityTask(activity, credentials, 4)));
        return UnitValue.UNIT;
    }

    // A wrong choice shows its feedback and records nothing; a right one records the lesson.
    static Object chooseOption(MainActivity activity, HtLesson lesson, QuizOption option, LinearLayout quiz) {
        // The feedback line depends on the child's age group.
        String feedback = option.feedback.lineFor(ageGroup(activity));
        if (!option.correct) {
            activity.screenTako.showText(feedback, true);
            // A wrong answer replaces the options with the feedback and a retry button; nothing is
            // sent to the server.
            quiz.removeAllViews();
            quiz.addView(bodyText(activity, feedback));
            quiz.addView(activity.ui.createButton("Spróbuj jeszcze raz", SKY, null, new ActivityActionSupplier(activity, 11)));
            return UnitValue.UNIT;
        }
        ValueProvider academy = new ActivityActionSupplier(activity, 10);
        // A right answer moves to a new page first, then records the lesson on the worker and
        // updates the status line.
        LinearLayout column = childPage(activity, academy, "Lekcja zaliczona!", TakoMood.RADOSC, feedback, 10);
        TextView status = bodyText(activity, "Zapisuję…");
        column.addView(status);
        column.addView(activity.ui.createButton("Wróć do Akademii", SKY, null, academy));
        column.addView(activity.ui.createButton("Moje odznaki", SUN, null, new ActivityActionSupplier(activity, 0)));
        worker.execute(() -> {
            boolean ok = wentThrough(deviceCall(activity, "POST", "/api/v1/device/lessons", "id", lesson.id));
            activity.runOnUiThread(() -> status.setText(ok ? "Zapisane w Twoich odznakach." : "Nie udało się zapisać. Sprawdź internet."));
        });
        return UnitValue.UNIT;
    }

    public static Object childHelpAction(MainActivity activity, ChildCredentials credentials) {
        // Every call starts with a new holder.
        return childHelpRender(activity, new ValueHolder(), new TakoPhrases(ageGroup(activity)), credentials);
    }

    // The help screen; holder keeps its Tako, and its sub-screens come back here.
    public static Object childHelpRender(MainActivity activity, ValueHolder bubble, TakoPhrases phrases, ChildCredentials credentials) {
        LinearLayout column = childPage(activity, backHome(activity), "Pomoc", TakoMood.OCHRONA,
                phrases.pick("Coś się stało? Jestem przy Tobie.", "Coś nie tak? Razem to ogarniemy.", "Coś nie gra? Masz tu wsparcie."), 5);
        // Filled after childPage has made this screen's Tako, so the back provider built next sees
        // the right bubble.
        bubble.value = activity.screenTako;
        ValueProvider back = new ActivitySupplier(activity, bubble, phrases, credentials, 1);
        column.addView(activity.ui.createButton("Zawołaj rodzica", ROSE, null, () -> {
            // The three-argument constructor gives kind 0, so postChildRequest runs with index 2,
            // the "help" kind.
            worker.execute(new IndexedActivityTask(activity, new ValueTransformer(activity, 1), 2));
            return UnitValue.UNIT;
        }));
        // Each sub-screen gets back, which rebuilds this help screen.
        column.addView(activity.ui.createButton("Jestem bezpieczny/a", LEAF, null, () -> checkinScreen(activity, phrases, back)));
        column.addView(activity.ui.createButton("Poproś rodzica", SKY, null, () -> requestsScreen(activity, phrases, back)));
        column.addView(activity.ui.createButton("Misje offline", SUN, null, () -> missionsScreen(activity, phrases, back)));
        column.addView(activity.ui.createButton("Pochwały", SUN, null, () -> praiseScreen(activity, credentials, back)));
        helpTip(activity, column, "Ktoś mnie straszy albo obraża", "Nie odpisuj. Zrób zrzut ekranu, zablokuj tę osobę i pokaż to rodzicowi.");
        helpTip(activity, column, "Ktoś chce zdjęć albo sekretu", "Nic nie wysyłaj. Powiedz rodzicowi - to nie Twoja wina.");
        phoneLink(activity, column, "116 111 - Telefon Zaufania dla Dzieci i Młodzieży", "116111");
        phoneLink(activity, column, "112 - numer alarmowy", "112");
        return UnitValue.UNIT;
    }

    static void helpTip(MainActivity activity, LinearLayout column, String title, String tip) {
        LinearLayout card = ScreenScale.createDefaultCard(activity.ui);
        card.addView(ScreenScale.createText(activity.ui, title, 17f, 850, 0, 24));
        TextView detail = bodyText(activity, tip);
        // The detail must stay at child index 1, because onChildHelpClick toggles getChildAt(1).
        detail.setVisibility(View.GONE);
        card.addView(detail);
        card.setOnClickListener(new ViewClickListener(activity, 2, card));
        column.addView(card);
    }

    static void phoneLink(MainActivity activity, LinearLayout column, String label, String number) {
        TextView link = activity.ui.createTextView(label, 17f, 850, SKY, Gravity.START);
        link.setPadding(0, activity.ui.dp(10), 0, activity.ui.dp(10));
        link.setOnClickListener(new ProviderClickListener(() -> {
            // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
            activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
            return UnitValue.UNIT;
        }, 6));
        column.addView(link);
    }

    static Object checkinScreen(MainActivity activity, TakoPhrases phrases, ValueProvider back) {
        LinearLayout column = childPage(activity, back, "Jestem bezpieczny/a", TakoMood.OCHRONA,
                phrases.pick("Powiem rodzicowi, że wszystko dobrze.", "Dam znać rodzicowi, że jesteś bezpieczny/a i gdzie.", "Wyślę rodzicowi, że jest OK i gdzie jesteś."), 11);
        column.addView(activity.ui.createButton("Wyślij rodzicowi", LEAF, null, () -> {
            // Attempt 0; retries go up from here.
            sendSafeCheckinAction(activity, 0, phrases);
            return UnitValue.UNIT;
        }));
        return UnitValue.UNIT;
    }

    static Object requestsScreen(MainActivity activity, TakoPhrases phrases, ValueProvider back) {
        LinearLayout column = childPage(activity, back, "Prośba do rodzica", TakoMood.ZAGADKA,
                phrases.pick("O co poprosimy?", "Poproś o więcej czasu albo o stronę.", "Więcej czasu albo strona? Napisz."), 6);
        // postChildRequest hands this the Boolean sent result.
        Transform result = ok -> {
            activity.screenTako.showText((Boolean) ok ? "Wysłane! Rodzic zdecyduje." : "Nie udało się wysłać. Spróbuj jeszcze raz.", true);
            return UnitValue.UNIT;
        };
        column.addView(activity.ui.createButton("Więcej czasu", SKY, null, () -> {
            // Index 0 is more_time, sent with empty text.
            worker.execute(new IndexedActivityTask(activity, result, 0));
            return UnitValue.UNIT;
        }));
        EditText site = new EditText(activity);
        site.setHint("Adres strony, np. szkola.pl");
        site.setSingleLine();
        column.addView(site);
        column.addView(activity.ui.createButton("Odblokuj stronę", SUN, null, () -> {
            String address = site.getText().toString().trim();
            if (address.isEmpty()) {
                activity.screenTako.showText("Najpierw wpisz adres strony.", true);
                return UnitValue.UNIT;
            }
            // Stored before the worker starts, because postChildRequest reads it there for index
            // 1.
            activity.requestSite = address;
            worker.execute(new IndexedActivityTask(activity, result, 1));
            return UnitValue.UNIT;
        }));
        return UnitValue.UNIT;
    }

    static Object missionsScreen(MainActivity activity, TakoPhrases phrases, ValueProvider back) {
        LinearLayout column = childPage(activity, back, "Misje offline", TakoMood.ZABAWA,
                phrases.pick("Pobawimy się bez telefonu?", "Misja bez ekranu! Dasz radę?", "Misja offline. Telefon odpoczywa."), 7);
        for (int i = 0; i < MISSIONS.length; i++) {
            // A copy of the loop index for the lambdas.
            int mission = i;
            LinearLayout card = ScreenScale.createDefaultCard(activity.ui);
            card.addView(bodyText(activity, MISSIONS[i]));
            ValueProvider after = () -> {
                // Index 1 is the "Zrobione!" button (the mission text is at 0), so a reported
                // mission swaps the button for the done text and cannot be reported twice.
                card.removeViewAt(1);
                card.addView(bodyText(activity, "Misja zaliczona!"));
                return UnitValue.UNIT;
            };
            card.addView(activity.ui.createButton("Zrobione!", LEAF, null, () -> {
                worker.execute(new ActivityCallRunnable(mission, activity, phrases, after));
                return UnitValue.UNIT;
            }));
            column.addView(card);
        }
        return UnitValue.UNIT;
    }

    static Object praiseScreen(MainActivity activity, ChildCredentials credentials, ValueProvider back) {
        LinearLayout column = childPage(activity, back, "Pochwały", TakoMood.RADOSC, "Zobacz, za co chwali Cię rodzic!", 8);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.addView(bodyText(activity, "Wczytuję…"));
        column.addView(list);
        Transform render = json -> {
            list.removeAllViews();
            JSONArray items = json == null ? null : ((JSONObject) json).optJSONArray("praise");
            // A null list means loading failed; an empty one means there is no praise yet.
            if (items == null || items.length() == 0)
                list.addView(bodyText(activity, items == null ? "Nie udało się wczytać pochwał." : "Jeszcze nie ma pochwał."));
            for (int i = 0; items != null && i < items.length(); i++) {
                LinearLayout card = ScreenScale.createDefaultCard(activity.ui);
                card.addView(bodyText(activity, praiseText(items.optJSONObject(i))));
                list.addView(card);
            }
            return UnitValue.UNIT;
        };
        // Kind 4 is fetchPraise on the worker, which calls render on the UI thread.
        worker.execute(new ThreeArgumentTask(activity, credentials, render, 4));
        return UnitValue.UNIT;
    }

    // Pre-API 30 location request: the signal's cancel removes the listener.
    public static Object freshLocationAction(MainActivity activity, LocationManager manager, LocationConsumer consumer) {
        // Reached through TwoArgumentProvider's default kind from the cancel listener set below
        // API 30; that caller passes a null activity.
        manager.removeUpdates(consumer);
        return UnitValue.UNIT;
    }

    public static Object freshLocationCancel(CancellationSignal signal) {
        signal.cancel();
        return UnitValue.UNIT;
    }

    public static Object newLocationExecutor() {
        return Executors.newSingleThreadExecutor();
    }

    // Renders the badges from the server (pair: the list's container and the age group).
    public static Object childBadgesAction(Pair containerAndAge, MainActivity activity, JSONObject json) {
        LinearLayout list = (LinearLayout) containerAndAge.first;
        // The pair built in showBadges: the list first, the age group second.
        AgeGroup group = (AgeGroup) containerAndAge.second;
        list.removeAllViews();
        JSONArray items = json == null ? null : json.optJSONArray("badges");
        if (items == null)
            list.addView(bodyText(activity, "Nie udało się wczytać odznak. Sprawdź internet."));
        // Colours and moods repeat by position: the fifth badge (i = 4) takes colors[0] again.
        int[] colors = {SUN, SKY, LEAF, ROSE};
        TakoMood[] moods = TakoMood.values();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            Badge badge = new Badge(item.optString("id"), item.optString("title"),
                    moods[i % moods.length].drawableFor(group), colors[i % colors.length], item.optBoolean("earned"));
            LinearLayout row = ScreenScale.createDefaultCard(activity.ui);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // An unearned badge is grey and crossed.
            row.addView(activity.ui.createIconBadge(badge.icon, badge.earned ? badge.color : ASH, -1, 52, !badge.earned));
            TextView title = ScreenScale.createText(activity.ui, badge.title + "\n" + (badge.earned ? "Zdobyta!" : "Jeszcze do zdobycia"),
                    17f, badge.earned ? 850 : 600, badge.earned ? TEXT : ASH, 16);
            title.setPadding(activity.ui.dp(14), 0, 0, 0);
            row.addView(title, activity.ui.weightParams(0));
            list.addView(row);
        }
        return UnitValue.UNIT;
    }

    // Result of "Zawołaj rodzica".
    public static Object childHelp(MainActivity activity, Boolean sent) {
        activity.screenTako.showText(sent ? "Rodzic dostał wiadomość. Zaraz się odezwie!" : "Nie udało się wysłać. Zadzwoń do rodzica albo na 116 111.", true);
        return UnitValue.UNIT;
    }

    // Off the UI thread: reports the mission, then Tako says whether it went; `after` runs when it did.
    public static void sendOfflineMission(int missionIndex, MainActivity activity, TakoPhrases phrases, ValueProvider after) {
        // after runs only when the report went through, so a failure leaves the button in place
        // for another try.
        boolean ok = wentThrough(deviceCall(activity, "POST", "/api/v1/device/missions", "mission", MISSIONS[missionIndex]));
        activity.runOnUiThread(() -> {
            activity.screenTako.showText(ok ? phrases.pick("Brawo! Rodzic się ucieszy.", "Misja zaliczona! Rodzic już wie.", "Zaliczone. Rodzic dostał info.")
                    : "Nie udało się wysłać. Spróbuj jeszcze raz.", true);
            if (ok)
                after.get();
        });
    }

    public static void childAcademy(MainActivity activity, HtLesson lesson, View view) {
        activity.openLesson = lesson;
        showLesson(activity);
    }

    // Opens or closes a help tip.
    public static void onChildHelpClick(LinearLayout container, MainActivity activity, View view) {
        View detail = container.getChildAt(1);
        detail.setVisibility(detail.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    // Off the UI thread: sends the request of that kind, then onResult(sent) on the UI thread.
    public static void postChildRequest(MainActivity activity, Transform onResult, int kind) {
        // Only kind 1 sends requestSite as text; more_time and help send "".
        boolean ok = wentThrough(deviceCall(activity, "POST", "/api/v1/device/requests", "kind", REQUEST_KINDS[kind], "text", kind == 1 ? activity.requestSite : ""));
        activity.runOnUiThread(() -> onResult.apply(ok));
    }

    // A fresh location (none after the timeout), then the check-in; a failed send is retried twice.
    public static void sendSafeCheckinAction(MainActivity activity, int attempt, TakoPhrases phrases) {
        // Runs on the UI thread, whether from the button or from a retry posted to
        // screenTimeHandler.
        activity.screenTako.showText(phrases.pick("Szukam, gdzie jesteś…", "Sprawdzam, gdzie jesteś…", "Łapię lokalizację…"), true);
        Transform onLocation = found -> {
            worker.execute(() -> {
                Location location = (Location) found;
                // With no location the check-in goes without coordinates; otherwise latitude,
                // longitude and accuracy go in the body.
                boolean ok = wentThrough(location == null ? deviceCall(activity, "POST", "/api/v1/device/checkin")
                        : deviceCall(activity, "POST", "/api/v1/device/checkin", "lat", location.getLatitude(), "lng", location.getLongitude(), "accuracy", location.getAccuracy()));
                activity.runOnUiThread(() -> {
                    // A failed send at attempts 0 or 1 is retried after 5 s, so there are at most
                    // three sends, each asking for a fresh location.
                    if (!ok && attempt < 2)
                        activity.screenTimeHandler.postDelayed(new IndexedActivityTask(activity, attempt + 1, phrases, 1), 5000);
                    else
                        activity.screenTako.showText(ok ? "Wysłane! Rodzic wie, że jesteś bezpieczny/a." : "Nie udało się wysłać. Spróbuj za chwilę.", true);
                });
            });
            return UnitValue.UNIT;
        };
        // Kind 3 runs requestFreshLocation on the worker, with a new done flag and signal holder
        // for each attempt.
        worker.execute(new ThreeArgumentTask(new BooleanHolder(), new ValueHolder(), onLocation, 3));
    }

    // One current location, from any thread: onLocation gets it once, or null when there is none
    // or LOCATION_TIMEOUT_MS passed (the request is then cancelled). holder gets the signal.
    public static void requestFreshLocation(BooleanHolder done, ValueHolder signalHolder, Transform onLocation) {
        // Relies on locationContext having been set, which showPraiseFromIntent does in onCreate.
        LocationManager manager = (LocationManager) locationContext.getSystemService(Context.LOCATION_SERVICE);
        LocationConsumer consumer = new LocationConsumer(done, signalHolder, onLocation);
        CancellationSignal signal = new CancellationSignal();
        signalHolder.value = signal;
        // The network provider is used when it is enabled, GPS otherwise.
        String provider = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        try {
            if (Build.VERSION.SDK_INT >= 30) {
                // API 30 and later deliver the result through the single-thread executor made on
                // first use.
                manager.getCurrentLocation(provider, signal, (Executor) locationExecutor.getValue(), consumer);
            } else {
                // Below API 30 the request runs on the main looper, and cancelling the signal
                // removes the listener through freshLocationAction.
                signal.setOnCancelListener(() -> new TwoArgumentProvider(null, manager, consumer, 2).get());
                manager.requestSingleUpdate(provider, consumer, Looper.getMainLooper());
            }
        } catch (RuntimeException e) {
            // no location permission or no such provider
            onFreshLocation(done, signalHolder, onLocation, null);
            return;
        }
        // The timeout runs on the main looper. If nothing has arrived by then, onLocation gets
        // null, and the done flag stops a late fix from being delivered again.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!done.value) {
                new FontLoader(2, signal).get();
                onFreshLocation(done, signalHolder, onLocation, null);
            }
        }, LOCATION_TIMEOUT_MS);
    }

    // Off the UI thread: the praise list, then transform(body, or null) on the UI thread.
    public static void fetchPraise(MainActivity activity, ChildCredentials credentials, Transform onLoaded) {
        deviceGet(activity, "/api/v1/device/praise", credentials.deviceToken, onLoaded);
    }

    public static void onFreshLocation(BooleanHolder done, ValueHolder signal, Transform onLocation, Location location) {
        // The location callback and the timeout can run on different threads, so the flag is read
        // and set under the lock; calls that come through here run onLocation at most once per
        // flag.
        synchronized (done) {
            if (done.value)
                return;
            done.value = true;
        }
        // Called outside the lock, so a slow callback does not block the other thread.
        onLocation.apply(location);
    }

    // ===== Parent mode: login, children, pairing, controls, praise, requests, devices =====

    // Parent side: the last loaded children, the child on show, the login fields, the shown
    // screen's home list and status line, and what re-renders that screen after a change.
    private volatile JSONArray parentChildren = new JSONArray();
    private String parentChildId;
    private EditText parentEmail;
    private EditText parentPassword;
    private LinearLayout parentList;
    private TextView parentStatus;
    private ValueProvider parentRefresh;
    // When the server took the last request for a fresh location.
    private long parentLocateAt;
    private static final ThemePalette PARENT_PALETTE = new ThemePalette(TEXT, -10586480);
    /**
     * Positions match LockDuration ordinals, since the chosen index is turned into a LockDuration
     * or its ordinal.
     */
    private static final String[] PARENT_DURATIONS = {"Na godzinę", "Do końca dnia", "Do odwołania"};
    /**
     * Indexed by the position chosen in the "Ile minut dodać?" dialog.
     */
    private static final int[] PARENT_EXTRA_MINUTES = {15, 30, 60};

    // Loads the children off the UI thread into the home's list; a refused token leads to login.
    public static Object parentHomeRenderAction(MainActivity activity) {
        // The list is taken on the UI thread before the worker starts, so the rows go into the
        // list of the screen that asked, even after parentList changes.
        LinearLayout list = activity.parentList;
        worker.execute(() -> {
            int status = parentLoad(activity);
            if (status == 401) {
                SecurePrefs.putString(activity, "parent_token", null);
                activity.runOnUiThread(() -> new ActivityActionSupplier(activity, 14).get());
            } else if (status / 100 == 2)
                activity.runOnUiThread(new ThreeArgumentTask(activity, list, PARENT_PALETTE, 1));
            else
                parentSay(activity, parentFailure(status));
        });
        return UnitValue.UNIT;
    }

    // The parent home: the children list (then loaded), a new child's name, reload.
    public static Object parentHomeAction(MainActivity activity) {
        // The refresh provider is the same one the Odśwież button uses.
        LinearLayout column = parentScreen(activity, "Twoje dzieci", null, new ActivityActionSupplier(activity, 12));
        // Clearing the child id also ends any pairing poll, because pairingStepCheck stops once
        // the id no longer matches.
        activity.parentChildId = null;
        activity.parentList = new LinearLayout(activity);
        activity.parentList.setOrientation(LinearLayout.VERTICAL);
        activity.parentList.addView(parentText(activity, "Wczytywanie…", 16f, 650, PARENT_PALETTE.muted));
        column.addView(activity.parentList);
        LinearLayout card = parentCard(activity, column, "Nowe dziecko");
        EditText name = parentField(activity, "Imię dziecka", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, null);
        card.addView(name);
        card.addView(activity.ui.createButton("Dodaj dziecko", SKY, null, new EditTextAction(name, activity, 1)));
        column.addView(activity.ui.createButton("Odśwież", -14727561, null, new ActivityActionSupplier(activity, 12)));
        // Returns as soon as the load has started on the worker.
        return parentHomeRenderAction(activity);
    }

    public static Object showParentLogin(MainActivity activity) {
        LinearLayout column = parentScreen(activity, "Logowanie rodzica", new ActivityActionSupplier(activity, 7), null);
        LinearLayout card = parentCard(activity, column, "Konto rodzica");
        activity.parentEmail = parentField(activity, "E-mail", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, null);
        activity.parentPassword = parentField(activity, "Hasło", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, null);
        card.addView(activity.parentEmail);
        card.addView(activity.parentPassword);
        card.addView(activity.ui.createButton("Zaloguj", SKY, null, new ActivityActionSupplier(activity, 15)));
        return UnitValue.UNIT;
    }

    public static Object parentLogin(MainActivity activity) {
        String email = activity.parentEmail.getText().toString().trim();
        // The password is sent as typed and not trimmed; the e-mail is trimmed.
        String password = activity.parentPassword.getText().toString();
        if (email.isEmpty() || password.isEmpty()) {
            (email.isEmpty() ? activity.parentEmail : activity.parentPassword).setError("Uzupełnij to pole.");
            return UnitValue.UNIT;
        }
        activity.parentStatus.setText("Logowanie…");
        JSONObject body = parentPut(parentPut(new JSONObject(), "email", email), "password", password);
        worker.execute(() -> {
            Pair result = ApiClient.request(activity, "POST", "/api/v1/parent/login", body, null);
            // parentBody turns a missing body into an empty object, so a missing token reads as ""
            // and counts as a failed login.
            String token = parentBody(result).optString("token");
            if (wentThrough(result) && !token.isEmpty()) {
                SecurePrefs.putString(activity, "parent_token", token);
                activity.runOnUiThread(() -> new ActivityActionSupplier(activity, 13).get());
            } else
                parentSay(activity, status(result) == 0 ? parentFailure(0) : "Nieprawidłowy e-mail lub hasło.");
        });
        return UnitValue.UNIT;
    }

    public static Object sendPraise(String templateLabel, MainActivity activity) {
        for (Object item : TemplateCatalog.templates) {
            Template template = (Template) item;
            // Every template whose label matches is sent to the child on show, parentChildId.
            if (template.label.equals(templateLabel))
                parentSend(activity, "POST", "/api/v1/parent/children/" + activity.parentChildId + "/praise",
                        parentPut(parentPut(new JSONObject(), "label", template.label), "message", template.message),
                        () -> parentSay(activity, "Wysłano pochwałę: " + template.label));
        }
        return UnitValue.UNIT;
    }

    public static Object openParentChild(String childId, MainActivity activity) {
        // The screen is built first, which also sets parentChildId, and filled once the list has
        // loaded.
        LinearLayout box = parentChildScreen(activity, childId);
        worker.execute(() -> {
            int status = parentLoad(activity);
            activity.runOnUiThread(() -> {
                if (status / 100 == 2)
                    new ValueTransformer(activity, 2).apply(box);
                else
                    activity.parentStatus.setText(parentFailure(status));
            });
        });
        return UnitValue.UNIT;
    }

    // Add a child: its name.
    public static Object addChildEntered(EditText field, MainActivity activity) {
        String name = field.getText().toString().trim();
        if (name.isEmpty()) {
            field.setError("Wpisz imię dziecka.");
            return UnitValue.UNIT;
        }
        worker.execute(() -> {
            Pair result = parentCall(activity, "POST", "/api/v1/parent/children", parentPut(new JSONObject(), "name", name));
            // After a successful add the list is loaded again, and the status shown on failure
            // then comes from that load.
            int status = wentThrough(result) ? parentLoad(activity) : status(result);
            JSONObject added = parentBody(result).optJSONObject("child");
            // An answer with no child object looks up "", which finds no child and leads to the
            // failure message.
            int index = parentChildIndex(activity, added == null ? "" : added.optString("id"));
            if (index >= 0)
                activity.runOnUiThread(new IndexedActivityTask(activity, index, activity.parentChildren.optJSONObject(index), 3));
            else
                parentSay(activity, parentFailure(status));
        });
        return UnitValue.UNIT;
    }

    // Block a domain for the child on show.
    public static Object blockDomainEntered(EditText field, MainActivity activity) {
        String domain = field.getText().toString().trim().toLowerCase(Locale.ROOT);
        // Lower-cased first, so "Example.COM" passes as "example.com". "localhost", with no dot,
        // and "a.b", whose last label is only one letter, are refused.
        if (!domain.matches("([a-z0-9-]+\\.)+[a-z]{2,}")) {
            field.setError("Wpisz adres strony, np. example.com.");
            return UnitValue.UNIT;
        }
        // parentPolicy returns the policy object inside the loaded list, so the domain is in the
        // local copy before the PUT answers.
        JSONObject policy = parentPolicy(activity, activity.parentChildId);
        parentAddDomain(parentSection(policy, "web"), "blockedDomains", domain);
        parentSavePolicy(activity, activity.parentChildId, policy, activity.parentRefresh);
        return UnitValue.UNIT;
    }

    // The child's daily screen-time limit in minutes.
    public static Object saveDailyLimitEntered(EditText field, MainActivity activity) {
        String text = field.getText().toString().trim();
        // One to four digits, then 1 to 1440, the minutes in a day. "0", "abc" and "99999" are all
        // refused.
        int minutes = text.matches("\\d{1,4}") ? Integer.parseInt(text) : 0;
        if (minutes < 1 || minutes > 1440) {
            field.setError("Podaj liczbę minut od 1 do 1440.");
            return UnitValue.UNIT;
        }
        JSONObject policy = parentPolicy(activity, activity.parentChildId);
        parentPut(parentSection(policy, "limits"), "dailyMinutes", minutes);
        parentSavePolicy(activity, activity.parentChildId, policy, activity.parentRefresh);
        return UnitValue.UNIT;
    }

    // Add a device: the parent PIN for the tools on the child phone; starts pairing, shows the code.
    public static Object startPairingWithPin(EditText field, MainActivity activity) {
        String pin = field.getText().toString().trim();
        if (!pin.matches("\\d{4,8}")) {
            field.setError("PIN musi mieć od 4 do 8 cyfr.");
            return UnitValue.UNIT;
        }
        // Captured on the UI thread for the worker and the polling.
        String childId = activity.parentChildId;
        worker.execute(() -> {
            Pair result = parentCall(activity, "POST", "/api/v1/parent/pairing", parentPut(parentPut(new JSONObject(), "childId", childId), "pin", pin));
            // childId is added to the answer so pairingStepCheck can check it against the child on
            // show.
            JSONObject pairing = parentPut(parentBody(result), "childId", childId);
            String code = pairing.optString("code");
            if (!wentThrough(result) || code.isEmpty()) {
                parentSay(activity, parentFailure(status(result)));
                return;
            }
            parentSay(activity, "Kod parowania: " + code + "\nWpisz go na telefonie dziecka.");
            // IndexedJsonTask with this parameter order is kind 1: pairingStepCheck, step 0, 3 s
            // later.
            parentLater(new IndexedJsonTask(0, pairing, code, activity));
        });
        return UnitValue.UNIT;
    }

    // Approve a child's request: more time asks how many minutes first.
    public static Object approveChildRequest(String requestId, String childId, MainActivity activity, ValueHolder card) {
        JSONObject request = parentRequest(activity, childId, requestId);
        // parentRequest gives back just {id} for an unknown request, whose empty kind is approved
        // at once with 0 minutes.
        if ("more_time".equals(request.optString("kind")))
            new FontLoader(1, new AlertDialog.Builder(activity).setTitle("Ile minut dodać?")
                    .setItems(new String[]{"15 minut", "30 minut", "60 minut"}, new DialogClickListener(activity, childId, request, 1)).create()).get();
        else
            parentAnswer(activity, childId, request, true, 0, card);
        return UnitValue.UNIT;
    }

    // Deny a child's request.
    public static Object denyChildRequest(String requestId, String childId, MainActivity activity, ValueHolder card) {
        parentAnswer(activity, childId, parentRequest(activity, childId, requestId), false, 0, card);
        return UnitValue.UNIT;
    }

    public static Object openParentDevice(MainActivity activity, String deviceId, String childId) {
        // Back reopens the child; the refresh provider, kind 0, reopens this same device.
        LinearLayout column = parentScreen(activity, "Telefon dziecka", new ResultSupplier(activity, 1, childId),
                new ParentDeviceAction(activity, deviceId, childId, 0));
        worker.execute(() -> {
            int status = parentLoad(activity);
            activity.runOnUiThread(() -> {
                JSONObject child = parentChild(activity, childId);
                JSONObject device = parentDevice(child, deviceId);
                if (device != null)
                    parentDeviceScreen(activity, column, child, device);
                else
                    activity.parentStatus.setText(status / 100 == 2 ? "Ten telefon nie jest już sparowany." : parentFailure(status));
            });
        });
        return UnitValue.UNIT;
    }

    // Ask the device for a fresh location, then poll for it.
    public static Object locateDevice(MainActivity activity, String deviceId, String childId) {
        worker.execute(() -> {
            Pair result = parentCall(activity, "POST", "/api/v1/parent/devices/" + deviceId + "/locate", new JSONObject());
            // Recorded even when the call fails; polling starts only after a 2xx.
            activity.parentLocateAt = parentTime(parentBody(result).optString("requestedAt"));
            if (!wentThrough(result)) {
                parentSay(activity, parentFailure(status(result)));
                return;
            }
            parentSay(activity, "Szukam telefonu…");
            // Kind 4 runs pollDeviceLocation with attempt 0, 3 s later.
            parentLater(new IndexedActivityTask(activity, 0, deviceId, 4));
        });
        return UnitValue.UNIT;
    }

    // Lock now: choose how long.
    public static Object chooseLockLength(MainActivity activity, String childId, ValueHolder dialogHolder) {
        List durations = Arrays.asList(LockDuration.values());
        Dialog dialog = new AlertDialog.Builder(activity).setTitle("Zablokuj telefon")
                .setItems(PARENT_DURATIONS, new ListConfirmClickListener(durations, activity, childId, dialogHolder)).create();
        // The holder gets the dialog before it is shown.
        dialogHolder.value = dialog;
        new FontLoader(1, dialog).get();
        return UnitValue.UNIT;
    }

    // Pause protection: choose how long. The choice goes through pauseLengthChosen, which hands
    // onChosen the end it worked out for the child phone; the policy takes the chosen LockDuration.
    public static Object chooseParentPauseLength(MainActivity activity, String childId, JSONObject child) {
        // A one-element array, so the dialog listener can record the choice for onChosen. The
        // until that pauseLengthChosen works out is not used; applyPauseProtection works out its
        // own from the ordinal.
        int[] chosen = {0};
        Transform onChosen = until -> {
            new ActivityCallRunnable(activity, chosen[0], child, parentSection(child, "policy")).run();
            return UnitValue.UNIT;
        };
        DialogInterface.OnClickListener choose = new DialogClickListener(activity, onChosen, LockDuration.values(), 2);
        new FontLoader(1, new AlertDialog.Builder(activity).setTitle("Wstrzymaj ochronę").setItems(PARENT_DURATIONS, (dialog, which) -> {
            chosen[0] = which;
            choose.onClick(dialog, which);
        }).create()).get();
        return UnitValue.UNIT;
    }

    // The device rows of the child at index in the loaded list.
    public static Object renderDeviceRows(Integer index, MainActivity activity, LinearLayout container) {
        // index must point into the list as it is now; a reload that changes the order would show
        // another child.
        JSONObject child = activity.parentChildren.optJSONObject(index);
        JSONArray devices = child.optJSONArray("devices");
        if (devices == null || devices.length() == 0)
            container.addView(parentText(activity, "Brak sparowanego telefonu.", 15f, 650, PARENT_PALETTE.muted));
        for (int i = 0; devices != null && i < devices.length(); i++) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(0, activity.ui.dp(8), 0, activity.ui.dp(8));
            parentDeviceLines(activity, row, devices.optJSONObject(i), child.optJSONObject("policy"), PARENT_PALETTE);
            // This constructor is kind 0, which runs parentDeviceRowAction and opens the device
            // screen.
            IndexedJsonTask open = new IndexedJsonTask(activity, child.optString("id"), i, devices.optJSONObject(i));
            row.setOnClickListener(view -> open.run());
            container.addView(row);
        }
        return UnitValue.UNIT;
    }

    // Fills the child screen from the loaded list.
    public static Object parentChildRender(MainActivity activity, LinearLayout container) {
        // parentChildId was set by parentChildScreen before the load.
        int index = parentChildIndex(activity, activity.parentChildId);
        if (index < 0) {
            activity.parentStatus.setText("Nie znaleziono dziecka.");
            return UnitValue.UNIT;
        }
        JSONObject child = activity.parentChildren.optJSONObject(index);
        // parentSection adds an empty policy when it is missing, so policy is never null below.
        JSONObject policy = parentSection(child, "policy");
        String childId = child.optString("id");
        container.addView(parentText(activity, child.optString("name"), 24f, 950, PARENT_PALETTE.title));

        LinearLayout devices = parentCard(activity, container, "Telefony");
        new RoutedAction(index, activity, 0).apply(devices);
        EditText pin = parentField(activity, "PIN rodzica do telefonu dziecka (4–8 cyfr)",
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, null);
        devices.addView(pin);
        devices.addView(activity.ui.createButton("Dodaj telefon", -14727561, null, new EditTextAction(pin, activity)));

        LinearLayout rules = parentCard(activity, container, "Zasady");
        int limit = parentSection(policy, "limits").optInt("dailyMinutes");
        // The current limit is filled in only when it is above 0.
        EditText minutes = parentField(activity, "Dzienny limit (minuty)", InputType.TYPE_CLASS_NUMBER, limit > 0 ? String.valueOf(limit) : null);
        rules.addView(minutes);
        rules.addView(activity.ui.createButton("Zapisz limit", SKY, null, new EditTextAction(minutes, activity, 3)));
        EditText domain = parentField(activity, "Strona do zablokowania, np. example.com",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, null);
        rules.addView(domain);
        rules.addView(activity.ui.createButton("Zablokuj stronę", ROSE, null, new EditTextAction(domain, activity, 2)));
        // Kind 1 runs chooseParentPauseLength with this child's id and object.
        rules.addView(activity.ui.createButton("Wstrzymaj ochronę", SUN, null, new TwoArgumentProvider(activity, childId, child, 1)));
        TextView sees = parentText(activity, parentChildSees(policy), 15f, 650, PARENT_PALETTE.muted);
        sees.setVisibility(View.GONE);
        TextView toggle = parentText(activity, "Co widzi dziecko ▾", 16f, 850, -14727561);
        toggle.setPadding(0, activity.ui.dp(10), 0, activity.ui.dp(6));
        toggle.setOnClickListener(new ClickDispatcher(sees, 0));
        rules.addView(toggle);
        rules.addView(sees);

        LinearLayout praise = parentCard(activity, container, "Pochwała");
        for (Object item : TemplateCatalog.templates) {
            Template template = (Template) item;
            praise.addView(parentText(activity, template.message, 15f, 650, PARENT_PALETTE.muted));
            praise.addView(activity.ui.createButton(template.label, SKY, null, new ResultSupplier(activity, 0, template.label)));
        }

        JSONArray requests = child.optJSONArray("requests");
        LinearLayout asks = parentCard(activity, container, "Prośby dziecka");
        if (requests == null || requests.length() == 0)
            asks.addView(parentText(activity, "Brak próśb.", 15f, 650, PARENT_PALETTE.muted));
        for (int i = 0; requests != null && i < requests.length(); i++) {
            JSONObject request = requests.optJSONObject(i);
            // Holds the request's row, so parentAnswer can remove it once the answer is sent.
            ValueHolder card = new ValueHolder();
            LinearLayout item = new LinearLayout(activity);
            item.setOrientation(LinearLayout.VERTICAL);
            card.value = item;
            item.addView(parentText(activity, parentRequestText(request), 16f, 750, PARENT_PALETTE.title));
            String requestId = request.optString("id");
            item.addView(ScreenScale.createRow(activity.ui,
                    activity.ui.createButton("Zgoda", SKY, null, new ActivityAction(requestId, childId, activity, card, 0)),
                    activity.ui.createButton("Odmowa", ROSE, null, new ActivityAction(requestId, childId, activity, card, 1)), null, 8));
            asks.addView(item);
        }
        return UnitValue.UNIT;
    }

    // Pause protection for the chosen LockDuration: policy protection.paused.
    public static void applyPauseProtection(MainActivity activity, int durationOrdinal, JSONObject child, JSONObject policy) {
        // Sets protection.paused to {active: true, until}; ONE_HOUR gives now plus an hour as an
        // ISO instant.
        parentPut(parentSection(policy, "protection"), "paused", parentUntil(true, durationOrdinal));
        parentSavePolicy(activity, child.optString("id"), policy, activity.parentRefresh);
    }

    public static void parentChildRowAction(String childId, MainActivity activity) {
        openParentChild(childId, activity);
    }

    public static void parentDeviceRowAction(int index, JSONObject device, String childId, MainActivity activity) {
        openParentDevice(activity, device.optString("id"), childId);
    }

    // Polls, bounded, until the child phone has used the pairing code; then shows the child again.
    public static void pairingStepCheck(int step, JSONObject pairing, String code, MainActivity activity) {
        String childId = pairing.optString("childId");
        // Polling stops once the activity is gone or the parent has moved to another child or to
        // the home.
        if (activity.isDestroyed() || !childId.equals(activity.parentChildId))
            return;
        worker.execute(() -> {
            Pair result = parentCall(activity, "GET", "/api/v1/parent/pairing/" + code, null);
            if (parentBody(result).optBoolean("paired"))
                activity.runOnUiThread(() -> new ResultSupplier(activity, 1, childId).get());
            else if (step < 40)
                parentLater(new IndexedJsonTask(step + 1, pairing, code, activity));
            else
                parentSay(activity, "Kod wygasł. Dodaj telefon jeszcze raz.");
        });
    }

    // Opens a map app at the location.
    public static void openDeviceMapNow(int zoom, JSONObject location, String label, MainActivity activity) {
        // Latitude and longitude joined with a comma; a missing coordinate gives NaN.
        String at = location.optDouble("lat") + "," + location.optDouble("lng");
        activity.parentStatus.setText("Położenie: " + at);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("geo:" + at + "?z=" + zoom + "&q=" + at + "(" + Uri.encode(label) + ")")));
        } catch (ActivityNotFoundException e) {
            activity.parentStatus.setText("Położenie: " + at + " (brak aplikacji z mapą)");
        }
    }

    public static void toggleChildSees(TextView textView, View view) {
        textView.setVisibility(textView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    // Lock now for the chosen LockDuration: policy lockNow.
    public static void lockLengthChosen(List durations, String childId, MainActivity activity, ValueHolder dialogHolder, DialogInterface dialog, int which) {
        JSONObject policy = parentPolicy(activity, childId);
        // lockNow is replaced as a whole with {active: true, until} for the chosen duration.
        parentPut(policy, "lockNow", parentUntil(true, ((LockDuration) durations.get(which)).ordinal()));
        parentSavePolicy(activity, childId, policy, activity.parentRefresh);
    }

    // Unpair a device from the parent side.
    public static void unpairFromParent(String deviceId, String childId, MainActivity activity, ValueHolder dialogHolder, DialogInterface dialog, int which) {
        // DELETE with no body; on success the child screen is opened again.
        parentSend(activity, "DELETE", "/api/v1/parent/devices/" + deviceId, null, () -> new ResultSupplier(activity, 1, childId).get());
    }

    // Opens the child at index after a list load (the one just added).
    public static void parentChildRowOpen(MainActivity activity, int index, JSONObject child) {
        // Builds the new child's screen from its id, then fills it.
        new ValueTransformer(activity, 2).apply(parentChildScreen(activity, child.optString("id")));
    }

    // Polls, bounded, for a location newer than the one before the request.
    public static void pollDeviceLocation(MainActivity activity, int attempt, String deviceId) {
        if (activity.isDestroyed())
            return;
        worker.execute(() -> {
            // Each poll reloads the whole list, then looks for the device under every child.
            parentLoad(activity);
            JSONObject device = null;
            for (int i = 0; device == null && i < activity.parentChildren.length(); i++)
                device = parentDevice(activity.parentChildren.optJSONObject(i), deviceId);
            JSONObject location = device == null ? null : device.optJSONObject("location");
            // A location taken at or after the locate request counts. Attempts 0 to 20 give at
            // most 21 polls, 3 s apart, about a minute.
            if (location != null && parentTime(location.optString("time")) >= activity.parentLocateAt)
                activity.runOnUiThread(new IndexedJsonTask(activity, location, 16, device.optString("name")));
            else if (attempt < 20)
                parentLater(new IndexedActivityTask(activity, attempt + 1, deviceId, 4));
            else
                parentSay(activity, "Telefon nie podał położenia. Spróbuj później.");
        });
    }

    // End the lock.
    public static void endLock(MainActivity activity, String childId, String deviceId, DialogInterface dialog, int which) {
        JSONObject policy = parentPolicy(activity, childId);
        // Ending the lock writes {active: false, until: null}, then reopens the device screen.
        parentPut(policy, "lockNow", parentPut(parentPut(new JSONObject(), "active", false), "until", JSONObject.NULL));
        parentSavePolicy(activity, childId, policy, new ParentDeviceAction(activity, deviceId, childId, 0));
    }

    // Grant the extra minutes chosen for a more-time request.
    public static void grantExtraMinutes(MainActivity activity, String childId, JSONObject request, DialogInterface dialog, int which) {
        // which 0, 1 or 2 gives 15, 30 or 60 minutes.
        parentAnswer(activity, childId, request, true, PARENT_EXTRA_MINUTES[which], null);
    }

    // One row per child: name, each device's status and today's minutes; a click opens the child.
    public static void parentHomeRender(MainActivity activity, LinearLayout container, ThemePalette palette) {
        // Rebuilds the list from scratch out of parentChildren on every call.
        container.removeAllViews();
        JSONArray children = activity.parentChildren;
        if (children.length() == 0)
            container.addView(parentText(activity, "Nie dodano jeszcze dziecka.", 16f, 650, palette.muted));
        for (int i = 0; i < children.length(); i++) {
            JSONObject child = children.optJSONObject(i);
            LinearLayout row = ScreenScale.createDefaultCard(activity.ui);
            row.addView(parentText(activity, child.optString("name"), 20f, 850, palette.title));
            JSONArray devices = child.optJSONArray("devices");
            if (devices == null || devices.length() == 0)
                row.addView(parentText(activity, "Brak sparowanego telefonu.", 15f, 650, palette.muted));
            for (int j = 0; devices != null && j < devices.length(); j++)
                parentDeviceLines(activity, row, devices.optJSONObject(j), child.optJSONObject("policy"), palette);
            ActivityTask open = new ActivityTask(activity, child.optString("id"));
            row.setOnClickListener(view -> open.run());
            container.addView(row);
        }
    }

    // A device's name, its state (lock and pause from the policy, else how recently it was seen)
    // and today's minutes.
    private static void parentDeviceLines(MainActivity activity, LinearLayout into, JSONObject device, JSONObject policy, ThemePalette palette) {
        long seen = parentTime(device.optString("lastSeen"));
        JSONObject lock = policy == null ? null : policy.optJSONObject("lockNow");
        HTState state;
        // In order: an active lock, then a pause, then never seen (0), then silence longer than 15
        // × 60000 ms. A phone last seen 20 minutes ago shows PROBLEM; one seen 5 minutes ago shows
        // OK.
        if (lock != null && lock.optBoolean("active"))
            state = new HTState(StatusLevel.WARN, "Zablokowany teraz");
        else if (DnsFilter.isProtectionPaused(policy, System.currentTimeMillis()))
            state = new HTState(StatusLevel.WARN, "Ochrona wstrzymana");
        else if (seen == 0)
            state = new HTState(StatusLevel.IDLE, "Jeszcze się nie połączył");
        else if (System.currentTimeMillis() - seen > 15 * 60000L)
            state = new HTState(StatusLevel.PROBLEM, "Brak kontaktu od " + parentTimeText(seen));
        else
            state = new HTState(StatusLevel.OK, "Chroniony");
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
            IndexedJsonTask map = new IndexedJsonTask(activity, location, 16, device.optString("name"));
            card.addView(parentText(activity, "Położenie z " + parentTimeText(parentTime(location.optString("time"))), 15f, 650, PARENT_PALETTE.muted));
            card.addView(activity.ui.createButton("Pokaż na mapie", -14727561, null, () -> {
                map.run();
                return UnitValue.UNIT;
            }));
        }
        card.addView(activity.ui.createButton("Znajdź telefon", -14727561, null, new ParentDeviceAction(activity, deviceId, childId, 1)));
        JSONObject lock = policy.optJSONObject("lockNow");
        // One holder on this screen; each confirmation or lock dialog stores itself in it when
        // opened.
        ValueHolder holder = new ValueHolder();
        if (lock != null && lock.optBoolean("active"))
            column.addView(activity.ui.createButton("Zakończ blokadę", SKY, null,
                    parentConfirm(activity, "Zakończyć blokadę telefonu?", new DialogClickListener(activity, childId, deviceId, 0), holder)));
        else
            column.addView(activity.ui.createButton("Zablokuj teraz", SUN, null, new TwoArgumentProvider(activity, childId, holder, 0)));
        column.addView(activity.ui.createButton("Odłącz telefon", ROSE, null,
                parentConfirm(activity, "Odłączyć ten telefon? Ochrona na nim przestanie działać.",
                        new ListConfirmClickListener(deviceId, childId, activity, holder), holder)));
    }

    // A provider that asks a yes/no question; yes runs the listener. The dialog goes to holder.
    private static ValueProvider parentConfirm(MainActivity activity, String question, DialogInterface.OnClickListener yes, ValueHolder holder) {
        // The dialog is built when the button is pressed, not when the screen is built.
        return () -> {
            Dialog dialog = new AlertDialog.Builder(activity).setMessage(question)
                    .setPositiveButton("Tak", yes).setNegativeButton("Anuluj", null).create();
            holder.value = dialog;
            new FontLoader(1, dialog).get();
            return UnitValue.UNIT;
        };
    }

    // What the child sees of the policy, for the "what the child sees" text.
    private static String parentChildSees(JSONObject policy) {
        int limit = parentSection(policy, "limits").optInt("dailyMinutes");
        JSONArray blocked = parentSection(policy, "web").optJSONArray("blockedDomains");
        JSONObject lock = policy.optJSONObject("lockNow");
        // The JSON array text has its brackets and quotes removed and a space added after each
        // comma, so ["a.com","b.pl"] reads "a.com, b.pl".
        return "Limit dzienny: " + (limit > 0 ? limit + " min" : "brak")
                + "\nZablokowane strony: " + (blocked == null || blocked.length() == 0 ? "brak" : blocked.toString().replaceAll("[\\[\\]\"]", "").replace(",", ", "))
                + "\nOchrona: " + (DnsFilter.isProtectionPaused(policy, System.currentTimeMillis()) ? "wstrzymana" : "włączona")
                + (lock != null && lock.optBoolean("active") ? "\nTelefon zablokowany przez rodzica" : "");
    }

    private static String parentRequestText(JSONObject request) {
        String kind = request.optString("kind");
        String text = request.optString("text");
        String what = "more_time".equals(kind) ? "Prośba o więcej czasu" : "unblock".equals(kind) ? "Prośba o odblokowanie strony" : "Prośba o pomoc";
        // An unblock request with text "szkola.pl" reads "Prośba o odblokowanie strony:
        // szkola.pl".
        return text.isEmpty() ? what : what + ": " + text;
    }

    // Answers a request; an approved unblock also allows its domain. The card goes, or without
    // one the screen is shown again.
    private static void parentAnswer(MainActivity activity, String childId, JSONObject request, boolean approved, int minutes, ValueHolder card) {
        JSONObject policy = parentPolicy(activity, childId);
        String domain = request.optString("text").trim().toLowerCase(Locale.ROOT);
        // The domain is added only for an approved unblock request with a non-empty text, and it
        // goes into the loaded policy before the answer is sent.
        boolean unblock = approved && "unblock".equals(request.optString("kind")) && !domain.isEmpty();
        if (unblock)
            parentAddDomain(parentSection(policy, "web"), "allowedDomains", domain);
        Runnable then = () -> {
            // Without a card (the extra-minutes path), the whole screen is shown again.
            if (card == null) {
                activity.parentRefresh.get();
                return;
            }
            ((ViewGroup) ((View) card.value).getParent()).removeView((View) card.value);
            activity.parentStatus.setText("Odpowiedź wysłana.");
        };
        // The answer goes first; only after it succeeds is the policy saved, and then runs after
        // that save.
        parentSend(activity, "POST", "/api/v1/parent/requests/" + request.optString("id"),
                parentPut(parentPut(new JSONObject(), "approved", approved), "minutes", minutes),
                unblock ? () -> parentSavePolicy(activity, childId, policy, () -> {
                    then.run();
                    return UnitValue.UNIT;
                }) : then);
    }

    private static JSONObject parentRequest(MainActivity activity, String childId, String requestId) {
        JSONArray requests = parentChild(activity, childId).optJSONArray("requests");
        for (int i = 0; requests != null && i < requests.length(); i++)
            if (requests.optJSONObject(i).optString("id").equals(requestId))
                return requests.optJSONObject(i);
        // A request not found gives an object with only the id, so its kind and text read as "".
        return parentPut(new JSONObject(), "id", requestId);
    }

    // {active, until} for a LockDuration: an hour, the end of today, or no end.
    private static JSONObject parentUntil(boolean active, int durationOrdinal) {
        Object until = JSONObject.NULL;
        if (durationOrdinal == LockDuration.ONE_HOUR.ordinal())
            until = Instant.ofEpochMilli(System.currentTimeMillis() + 3600000L).toString();
        else if (durationOrdinal == LockDuration.END_OF_DAY.ordinal())
            until = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toString();
        return parentPut(parentPut(new JSONObject(), "active", active), "until", until);
    }

    private static void parentAddDomain(JSONObject web, String key, String domain) {
        JSONArray list = web.optJSONArray(key);
        if (list == null)
            parentPut(web, key, list = new JSONArray());
        // Exact string match: a domain already listed is not added again.
        for (int i = 0; i < list.length(); i++)
            if (domain.equals(list.optString(i)))
                return;
        list.put(domain);
    }

    private static void parentSavePolicy(MainActivity activity, String childId, JSONObject policy, ValueProvider then) {
        // Must be called on the UI thread, since it sets the status text directly.
        activity.parentStatus.setText("Zapisywanie…");
        parentSend(activity, "PUT", "/api/v1/parent/children/" + childId + "/policy", parentPut(new JSONObject(), "policy", policy), then::get);
    }

    // One server call off the UI thread; on success then runs on the UI thread, else the reason shows.
    private static void parentSend(MainActivity activity, String method, String path, JSONObject body, Runnable then) {
        worker.execute(() -> {
            Pair result = parentCall(activity, method, path, body);
            activity.runOnUiThread(() -> {
                // then runs only after a 2xx, on the UI thread; any other result shows the reason
                // in the status line.
                if (wentThrough(result))
                    then.run();
                else
                    activity.parentStatus.setText(parentFailure(status(result)));
            });
        });
    }

    private static Pair parentCall(MainActivity activity, String method, String path, JSONObject body) {
        // The token is read on every call; a missing one sends no Authorization header.
        return ApiClient.request(activity, method, path, body, SecurePrefs.getString(activity, "parent_token"));
    }

    // Loads the children (off the UI thread); returns the HTTP status.
    private static int parentLoad(MainActivity activity) {
        Pair result = parentCall(activity, "GET", "/api/v1/parent/children", null);
        JSONArray children = parentBody(result).optJSONArray("children");
        // The list is replaced only on success, so a failed load keeps the previous one while
        // still returning its status.
        if (wentThrough(result) && children != null)
            activity.parentChildren = children;
        return status(result);
    }

    private static int parentChildIndex(MainActivity activity, String childId) {
        // -1 when not found; a null childId never matches, because optString never returns null.
        for (int i = 0; i < activity.parentChildren.length(); i++)
            if (activity.parentChildren.optJSONObject(i).optString("id").equals(childId))
                return i;
        return -1;
    }

    private static JSONObject parentChild(MainActivity activity, String childId) {
        int index = parentChildIndex(activity, childId);
        // An unknown child gives a new empty object that is not kept, so policy edits on it reach
        // only the request body.
        return index < 0 ? new JSONObject() : activity.parentChildren.optJSONObject(index);
    }

    private static JSONObject parentPolicy(MainActivity activity, String childId) {
        return parentSection(parentChild(activity, childId), "policy");
    }

    private static JSONObject parentDevice(JSONObject child, String deviceId) {
        JSONArray devices = child.optJSONArray("devices");
        for (int i = 0; devices != null && i < devices.length(); i++)
            if (devices.optJSONObject(i).optString("id").equals(deviceId))
                return devices.optJSONObject(i);
        return null;
    }

    // The object under key, added when missing.
    private static JSONObject parentSection(JSONObject parent, String key) {
        JSONObject section = parent.optJSONObject(key);
        // The new section is put into parent, so changes through it show in the loaded list.
        if (section == null)
            parentPut(parent, key, section = new JSONObject());
        return section;
    }

    private static JSONObject parentPut(JSONObject target, String key, Object value) {
        try {
            return target.put(key, value);
        } catch (JSONException e) {
            // JSONObject.put throws for a null key or a NaN or infinite number.
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject parentBody(Pair result) {
        // A null body becomes an empty object, so opt calls give their defaults.
        return result.second instanceof JSONObject ? (JSONObject) result.second : new JSONObject();
    }

    private static String parentFailure(int status) {
        // 0 gives "Brak połączenia z serwerem."; 403 gives "Serwer odrzucił prośbę (403).".
        return status == 0 ? "Brak połączenia z serwerem." : "Serwer odrzucił prośbę (" + status + ").";
    }

    private static long parentTime(String iso) {
        try {
            // An empty or unparseable text gives 0, which callers read as no time known; the
            // device lines, for example, show it as never connected.
            return iso.isEmpty() ? 0 : Instant.parse(iso).toEpochMilli();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String parentTimeText(long millis) {
        // Day.month hour:minute in the device's default time zone, which SimpleDateFormat uses
        // unless told otherwise.
        return new SimpleDateFormat("d.MM HH:mm", Locale.ROOT).format(new Date(millis));
    }

    // The screen's heading and status line; back and the re-render after a change.
    private static LinearLayout parentScreen(MainActivity activity, String title, ValueProvider back, ValueProvider refresh) {
        LinearLayout column = activity.newScreen(back);
        column.addView(activity.ui.createLogo(30f));
        column.addView(parentText(activity, title, 26f, 950, PARENT_PALETTE.title));
        // parentStatus and parentRefresh are replaced for each screen, so late worker results
        // write to the status line of the screen on show.
        activity.parentStatus = parentText(activity, "", 16f, 750, ROSE);
        column.addView(activity.parentStatus);
        activity.parentRefresh = refresh;
        return column;
    }

    private static LinearLayout parentChildScreen(MainActivity activity, String childId) {
        // Set before the screen is built, so its refresh and the loads that follow refer to this
        // child.
        activity.parentChildId = childId;
        LinearLayout column = parentScreen(activity, "Dziecko", new ActivityActionSupplier(activity, 13), new ResultSupplier(activity, 1, childId));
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
        // With no value the field stays empty and shows the hint.
        if (value != null)
            field.setText(value);
        return field;
    }

    private static void parentSay(MainActivity activity, String text) {
        // Can be called from worker threads; the text is set on the UI thread.
        activity.runOnUiThread(() -> activity.parentStatus.setText(text));
    }

    private static void parentLater(Runnable task) {
        // A new main-looper Handler, not screenTimeHandler, so onDestroy does not remove these
        // tasks; pairingStepCheck and pollDeviceLocation check isDestroyed themselves.
        new Handler(Looper.getMainLooper()).postDelayed(task, 3000);
    }
}

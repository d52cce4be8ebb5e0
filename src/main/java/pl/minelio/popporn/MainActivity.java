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
        if (showPraiseFromIntent(this)) return;
        TextView pending = new TextView(this);
        pending.setText("Ekran startowy: issue #5");
        setContentView(pending);
    }

    public void refreshScreenTimeCard() {
        throw new UnsupportedOperationException("issue #5");
    }

    public void speak(String text) {
        if (tts == null)
            tts = new android.speech.tts.TextToSpeech(getApplicationContext(), status -> {
                if (status != android.speech.tts.TextToSpeech.SUCCESS)
                    return;
                tts.setLanguage(new java.util.Locale("pl", "PL"));
                ttsReady = true;
                if (ttsPending != null)
                    tts.speak(ttsPending, android.speech.tts.TextToSpeech.QUEUE_FLUSH, null, "tako");
                ttsPending = null;
            });
        if (ttsReady)
            tts.speak(text, android.speech.tts.TextToSpeech.QUEUE_FLUSH, null, "tako");
        else
            ttsPending = text;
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

    // The lesson on show (showLesson renders it), the Tako of the child screen on show, the site
    // typed for an unblock request, and Tako's voice (speak) for the youngest children.
    public HtLesson openLesson;
    public app.support.BubbleView screenTako;
    public String requestSite = "";
    public android.speech.tts.TextToSpeech tts;
    public boolean ttsReady;
    public String ttsPending;
    // Context for location requests, which the VPN service makes without an activity.
    public static volatile android.content.Context locationContext;
    // Location callbacks run on this executor, made on first use.
    public static final app.support.SafeLazy locationExecutor = new app.support.SafeLazy(new app.support.MainActivityProvider());
    public static final long LOCATION_TIMEOUT_MS = 20000;
    // postChildRequest's kinds, by index.
    public static final String[] REQUEST_KINDS = {"more_time", "unblock", "help"};
    public static final String[] MISSIONS = {
            "Pobaw się na dworze przez pół godziny",
            "Narysuj coś dla kogoś z rodziny",
            "Przeczytaj kilka stron książki"
    };
    static final int INK = -15322801, SKY = -13655124, SUN = -1531075, ROSE = -2073259, LEAF = -13722021, ASH = -5195580;

    // The praise popup of PopPornVpnService (extra praise_id): over the lock screen, acked. Also
    // keeps the application context for location requests. True when the praise was shown.
    public static boolean showPraiseFromIntent(MainActivity activity) {
        locationContext = activity.getApplicationContext();
        String praiseId = activity.getIntent().getStringExtra("praise_id");
        if (praiseId == null)
            return false;
        app.support.ActivityWindowFlags.showOverLockScreen(activity);
        app.support.ActivityWindowFlags.wakeScreen(activity);
        LinearLayout column = childPage(activity, backHome(activity), "Pochwała od rodzica", app.support.TakoMood.PRZYTUL,
                "Masz wiadomość od rodzica!", 9);
        TextView message = bodyText(activity, "Wczytuję…");
        column.addView(message);
        column.addView(activity.ui.createButton("Dziękuję!", LEAF, null, backHome(activity)));
        Transform show = json -> {
            org.json.JSONArray items = json == null ? null : ((JSONObject) json).optJSONArray("praise");
            for (int i = 0; items != null && i < items.length(); i++)
                if (praiseId.equals(items.optJSONObject(i).optString("id")))
                    message.setText(praiseText(items.optJSONObject(i)));
            return app.support.UnitValue.UNIT;
        };
        ChildCredentials credentials = app.support.PolicyHelper.loadDeviceCredentials(activity);
        worker.execute(new app.support.ActionRunnableTwo(activity, credentials, show, 4));
        // VpnRestarter.isPraiseAcked reads these, so the popup is not shown again.
        android.content.SharedPreferences prefs = activity.getSharedPreferences("popporn_praise_prefs", MODE_PRIVATE);
        java.util.Set<String> acked = new java.util.HashSet<>(prefs.getStringSet("acked_praise_ids", java.util.Collections.emptySet()));
        acked.add(praiseId);
        prefs.edit().putString("acked_praise_id", praiseId).putStringSet("acked_praise_ids", acked).apply();
        worker.execute(() -> deviceCall(activity, "POST", "/api/v1/device/praise/" + praiseId + "/ack"));
        return true;
    }

    // A child screen of this section: Tako saying `say` (spoken for the youngest through the
    // FunctionReference speechId), then the title. Returns the screen's column.
    static LinearLayout childPage(MainActivity activity, ValueProvider back, String title, app.support.TakoMood mood, String say, int speechId) {
        LinearLayout column = activity.newScreen(back);
        activity.screenTako = new app.support.BubbleView(activity, activity.ui, storedAgeGroup(activity), mood, 130, say,
                new app.support.FunctionReference(1, activity, MainActivity.class, "speak", "speak(Ljava/lang/String;)V", speechId), null);
        column.addView(activity.screenTako);
        column.addView(ScreenScale.createText(activity.ui, title, 26f, 950, 0, 24));
        return column;
    }

    static TextView bodyText(MainActivity activity, String text) {
        return activity.ui.createTextView(text, 16f, 600, INK, Gravity.START);
    }

    static ValueProvider backHome(MainActivity activity) {
        return new app.support.ActivityActionSupplier(activity, 5);
    }

    // The child's age group, from the age the server gave at pairing (SecurePrefs child_age).
    static app.support.AgeGroup storedAgeGroup(MainActivity activity) {
        Integer age = null;
        try {
            age = Integer.valueOf(app.support.SecurePrefs.getString(activity, "child_age").trim());
        } catch (RuntimeException e) {
            // no age stored: ageGroupOf(null)
        }
        return app.support.ScreenTimeStore.ageGroupOf(age);
    }

    // A device call with the stored device token; fields are name, value pairs of the body.
    static Pair deviceCall(android.content.Context context, String method, String path, Object... fields) {
        ChildCredentials credentials = app.support.PolicyHelper.loadDeviceCredentials(context);
        JSONObject body = fields.length == 0 ? null : new JSONObject();
        try {
            for (int i = 0; i < fields.length; i += 2)
                body.put((String) fields[i], fields[i + 1]);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return app.support.ApiClient.request(context, method, path, body, credentials.deviceToken);
    }

    static boolean wentThrough(Pair answer) {
        int status = ((Number) answer.first).intValue();
        return status >= 200 && status < 300;
    }

    // Off the UI thread: GET path, then onResult(body, or null when it failed) on the UI thread.
    static void deviceGet(MainActivity activity, String path, String token, Transform onResult) {
        Pair answer = app.support.ApiClient.request(activity, "GET", path, null, token);
        JSONObject body = wentThrough(answer) ? (JSONObject) answer.second : null;
        activity.runOnUiThread(() -> onResult.apply(body));
    }

    static String praiseText(JSONObject praise) {
        return praise.optString("label") + "\n" + praise.optString("message");
    }

    public static Object childScreenStatsAction(MainActivity activity) {
        app.support.AgeGroup group = storedAgeGroup(activity);
        LinearLayout column = childPage(activity, backHome(activity), "Odznaki", app.support.TakoMood.RADOSC,
                new TakoPhrases(group).pick("Zobacz swoje odznaki!", "Twoje odznaki z Akademii.", "Twoje odznaki. Zbieraj dalej."), 4);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.addView(bodyText(activity, "Wczytuję…"));
        column.addView(list);
        Transform render = new app.support.RoutedAction(new Pair(list, group), activity, 1);
        String token = app.support.PolicyHelper.loadDeviceCredentials(activity).deviceToken;
        worker.execute(() -> deviceGet(activity, "/api/v1/device/badges", token, render));
        return app.support.UnitValue.UNIT;
    }

    public static Object lessonRender(MainActivity activity) {
        app.support.AgeGroup group = storedAgeGroup(activity);
        LinearLayout column = childPage(activity, backHome(activity), "Akademia Tako", app.support.TakoMood.NAUKA,
                new TakoPhrases(group).pick("Pouczymy się razem?", "Wybierz misję w Akademii!", "Wybierz temat. Krótko i konkretnie."), 2);
        for (Object item : app.support.LessonCatalog.scenarios) {
            HtLesson lesson = (HtLesson) item;
            LinearLayout card = ScreenScale.createDefaultCard(activity.ui);
            card.addView(ScreenScale.createText(activity.ui, lesson.title, 18f, 850, 0, 24));
            card.setClickable(true);
            card.setOnClickListener(new app.support.ViewClickListener(activity, lesson));
            column.addView(card);
        }
        column.addView(activity.ui.createButton("Moje odznaki", SUN, null, new app.support.ActivityActionSupplier(activity, 0)));
        return app.support.UnitValue.UNIT;
    }

    // The lesson in `lesson`: Tako says the rule line, then the story, the question and the options.
    public static Object showLesson(MainActivity activity) {
        HtLesson lesson = activity.openLesson;
        app.support.AgeGroup group = storedAgeGroup(activity);
        LinearLayout column = childPage(activity, new app.support.ActivityActionSupplier(activity, 10), lesson.title,
                app.support.TakoMood.NAUKA, lesson.rule.lineFor(group), 3);
        LinearLayout story = ScreenScale.createDefaultCard(activity.ui);
        story.addView(bodyText(activity, lesson.story));
        column.addView(story);
        LinearLayout quiz = ScreenScale.createDefaultCard(activity.ui);
        quiz.addView(ScreenScale.createText(activity.ui, lesson.question, 17f, 850, 0, 24));
        for (Object item : lesson.options) {
            app.support.QuizOption option = (app.support.QuizOption) item;
            TextView choice = bodyText(activity, option.label);
            choice.setBackground(activity.ui.createRoundedDrawable(-1, 18, SKY, 2));
            choice.setPadding(activity.ui.dp(14), activity.ui.dp(12), activity.ui.dp(14), activity.ui.dp(12));
            choice.setOnClickListener(new app.support.ClickDispatcher2(() -> chooseOption(activity, lesson, option, quiz), 5));
            quiz.addView(choice, activity.ui.marginParams(10, 0));
        }
        column.addView(quiz);
        ChildCredentials credentials = app.support.PolicyHelper.loadDeviceCredentials(activity);
        column.addView(activity.ui.createButton("Pomoc", ROSE, null, new app.support.MainActivityTask(activity, credentials, 4)));
        return app.support.UnitValue.UNIT;
    }

    // A wrong choice shows its feedback and records nothing; a right one records the lesson.
    static Object chooseOption(MainActivity activity, HtLesson lesson, app.support.QuizOption option, LinearLayout quiz) {
        String feedback = option.feedback.lineFor(storedAgeGroup(activity));
        if (!option.correct) {
            activity.screenTako.showText(feedback, true);
            quiz.removeAllViews();
            quiz.addView(bodyText(activity, feedback));
            quiz.addView(activity.ui.createButton("Spróbuj jeszcze raz", SKY, null, new app.support.ActivityActionSupplier(activity, 11)));
            return app.support.UnitValue.UNIT;
        }
        ValueProvider academy = new app.support.ActivityActionSupplier(activity, 10);
        LinearLayout column = childPage(activity, academy, "Lekcja zaliczona!", app.support.TakoMood.RADOSC, feedback, 10);
        TextView status = bodyText(activity, "Zapisuję…");
        column.addView(status);
        column.addView(activity.ui.createButton("Wróć do Akademii", SKY, null, academy));
        column.addView(activity.ui.createButton("Moje odznaki", SUN, null, new app.support.ActivityActionSupplier(activity, 0)));
        worker.execute(() -> {
            boolean ok = wentThrough(deviceCall(activity, "POST", "/api/v1/device/lessons", "id", lesson.id));
            activity.runOnUiThread(() -> status.setText(ok ? "Zapisane w Twoich odznakach." : "Nie udało się zapisać. Sprawdź internet."));
        });
        return app.support.UnitValue.UNIT;
    }

    public static Object childHelpAction(MainActivity activity, ChildCredentials credentials) {
        return childHelpRender(activity, new ValueHolder(), new TakoPhrases(storedAgeGroup(activity)), credentials);
    }

    // The help screen; holder keeps its Tako, and its sub-screens come back here.
    public static Object childHelpRender(MainActivity activity, ValueHolder holder, TakoPhrases phrases, ChildCredentials credentials) {
        LinearLayout column = childPage(activity, backHome(activity), "Pomoc", app.support.TakoMood.OCHRONA,
                phrases.pick("Coś się stało? Jestem przy Tobie.", "Coś nie tak? Razem to ogarniemy.", "Coś nie gra? Masz tu wsparcie."), 5);
        holder.value = activity.screenTako;
        ValueProvider back = new app.support.ActivitySupplier(activity, holder, phrases, credentials, 1);
        column.addView(activity.ui.createButton("Zawołaj rodzica", ROSE, null, () -> {
            worker.execute(new app.support.ActivityActionRunnable2(activity, new app.support.ValueTransformer(activity, 1), 2));
            return app.support.UnitValue.UNIT;
        }));
        column.addView(activity.ui.createButton("Jestem bezpieczny/a", LEAF, null, () -> checkinScreen(activity, phrases, back)));
        column.addView(activity.ui.createButton("Poproś rodzica", SKY, null, () -> requestsScreen(activity, phrases, back)));
        column.addView(activity.ui.createButton("Misje offline", SUN, null, () -> missionsScreen(activity, phrases, back)));
        column.addView(activity.ui.createButton("Pochwały", SUN, null, () -> praiseScreen(activity, credentials, back)));
        helpTip(activity, column, "Ktoś mnie straszy albo obraża", "Nie odpisuj. Zrób zrzut ekranu, zablokuj tę osobę i pokaż to rodzicowi.");
        helpTip(activity, column, "Ktoś chce zdjęć albo sekretu", "Nic nie wysyłaj. Powiedz rodzicowi - to nie Twoja wina.");
        phoneLink(activity, column, "116 111 - Telefon Zaufania dla Dzieci i Młodzieży", "116111");
        phoneLink(activity, column, "112 - numer alarmowy", "112");
        return app.support.UnitValue.UNIT;
    }

    static void helpTip(MainActivity activity, LinearLayout column, String title, String tip) {
        LinearLayout card = ScreenScale.createDefaultCard(activity.ui);
        card.addView(ScreenScale.createText(activity.ui, title, 17f, 850, 0, 24));
        TextView detail = bodyText(activity, tip);
        detail.setVisibility(View.GONE);
        card.addView(detail);
        card.setOnClickListener(new app.support.ViewClickListener(activity, 2, card));
        column.addView(card);
    }

    static void phoneLink(MainActivity activity, LinearLayout column, String label, String number) {
        TextView link = activity.ui.createTextView(label, 17f, 850, SKY, Gravity.START);
        link.setPadding(0, activity.ui.dp(10), 0, activity.ui.dp(10));
        link.setOnClickListener(new app.support.ClickDispatcher2(() -> {
            activity.startActivity(new android.content.Intent(android.content.Intent.ACTION_DIAL, android.net.Uri.parse("tel:" + number)));
            return app.support.UnitValue.UNIT;
        }, 6));
        column.addView(link);
    }

    static Object checkinScreen(MainActivity activity, TakoPhrases phrases, ValueProvider back) {
        LinearLayout column = childPage(activity, back, "Jestem bezpieczny/a", app.support.TakoMood.OCHRONA,
                phrases.pick("Powiem rodzicowi, że wszystko dobrze.", "Dam znać rodzicowi, że jesteś bezpieczny/a i gdzie.", "Wyślę rodzicowi, że jest OK i gdzie jesteś."), 11);
        column.addView(activity.ui.createButton("Wyślij rodzicowi", LEAF, null, () -> {
            sendSafeCheckinAction(activity, 0, phrases);
            return app.support.UnitValue.UNIT;
        }));
        return app.support.UnitValue.UNIT;
    }

    static Object requestsScreen(MainActivity activity, TakoPhrases phrases, ValueProvider back) {
        LinearLayout column = childPage(activity, back, "Prośba do rodzica", app.support.TakoMood.ZAGADKA,
                phrases.pick("O co poprosimy?", "Poproś o więcej czasu albo o stronę.", "Więcej czasu albo strona? Napisz."), 6);
        Transform result = ok -> {
            activity.screenTako.showText((Boolean) ok ? "Wysłane! Rodzic zdecyduje." : "Nie udało się wysłać. Spróbuj jeszcze raz.", true);
            return app.support.UnitValue.UNIT;
        };
        column.addView(activity.ui.createButton("Więcej czasu", SKY, null, () -> {
            worker.execute(new app.support.ActivityActionRunnable2(activity, result, 0));
            return app.support.UnitValue.UNIT;
        }));
        EditText site = new EditText(activity);
        site.setHint("Adres strony, np. szkola.pl");
        site.setSingleLine();
        column.addView(site);
        column.addView(activity.ui.createButton("Odblokuj stronę", SUN, null, () -> {
            String address = site.getText().toString().trim();
            if (address.isEmpty()) {
                activity.screenTako.showText("Najpierw wpisz adres strony.", true);
                return app.support.UnitValue.UNIT;
            }
            activity.requestSite = address;
            worker.execute(new app.support.ActivityActionRunnable2(activity, result, 1));
            return app.support.UnitValue.UNIT;
        }));
        return app.support.UnitValue.UNIT;
    }

    static Object missionsScreen(MainActivity activity, TakoPhrases phrases, ValueProvider back) {
        LinearLayout column = childPage(activity, back, "Misje offline", app.support.TakoMood.ZABAWA,
                phrases.pick("Pobawimy się bez telefonu?", "Misja bez ekranu! Dasz radę?", "Misja offline. Telefon odpoczywa."), 7);
        for (int i = 0; i < MISSIONS.length; i++) {
            int mission = i;
            LinearLayout card = ScreenScale.createDefaultCard(activity.ui);
            card.addView(bodyText(activity, MISSIONS[i]));
            ValueProvider after = () -> {
                card.removeViewAt(1);
                card.addView(bodyText(activity, "Misja zaliczona!"));
                return app.support.UnitValue.UNIT;
            };
            card.addView(activity.ui.createButton("Zrobione!", LEAF, null, () -> {
                worker.execute(new app.support.ActivityCallRunnable(mission, activity, phrases, after));
                return app.support.UnitValue.UNIT;
            }));
            column.addView(card);
        }
        return app.support.UnitValue.UNIT;
    }

    static Object praiseScreen(MainActivity activity, ChildCredentials credentials, ValueProvider back) {
        LinearLayout column = childPage(activity, back, "Pochwały", app.support.TakoMood.RADOSC, "Zobacz, za co chwali Cię rodzic!", 8);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.addView(bodyText(activity, "Wczytuję…"));
        column.addView(list);
        Transform render = json -> {
            list.removeAllViews();
            org.json.JSONArray items = json == null ? null : ((JSONObject) json).optJSONArray("praise");
            if (items == null || items.length() == 0)
                list.addView(bodyText(activity, items == null ? "Nie udało się wczytać pochwał." : "Jeszcze nie ma pochwał."));
            for (int i = 0; items != null && i < items.length(); i++) {
                LinearLayout card = ScreenScale.createDefaultCard(activity.ui);
                card.addView(bodyText(activity, praiseText(items.optJSONObject(i))));
                list.addView(card);
            }
            return app.support.UnitValue.UNIT;
        };
        worker.execute(new app.support.ActionRunnableTwo(activity, credentials, render, 4));
        return app.support.UnitValue.UNIT;
    }

    // Pre-API 30 location request: the signal's cancel removes the listener.
    public static Object freshLocationAction(MainActivity activity, LocationManager manager, LocationConsumer consumer) {
        manager.removeUpdates(consumer);
        return app.support.UnitValue.UNIT;
    }

    public static Object freshLocationCancel(CancellationSignal signal) {
        signal.cancel();
        return app.support.UnitValue.UNIT;
    }

    public static Object requestFreshLocation2() {
        return Executors.newSingleThreadExecutor();
    }

    // Renders the badges from the server (pair: the list's container and the age group).
    public static Object childBadgesAction(Pair pair, MainActivity activity, JSONObject json) {
        LinearLayout list = (LinearLayout) pair.first;
        app.support.AgeGroup group = (app.support.AgeGroup) pair.second;
        list.removeAllViews();
        org.json.JSONArray items = json == null ? null : json.optJSONArray("badges");
        if (items == null)
            list.addView(bodyText(activity, "Nie udało się wczytać odznak. Sprawdź internet."));
        int[] colors = {SUN, SKY, LEAF, ROSE};
        app.support.TakoMood[] moods = app.support.TakoMood.values();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            app.support.Badge badge = new app.support.Badge(item.optString("id"), item.optString("title"),
                    moods[i % moods.length].drawableFor(group), colors[i % colors.length], item.optBoolean("earned"));
            LinearLayout row = ScreenScale.createDefaultCard(activity.ui);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // An unearned badge is grey and crossed.
            row.addView(activity.ui.createIconBadge(badge.icon, badge.earned ? badge.color : ASH, -1, 52, !badge.earned));
            TextView title = ScreenScale.createText(activity.ui, badge.title + "\n" + (badge.earned ? "Zdobyta!" : "Jeszcze do zdobycia"),
                    17f, badge.earned ? 850 : 600, badge.earned ? INK : ASH, 16);
            title.setPadding(activity.ui.dp(14), 0, 0, 0);
            row.addView(title, activity.ui.weightParams(0));
            list.addView(row);
        }
        return app.support.UnitValue.UNIT;
    }

    // Result of "Zawołaj rodzica".
    public static Object childHelp(MainActivity activity, Boolean ok) {
        activity.screenTako.showText(ok ? "Rodzic dostał wiadomość. Zaraz się odezwie!" : "Nie udało się wysłać. Zadzwoń do rodzica albo na 116 111.", true);
        return app.support.UnitValue.UNIT;
    }

    // Off the UI thread: reports the mission, then Tako says whether it went; `after` runs when it did.
    public static void sendOfflineMission(int value, MainActivity activity, TakoPhrases phrases, ValueProvider provider) {
        boolean ok = wentThrough(deviceCall(activity, "POST", "/api/v1/device/missions", "mission", MISSIONS[value]));
        activity.runOnUiThread(() -> {
            activity.screenTako.showText(ok ? phrases.pick("Brawo! Rodzic się ucieszy.", "Misja zaliczona! Rodzic już wie.", "Zaliczone. Rodzic dostał info.")
                    : "Nie udało się wysłać. Spróbuj jeszcze raz.", true);
            if (ok)
                provider.get();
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
    public static void postChildRequest(MainActivity activity, Transform transform, int value) {
        boolean ok = wentThrough(deviceCall(activity, "POST", "/api/v1/device/requests", "kind", REQUEST_KINDS[value], "text", value == 1 ? activity.requestSite : ""));
        activity.runOnUiThread(() -> transform.apply(ok));
    }

    // A fresh location (none after the timeout), then the check-in; a failed send is retried twice.
    public static void sendSafeCheckinAction(MainActivity activity, int value, TakoPhrases phrases) {
        activity.screenTako.showText(phrases.pick("Szukam, gdzie jesteś…", "Sprawdzam, gdzie jesteś…", "Łapię lokalizację…"), true);
        Transform onLocation = found -> {
            worker.execute(() -> {
                Location location = (Location) found;
                boolean ok = wentThrough(location == null ? deviceCall(activity, "POST", "/api/v1/device/checkin")
                        : deviceCall(activity, "POST", "/api/v1/device/checkin", "lat", location.getLatitude(), "lng", location.getLongitude(), "accuracy", location.getAccuracy()));
                activity.runOnUiThread(() -> {
                    if (!ok && value < 2)
                        activity.screenTimeHandler.postDelayed(new app.support.ActivityActionRunnable2(activity, value + 1, phrases, 1), 5000);
                    else
                        activity.screenTako.showText(ok ? "Wysłane! Rodzic wie, że jesteś bezpieczny/a." : "Nie udało się wysłać. Spróbuj za chwilę.", true);
                });
            });
            return app.support.UnitValue.UNIT;
        };
        worker.execute(new app.support.ActionRunnableTwo(new BooleanHolder(), new ValueHolder(), onLocation, 3));
    }

    // One current location, from any thread: onLocation gets it once, or null when there is none
    // or LOCATION_TIMEOUT_MS passed (the request is then cancelled). holder gets the signal.
    public static void requestFreshLocation3(BooleanHolder done, ValueHolder holder, Transform transform) {
        LocationManager manager = (LocationManager) locationContext.getSystemService(android.content.Context.LOCATION_SERVICE);
        LocationConsumer consumer = new LocationConsumer(done, holder, transform);
        CancellationSignal signal = new CancellationSignal();
        holder.value = signal;
        String provider = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        try {
            if (android.os.Build.VERSION.SDK_INT >= 30) {
                manager.getCurrentLocation(provider, signal, (java.util.concurrent.Executor) locationExecutor.getValue(), consumer);
            } else {
                signal.setOnCancelListener(() -> new app.support.ActivityTask3(null, manager, consumer, 2).get());
                manager.requestSingleUpdate(provider, consumer, Looper.getMainLooper());
            }
        } catch (RuntimeException e) {
            // no location permission or no such provider
            onFreshLocation(done, holder, transform, null);
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!done.value) {
                new app.support.FontLoader(2, signal).get();
                onFreshLocation(done, holder, transform, null);
            }
        }, LOCATION_TIMEOUT_MS);
    }

    // Off the UI thread: the praise list, then transform(body, or null) on the UI thread.
    public static void fetchChildPrideAction(MainActivity activity, ChildCredentials credentials, Transform transform) {
        deviceGet(activity, "/api/v1/device/praise", credentials.deviceToken, transform);
    }

    public static void onFreshLocation(BooleanHolder done, ValueHolder holder, Transform transform, Location location) {
        synchronized (done) {
            if (done.value)
                return;
            done.value = true;
        }
        transform.apply(location);
    }

    // ===== Issue #7: parent login, children, pairing, controls, praise, requests, devices =====

    public static Object parentHomeRenderAction(MainActivity activity) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static Object parentHomeAction(MainActivity activity) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static Object showParentLogin(MainActivity activity) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static Object parentLogin(MainActivity activity) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static Object childPrideRowAction(String text, MainActivity activity) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static Object renderParentChild2(String text, MainActivity activity) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static Object onEditTextConfirm(EditText field, MainActivity activity) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static Object onEditTextApply(EditText field, MainActivity activity) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static Object onEditTextSave(EditText field, MainActivity activity) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static Object parentControlsScreen(EditText field, MainActivity activity) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static Object parentDeviceRequestCard(String text1, String text2, MainActivity activity, ValueHolder holder) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static Object parentDeviceRequestCallback(String text1, String text2, MainActivity activity, ValueHolder holder) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static Object renderParentDevice2(MainActivity activity, String text1, String text2) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static Object parentDeviceAction(MainActivity activity, String text1, String text2) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static Object parentDevice(MainActivity activity, String text, ValueHolder holder) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static Object parentChildAction(MainActivity activity, String text, JSONObject json) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static Object renderParentDevice3(Integer index, MainActivity activity, LinearLayout container) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static Object parentChildRender(MainActivity activity, LinearLayout container) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static void applyPauseProtection(MainActivity activity, int value, JSONObject json1, JSONObject json2) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static void parentChildRowAction(String text, MainActivity activity) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static void parentDeviceRowAction(int value, JSONObject json, String text, MainActivity activity) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static void pairingStepCheck(int value, JSONObject json, String text, MainActivity activity) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static void openDeviceMapNow(int value, JSONObject json, String text, MainActivity activity) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static void renderChildSeesClick(TextView textView, View view) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static void onParentDeviceChosen(List list, String text, MainActivity activity, ValueHolder holder, DialogInterface dialog, int value) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static void parentDeviceDialogConfirm(String text1, String text2, MainActivity activity, ValueHolder holder, DialogInterface dialog, int value) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static void parentChildRowOpen(MainActivity activity, int value, JSONObject json) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static void parentDeviceAction(MainActivity activity, int value, String text) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static void parentDeviceDialogAction(MainActivity activity, String text1, String text2, DialogInterface dialog, int value) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static void confirmParentDevice(MainActivity activity, String text, JSONObject json, DialogInterface dialog, int value) {
        throw new UnsupportedOperationException("issue #7");
    }

    public static void parentHomeRender(MainActivity activity, LinearLayout container, ThemePalette palette) {
        throw new UnsupportedOperationException("issue #7");
    }
}

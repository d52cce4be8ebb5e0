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

/*
 * ScreenTimeStore.buildLimitStatus: today's used minutes (counted by the screen broadcasts and
 * raised by the server's count) against the weekday or weekend limit, across midnight; counting
 * through another instance waits for the one under way.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import pl.minelio.popporn.PopPornVpnService;

/**
 * Runs the screen-time store against Robolectric's fake elapsed clock. A server time anchor fixes
 * a Warsaw wall time, and screen broadcasts go through a ScreenStateReceiver. Each
 * ShadowSystemClock advance then moves the store's now forward by the same minutes.
 * buildLimitStatus reports the day, the used minutes and the limit picked for that weekday, and
 * recordServerMinutes merges in the server's count. The static anchor, zone and cached state are
 * reset around each test so no clock or count carries over.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTimeStoreTest {
    static final TimeZone WARSAW = TimeZone.getTimeZone("Europe/Warsaw");
    final ScreenTimeStore store = ScreenTimeStore.INSTANCE;
    Application app;
    ScreenStateReceiver screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        screen = new ScreenStateReceiver(null);
        AppUtils.cachedTimeZone = WARSAW;
        // Dropping the cached state makes each test start from what is stored, not from a count
        // left in memory by an earlier test.
        ScreenTimeStore.cachedState = null;
    }

    @After
    public void tearDown() {
        AppUtils.serverTimeAnchor = null;
        AppUtils.cachedTimeZone = null;
        ScreenTimeStore.cachedState = null;
    }

    // The server said it is this Warsaw time now.
    static void serverTime(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance(WARSAW);
        // clear() zeroes seconds and milliseconds, which set() with only minutes would otherwise
        // keep from the current time.
        c.clear();
        c.set(2025, Calendar.JUNE, day, hour, minute);
        // The anchor pairs that wall time with the current fake elapsed time, so 12:00 followed by
        // a 25 minute advance reads as 12:25.
        AppUtils.serverTimeAnchor = new TimeAnchor(c.getTimeInMillis(), SystemClock.elapsedRealtime());
    }

    void screenEvent(String action, int minutesAfter) {
        // The broadcast is handled first and the clock moves after, so minutesAfter is time spent
        // in the state this event starts.
        screen.onReceive(app, new Intent(action));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(minutesAfter));
    }

    TodayUsage status(String policy) throws Exception {
        return store.buildLimitStatus(app, policy == null ? null : new JSONObject(policy));
    }

    @Test
    public void weekdayAndWeekendLimit() throws Exception {
        String both = "{limits:{dailyMinutes:60,weekendMinutes:120}}";
        serverTime(4, 12, 0); // Wednesday
        assertEquals(Integer.valueOf(60), status(both).maxMinutes);
        assertEquals("2025-06-04", status(both).day);
        serverTime(7, 12, 0); // Saturday
        assertEquals(Integer.valueOf(120), status(both).maxMinutes);
        assertEquals(Integer.valueOf(60), status("{limits:{dailyMinutes:60}}").maxMinutes);
        serverTime(8, 12, 0); // Sunday
        // An explicit null weekend limit falls back to the daily 60 on a Sunday, while the zero
        // below gives no limit instead of falling back.
        assertEquals(Integer.valueOf(60), status("{limits:{dailyMinutes:60,weekendMinutes:null}}").maxMinutes);
        // No positive limit: none.
        assertNull(status("{limits:{dailyMinutes:60,weekendMinutes:0}}").maxMinutes);
        assertNull(status(null).maxMinutes);
    }

    @Test
    public void usedMinutes() throws Exception {
        PopPornVpnService service = Robolectric.buildService(PopPornVpnService.class).get();
        serverTime(4, 12, 0);
        screenEvent(Intent.ACTION_USER_PRESENT, 25);
        assertEquals(25, status(null).usedMinutes);
        // The ten minutes after SCREEN_OFF are not counted, so the total stays at 25.
        screenEvent(Intent.ACTION_SCREEN_OFF, 10);
        assertEquals(25, status(null).usedMinutes);
        // Stored: a fresh start of the app reads the same count.
        ScreenTimeStore.cachedState = null;
        assertEquals(25, status(null).usedMinutes);
        // The server's higher count wins; another day's report is dropped; a day has 1440.
        store.recordServerMinutes(service, 40, "2025-06-04");
        store.recordServerMinutes(service, 50, "2025-06-03");
        assertEquals(40, status(null).usedMinutes);
        store.recordServerMinutes(service, 30, "2025-06-04");
        assertEquals(40, status(null).usedMinutes);
        store.recordServerMinutes(service, 2000, "2025-06-04");
        assertEquals(1440, status(null).usedMinutes);
    }

    @Test
    public void dayRollOver() throws Exception {
        PopPornVpnService service = Robolectric.buildService(PopPornVpnService.class).get();
        // At 23:50 on Wednesday, five minutes pass with the screen on; the server's 90 for that
        // day then outweighs them.
        serverTime(4, 23, 50);
        screenEvent(Intent.ACTION_USER_PRESENT, 5);
        store.recordServerMinutes(service, 90, "2025-06-04");
        assertEquals(90, status(null).usedMinutes);
        // Fifteen more minutes move the clock past midnight to 00:10 on the 5th.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
        // Past midnight yesterday's minutes no longer count, before and after the tracker rolls.
        TodayUsage today = status(null);
        assertEquals(0, today.usedMinutes);
        assertEquals("2025-06-05", today.day);
        screenEvent(Intent.ACTION_SCREEN_OFF, 3);
        assertEquals(0, status(null).usedMinutes);
        screenEvent(Intent.ACTION_USER_PRESENT, 7);
        // A late report for the 4th is dropped, so today's 7 minutes stand.
        store.recordServerMinutes(service, 90, "2025-06-04");
        assertEquals(7, status(null).usedMinutes);
    }

    @Test
    public void instancesShareOneLock() throws Exception {
        CountDownLatch inside = new CountDownLatch(1), release = new CountDownLatch(1), done = new CountDownLatch(1);
        // Parks the pausing thread inside its preferences read until release is counted down, so
        // that call is still under way when the other one starts.
        ContextWrapper slow = new ContextWrapper(app) {
            @Override
            public SharedPreferences getSharedPreferences(String name, int mode) {
                inside.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.getSharedPreferences(name, mode);
            }
        };
        Thread pausing = new Thread(() -> ScreenTimeStore.INSTANCE.pauseCounting(slow));
        pausing.start();
        // Waiting here ensures pauseCounting has reached the blocked read before the second call
        // begins.
        inside.await();
        new Thread(() -> {
            ScreenTimeStore.second.startCounting(app);
            done.countDown();
        }).start();
        try {
            // If startCounting finished within half a second it did not wait for the pausing call,
            // and the test fails.
            assertFalse(done.await(500, TimeUnit.MILLISECONDS));
        } finally {
            // Released in finally so the pausing thread is never left blocked when the assertion
            // fails.
            release.countDown();
            pausing.join();
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }
}

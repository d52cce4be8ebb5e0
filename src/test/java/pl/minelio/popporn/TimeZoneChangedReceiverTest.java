/*
 * TimeZoneChangedReceiver: the schedule zone follows a zone change only with automatic time zone
 * on and a zone already saved.
 */
package pl.minelio.popporn;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.TimeZone;

import app.support.AppUtils;
import app.support.SecurePrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Drives TimeZoneChangedReceiver through real broadcasts. Each changeZone sets the automatic time
 * zone setting, announces a change to Europe/London and runs the main looper, so the receiver has
 * handled the change before the assertions.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeZoneChangedReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // cachedTimeZone is static, so it is cleared to keep the zone set here out of later tests.
        AppUtils.cachedTimeZone = null;
    }

    private void changeZone(boolean autoZone) {
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, autoZone ? 1 : 0);
        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra("time-zone", "Europe/London"));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void scheduleZoneFollowsOnlyWithAutoZoneAndSavedZone() {
        SharedPreferences prefs = SecurePrefs.prefs(app);
        changeZone(true);
        // With no schedule_zone saved, the change saves nothing and leaves the cache empty, even
        // with automatic zone on.
        assertNull("nothing saved: no first zone", prefs.getString("schedule_zone", null));
        assertNull(AppUtils.cachedTimeZone);

        // Both the saved zone and the cache start as Warsaw, so a switch to London can be told
        // apart.
        prefs.edit().putString("schedule_zone", "Europe/Warsaw").commit();
        AppUtils.cachedTimeZone = TimeZone.getTimeZone("Europe/Warsaw");
        // With automatic zone off, both stay Warsaw.
        changeZone(false);
        assertEquals("Europe/Warsaw", prefs.getString("schedule_zone", null));
        assertEquals("Europe/Warsaw", AppUtils.cachedTimeZone.getID());

        changeZone(true);
        assertEquals("Europe/London", prefs.getString("schedule_zone", null));
        assertEquals("Europe/London", AppUtils.cachedTimeZone.getID());
    }
}

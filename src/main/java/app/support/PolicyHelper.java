/*
 * The paired device's credentials, the queue of tamper events waiting for the server, the time
 * zone setting and the clocks that schedules are checked against. dohBackoff holds the pause of
 * DoH lookups after repeated failures (FunctionReference id 0).
 */
package app.support;

import android.content.Context;
import android.provider.Settings;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public final class PolicyHelper {
    public static final PolicyHelper instance = new PolicyHelper();
    public static final Counter dohBackoff = new Counter();
    private final Object flushLock = new Object();

    // Null while the phone is not paired.
    public static ChildCredentials loadDeviceCredentials(Context context) {
        String deviceId = SecurePrefs.getString(context, "device_id");
        String deviceToken = SecurePrefs.getString(context, "device_token");
        if (deviceId == null || deviceToken == null)
            return null;
        String label = SecurePrefs.getString(context, "child_label");
        String salt = SecurePrefs.getString(context, "pin_salt_hex");
        String hash = SecurePrefs.getString(context, "pin_hash_hex");
        return new ChildCredentials(deviceId, deviceToken, label != null ? label : "",
                salt != null ? salt : "", hash != null ? hash : "");
    }

    public synchronized void queueTamper(Context context, String kind) {
        JSONArray queue = pendingTampers(context);
        queue.put(kind);
        SecurePrefs.prefs(context).edit().putString("pending_tampers", queue.toString()).commit();
    }

    // Sends each queued kind; the ones the server took (2xx) leave the queue. One flush at a time,
    // and the queue stays open for new kinds (queueTamper runs on the main thread) while it sends.
    public void flushPendingTampers(Context context, String deviceToken) {
        synchronized (flushLock) {
            JSONArray queue;
            synchronized (this) {
                queue = pendingTampers(context);
            }
            JSONArray left = new JSONArray();
            RoutedAction report = new RoutedAction(context, deviceToken, 2);
            for (int i = 0; i < queue.length(); i++) {
                String kind = queue.optString(i);
                int status = (Integer) report.apply(kind);
                if (status < 200 || status >= 300)
                    left.put(kind);
            }
            synchronized (this) {
                JSONArray now = pendingTampers(context);
                for (int i = queue.length(); i < now.length(); i++)
                    left.put(now.optString(i));
                SecurePrefs.prefs(context).edit().putString("pending_tampers", left.toString()).commit();
            }
        }
    }

    private static JSONArray pendingTampers(Context context) {
        try {
            return new JSONArray(SecurePrefs.prefs(context).getString("pending_tampers", "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    public static boolean isAutoTimeZone(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1) == 1;
    }

    // The current time (server-anchored when known) in the schedule zone, then in the device's
    // zone when that is another zone.
    public static ArrayList<Calendar> scheduleCalendars() {
        TimeAnchor anchor = AppUtils.serverTimeAnchor;
        long now = anchor != null
                ? anchor.serverMillis + (android.os.SystemClock.elapsedRealtime() - anchor.elapsedAtSync)
                : System.currentTimeMillis();
        TimeZone device = TimeZone.getDefault();
        TimeZone schedule = AppUtils.cachedTimeZone != null ? AppUtils.cachedTimeZone : device;
        ArrayList<Calendar> calendars = new ArrayList<>();
        Calendar calendar = Calendar.getInstance(schedule);
        calendar.setTimeInMillis(now);
        calendars.add(calendar);
        if (!schedule.getID().equals(device.getID())) {
            Calendar local = Calendar.getInstance(device);
            local.setTimeInMillis(now);
            calendars.add(local);
        }
        return calendars;
    }
}

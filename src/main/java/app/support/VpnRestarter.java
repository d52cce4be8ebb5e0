/*
 * Collects three unrelated static helpers used around the VPN service, with no state of their own.
 * One reads the Private DNS host name from the device's networks. One checks whether a praise id
 * was acknowledged in shared preferences. One schedules a VPN restart after the service is killed.
 * The restart helper reads and writes static flags on PopPornVpnService, and it starts the service
 * two ways: a one-shot alarm and a background VpnRestartTask thread, both using the same START_VPN
 * intent.
 */
package app.support;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import pl.minelio.popporn.PopPornVpnService;

public final class VpnRestarter {
    // First non-blank private DNS server name, active network first, then all networks.
    public static String activePrivateDnsHost(ContextWrapper contextWrapper) {
        // The Private DNS server name on LinkProperties exists only from API 28, so older devices
        // always get null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The instanceof check turns a missing or unexpected service object into null instead
            // of a ClassCastException.
            Object systemService = contextWrapper.getSystemService(Context.CONNECTIVITY_SERVICE);
            ConnectivityManager connectivityManager = systemService instanceof ConnectivityManager ? (ConnectivityManager) systemService : null;
            if (connectivityManager == null) {
                return null;
            }
            try {
                // Candidates are gathered in priority order: the active network's name first, then
                // one entry per network from getAllNetworks. Null entries are kept and skipped
                // later. The active network also shows up again in the full list, which does no
                // harm because the first match wins.
                ArrayList dnsNames = new ArrayList();
                Network activeNetwork = connectivityManager.getActiveNetwork();
                if (activeNetwork != null) {
                    LinkProperties linkProperties = connectivityManager.getLinkProperties(activeNetwork);
                    dnsNames.add(linkProperties != null ? linkProperties.getPrivateDnsServerName() : null);
                }
                for (Network network : connectivityManager.getAllNetworks()) {
                    LinkProperties networkLinkProperties = connectivityManager.getLinkProperties(network);
                    dnsNames.add(networkLinkProperties != null ? networkLinkProperties.getPrivateDnsServerName() : null);
                }
                String host;
                // The first non-null, non-blank candidate wins. For example, [null, "  ", " host
                // "] picks " host ", and the trim below then returns "host".
                Iterator it = dnsNames.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        host = null;
                        break;
                    }
                    String candidate = (String) it.next();
                    if (candidate != null && !TextUtilsKt.isBlank(candidate)) {
                        host = candidate;
                        break;
                    }
                }
                return host != null ? TextUtilsKt.trim(host).toString() : null;
            } catch (Throwable unused) {
                return null;
            }
        }
        return null;
    }

    public static boolean isPraiseAcked(Context context, String praiseId) {
        // A blank id returns false without reading preferences.
        if (TextUtilsKt.isBlank(praiseId)) {
            return false;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences("popporn_praise_prefs", Context.MODE_PRIVATE);
        // A match in the single-id key is enough. Otherwise the id may still appear in the set
        // stored under the second key.
        if (AppUtils.equalsNullSafe(sharedPreferences.getString("acked_praise_id", ""), praiseId)) {
            return true;
        }
        Set<String> stringSet = sharedPreferences.getStringSet("acked_praise_ids", java.util.Collections.emptySet());
        // The null check covers a null result even though an empty-set default is supplied.
        return stringSet != null && stringSet.contains(praiseId);
    }

    // Schedules a restart of the VPN service unless it was stopped on purpose or the device has no credentials.
    public static void restartVpnAfterKill(PopPornVpnService service) {
        // The application context is used for the intent, the alarm and the thread, so none of
        // them depends on this service instance.
        Context applicationContext = service.getApplicationContext();
        // Nothing is scheduled when the static manualStopRequested flag is set or when
        // loadDeviceCredentials returns null.
        if (PopPornVpnService.manualStopRequested || PolicyHelper.loadDeviceCredentials(applicationContext) == null) {
            return;
        }
        Intent intent = new Intent(applicationContext, PopPornVpnService.class).setAction(PopPornVpnService.ACTION_START);
        // With a fixed request code and FLAG_UPDATE_CURRENT, repeated calls update one
        // PendingIntent rather than stacking new ones.
        PendingIntent foregroundService = PendingIntent.getForegroundService(applicationContext, 4102, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Object systemService = applicationContext.getSystemService(Context.ALARM_SERVICE);
        AlarmManager alarmManager = systemService instanceof AlarmManager ? (AlarmManager) systemService : null;
        if (alarmManager != null) {
            // ELAPSED_REALTIME_WAKEUP fires 1000 ms later on the boot-relative clock and wakes the
            // device if it sleeps. The system may defer a set() alarm.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, foregroundService);
        }
        // The flag is reset before the thread starts, so this line never overwrites a value
        // written during this attempt.
        PopPornVpnService.restartFailed = false;
        new Thread(new VpnRestartTask(applicationContext, intent, 1)).start();
    }
}

/*
 * Wraps two platform calls. One marks a VPN builder as unmetered. The other promotes the VPN
 * service to the foreground, as a special-use service, with notification id 4101.
 */
package app.support;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.net.VpnService;

import pl.minelio.popporn.PopPornVpnService;

public abstract class VpnCompat {
    public static void setUnmetered(VpnService.Builder builder) {
        builder.setMetered(false);
    }

    public static void startVpnForeground(PopPornVpnService popPornVpnService, Notification notification) {
        popPornVpnService.startForeground(4101, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }
}

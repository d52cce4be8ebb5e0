/*
 * Drives screen-time counting from screen broadcasts. Screen-on starts the shared counter only
 * while the keyguard is unlocked, and screen-off pauses it. User-present starts counting again and
 * may show a pending praise popup.
 */
package app.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import pl.minelio.popporn.PopPornVpnService;

public final class ScreenStateReceiver extends BroadcastReceiver {
    public final PopPornVpnService vpnService;

    public ScreenStateReceiver(PopPornVpnService vpnService) { super(); this.vpnService = vpnService; }

    @Override
    public final void onReceive(Context context, Intent intent) {
        ScreenTimeStore screenTimeStore = ScreenTimeStore.INSTANCE;
        PopPornVpnService vpnService = this.vpnService;
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            switch (action) {
                case Intent.ACTION_SCREEN_ON:
                    // A locked screen does not count, and counting then resumes on USER_PRESENT
                    // once the user unlocks.
                    if (!vpnService.keyguardLocked()) { screenTimeStore.startCounting(context); }
                    break;
                case Intent.ACTION_SCREEN_OFF:
                    screenTimeStore.pauseCounting(context);
                    break;
            }
        }
        // The action is read again because USER_PRESENT is checked outside the switch, which only
        // handles the two screen actions.
        String action2 = intent != null ? intent.getAction() : null;
        if (AppUtils.equalsNullSafe(action2, Intent.ACTION_USER_PRESENT)) {
            screenTimeStore.startCounting(context);
            SharedPreferences prefs = context.getSharedPreferences("popporn_praise_prefs", Context.MODE_PRIVATE);
            String pendingPraiseId = prefs.getString("pending_praise_id", "");
            // The popup is launched only when a pending id is stored and VpnRestarter.isPraiseAcked has not marked
            // it acknowledged.
            String pid = pendingPraiseId != null ? pendingPraiseId : "";
            if (pid.length() > 0) {
                if (!VpnRestarter.isPraiseAcked(context, pid)) { vpnService.launchFullScreenPraisePopup(pid); }
            }
        }
    }
}

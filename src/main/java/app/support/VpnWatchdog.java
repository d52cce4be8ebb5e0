/*
 * After 1.5 s, polls PopPornVpnService's static flags once a second until the VPN state stops
 * being FALSE. It then queues one tamper event and flushes pending events with the device token. A
 * manual stop, missing credentials, no event to send, or an interrupt ends it without reporting.
 */
package app.support;

import android.content.Context;
import android.os.SystemClock;

import pl.minelio.popporn.PopPornVpnService;

public final class VpnWatchdog implements Runnable {
    public final long startedAt;
    public final Context context;
    public final boolean notifyEnabled;

    public VpnWatchdog(final long startedAt, final Context context, final boolean notifyEnabled) {
        this.startedAt = startedAt;
        this.context = context;
        this.notifyEnabled = notifyEnabled;
    }

    @Override
    public final void run() {
        Boolean state = null;
        try {
            Thread.sleep(1500);
            while (true) {
                PolicyHelper policy = PolicyHelper.instance;
                boolean isRunning = PopPornVpnService.isRunning;
                boolean restartFailed = PopPornVpnService.restartFailed;
                // startedAt must come from SystemClock.elapsedRealtime, because the 30 s grace
                // period is measured against that clock.
                boolean passedGrace = SystemClock.elapsedRealtime() - this.startedAt >= 30000;
                // The state is null while the service runs and TRUE after a failed restart.
                // Otherwise it is FALSE until 30 s have passed and TRUE after that. The loop
                // sleeps again only when equalsNullSafe matches the state to FALSE.
                if (isRunning) {
                    state = null;
                } else if (restartFailed) {
                    state = Boolean.TRUE;
                } else {
                    state = passedGrace;
                }
                if (!AppUtils.equalsNullSafe(state, Boolean.FALSE)) {
                    if (PopPornVpnService.manualStopRequested) {
                        return;
                    }

                    Context ctx = this.context;
                    ChildCredentials credentials = PolicyHelper.loadDeviceCredentials(ctx);
                    if (credentials == null) {
                        return;
                    }

                    String event;
                    // A null state reports "vpn_disconnected" only when notifyEnabled is set. A
                    // TRUE state always reports "dns_disabled".
                    if (state == null) {
                        event = this.notifyEnabled ? "vpn_disconnected" : null;
                    } else {
                        event = "dns_disabled";
                    }

                    if (event == null) {
                        return;
                    }

                    policy.queueTamper(ctx, event);
                    policy.flushPendingTampers(ctx, credentials.deviceToken);
                    return;
                }
                Thread.sleep(1000);
            }
        } catch (InterruptedException ignored) {
        }
    }
}

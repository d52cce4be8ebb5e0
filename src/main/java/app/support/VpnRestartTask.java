/*
 * Runs one of two background jobs chosen by kind. Kind 0 passes a Pair to a MainActivity helper.
 * The other kind tries to bring the VPN service back by starting its foreground intent after a
 * one-second wait. That restart gives up if a manual stop was requested, the service is already
 * running or no device credentials are stored. It sets PopPornVpnService.restartFailed when VPN
 * consent is missing or starting throws.
 */
package app.support;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import pl.minelio.popporn.MainActivity;
import pl.minelio.popporn.PopPornVpnService;

public final class VpnRestartTask implements Runnable {
    public final int kind;
    public final Context context;
    public final Object payload;

    public VpnRestartTask(Context context, Object payload, int kind) {
        this.kind = kind;
        this.context = context;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // For kind 0 the context must be a MainActivity and the payload a Pair, or the
                // casts throw.
                MainActivity.refreshHomeIfChildChanged((MainActivity) this.context, (Pair) this.payload);
                return;
            default:
                Intent startIntent = (Intent) this.payload;
                try {
                    // The sleep blocks whichever thread runs this task for one second before the
                    // service flags are read.
                    Thread.sleep(1000L);
                    if (PopPornVpnService.manualStopRequested) return;
                    if (PopPornVpnService.isRunning) return;
                    if (PolicyHelper.loadDeviceCredentials(this.context) == null) return;
                    // A non-null result from VpnService.prepare means user consent is still
                    // needed, which cannot be given from here, so the restart is marked failed.
                    if (VpnService.prepare(this.context) != null) {
                        PopPornVpnService.restartFailed = true;
                        return;
                    }
                    this.context.startForegroundService(startIntent);
                    return;
                } catch (InterruptedException e) {
                    return;
                } catch (Exception e) {
                    PopPornVpnService.restartFailed = true;
                }
                return;
        }
    }
}

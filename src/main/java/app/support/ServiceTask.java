/*
 * Runs one of two static PopPornVpnService loops on whatever thread executes it, using the service
 * and credentials captured at construction. Mode 0 starts the tunnel reader, and every other
 * value, negative included, starts the sync loop.
 */
package app.support;

import pl.minelio.popporn.PopPornVpnService;

public final class ServiceTask implements Runnable {
    public final PopPornVpnService service;
    public final ChildCredentials server;
    public final int mode;

    public ServiceTask(PopPornVpnService popPornVpnService, ChildCredentials childCredentials, int i) {
        mode = i;
        this.service = popPornVpnService;
        this.server = childCredentials;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        ChildCredentials credentials = this.server;
        PopPornVpnService service = this.service;
        switch (mode) {
            case 0:
                PopPornVpnService.runTunnelReader(service, credentials);
                break;
            default:
                PopPornVpnService.runSyncLoop(service, credentials);
                break;
        }

    }
}

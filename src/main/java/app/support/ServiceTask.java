/*
 * Runs one of two static PopPornVpnService loops on whatever thread executes it, using the service
 * and credentials captured at construction. Mode 0 starts the tunnel reader, and every other
 * value, negative included, starts the sync loop.
 */
package app.support;

import pl.minelio.popporn.PopPornVpnService;

public final class ServiceTask implements Runnable {
    public final PopPornVpnService service;
    public final ChildCredentials credentials;
    public final int mode;

    public ServiceTask(PopPornVpnService service, ChildCredentials credentials, int mode) {
        this.mode = mode;
        this.service = service;
        this.credentials = credentials;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                PopPornVpnService.runTunnelReader(this.service, this.credentials);
                break;
            default:
                PopPornVpnService.runSyncLoop(this.service, this.credentials);
                break;
        }

    }
}

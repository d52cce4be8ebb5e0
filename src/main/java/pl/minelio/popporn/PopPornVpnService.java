/*
 * Child mode's protection: a VPN that takes only the DNS address it announces, filters each query
 * with DnsFilter, counts screen time, syncs policy and time with the family server, reports
 * tampering and restarts itself when it is killed.
 */
package pl.minelio.popporn;

import android.net.VpnService;

import app.support.ChildCredentials;

public final class PopPornVpnService extends VpnService {
    public static volatile boolean isRunning;
    public static volatile boolean manualStopRequested;
    public static volatile boolean restartFailed;

    public static byte[] resolveDnsQuery(ChildCredentials credentials, PopPornVpnService service, byte[] query) {
        throw new UnsupportedOperationException("issue #4");
    }

    public static void runTunnelReader(PopPornVpnService service, ChildCredentials credentials) {
        throw new UnsupportedOperationException("issue #4");
    }

    public static void runSyncLoop(PopPornVpnService service, ChildCredentials credentials) {
        throw new UnsupportedOperationException("issue #4");
    }

    public byte[] queryHomeRouter(byte[] query) {
        throw new UnsupportedOperationException("issue #4");
    }

    public boolean keyguardLocked() {
        throw new UnsupportedOperationException("issue #4");
    }

    public void launchFullScreenPraisePopup(String praiseId) {
        throw new UnsupportedOperationException("issue #4");
    }
}

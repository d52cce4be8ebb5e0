/*
 * Resets the shared PolicyHelper.dohBackoff whenever a network becomes available or a different
 * validated network appears. On availability it also zeroes DnsFilter.lastSeenTick.
 */
package app.support;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    @Override
    public final void onAvailable(Network network) {
        PolicyHelper.dohBackoff.reset();
        DnsFilter.lastSeenTick = 0L;
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        long networkHandle = network.getNetworkHandle();
        boolean validated = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        Counter backoff = PolicyHelper.dohBackoff;
        // The comparison and the write happen under the backoff's lock, so they act as one step
        // against concurrent callbacks.
        synchronized (backoff) {
            // For example, with handle 5 stored, validated handle 7 resets the backoff and stores
            // 7, and repeated updates for 7 do not reset it. Losing validation stores
            // Long.MIN_VALUE, so the next validated network always resets the backoff.
            if (validated && networkHandle != backoff.networkHandle) {
                backoff.reset();
            }
            backoff.networkHandle = !validated ? Long.MIN_VALUE : networkHandle;
        }
    }
}

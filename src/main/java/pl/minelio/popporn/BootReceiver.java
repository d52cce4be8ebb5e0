/*
 * Restarts the VPN service in the foreground when the broadcast arrives, but only if device
 * credentials are stored and VPN consent was already given, since no consent dialog can be shown
 * from here.
 */
package pl.minelio.popporn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import app.support.ChildCredentials;
import app.support.PolicyHelper;

public final class BootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ChildCredentials credentials = PolicyHelper.loadDeviceCredentials(context);
		// A non-null result from VpnService.prepare means user consent is still needed, so nothing
		// is started.
		if (credentials == null || VpnService.prepare(context) != null)
			return;
		Intent serviceIntent = new Intent(context, PopPornVpnService.class).setAction(PopPornVpnService.ACTION_START);
		context.startForegroundService(serviceIntent);
	}
}

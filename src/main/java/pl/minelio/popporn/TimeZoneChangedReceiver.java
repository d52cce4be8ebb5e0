/*
 * On a time zone change, the new zone ID is saved under "schedule_zone" and the cached TimeZone is
 * refreshed. This happens only when automatic time zone is on and a non-blank zone was already
 * saved, so a first zone is never stored here.
 */
package pl.minelio.popporn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.TimeZone;

import app.support.AppUtils;
import app.support.PolicyHelper;
import app.support.TextUtilsKt;

public final class TimeZoneChangedReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		if (AppUtils.equalsNullSafe(
				intent != null ? intent.getAction() : null,
				Intent.ACTION_TIMEZONE_CHANGED)) {
			String currentZone;
			currentZone = intent.getStringExtra("time-zone");
			// If the "time-zone" extra is missing, the current default zone ID is used instead.
			String newZone = (currentZone == null) ? TimeZone.getDefault().getID() : currentZone;
			SharedPreferences prefs =
					context.getSharedPreferences(
					"popporn_secure_prefs",
					Context.MODE_PRIVATE);
			String lastZoneRaw =
					prefs.getString("schedule_zone", null);
			//
			// Adopt the new zone only when automatic time zone is on and both zones are non-blank.
			//
			if (!PolicyHelper.isAutoTimeZone(context) || lastZoneRaw == null ||
				TextUtilsKt.isBlank(lastZoneRaw) || TextUtilsKt.isBlank(newZone)) {
				// Falling back to the saved value turns the change into a no-op. With a saved
				// "Europe/Warsaw" and automatic zone off, newZone equals it and the method
				// returns. With nothing saved, newZone becomes null and it also returns.
				newZone = lastZoneRaw;
			}
			if (newZone == null || newZone.equals(lastZoneRaw))
				return;
			prefs.edit().putString(
				"schedule_zone",
				newZone).apply();
			AppUtils.cachedTimeZone = TimeZone.getTimeZone(newZone);
		}
	}
}

/*
 * When device admin is turned off on an enrolled device, a tamper event is queued and pending
 * tampers are flushed on a worker thread, while goAsync keeps the broadcast alive. The pending
 * result is released once, by whichever comes first: the worker's finally block or an 8-second
 * main-thread timeout. Both paths share one AtomicBoolean and one finish callback. The public call
 * methods forward to the private helpers.
 */
package pl.minelio.popporn;

import android.app.admin.DeviceAdminReceiver;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

import app.support.ThreeArgumentTask;
import app.support.AnimationTask;
import app.support.ChildCredentials;
import app.support.PolicyHelper;
import app.support.IndexedFunction;
import app.support.ValueProvider;
import app.support.UnitValue;

public final class PopPornDeviceAdminReceiver extends DeviceAdminReceiver {
	public static void callFinishPending(IndexedFunction finishDisableTaskOnce) {
		finishPending(finishDisableTaskOnce);
	}

	public static void callRunDisableTask(Context context, ChildCredentials credentials, IndexedFunction finishDisableTaskOnce) {
		runDisableTask(context, credentials, finishDisableTaskOnce);
	}

	public static UnitValue callFinishOnce(AtomicBoolean isTaskFinished, BroadcastReceiver.PendingResult pendingResult) {
		return finishOnce(isTaskFinished, pendingResult);
	}

	//
	// Finishes the pending broadcast only on the first call.
	//
	private static UnitValue finishOnce(AtomicBoolean isTaskFinished, BroadcastReceiver.PendingResult pendingResult) {
		// The worker and the timeout can both reach this point. PendingResult.finish throws if it
		// is called twice, so compareAndSet lets only the first caller finish.
		if (isTaskFinished.compareAndSet(false, true)) {
			pendingResult.finish();
		}
		return UnitValue.UNIT;
	}

	@Override
	public CharSequence onDisableRequested(Context context, Intent intent) {
		// This text is shown to the user as the confirmation warning before admin is disabled.
		return "T\u0119 opcj\u0119 wy\u0142\u0105czaj tylko za zgod\u0105 rodzica - Guardly spr\u00f3buje go o tym powiadomi\u0107.";
	}

	//
	// From {@link #onDisabled}.
	//
	private static void runDisableTask(Context context, ChildCredentials credentials, ValueProvider finishDisableTaskOnce) {
		try {
			PolicyHelper client = PolicyHelper.instance;
			client.flushPendingTampers(context,
				credentials.deviceToken);
		}
		finally {
			// The finally block releases the broadcast even when flushing throws. Otherwise only
			// the timeout would end it.
			finishDisableTaskOnce.get();
		}
	}

	private static void finishPending(ValueProvider finishDisableTaskOnce) {
		finishDisableTaskOnce.get();
	}

	@Override
	public void onDisabled(Context context, Intent intent) {
		Context appContext = context.getApplicationContext();
		PolicyHelper client = PolicyHelper.instance;
		ChildCredentials credentials = PolicyHelper.loadDeviceCredentials(appContext);
		// Unenrolled devices have nothing to report, so the method returns synchronously without
		// calling goAsync.
		if (credentials == null)
			return;
		client.queueTamper(appContext, "admin_disabled");
		// After goAsync the result must be finished explicitly, or the broadcast stays held until
		// the system gives up on it.
		PendingResult pendingResult = goAsync();
		AtomicBoolean isTaskFinished = new AtomicBoolean(false);
		IndexedFunction finishDisableTaskOnce = new IndexedFunction(isTaskFinished, pendingResult, 3);
		new Thread(new ThreeArgumentTask(appContext, credentials, finishDisableTaskOnce, 5)).start();
		// Finish the broadcast anyway if the task has not completed in time.
		new Handler(Looper.getMainLooper()).postDelayed(new AnimationTask(3, finishDisableTaskOnce),
			8000L);
	}
}

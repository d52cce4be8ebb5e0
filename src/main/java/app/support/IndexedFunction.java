/*
 * A ValueProvider over two values; index 3 finishes a pending broadcast once.
 */
package app.support;

import android.content.BroadcastReceiver;

import java.util.concurrent.atomic.AtomicBoolean;

import pl.minelio.popporn.PopPornDeviceAdminReceiver;

/**
 * The three values are held only for get, which alone decides what runs.
 */
public final class IndexedFunction implements ValueProvider {
    public final Object first;
    public final Object second;
    public final int index;

    public IndexedFunction(Object first, Object second, int index) {
        this.first = first;
        this.second = second;
        this.index = index;
    }

    @Override
    public Object get() {
        // Whatever index holds, first must be an AtomicBoolean and second a PendingResult, or the
        // casts throw when get runs.
        return PopPornDeviceAdminReceiver.callFinishOnce((AtomicBoolean) first, (BroadcastReceiver.PendingResult) second);
    }
}

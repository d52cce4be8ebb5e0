/*
 * Registers the handler at PRIORITY_DEFAULT (0), the platform default. Callbacks registered with a higher
 * priority on the same dispatcher are invoked first.
 */
package app.support;

import android.window.OnBackInvokedDispatcher;

public abstract class BackCallbackHelper {
    public static void registerBackCallback(OnBackInvokedDispatcher onBackInvokedDispatcher, BackInvokedHandler backInvokedHandler) {
        onBackInvokedDispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, backInvokedHandler);
    }
}

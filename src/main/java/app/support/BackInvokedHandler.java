/*
 * The system back gesture (API 33+): takes the activity's back step.
 */
package app.support;

import android.window.OnBackInvokedCallback;

import pl.minelio.popporn.MainActivity;

public final class BackInvokedHandler implements OnBackInvokedCallback {
    public final MainActivity activity;

    public BackInvokedHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBackInvoked() {
        MainActivity.onHtBackPressed(activity, null);
    }
}

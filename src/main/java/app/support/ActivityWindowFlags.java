/*
 * Static shortcuts that let MainActivity appear above the lock screen and switch the screen on;
 * both setters require API 27.
 */
package app.support;

import pl.minelio.popporn.MainActivity;

public abstract class ActivityWindowFlags {
    public static void showOverLockScreen(MainActivity mainActivity) {
        mainActivity.setShowWhenLocked(true);
    }

    public static void wakeScreen(MainActivity mainActivity) {
        mainActivity.setTurnScreenOn(true);
    }
}

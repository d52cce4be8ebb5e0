/*
 * The mask covers the light status-bar and light navigation-bar flags, so appearance sets or
 * clears only those two and leaves other appearance bits alone.
 */
package app.support;

import android.view.WindowInsetsController;

public abstract class SystemBarsHelper {
    public static void setLightSystemBars(WindowInsetsController windowInsetsController, int appearance) {
        windowInsetsController.setSystemBarsAppearance(appearance, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}

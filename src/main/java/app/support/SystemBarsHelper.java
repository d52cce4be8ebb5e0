/*
 * Mask 24 covers the light status-bar and light navigation-bar flags (8 and 16), so i sets or
 * clears only those two and leaves other appearance bits alone.
 */
package app.support;

import android.view.WindowInsetsController;

public abstract class SystemBarsHelper {
    public static void setLightSystemBars(WindowInsetsController windowInsetsController, int i) {
        windowInsetsController.setSystemBarsAppearance(i, 24);
    }
}

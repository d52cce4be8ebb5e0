/*
 * Turns one of seventeen static MainActivity actions into a ValueProvider by capturing the
 * activity and a numeric kind. Calling get runs the action chosen by the kind and returns its
 * result. The number chosen at construction is the only link between the caller and the screen or
 * action it triggers.
 */
package app.support;

import pl.minelio.popporn.MainActivity;

public final class ActivityActionSupplier implements ValueProvider {
    public final int kind;
    public final MainActivity activity;

    public ActivityActionSupplier(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object get() {
        // Kinds 0 through 15 each map to their own helper, and the default branch covers 16 and
        // any out-of-range value, including negatives, so get never fails just because of the
        // kind.
        switch (this.kind) {
            case 0:
                return MainActivity.showBadges(this.activity);
            case 1:
                return MainActivity.renderChildScreenDeferred(this.activity);
            case 2:
                return MainActivity.childScreenView(this.activity);
            case 3:
                return MainActivity.childScreenHome(this.activity);
            case 4:
                return MainActivity.childScreenRender(this.activity);
            case 5:
                return MainActivity.renderChildScreenNow(this.activity);
            case 6:
                return MainActivity.turnProtectionOn(this.activity);
            case 7:
                return MainActivity.showChooserScreen(this.activity);
            case 8:
                return MainActivity.chooserScreen(this.activity);
            case 9:
                return MainActivity.childParentToolsRender(this.activity);
            case 10:
                return MainActivity.showAcademy(this.activity);
            case 11:
                return MainActivity.showLesson(this.activity);
            case 12:
                return MainActivity.parentHomeRenderAction(this.activity);
            case 13:
                return MainActivity.parentHomeAction(this.activity);
            case 14:
                return MainActivity.showParentLogin(this.activity);
            case 15:
                return MainActivity.parentLogin(this.activity);
            default:
                return MainActivity.acceptZonePinAction(this.activity);
        }
    }
}

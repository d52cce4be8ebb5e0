/*
 * ValueProvider for setup steps that passes a PermissionType and the activity to one of two
 * MainActivity render helpers. The order of the constructor parameters decides which helper runs.
 */
package app.support;

import pl.minelio.popporn.MainActivity;

public final class ActivityFactory implements ValueProvider {
    public final int kind;
    public final MainActivity activity;
    public final PermissionType step;

    /**
     * Activity first selects kind 0, setupStepRender.
     */
    public ActivityFactory(MainActivity activity, PermissionType step) {
        this.kind = 0;
        this.activity = activity;
        this.step = step;
    }

    /**
     * PermissionType first selects kind 1, renderSetupStep.
     */
    public ActivityFactory(PermissionType step, MainActivity activity) {
        this.kind = 1;
        this.step = step;
        this.activity = activity;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0:
                return MainActivity.setupStepRender(this.step, this.activity);
            default:
                return MainActivity.renderSetupStep(this.step, this.activity);
        }
    }
}

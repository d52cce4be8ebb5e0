/*
 * ValueProvider for setup steps that passes a PermissionType and the activity to one of two
 * MainActivity render helpers. The order of the constructor parameters decides which helper runs.
 */
package app.support;

import pl.minelio.popporn.MainActivity;

public final class ActivityFactory implements ValueProvider {
    public final int kind;
    public final MainActivity activity;
    public final PermissionType first;

    /**
     * Activity first selects kind 0, setupStepRender.
     */
    public ActivityFactory(MainActivity activity, PermissionType setup) {
        this.kind = 0;
        this.activity = activity;
        this.first = setup;
    }

    /**
     * PermissionType first selects kind 1, renderSetupStep.
     */
    public ActivityFactory(PermissionType setup, MainActivity activity) {
        this.kind = 1;
        this.first = setup;
        this.activity = activity;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0:
                return MainActivity.setupStepRender(this.first, this.activity);
            default:
                return MainActivity.renderSetupStep(this.first, this.activity);
        }
    }
}

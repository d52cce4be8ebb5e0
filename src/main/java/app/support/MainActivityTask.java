/*
 * Binds a MainActivity and credentials to one of six static MainActivity calls. The call is chosen
 * by index each time get runs, and its result is returned. Indexes 0 to 4 map in order to the
 * first five cases.
 */
package app.support;

import pl.minelio.popporn.MainActivity;

public final class MainActivityTask implements ValueProvider {
    public final MainActivity activity;
    public final ChildCredentials credentials;
    public final int index;

    public MainActivityTask(MainActivity activity, ChildCredentials credentials, int index) {
        this.index = index;
        this.activity = activity;
        this.credentials = credentials;
    }

    @Override
    public final Object get() {
        // Example: index 3 calls askParentPinToUnpair, while 7 or -1 falls to the default,
        // pauseLengthPinAction.
        switch (this.index) {
            case 0:
                return MainActivity.childParentToolsRow(this.activity, this.credentials);
            case 1:
                return MainActivity.showChildParentTools(this.activity, this.credentials);
            case 2:
                return MainActivity.childParentToolsAction(this.activity, this.credentials);
            case 3:
                return MainActivity.askParentPinToUnpair(this.activity, this.credentials);
            case 4:
                return MainActivity.childHelpAction(this.activity, this.credentials);
            default:
                return MainActivity.pauseLengthPinAction(this.activity, this.credentials);
        }
    }
}

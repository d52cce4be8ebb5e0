/*
 * Binds a MainActivity and credentials to one of six static MainActivity calls. The call is chosen
 * by index each time get runs, and its result is returned. Indexes 0 to 4 map in order to the
 * first five cases.
 */
package app.support;

import pl.minelio.popporn.MainActivity;

public final class MainActivityTask implements ValueProvider {
    public final MainActivity activity;
    public final ChildCredentials server;
    public final int index;

    public MainActivityTask(MainActivity mainActivity, ChildCredentials childCredentials, int v) {
        index = v;
        this.activity = mainActivity;
        this.server = childCredentials;
    }

    @Override
    public final Object get() {
        int index = this.index;
        ChildCredentials credentials = this.server;
        MainActivity activity = this.activity;
        // Example: index 3 calls askParentPinToUnpair, while 7 or -1 falls to the default,
        // pauseLengthPinAction.
        switch (index) {
            case 0:
                return MainActivity.childParentToolsRow(activity, credentials);
            case 1:
                return MainActivity.showChildParentTools(activity, credentials);
            case 2:
                return MainActivity.childParentToolsAction(activity, credentials);
            case 3:
                return MainActivity.askParentPinToUnpair(activity, credentials);
            case 4:
                return MainActivity.childHelpAction(activity, credentials);
            default:
                return MainActivity.pauseLengthPinAction(activity, credentials);
        }
    }
}

/*
 * Routes a dialog button press to a MainActivity action chosen by kind: 0 goes to the unpair
 * confirmation, any other value to the pause-length choice, each receiving the activity,
 * credentials, dialog and button index.
 */
package app.support;

import android.content.DialogInterface;

import pl.minelio.popporn.MainActivity;

public final class CredentialsDialogListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final MainActivity activity;
    public final ChildCredentials credentials;

    public CredentialsDialogListener(MainActivity activity, ChildCredentials credentials, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.credentials = credentials;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch(this.kind) {
            case 0 -> MainActivity.confirmUnpairAction(activity, credentials, dialog, which);
            default -> MainActivity.choosePauseLengthAction(activity, credentials, dialog, which);
        }
    }
}

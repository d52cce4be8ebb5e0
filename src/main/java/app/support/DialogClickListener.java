/*
 * One dialog-button listener routes to a MainActivity static handler chosen by kind. Each handler
 * receives the activity, the two untyped arguments, the dialog and the button index. Kinds 0 and 1
 * handle parent-device dialogs, taking a String with either a String or a JSONObject. Any other
 * kind goes to pauseLengthChosen with a Transform and a LockDuration array.
 */
package app.support;

import android.content.DialogInterface;

import org.json.JSONObject;

import pl.minelio.popporn.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final Object first;
    public final int kind;
    public final Object second;

    public DialogClickListener(MainActivity activity, Object first, Object second, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // The casts run only when clicked, so the constructor arguments must match the kind or the
        // click throws ClassCastException.
        switch (this.kind) {
            case 0:
                MainActivity.endLock(this.activity, (String) this.first, (String) this.second, dialogInterface, which);
                return;
            case 1:
                MainActivity.grantExtraMinutes(this.activity, (String) this.first, (JSONObject) this.second, dialogInterface, which);
                return;
            default:
                MainActivity.pauseLengthChosen(this.activity, (Transform) this.first, (LockDuration[]) this.second, dialogInterface, which);
                return;
        }
    }
}

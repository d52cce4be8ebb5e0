/*
 * One dialog-button listener routes to a MainActivity static handler chosen by kind. Each handler
 * receives the activity, the two untyped arguments, the dialog and the button index. Kinds 0 and 1
 * handle parent-device dialogs, taking a String with either a String or a JSONObject. Any other
 * kind goes to choosePauseLength2 with a Transform and a LockDuration array.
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

    public DialogClickListener(MainActivity mainActivity, Object first, Object second, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        Object second = this.second;
        Object first = this.first;
        MainActivity mainActivity = this.activity;
        // The casts run only when clicked, so the constructor arguments must match the kind or the
        // click throws ClassCastException.
        switch (this.kind) {
            case 0:
                MainActivity.parentDeviceDialogAction(mainActivity, (String) first, (String) second, dialogInterface, which);
                return;
            case 1:
                MainActivity.confirmParentDevice(mainActivity, (String) first, (JSONObject) second, dialogInterface, which);
                return;
            default:
                MainActivity.choosePauseLength2(mainActivity, (Transform) first, (LockDuration[]) second, dialogInterface, which);
                return;
        }
    }
}

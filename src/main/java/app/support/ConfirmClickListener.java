/*
 * Dialog button handler that forwards a click, with the PIN text field, to one of three static
 * MainActivity handlers chosen by the mode fixed at construction.
 */
package app.support;

import android.content.DialogInterface;
import android.widget.EditText;

import pl.minelio.popporn.MainActivity;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final ChildCredentials credentials;
    public final int mode;
    public final EditText editText;

    public ConfirmClickListener(MainActivity activity, ChildCredentials credentials, EditText editText, int mode) { this.mode = mode; this.activity = activity; this.credentials = credentials; this.editText = editText; }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Modes 0 and 1 pick fixed handlers, and any other value, including negatives, falls
        // through to the unpair handler.
        switch (this.mode) {
            case 0 -> MainActivity.acceptZonePinPrompt(this.activity, this.credentials, this.editText, dialog, which);
            case 1 -> MainActivity.pausePinPrompt(this.activity, this.credentials, this.editText, dialog, which);
            default -> MainActivity.unpairWithPin(this.activity, this.credentials, this.editText, dialog, which);
        }
    }
}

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

    public ConfirmClickListener(MainActivity mainActivity, ChildCredentials childCreds, EditText editText, int tabIndex) { this.mode = tabIndex; this.activity = mainActivity; this.credentials = childCreds; this.editText = editText; }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Modes 0 and 1 pick fixed handlers, and any other value, including negatives, falls
        // through to the unpair handler.
        switch (this.mode) {
            case 0 -> MainActivity.acceptZonePinPrompt(this.activity, this.credentials, this.editText, dialogInterface, i);
            case 1 -> MainActivity.pausePinPrompt(this.activity, this.credentials, this.editText, dialogInterface, i);
            default -> MainActivity.unpairWithPin(this.activity, this.credentials, this.editText, dialogInterface, i);
        }
    }
}

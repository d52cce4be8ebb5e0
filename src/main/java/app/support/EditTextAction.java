/*
 * Packs an EditText and a MainActivity into a ValueProvider whose get() calls one of several
 * MainActivity handlers, chosen by kind.
 */
package app.support;

import android.widget.EditText;

import pl.minelio.popporn.MainActivity;

public final class EditTextAction implements ValueProvider {
    public final MainActivity activity;
    public final EditText editText;
    public final int kind;

    /**
     * This constructor fixes kind at 4. That falls to the default branch, so get() calls
     * startPairingWithPin.
     */
    public EditTextAction(EditText editText, MainActivity activity) {
        this.kind = 4;
        this.activity = activity;
        this.editText = editText;
    }

    @Override
    public final Object get() {
        // Kinds 0–3 select the submit, confirm, apply and save handlers. Any other value, not only
        // 4, reaches startPairingWithPin.
        switch (this.kind) {
            case 0:
                return MainActivity.pairWithCodeEntered(this.editText, this.activity);
            case 1:
                return MainActivity.addChildEntered(this.editText, this.activity);
            case 2:
                return MainActivity.blockDomainEntered(this.editText, this.activity);
            case 3:
                return MainActivity.saveDailyLimitEntered(this.editText, this.activity);
            default:
                return MainActivity.startPairingWithPin(this.editText, this.activity);
        }
    }

    public EditTextAction(EditText editText, MainActivity activity, int kind) {
        this.kind = kind;
        this.editText = editText;
        this.activity = activity;
    }
}

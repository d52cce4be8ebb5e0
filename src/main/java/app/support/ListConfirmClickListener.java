/*
 * Dialog click handler whose constructor overload fixes which MainActivity callback runs: the List
 * overload sets mode 0 and the two-string overload sets mode 1.
 */
package app.support;

import android.content.DialogInterface;

import java.util.List;

import pl.minelio.popporn.MainActivity;

public final class ListConfirmClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final String text;
    /**
     * Holds either the List or the second string, depending on mode; onClick casts it back, so
     * mode and arg must stay paired exactly as the constructors set them.
     */
    public final Object arg;
    public final ValueHolder holder;
    public final MainActivity activity;

    public ListConfirmClickListener(List durations, MainActivity activity, String childId, ValueHolder dialogHolder) { this.mode = 0; this.arg = durations; this.text = childId; this.activity = activity; this.holder = dialogHolder; }

    public ListConfirmClickListener(String deviceId, String childId, MainActivity activity, ValueHolder dialogHolder) { this.mode = 1; this.text = deviceId; this.arg = childId; this.activity = activity; this.holder = dialogHolder; }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0 -> MainActivity.lockLengthChosen((List) this.arg, this.text, this.activity, this.holder, dialog, which);
            default -> MainActivity.unpairFromParent(this.text, (String) this.arg, this.activity, this.holder, dialog, which);
        }
    }
}

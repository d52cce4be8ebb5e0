/*
 * ValueProvider covering three deferred jobs chosen by kind. Kind 0 loads the nunito font from
 * resources through the ScreenScale's context. Kind 1 passes a Dialog to
 * MainActivity.showDialogSafely. Any other kind passes a CancellationSignal to
 * MainActivity.freshLocationCancel.
 */
package app.support;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.CancellationSignal;

import pl.minelio.popporn.MainActivity;
import pl.minelio.popporn.R;

public final class FontLoader implements ValueProvider {
    public final int kind;
    public final Object payload;

    public FontLoader(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final Object get() {
        switch (this.kind) {
            case 0:
                ScreenScale scale = (ScreenScale) this.payload;
                Object typeFace;
                // Every Throwable from the lookup, including a missing resource, is captured as a
                // Failure instead of propagating.
                try {
                    typeFace = scale.context.getResources().getFont(R.font.nunito);
                } catch (Throwable t) {
                    typeFace = new Failure(t);
                }
                // fall back to the default typeface when the font cannot be loaded
                return (typeFace instanceof Failure) ? Typeface.DEFAULT : (Typeface) typeFace;
            case 1:
                Dialog dialog = (Dialog) this.payload;
                // For kinds other than 0, the payload must be a Dialog for kind 1 and a
                // CancellationSignal otherwise, and the helper's return value is passed back
                // unchanged.
                return MainActivity.showDialogSafely(dialog);
            default:
                CancellationSignal signal = (CancellationSignal) this.payload;
                return MainActivity.freshLocationCancel(signal);
        }
    }
}

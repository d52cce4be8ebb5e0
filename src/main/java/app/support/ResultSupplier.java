/*
 * Produces a value on demand by calling one of two static MainActivity builders with the stored
 * string; mode 0 picks the first and every other mode the second.
 */
package app.support;

import pl.minelio.popporn.MainActivity;

public final class ResultSupplier implements ValueProvider {
    public final MainActivity activity;
    public final String value;
    public final int mode;

    public ResultSupplier(MainActivity activity, int mode, String value) { this.mode = mode; this.activity = activity; this.value = value; }

    @Override
    public final Object get() {
        switch (this.mode) {
            case 0: return MainActivity.sendPraise(this.value, this.activity);
            default: return MainActivity.openParentChild(this.value, this.activity);
        }
    }
}

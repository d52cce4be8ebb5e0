/*
 * Generic deferred task holding three untyped objects plus a kind that decides both which static
 * helper runs and how each object is cast. Most kinds call into MainActivity. The default branch
 * calls PopPornDeviceAdminReceiver.runDisableTask. The caller must store objects in the order and
 * types that kind expects, because nothing is checked until run casts them.
 */
package app.support;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import pl.minelio.popporn.MainActivity;
import pl.minelio.popporn.PopPornDeviceAdminReceiver;

public final class ThreeArgumentTask implements Runnable {
    public final int kind;
    /**
     * A MainActivity for kinds 0 to 2 and 4, a BooleanHolder for kind 3 and any Context for the
     * default kind.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    public ThreeArgumentTask(Object first,
                             Object second,
                             Object third,
                             int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // The third object is passed before the second here, so for kind 0 the String goes
                // in third and the ChildCredentials in second.
                MainActivity.pauseProtectionNow((MainActivity) this.first, (String) this.third, (ChildCredentials) this.second);
                return;
            case 1:
                MainActivity.parentHomeRender((MainActivity) this.first, (LinearLayout) this.second, (ThemePalette) this.third);
                return;
            case 2:
                MainActivity.refreshButtonClick((MainActivity) this.first, (ChildCredentials) this.second, (View) this.third);
                return;
            case 3:
                MainActivity.requestFreshLocation((BooleanHolder) this.first, (ValueHolder) this.second, (Transform) this.third);
                return;
            case 4:
                MainActivity.fetchPraise((MainActivity) this.first, (ChildCredentials) this.second, (Transform) this.third);
                return;
            default:
                PopPornDeviceAdminReceiver.callRunDisableTask((Context) this.first, (ChildCredentials) this.second, (IndexedFunction) this.third);
                return;
        }
    }
}

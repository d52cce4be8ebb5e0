/*
 * Defers a MainActivity call: get() passes the stored activity and both strings to
 * renderParentDevice2 when id is 0, and to parentDeviceAction for every other id.
 */
package app.support;

import pl.minelio.popporn.MainActivity;

public final class ActivityAction2 implements ValueProvider {
   public final int id;
   public final MainActivity activity;
   public final String first;
   public final String second;

   public ActivityAction2(MainActivity activity, String first, String second, int id) {
      this.id = id;
      this.activity = activity;
      this.first = first;
      this.second = second;
   }

   @Override
   public final Object get() {
      switch (this.id) {
         case 0:
            return MainActivity.renderParentDevice2(this.activity, this.first, this.second);
         default:
            return MainActivity.parentDeviceAction(this.activity, this.first, this.second);
      }
   }
}

/*
 * Defers a MainActivity call: get() passes the stored activity, device id and child id to
 * openParentDevice when kind is 0, and to locateDevice for every other kind.
 */
package app.support;

import pl.minelio.popporn.MainActivity;

public final class ParentDeviceAction implements ValueProvider {
   public final int kind;
   public final MainActivity activity;
   public final String deviceId;
   public final String childId;

   public ParentDeviceAction(MainActivity activity, String deviceId, String childId, int kind) {
      this.kind = kind;
      this.activity = activity;
      this.deviceId = deviceId;
      this.childId = childId;
   }

   @Override
   public final Object get() {
      switch (this.kind) {
         case 0:
            return MainActivity.openParentDevice(this.activity, this.deviceId, this.childId);
         default:
            return MainActivity.locateDevice(this.activity, this.deviceId, this.childId);
      }
   }
}

/*
 * A single Transform whose apply dispatches on id. Ids 0 and 1 call MainActivity helpers. Id 2
 * posts a tamper report carrying the input kind through ApiClient.request. Every other id resolves
 * a DNS query via PopPornVpnService. first, second and the input are cast to the types each case
 * expects, so an id paired with the wrong arguments fails with ClassCastException.
 */
package app.support;

import android.content.Context;
import android.widget.LinearLayout;

import org.json.JSONObject;

import pl.minelio.popporn.MainActivity;
import pl.minelio.popporn.PopPornVpnService;

public final class RoutedAction implements Transform {
   public final int id;
   public final Object first;
   public final Object second;

   public RoutedAction(Object first, Object second, int id) {
      this.id = id;
      this.first = first;
      this.second = second;
   }

   @Override
   public final Object apply(Object input) {
      try {
         switch (this.id) {
            case 0:
               return MainActivity.renderDeviceRows((Integer)this.first, (MainActivity)this.second, (LinearLayout)input);
            case 1:
               return MainActivity.childBadgesAction((Pair)this.first, (MainActivity)this.second, (JSONObject)input);
            case 2: {
               Context context = (Context)this.first;
               String token = (String)this.second;
               String kind = (String)input;
               // The first component of the request result is read as a Number and returned as an
               // int.
               return ((Number)ApiClient.request(context, "POST", "/api/v1/device/tamper",
                     new JSONObject().put("kind", kind), token).first).intValue();
            }
            default:
               return PopPornVpnService.resolveDnsQuery((ChildCredentials)this.first, (PopPornVpnService)this.second, (byte[])input);
         }
      } catch (Throwable error) {
         // Any throwable, including checked exceptions from JSONObject.put or the request, leaves
         // through rethrow as the same object rather than wrapped.
         throw rethrow(error);
      }
   }

   // Rethrows checked exceptions without declaring them.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The unchecked cast lets the original exception propagate; the RuntimeException return type
      // only lets callers write throw.
      throw (T)thrown;
   }
}

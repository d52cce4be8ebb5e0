/*
 * Adapts MainActivity.onFreshLocation to a Consumer. Each accepted value is cast to Location and
 * passed along with the done flag, signal holder and callback fixed at construction. A value of
 * any other type throws ClassCastException.
 */
package app.support;

import android.location.Location;

import java.util.function.Consumer;

import pl.minelio.popporn.MainActivity;

public final class LocationConsumer implements Consumer, android.location.LocationListener {
    public final BooleanHolder done;
    public final ValueHolder signalHolder;
    public final Transform onLocation;

    public LocationConsumer(final BooleanHolder done, final ValueHolder signalHolder, final Transform onLocation) {
        this.done = done;
        this.signalHolder = signalHolder;
        this.onLocation = onLocation;
    }

    @Override
    public final void accept(Object loc) {
        MainActivity.onFreshLocation(done, signalHolder, onLocation, (Location) loc);
    }

    // As the listener of a single update (before API 30).
    @Override
    public final void onLocationChanged(Location location) {
        accept(location);
    }

    // Abstract in LocationListener before API 30; a single update needs none of them.
    @Override
    public void onStatusChanged(String provider, int status, android.os.Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}
}

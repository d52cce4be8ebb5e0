/*
 * Adapts MainActivity.onFreshLocation to a Consumer. Each accepted value is cast to Location and
 * passed along with the owner, handler and callback fixed at construction. A value of any other
 * type throws ClassCastException.
 */
package app.support;

import android.location.Location;

import java.util.function.Consumer;

import pl.minelio.popporn.MainActivity;

public final class LocationConsumer implements Consumer, android.location.LocationListener {
    public final BooleanHolder owner;
    public final ValueHolder handler;
    public final Transform callback;

    public LocationConsumer(final BooleanHolder owner, final ValueHolder handler, final Transform callback) {
        this.owner = owner;
        this.handler = handler;
        this.callback = callback;
    }

    @Override
    public final void accept(Object loc) {
        MainActivity.onFreshLocation(owner, handler, callback, (Location) loc);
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

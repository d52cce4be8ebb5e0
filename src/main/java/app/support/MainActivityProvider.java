/*
 * Each get calls MainActivity.newLocationExecutor and returns its result unchanged.
 */
package app.support;

import pl.minelio.popporn.MainActivity;

public final class MainActivityProvider implements ValueProvider {
    @Override
    public final Object get() {
        return MainActivity.newLocationExecutor();
    }
}

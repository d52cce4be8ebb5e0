/*
 * Resolves Throwable.addSuppressed once, in a static initialiser, so other code can call it
 * reflectively.
 */
package app.support;

import java.lang.reflect.Method;

/**
 * Looks up {@code Throwable.addSuppressed(Throwable)} by reflection; null when the runtime lacks it.
 */
public abstract class ThrowableCompat {
    public static final Method addSuppressed;

    static {
        Method[] methods = Throwable.class.getMethods();
        int length = methods.length;
        Method found = null;
        // A method matches only by name plus exactly one parameter of type Throwable, and the
        // first match ends the scan.
        for (int i = 0; i < length; i++) {
            Method method = methods[i];
            if (AppUtils.equalsNullSafe(method.getName(), "addSuppressed")) {
                Class[] parameterTypes = method.getParameterTypes();
                Object parameterType = null;
                // For any other arity, parameterType stays null and so never equals
                // Throwable.class.
                if (parameterTypes.length == 1) {
                    parameterType = parameterTypes[0];
                }
                if (AppUtils.equalsNullSafe(parameterType, Throwable.class)) {
                    found = method;
                    break;
                }
            }
        }
        addSuppressed = found;
    }
}

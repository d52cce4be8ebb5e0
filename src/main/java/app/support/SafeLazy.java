/*
 * Computes a value on the first getValue call and caches it, using ScreenTimeStore.UNINITIALIZED as
 * the not-yet-computed marker. Once the value is set, the volatile read returns it without locking.
 * Otherwise the check is repeated inside the lock, so only one thread runs the initializer.
 */
package app.support;

import java.io.Serializable;

public final class SafeLazy implements Lazy, Serializable {
   public final Object lock;
   public ValueProvider initializer;
   public volatile Object _value;

   public SafeLazy(ValueProvider initializer) {
      this.initializer = initializer;
      this._value = ScreenTimeStore.UNINITIALIZED;
      this.lock = this;
   }

   public final Object getValue() {
      Object value = this._value;
      ScreenTimeStore uninitialized = ScreenTimeStore.UNINITIALIZED;
      if (value != uninitialized) {
         return value;
      }

      Object result;
      synchronized (this.lock) {
         result = this._value;
         if (result == uninitialized) {
            ValueProvider provider = this.initializer;
            result = provider.get();
            this._value = result;
            // Dropping the initializer releases what it references. If provider.get() throws,
            // _value keeps the marker and a later call retries.
            this.initializer = null;
         }
      }

      return result;
   }

   @Override
   public final String toString() {
      return this._value != ScreenTimeStore.UNINITIALIZED ? String.valueOf(this.getValue()) : "Lazy value not initialized yet.";
   }
}

package c7;

import kotlin.coroutines.Continuation;

public interface Mutex {
   void unlock(Object owner);

   /**
    * Suspending form: the continuation receives the result when the lock cannot be taken at once.
    */
   Object lock(Object owner, Continuation continuation);

   boolean isLocked();

   public abstract static class DefaultImpls {
      // Default-argument form of unlock: bit 0 of defaultMask means owner was omitted and is taken as null
      public static void unlock$default(Mutex target, Object owner, int defaultMask, Object superMarker) {
         // A non-null marker means a super call, which this default-argument form cannot serve, so
         // it throws before calling target at all.
         if (superMarker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: unlock");
         } else {
            // Only bit 0 of the mask is read; any other bits are ignored.
            if ((defaultMask & 1) != 0) {
               owner = null;
            }

            target.unlock(owner);
         }
      }
   }
}

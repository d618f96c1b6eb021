package c7;

import kotlin.coroutines.Continuation;

public interface a_2 {
   void b(Object owner);

   Object c(Object owner, Continuation continuation);

   boolean a();

   public abstract static class a_3 {
      // Default-argument form of b: bit 0 of defaultMask means owner was omitted and is taken as null
      public static void a(a_2 target, Object owner, int defaultMask, Object superMarker) {
         // A non-null marker means a super call, which this default-argument form cannot serve, so
         // it throws before calling target at all.
         if (superMarker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: unlock");
         } else {
            if ((defaultMask & 1) != 0) {
               owner = null;
            }

            target.b(owner);
         }
      }
   }
}

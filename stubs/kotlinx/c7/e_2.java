// Stand-in for the shrunk kotlinx.coroutines.sync.SemaphoreKt that c7/f_2 reads: the segment size and the
// marker of a cancelled slot.
package c7;

import y6.h0_2;

final class e_2 {
   private static final int SEGMENT_SIZE = 16;
   private static final h0_2 CANCELLED = new h0_2("CANCELLED");

   static int f() {
      return SEGMENT_SIZE;
   }

   static h0_2 c() {
      return CANCELLED;
   }
}

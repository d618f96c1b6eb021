// Stand-in for the shrunk kotlinx.coroutines.sync.SemaphoreKt that SemaphoreSegment reads: the segment size and the
// marker of a cancelled slot.
package c7;

final class SemaphoreKt {
   /**
    * Fixed at 16 here, whereas kotlinx reads it from a system property that defaults to 16.
    */
   private static final int SEGMENT_SIZE = 16;
   private static final Symbol CANCELLED = new Symbol("CANCELLED");

   static int getSegmentSize() {
      return SEGMENT_SIZE;
   }

   static Symbol getCancelled() {
      return CANCELLED;
   }
}

// Stand-in for the shrunk kotlinx.coroutines.internal.Segment that SemaphoreSegment extends: an id, the previous segment,
// and a count of cleaned slots (onSlotCleaned() is called once a slot is cleaned).
package c7;

import kotlin.coroutines.CoroutineContext;

public abstract class Segment {
   public final long id;
   public final Segment prev;
   public int cleaned;

   /**
    * pointers is ignored here, whereas kotlinx keeps it in the segment's pointer count.
    */
   public Segment(long id, Segment prev, int pointers) {
      this.id = id;
      this.prev = prev;
   }

   public abstract int getNumberOfSlots();

   public abstract void onCancellation(int index, Throwable cause, CoroutineContext context);

   public final synchronized void onSlotCleaned() {
      cleaned++;
   }
}

package c7;

import java.util.concurrent.atomic.AtomicReferenceArray;

import kotlin.coroutines.CoroutineContext;

/**
 * Each slot index runs from 0 to getSegmentSize() minus one.
 */
final class SemaphoreSegment extends Segment {
   /**
    * The slot count comes from SemaphoreKt.getSegmentSize(), the same value getNumberOfSlots() reports, so the array
    * length and getNumberOfSlots() stay equal.
    */
   private final AtomicReferenceArray acquirers = new AtomicReferenceArray(SemaphoreKt.getSegmentSize());

   public SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) {
      super(id, prev, pointers);
   }

   @Override
   public int getNumberOfSlots() {
      return SemaphoreKt.getSegmentSize();
   }

   @Override
   public void onCancellation(int index, Throwable cause, CoroutineContext context) {
      Symbol marker = SemaphoreKt.getCancelled();
      // A cancelled slot is overwritten with the shared marker from SemaphoreKt.getCancelled() before onSlotCleaned() is
      // called, so onSlotCleaned() already sees the slot as filled.
      this.getAcquirers().set(index, marker);
      this.onSlotCleaned();
   }

   /**
    * Returns the live array, so callers change slots directly.
    */
   public final AtomicReferenceArray getAcquirers() {
      return this.acquirers;
   }

   @Override
   public String toString() {
      // hashCode is included so that two segments with the same id can be told apart.
      return "SemaphoreSegment[id=" + this.id + ", hashCode=" + this.hashCode() + ']';
   }
}

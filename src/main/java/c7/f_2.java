package c7;

import java.util.concurrent.atomic.AtomicReferenceArray;

import kotlin.coroutines.CoroutineContext;
import y6.e0_2;
import y6.h0_2;

final class f_2 extends e0_2 {
   /**
    * The slot count comes from e_2.f(), the same value n() reports, so the array length and n()
    * stay equal.
    */
   private final AtomicReferenceArray e = new AtomicReferenceArray(e_2.f());

   public f_2(long id, f_2 prev, int pointers) {
      super(id, prev, pointers);
   }

   @Override
   public int n() {
      return e_2.f();
   }

   @Override
   public void o(int index, Throwable cause, CoroutineContext context) {
      h0_2 marker = e_2.c();
      // A cancelled slot is overwritten with the shared marker from e_2.c() before p() is called,
      // so p() already sees the slot as filled.
      this.r().set(index, marker);
      this.p();
   }

   public final AtomicReferenceArray r() {
      return this.e;
   }

   @Override
   public String toString() {
      return "SemaphoreSegment[id=" + this.c + ", hashCode=" + this.hashCode() + ']';
   }
}

// Stand-in for the shrunk kotlinx.coroutines.internal.Segment that c7/f_2 extends: an id, the previous segment,
// and a count of cleaned slots (p() is called once a slot is cleaned).
package y6;

import kotlin.coroutines.CoroutineContext;

public abstract class e0_2 {
   public final long c;
   public final e0_2 prev;
   public int cleaned;

   public e0_2(long id, e0_2 prev, int pointers) {
      this.c = id;
      this.prev = prev;
   }

   public abstract int n();

   public abstract void o(int index, Throwable cause, CoroutineContext context);

   public final synchronized void p() {
      cleaned++;
   }
}

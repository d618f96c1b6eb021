// Stand-in for the shrunk kotlinx.coroutines.internal.Symbol that c7/ names: a named marker object.
package y6;

public final class h0_2 {
   private final String symbol;

   public h0_2(String symbol) {
      this.symbol = symbol;
   }

   @Override
   public String toString() {
      return "<" + symbol + ">";
   }
}

// Stand-in for the shrunk kotlinx.coroutines.internal.Symbol that SemaphoreKt hands out: a named marker object.
package c7;

public final class Symbol {
   private final String symbol;

   public Symbol(String symbol) {
      this.symbol = symbol;
   }

   @Override
   public String toString() {
      return "<" + symbol + ">";
   }
}

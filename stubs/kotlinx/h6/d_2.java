// Stand-in for the shrunk kotlin.coroutines.Continuation that c7/ names; no members are called.
package h6;

public interface d_2 {
}

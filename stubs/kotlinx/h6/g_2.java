// Stand-in for the shrunk kotlin.coroutines.CoroutineContext that c7/ names; no members are called.
package h6;

public interface g_2 {
}

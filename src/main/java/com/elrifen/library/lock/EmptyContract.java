/*
 * Holds only an empty nested Marker interface that declares no methods.
 */
package com.elrifen.library.lock;

public interface EmptyContract {

    interface Marker {
    }
}

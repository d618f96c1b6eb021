/*
 * Empty marker interface, and SessionInfo keeps one next to a session's name and listener.
 */
package com.elrifen.library.lock;

public interface OperationMarker {
}

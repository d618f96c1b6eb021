/*
 * Groups a name, a session's ConnectionListener and an OperationMarker in final fields that the
 * constructor does not check for null.
 */
package com.elrifen.library.lock;

public class SessionInfo {
    public final String name;
    public final ConnectionListener session;
    public final OperationMarker marker;

    public SessionInfo(String name, ConnectionListener session, OperationMarker marker) {
        this.name = name;
        this.session = session;
        this.marker = marker;
    }
}

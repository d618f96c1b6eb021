/*
 * Two plain constants, socket and ssh, with no fields or behavior.
 */
package com.elrifen.library.model;

public enum  Channel {
    socket, ssh;
}

package com.elrifen.library.model;

import com.elrifen.library.business.model.SimpleLock;

/**
 * The access data of a newly paired lock (system id and the two passwords), handed to the app
 * when the pairing succeeds.
 */
public class AlfredLockAccessData extends SimpleLock {
}

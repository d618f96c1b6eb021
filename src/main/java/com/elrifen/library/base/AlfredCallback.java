/*
 * Declares a callback type that adds nothing to ResultCallback and keeps both of its type
 * parameters.
 */
package com.elrifen.library.base;

import com.elrifen.library.log.ResultCallback;

public interface AlfredCallback<T, E> extends ResultCallback<T, E> {

}

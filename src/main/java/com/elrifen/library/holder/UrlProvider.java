package com.elrifen.library.holder;

/**
 * Declares no members, so implementing it adds no required methods.
 */
public interface UrlProvider {
}

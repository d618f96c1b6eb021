/*
 * Pair entry in BindStatusBean; Gson uses the field names as the JSON keys.
 */
package com.elrifen.library.core.net.model;

public class PairsBean {
    public String respondId;
    public String whistleId;
}

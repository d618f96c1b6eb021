/*
 * Holds the allies list; SigninBean reads only the first entry's username.
 */
package com.elrifen.library.core.net.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class IdentBean {
    @SerializedName("allies")
    public List<AllyBean> allies;
}

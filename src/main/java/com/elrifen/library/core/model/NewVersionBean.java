/*
 * Gson-mapped update description. The JSON keys version, priority, releaseNoteUrl and downloadUrl
 * fill the fields, so the two URL keys land in noteURL and fileURL. The getters only read these
 * fields.
 */
package com.elrifen.library.core.model;

import com.google.gson.annotations.SerializedName;

public class NewVersionBean {

    @SerializedName("version")
    public String version;

    @SerializedName("priority")
    public int priority;

    @SerializedName("releaseNoteUrl")
    public String noteURL;

    @SerializedName("downloadUrl")
    public String fileURL;

    public NewVersionBean() {

    }

    public String getFileURL() {
        return fileURL;
    }

    public String getNoteURL() {
        return noteURL;
    }

    public int getPriority() {
        return priority;
    }

    public String getVersion() {
        return version;
    }

}

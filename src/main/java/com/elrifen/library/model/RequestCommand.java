/*
 * Maps command strings to constants and back; UNKNOWN's command is the empty string.
 */
package com.elrifen.library.model;

import android.text.TextUtils;

public enum RequestCommand {
    REQUEST_ACCESS_TOKEN("request-access-token"),
    WIFI_LIST("wifi-list"),
    WIFI_CONFIG("wifi-config"),
    CHECK_MASTERCODE("check-mastercode"),
    CHANGE_MASTERCODE("change-mastercode"),
    UNKNOWN("");

    public String command;
    RequestCommand(String command) {
        this.command = command;
    }

    /**
     * Scans constants in declaration order; "wifi-list" gives WIFI_LIST, while null or any
     * unmatched string falls through to UNKNOWN.
     */
    public static RequestCommand fromCommand(String command) {
        for (RequestCommand requestCommand: RequestCommand.values()) {
            if (TextUtils.equals(requestCommand.command, command)) {
                return requestCommand;
            }
        }
        return UNKNOWN;
    }

    public String toCommand() {
        return command;
    }
}

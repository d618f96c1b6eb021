/*
 * Plain holder for a device's id, name, integer time zone and locale.
 */
package com.elrifen.library.core.model;

import java.util.Locale;

//设备的基本信息
public class LocalInfo {
    public String deviceId;
    public String deviceName;
    public int timeZone;//时区
    public Locale locale;//语言
}

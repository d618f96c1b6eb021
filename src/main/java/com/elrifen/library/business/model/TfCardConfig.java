/*
 * Plain Serializable holder for a TF card's identity fields and its size figures; status starts at
 * 1 and both byte counts start at zero until they are filled in.
 */
package com.elrifen.library.business.model;

import java.io.Serializable;

public class TfCardConfig implements Serializable {

    public int status = 1;
    public String manufacturerId;
    public String oemId;
    public String label;
    public String fwReversion;
    public String hwReversion;
    public String serialNo;
    public String manufactureDate;

    //单位：字节
    public long capacityBytes = 0;
    //单位：字节
    public long freespaceBytes = 0;

}

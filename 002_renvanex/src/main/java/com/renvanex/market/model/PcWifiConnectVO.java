/*
 * Holds one record with a pcid, an IP string, a timestamp, an address, a name, an integer state
 * and a check flag. The constants name the JSON keys that match those fields. Identity rests on
 * the pcid alone: equals treats records with the same pcid as equal, and hashCode hashes only the
 * pcid.
 */
package com.renvanex.market.model;

import java.io.Serializable;

public class PcWifiConnectVO implements Serializable {

    public static final String PCID = "pcid";
    public static final String PCIP = "pcip";
    public static final String DATETIME = "datetime";
    public static final String ADDRESS = "address";
    public static final String PCNAME = "pcname";
    public static final String STATE = "state";

    private String mPcid;
    private String mPcip;

    private long datetime;
    private String address;
    private String pcname;
    private int mState;

    /**
     * Has no JSON key constant; it is read and written only through isCheck and setCheck.
     */
    private boolean isCheck;

    public PcWifiConnectVO() {

    }

    /**
     * Leaves mState at 0 and isCheck false.
     */
    public PcWifiConnectVO(String pcid, String pcip, long dateTime, String address,
            String pcname) {
        mPcid = pcid;
        mPcip = pcip;
        this.datetime = dateTime;
        this.address = address;
        this.pcname = pcname;
    }

    public String getPcid() {
        return mPcid;
    }

    public void setPcid(String pcid) {
        this.mPcid = pcid;
    }

    public String getPcip() {
        return mPcip;
    }

    public void setPcip(String pcip) {
        this.mPcip = pcip;
    }

    public long getDatetime() {
        return datetime;
    }

    public void setDatetime(long datetime) {
        this.datetime = datetime;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPcname() {
        return pcname;
    }

    public void setPcname(String pcname) {
        this.pcname = pcname;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        mState = state;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }

    /**
     * Records with the same pcid are equal even when their IP, time or name differ; otherwise it
     * falls back to identity.
     */
    @Override
    public boolean equals(Object o) {
        PcWifiConnectVO m = (PcWifiConnectVO) o;
        if (m.mPcid.equals(mPcid)) {
            return true;
        }
        return super.equals(o);
    }

    /**
     * A null pcid hashes to 0, and any two records with the same pcid get the same hash.
     */
    @Override
    public int hashCode() {
        return mPcid == null ? 0 : mPcid.hashCode();
    }

}

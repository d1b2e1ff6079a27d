/*
 * Holds one PC connection record: an id, an IP, a timestamp, an address, a name, an int state and
 * a checked flag. The five-argument constructor fills everything except the state and the checked
 * flag, which stay at 0 and false. The static strings give key names for six of the fields, and
 * nothing in the class reads them.
 */
package com.renvanex.firemarket.model;

import java.io.Serializable;

public class PcWifiConnectVO implements Serializable {
	private String mPcid;
	private String mPcip;
	private long datetime;
	private String address;
	private String pcname;
	/**
	 * Both constructors leave this at 0; only setState changes it.
	 */
	private int mState;
	private boolean isCheck;

	public static final String PCID = "pcid";
	public static final String PCIP = "pcip";
	public static final String PCNAME = "pcname";
	public static final String DATETIME = "datetime";
	public static final String ADDRESS = "address";
	public static final String STATE = "state";

	public PcWifiConnectVO() {
	}

	public PcWifiConnectVO(String pcid, String pcip, long date, String address, String pcname) {
		this.mPcid = pcid;
		this.mPcip = pcip;
		this.datetime = date;
		this.address = address;
		this.pcname = pcname;
	}

	public String getPcid() {
		return mPcid;
	}

	public void setPcid(String pcid) {
		mPcid = pcid;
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
		this.mState = state;
	}

	public boolean isCheck() {
		return isCheck;
	}

	/**
	 * This is a plain flag with no effect on equals or on any other field.
	 */
	public void setCheck(boolean isCheck) {
		this.isCheck = isCheck;
	}

	@Override
	public boolean equals(Object o) {
		// Equal when the pcids match, otherwise identity. An argument whose mPcid is not set
		// falls back to identity.
		PcWifiConnectVO apkInfo = (PcWifiConnectVO) o;
		if (apkInfo.mPcid != null && apkInfo.mPcid.equals(this.mPcid)) {
			return true;
		} else {
			return super.equals(o);
		}
	}

}

/*
 * Holds one gift entry: identifiers, text fields, code counts kept as strings, start, end and
 * creation times as longs, and a nested app record. Two values are derived from the stored fields
 * on demand: getEndTime formats etime through Utils.getDateToString, and getApkInfo copies the
 * nested app into an ApkInfo once and caches it. The ApkInfo cache is transient, so Java
 * serialization skips it. After deserialization it is null and is rebuilt from app on the next
 * getApkInfo call.
 */
package com.renvanex.firemarket.model;

import com.renvanex.firemarket.comm.Utils;

import java.io.Serializable;

public class FhGiftVO implements Serializable {

	/**
	 * equals uses this as the gift's identity: two gifts whose gid is the same non-null string are
	 * equal.
	 */
	private String gid;
	private String appid;
	private String gift_name;
	private String gift_rule;
	private String gift_usage;
	/**
	 * Both code counts are stored as strings, and nothing in this class parses them to numbers.
	 */
	private String code_total;
	private String code_used;
	/**
	 * Start, end and creation times; etime is the value getEndTime formats.
	 */
	private long stime;
	private long etime;
	private long ctime;
	private String flags;
	private boolean state;
	private String gift_intro;
	private int status;
	/**
	 * Nested app record; getApkInfo copies its fields into an ApkInfo.
	 */
	private app app;
	private String code;
	/**
	 * Cache for getApkInfo. Being transient, it is null after deserialization until getApkInfo
	 * rebuilds it from app.
	 */
	private transient ApkInfo mApkInfo;

	/**
	 * Formatted end date, filled from etime by getEndTime.
	 */
	private String endTime;

	public String getGid() {
		return gid;
	}

	public void setGid(String gid) {
		this.gid = gid;
	}

	public String getAppid() {
		return appid;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public String getGift_name() {
		return gift_name;
	}

	public void setGift_name(String gift_name) {
		this.gift_name = gift_name;
	}

	public String getGift_rule() {
		return gift_rule;
	}

	public void setGift_rule(String gift_rule) {
		this.gift_rule = gift_rule;
	}

	public String getGift_usage() {
		return gift_usage;
	}

	public void setGift_usage(String gift_usage) {
		this.gift_usage = gift_usage;
	}

	public String getCode_total() {
		return code_total;
	}

	public void setCode_total(String code_total) {
		this.code_total = code_total;
	}

	public String getCode_used() {
		return code_used;
	}

	public void setCode_used(String code_used) {
		this.code_used = code_used;
	}

	public long getStime() {
		return stime;
	}

	public void setStime(long stime) {
		this.stime = stime;
	}

	public long getEtime() {
		return etime;
	}

	public void setEtime(long etime) {
		this.etime = etime;
	}

	public long getCtime() {
		return ctime;
	}

	public void setCtime(long ctime) {
		this.ctime = ctime;
	}

	public String getFlags() {
		return flags;
	}

	public void setFlags(String flags) {
		this.flags = flags;
	}

	public boolean isState() {
		return state;
	}

	public void setState(boolean state) {
		this.state = state;
	}

	public String getGift_intro() {
		return gift_intro;
	}

	public void setGift_intro(String gift_intro) {
		this.gift_intro = gift_intro;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * The gift is equal to the argument when the argument's gid is non-null and matches this gid;
	 * otherwise only the same instance is equal. A gift whose own gid is null never matches an
	 * argument with a non-null gid.
	 */
	@Override
	public boolean equals(Object o) {
		FhGiftVO apkInfo = (FhGiftVO) o;
		if (apkInfo.getGid() != null && apkInfo.getGid().equals(this.gid)) {
			return true;
		} else {
			return super.equals(o);
		}
	}

	/**
	 * This is a non-static inner class, so each instance holds a reference to its enclosing
	 * FhGiftVO. Serializing an app therefore also serializes that outer object.
	 */
	public class app implements Serializable {
		/**
		 * Starts at -2 rather than 0 until setAppid is called, and getApkInfo copies whatever
		 * value is present.
		 */
		private int appid = -2;
		private String app_name;
		private String app_pname;
		private int app_type;
		private String version_name;
		private int version_code;
		private String app_md5;
		private long app_size;
		private String app_fingermd5;
		private String down_url;
		private String icon_url;
		private String platform_version;
		private String app_update_time;

		public int getAppid() {
			return appid;
		}

		public void setAppid(int appid) {
			this.appid = appid;
		}

		public String getApp_name() {
			return app_name;
		}

		public void setApp_name(String app_name) {
			this.app_name = app_name;
		}

		public String getApp_pname() {
			return app_pname;
		}

		public void setApp_pname(String app_pname) {
			this.app_pname = app_pname;
		}

		public int getApp_type() {
			return app_type;
		}

		public void setApp_type(int app_type) {
			this.app_type = app_type;
		}

		public String getVersion_name() {
			return version_name;
		}

		public void setVersion_name(String version_name) {
			this.version_name = version_name;
		}

		public int getVersion_code() {
			return version_code;
		}

		public void setVersion_code(int version_code) {
			this.version_code = version_code;
		}

		public String getApp_md5() {
			return app_md5;
		}

		public void setApp_md5(String app_md5) {
			this.app_md5 = app_md5;
		}

		public long getApp_size() {
			return app_size;
		}

		public void setApp_size(long app_size) {
			this.app_size = app_size;
		}

		public String getApp_fingermd5() {
			return app_fingermd5;
		}

		public void setApp_fingermd5(String app_fingermd5) {
			this.app_fingermd5 = app_fingermd5;
		}

		public String getDown_url() {
			return down_url;
		}

		public void setDown_url(String down_url) {
			this.down_url = down_url;
		}

		public String getIcon_url() {
			return icon_url;
		}

		public void setIcon_url(String icon_url) {
			this.icon_url = icon_url;
		}

		public String getPlatform_version() {
			return platform_version;
		}

		public void setPlatform_version(String platform_version) {
			this.platform_version = platform_version;
		}

		public String getApp_update_time() {
			return app_update_time;
		}

		public void setApp_update_time(String app_update_time) {
			this.app_update_time = app_update_time;
		}

	}

	public app getApp() {
		return app;
	}

	public void setApp(app app) {
		this.app = app;
	}

	public String getEndTime() {
		if (endTime == null || endTime.length() > 0) {
			endTime = Utils.getDateToString(etime);
		}
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	/**
	 * The copy happens only on a call that finds no cached value and a non-null app. Later calls
	 * return the same instance, so changes made to app after that call are not seen. The method
	 * returns null while app is null and nothing has been set.
	 */
	public ApkInfo getApkInfo() {
		if (mApkInfo == null && app != null) {
			mApkInfo = new ApkInfo();
			mApkInfo.setAppid(app.getAppid());
			mApkInfo.setApp_name(app.getApp_name());
			mApkInfo.setApp_fingermd5(app.getApp_fingermd5());
			mApkInfo.setApp_md5(app.getApp_md5());
			mApkInfo.setApp_pname(app.getApp_pname());
			mApkInfo.setApp_size((int) app.getApp_size());
			mApkInfo.setApp_type(app.getApp_type());
			mApkInfo.setApp_update_time(app.getApp_update_time());
			mApkInfo.setDown_url(app.getDown_url());
			mApkInfo.setIcon_url(app.getIcon_url());
			mApkInfo.setPlatform_version(app.getPlatform_version());
			mApkInfo.setVersion_code(app.getVersion_code());
			mApkInfo.setVersion_name(app.getVersion_name());
		}

		return mApkInfo;
	}

	/**
	 * A non-null value set here stops getApkInfo from copying app at all.
	 */
	public void setApkInfo(ApkInfo apkInfo) {
		this.mApkInfo = apkInfo;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

}

/*
 * Holds data for one local APK: display name, install time text, version, package name, icon as a
 * Drawable or resource id, size, hashes, flags and state, plus an optional linked ApkInfo.
 * getFileSize renders the byte size as megabytes with one decimal. Two entries are equal when they
 * share the same non-null package name.
 */
package com.renvanex.firemarket.model;

import android.graphics.drawable.Drawable;

import java.io.Serializable;
import java.text.DecimalFormat;

public class LocalApkInfo implements Serializable{

	private String apkName;
	private String apkInstallTime;
	private String versionName;
	private int versionCode;
	private String pkgName;
	/**
	 * While this holds a Drawable, Java serialization of the instance throws
	 * NotSerializableException, because Drawable does not implement Serializable.
	 */
	private Drawable apkIcon;
	private int apkIconRes;
	private int flag;
	
	private int status;
	private boolean isInstalled;
	private boolean isFile;
	private long size;
	
	
	private int appid;
	private boolean isOnSDCard = false;
	private int apkFlag;
	private String apkmd5;
	private String signmd5;
	
	private ApkInfo apkInfo;
	
	/**
	 * Key names that match the fields; the class itself never reads them.
	 */
	public static final String APKNAME = "apkName";
	public static final String APKINSTALLTIME = "apkInstallTime";
	public static final String VERSIONNAME = "versionName";
	public static final String VERSIONCODE = "versionCode";
	public static final String PKGNAME = "pkgName";
	public static final String SIGNMD5 = "signmd5";
	public static final String SIZE = "size";
	public static final String APKICON = "apkIcon";
	public static final String APKMD5 = "apkmd5";
	public static final String APKFLAG = "apkFlag";
	
	public int getApkIconRes() {
		return apkIconRes;
	}
	public void setApkIconRes(int apkIconRes) {
		this.apkIconRes = apkIconRes;
	}
	public int getApkFlag() {
		return apkFlag;
	}
	public void setApkFlag(int apkFlag) {
		this.apkFlag = apkFlag;
	}
	public boolean isOnSDCard() {
		return isOnSDCard;
	}
	public void setOnSDCard(boolean isOnSDCard) {
		this.isOnSDCard = isOnSDCard;
	}
	public int getAppid() {
		return appid;
	}
	public void setAppid(int appid) {
		this.appid = appid;
	}
	public void setIsInstalled(boolean isInstalled){
		this.isInstalled=isInstalled;
	}
	public boolean getInstalled(){
		return isInstalled;
	}
	public void setIsFile(boolean isFile){
		this.isFile=isFile;
	}
	public boolean getIsFile(){
		return isFile;
	}
	public void setFlag(int flag){
		this.flag=flag;
	}
	public int getFlag(){
		return flag;
	}
	
	public long getSize() {
		return size;
	}
	/**
	 * Divides the byte count by 1024*1024 and formats it with the pattern ##0.0, appending M. For
	 * example, 1572864 bytes gives 1.5M and 0 gives 0.0M. DecimalFormat rounds half-even, so
	 * 1310720 bytes (1.25) gives 1.2M. The decimal separator follows the default locale.
	 */
	public String getFileSize(){

		float fsize = ((float)size)/(1024*1024);
		DecimalFormat df1 = new DecimalFormat("##0.0");
		String filesize = df1.format(fsize);
		filesize+= "M";
		return filesize;
	}
	public void setSize(long size) {
		this.size = size;

	}
	public String getApkInstallTime() {
		return apkInstallTime;
	}
	public void setApkInstallTime(String apkInstallTime) {
		this.apkInstallTime = apkInstallTime;
	}
	public String getVersionName() {
		return versionName;
	}
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
	/**
	 * This getter and setApp_name are named for app_name but read and write apkName.
	 */
	public String getApp_name() {
		return apkName;
	}
	public void setApp_name(String apkName) {
		this.apkName = apkName;
	}
	public int getVersionCode() {
		return versionCode;
	}
	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
	public String getPkgName() {
		return pkgName;
	}
	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}
	public Drawable getApkIcon() {
		return apkIcon;
	}
	public void setApkIcon(Drawable apkIcon) {
		this.apkIcon = apkIcon;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public String getApkmd5() {
		return apkmd5;
	}

	public void setApkmd5(String apkmd5) {
		this.apkmd5 = apkmd5;
	}
	public String getSignmd5() {
		return signmd5;
	}
	public void setSignmd5(String signmd5) {
		this.signmd5 = signmd5;
	}
	
	public ApkInfo getApkInfo(){
		return apkInfo;
	}
	public void setApkInfo(ApkInfo info){
		this.apkInfo = info;
	}
	
	/**
	 * Two entries are equal when both package names are non-null and match. Otherwise only the
	 * same instance is equal, so two entries without a package name never match each other.
	 */
	@Override
	public boolean equals(Object o) {
		LocalApkInfo apkInfo = (LocalApkInfo) o;
		if(apkInfo.pkgName != null && this.pkgName != null && apkInfo.pkgName.equals(this.pkgName)){
			return true;
		}else{
			return super.equals(o);
		}
	}
}

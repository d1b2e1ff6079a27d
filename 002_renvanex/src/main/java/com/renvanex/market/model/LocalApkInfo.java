/*
 * Describes one app package with its name, version, icon, checksums, size, install time and
 * several flag and status fields. Most members are plain accessors, and the string constants name
 * keys that match the field names. getFileSize turns the byte count into megabytes for display.
 * equals and hashCode make two records with the same package name interchangeable in hash-based
 * collections.
 */
package com.renvanex.market.model;

import android.graphics.drawable.Drawable;

import java.io.Serializable;
import java.text.DecimalFormat;

// 本地安装的APK或者等待安装的APP
public class LocalApkInfo implements Serializable {
    public static final String PKGNAME = "pkgName"; // 包名
    public static final String APKNAME = "apkName";
    public static final String VERSIONCODE = "versionCode";
    public static final String VERSIONNAME = "versionName";
    public static final String APKICON = "apkIcon";
    public static final String APKMD5 = "apkmd5";
    public static final String SIGNMD5 = "signmd5";// 签名值
    public static final String APKINSTALLTIME = "apkInstallTime";
    public static final String SIZE = "size";
    public static final String APKFLAG = "apkFlag";// 安装类型标记

    private String pkgName;
    private String apkName;
    private int versionCode;
    private String versionName;
    /**
     * A Drawable held directly alongside the alternative integer resource id apkIconRes.
     */
    private Drawable apkIcon;
    private int apkIconRes;

    private String apkInstallTime;
    private long size;
    private String apkmd5;
    private String signmd5;

    private int status;
    private boolean isOnSDCard = false;
    private int flag;
    private boolean isFile;
    private int appid;
    private boolean isInstalled;
    private int apkFlag;

    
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

    public void setIsInstalled(boolean isInstalled) {
        this.isInstalled = isInstalled;
    }

    public boolean getInstalled() {
        return isInstalled;
    }

    public void setIsFile(boolean isFile) {
        this.isFile = isFile;
    }

    public boolean getIsFile() {
        return isFile;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public int getFlag() {
        return flag;
    }

    public long getSize() {
        return size;
    }

    /**
     * Divides size by 1,048,576 and formats the result with one decimal place and at least one
     * integer digit: 1,572,864 bytes gives "1.5M", 10,485,760 gives "10.0M" and 0 gives "0.0M".
     */
    public String getFileSize() {
        DecimalFormat decimalFormat = new DecimalFormat("##0.0");
        return decimalFormat.format((float) size / (float) (1024 * 1024)) + "M";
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
     * Reads and writes the apkName field despite the differing accessor name.
     */
    public String getApp_name() {
        return apkName;
    }

    public void setApp_name(String appName) {
        this.apkName = appName;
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

    /**
     * True when the other record has a non-null package name equal to this one; otherwise it falls
     * back to identity, so two records with null package names are equal only if they are the same
     * instance.
     */
    @Override
    public boolean equals(Object o) {
        LocalApkInfo m = (LocalApkInfo) o;

        if (m.pkgName != null && m.pkgName.equals(pkgName)) {
            return true;
        }

        return super.equals(o);
    }

    /**
     * Hashes the package name when it is set, matching equals so that records with equal names
     * land in the same bucket.
     */
    @Override
    public int hashCode() {
        return pkgName != null ? pkgName.hashCode() : super.hashCode();
    }
}

/*
 * Adds a private int appid, which has no accessors, to BaseApkInfo.
 */
package com.renvanex.market.model;

public class RecommdInfo extends BaseApkInfo {
    private int appid;
}

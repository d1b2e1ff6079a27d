/*
 * Callback with two getDownloadCount forms: one without arguments, and one taking a package name,
 * list positions and a type.
 */
package com.renvanex.firemarket.apkcontroll;

public interface CountContentObserver {
    public void getDownloadCount();

    public void getDownloadCount(String packageName, int position,int groupPosition, String type);
}

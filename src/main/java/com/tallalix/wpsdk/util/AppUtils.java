/*
 * Native setters that pass the package name and external storage path down.
 */
package com.tallalix.wpsdk.util;

public class AppUtils {

    public native static void setPackageName(String str);

    public native static void setExternalStoragePath(String str);
}

/*
 * Empties the app's files, databases, shared preferences and cache folders but keeps the folders;
 * cleanAppData reuses cleanAppCache, and both go through the recursive deleteContents.
 */
package com.tallalix.wpsdk.util;

import android.content.Context;

import java.io.File;

/**
 * Wipes the app's private data on WorkPhone's request.
 */
public class DataCleanManager {

    // Files, databases, shared preferences and cache
    public static void cleanAppData(Context context) {
        cleanAppCache(context);
        deleteContents(context.getFilesDir());
        deleteContents(new File(context.getApplicationInfo().dataDir, "databases"));
        deleteContents(new File(context.getApplicationInfo().dataDir, "shared_prefs"));
    }

    public static void cleanAppCache(Context context) {
        deleteContents(context.getCacheDir());
    }

    /**
     * listFiles gives null for a plain file or an unreadable folder, which ends the recursion.
     * Children are emptied before delete, since File.delete fails on a non-empty folder. A failed
     * delete is ignored.
     */
    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            deleteContents(file);
            file.delete();
        }
    }
}

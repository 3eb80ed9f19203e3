/*
 * Puts text on the system clipboard as an intent whose byte-array extra holds the output of
 * DataHelper.encryptData, and reads it back through DataHelper.decryptData. When the first clip
 * item carries no such extra, getText falls back to the clipboard's own getText, so clips from
 * other apps are returned as the platform gives them.
 */
package com.tallalix.wpsdk.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tallalix.wpsdk.io.DataHelper;

/**
 * 提供剪贴板的加密
 */
public class EncryptClipboardManager {
    private final static String CLIP_LABEL = "acmeclip";
    private final static String INTENT_KEY = "xxxxxx";

    public static void setText(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        Intent intent = new Intent();
        // Uses the platform-default-charset bytes of the text. If encryption returns null, the
        // clip is still set with an intent that has no extra, and getText then treats it like any
        // clip without the extra.
        byte[] data = DataHelper
                .encryptData(text.getBytes(), text.getBytes().length);
        if (data != null) {
            intent.putExtra(INTENT_KEY, data);
        }
        ClipData cd = ClipData.newIntent(CLIP_LABEL, intent);
        cm.setPrimaryClip(cd);
    }

    public static CharSequence getText(Context context) {
        ClipboardManager cm = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null && cm.hasPrimaryClip() && cm.getPrimaryClip().getItemCount() > 0) {
            ClipData cd = cm.getPrimaryClip();
            Intent intent = cd.getItemAt(0).getIntent();
            byte[] data = null;
            if (intent != null && (data = intent.getByteArrayExtra(INTENT_KEY)) != null) {
                byte[] results = DataHelper.decryptData(data, data.length);
                // Decodes with the platform default charset, which matches text.getBytes() in
                // setText.
                return new String(results);
            }
        } else {
            Log.e(">>>>>>>>>", "no primary clip");
        }
        return cm.getText();
    }

    public static boolean hasText(Context context) {
        ClipboardManager cm = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        return cm.hasPrimaryClip();
    }
}

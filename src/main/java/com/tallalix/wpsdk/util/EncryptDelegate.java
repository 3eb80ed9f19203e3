/*
 * Takes over TextView's cut, copy, paste and select-all handling for an EditText so clipboard text
 * passes through EncryptClipboardManager. onTextContextMenuItem works out the affected range, and
 * each action then reads, deletes or replaces that range and ends the selection action mode.
 * Private TextView members are reached by reflection. If one cannot be found or invoked, the
 * failure is only logged and the action still returns true.
 */
package com.tallalix.wpsdk.util;

import android.content.Context;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class EncryptDelegate {
    private final static String TAG = "EncryptDelegate";

    private Context mContext;
    /**
     * The view's context is kept so that clipboard calls need no extra argument.
     */
    private EditText mView;
    static final int ID_SELECT_ALL = android.R.id.selectAll;
    static final int ID_CUT = android.R.id.cut;
    static final int ID_COPY = android.R.id.copy;
    static final int ID_PASTE = android.R.id.paste;

    public EncryptDelegate(EditText view) {
        mView = view;
        mContext = view.getContext();
    }

    public boolean onTextContextMenuItem(int id) {
        Log.i(TAG, "onTextContextMenuItem");
        int selStart, selEnd, min, max;
        // A focused view acts on its selection, normalised so min is never above max and neither
        // is negative. For example, a selection from 7 back to 3 gives min 3 and max 7, and a
        // selection reported as -1 gives 0 and 0. Without focus, the whole text is used.
        if (mView.isFocused()) {
            selStart = mView.getSelectionStart();
            selEnd = mView.getSelectionEnd();
            min = Math.max(0, Math.min(selStart, selEnd));
            max = Math.max(0, Math.max(selStart, selEnd));
        } else {
            min = 0;
            max = mView.getText().length();
        }

        switch (id) {
            case ID_SELECT_ALL:
                mView.selectAll();
                return true;
            case ID_CUT:
                // The text is copied before it is deleted so it is still there to read. If
                // reflection fails, the empty string is copied.
                EncryptClipboardManager.setText(mContext, getSelectedText(min, max).toString());
                deleteText(min, max);
                stopSelectionMode();
                return true;
            case ID_COPY:
                EncryptClipboardManager.setText(mContext, getSelectedText(min, max).toString());
                stopSelectionMode();
                return true;
            case ID_PASTE:
                paste(min, max);
                return true;
        }
        return false;
    }


    private void paste(int min, int max) {
        Log.i(TAG, "paste");
        // This only checks that a primary clip exists, not that setText made it; getText handles
        // both cases.
        if (!EncryptClipboardManager.hasText(mContext)) {
            Log.i(TAG, "no text is copied");
            return;
        }

        CharSequence textToPaste = EncryptClipboardManager.getText(mContext);
        // Replaces the selection, or inserts at the cursor when min equals max.
        mView.getText().replace(min, max, textToPaste);
        stopSelectionMode();
        setLastCutOrCopyTime(0);
    }

    private void stopSelectionMode() {
        Log.i(TAG, "stopSelectionMode");
        try {
            Method stopSelectionActionMode = TextView.class
                    .getDeclaredMethod("stopSelectionActionMode", new Class[]{});
            if (stopSelectionActionMode != null) {
                stopSelectionActionMode.setAccessible(true);
                stopSelectionActionMode.invoke(mView);
            }
        } catch (NoSuchMethodException e) {
            Log.i(TAG, "can not find method stopSelectionActionMode");
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Log.i(TAG, "call method stopSelectionActionMode failed");
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            Log.i(TAG, "can not access method stopSelectionActionMode");
            e.printStackTrace();
        }
    }

    private void deleteText(int min, int max) {
        Log.i(TAG, "deleteText");
        try {
            Method deleteText_internal = TextView.class
                    .getDeclaredMethod("deleteText_internal", new Class[]{int.class, int.class});
            if (deleteText_internal != null) {
                deleteText_internal.setAccessible(true);
                // Removes the range from min to max. If this fails, a cut still copies the text
                // but leaves it in place.
                deleteText_internal.invoke(mView, min, max);
            }
        } catch (NoSuchMethodException e) {
            Log.i(TAG, "can not find method deleteText_internal");
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Log.i(TAG, "call method deleteText_internal failed");
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            Log.i(TAG, "can not access method deleteText_internal");
            e.printStackTrace();
        }
    }

    private CharSequence getSelectedText(int min, int max) {
        Log.i(TAG, "getSelectedText");
        CharSequence text = "";
        try {
            Method getTransformedText = TextView.class
                    .getDeclaredMethod("getTransformedText", new Class[]{int.class, int.class});
            if (getTransformedText != null) {
                getTransformedText.setAccessible(true);
                // If getTransformedText cannot be called, the empty string set above is returned.
                text = (CharSequence) getTransformedText.invoke(mView, min, max);
            }
        } catch (NoSuchMethodException e) {
            Log.i(TAG, "can not find method getTransformedText");
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            Log.i(TAG, "call method getTransformedText failed");
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            Log.i(TAG, "can not access method getTransformedText");
            e.printStackTrace();
        }
        return text;
    }

    private void setLastCutOrCopyTime(int val) {
        Log.i(TAG, "setLastCutOrCopyTime");
        try {
            Field LAST_CUT_OR_COPY_TIME = TextView.class.getDeclaredField("LAST_CUT_OR_COPY_TIME");
            LAST_CUT_OR_COPY_TIME.setAccessible(true);
            // The field is static, hence the null receiver. If it is absent, the exception is
            // logged and the paste still stands.
            LAST_CUT_OR_COPY_TIME.setInt(null, val);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            Log.i(TAG, "there is no field LAST_CUT_OR_COPY_TIME found");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            Log.i(TAG, "we can not access the field LAST_CUT_OR_COPY_TIME");
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.i(TAG, "illegal argument for setInt");
        }
    }
}

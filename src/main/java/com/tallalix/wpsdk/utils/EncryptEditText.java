/*
 * An EditText that builds an EncryptDelegate tied to itself and sends context menu item choices to
 * it in place of the default handling.
 */
package com.tallalix.wpsdk.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.tallalix.wpsdk.util.EncryptDelegate;

public class EncryptEditText extends EditText {

    public static final String TAG = "EncryptEditText";

    private EncryptDelegate mDelegate;

    public EncryptEditText(Context context) {
        // Chains to the two-argument constructor so the delegate is still created.
        this(context, null);
    }

    public EncryptEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDelegate = new EncryptDelegate(this);
    }

    public EncryptEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDelegate = new EncryptDelegate(this);
    }

    // Context menu actions (cut/copy/paste) are handled entirely by the delegate.
    @Override
    public boolean onTextContextMenuItem(int id) {
        // The base EditText handling is never called here.
        return mDelegate.onTextContextMenuItem(id);
    }

}

/*
 * A multi-token autocomplete field whose cut, copy, paste and select-all menu actions go to an
 * EncryptDelegate, which sends copied text through EncryptClipboardManager. Each constructor
 * creates the delegate after the superclass constructor.
 */
package com.tallalix.wpsdk.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

public class EncryptMultiAutoCompleteTextView extends MultiAutoCompleteTextView {
    private EncryptDelegate mDelegate;

    public EncryptMultiAutoCompleteTextView(Context context) {
        super(context, null);
        mDelegate = new EncryptDelegate(this);
    }

    public EncryptMultiAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDelegate = new EncryptDelegate(this);
    }

    public EncryptMultiAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDelegate = new EncryptDelegate(this);
    }

    /**
     * Any other menu id returns false without calling the superclass, so those items go unhandled.
     */
    @Override
    public boolean onTextContextMenuItem(int id) {
        return mDelegate.onTextContextMenuItem(id);
    }


}

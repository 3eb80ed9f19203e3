/*
 * Checks EncryptEditText's context-menu actions through the system clipboard. Copied text never
 * appears in plain on the clipboard, yet pasting into another field gives it back. Cut,
 * select-all, and paste on an empty clipboard act as in a plain field.
 */
package com.tallalix.wpsdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EncryptClipboardTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

    @Test
    public void copyThenPasteAcrossFieldsKeepsPlainTextOffTheClipboard() {
        EncryptEditText from = field("top secret"), to = field("");
        assertTrue(from.onTextContextMenuItem(android.R.id.copy));

        // The clip's text is coerced as any other app would read it, and must not contain the
        // plain words.
        ClipData clip = clipboard.getPrimaryClip();
        assertFalse(String.valueOf(clip.getItemAt(0).coerceToText(context)).contains("top secret"));
        assertTrue(to.onTextContextMenuItem(android.R.id.paste));
        assertEquals("top secret", to.getText().toString());
        assertEquals("top secret", from.getText().toString());
    }

    @Test
    public void cutSelectAllAndPasteOnEmptyClipboard() {
        EncryptEditText field = field("keep this");
        // Nothing has been copied yet in this test, so paste must leave the text unchanged.
        assertTrue(field.onTextContextMenuItem(android.R.id.paste));
        assertEquals("keep this", field.getText().toString());

        assertTrue(field.onTextContextMenuItem(android.R.id.selectAll));
        assertEquals(0, field.getSelectionStart());
        // Select-all spans the nine characters of "keep this".
        assertEquals(9, field.getSelectionEnd());

        assertTrue(field.onTextContextMenuItem(android.R.id.cut));
        assertEquals("", field.getText().toString());
        EncryptEditText other = field("x");
        // The cut text, held encrypted on the clipboard, pastes back in plain into a different
        // field.
        other.onTextContextMenuItem(android.R.id.paste);
        assertEquals("keep this", other.getText().toString());
    }

    private EncryptEditText field(String text) {
        // An empty attribute set lets the field be built outside any layout.
        EncryptEditText field = new EncryptEditText(context, Robolectric.buildAttributeSet().build());
        field.setText(text);
        return field;
    }
}

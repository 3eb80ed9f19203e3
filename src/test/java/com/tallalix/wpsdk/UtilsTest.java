/*
 * Checks the Utils helpers. Content URIs for files and images carry, as their first path segment,
 * the current time encrypted as Crypto does. Library paths differ by host, and the UTF-8
 * conversions hold. decrypt runs Crypto.encrypt's steps backwards so the test can read the time
 * back.
 */
package com.tallalix.wpsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void contentUrisCarryTheEncryptedCurrentTime() throws Exception {
        // Reading the clock before and after the two calls gives the window that each decrypted
        // time must fall in.
        long before = System.currentTimeMillis();
        Uri files = Utils.getFilesContentUri(), images = Utils.getImagesContentUri();
        long after = System.currentTimeMillis();

        assertEquals("content", files.getScheme());
        assertEquals("com.tallalix.workphone.providers", files.getAuthority());
        assertEquals("files", files.getPathSegments().get(1));
        assertEquals("images", images.getPathSegments().get(1));
        for (Uri uri : Arrays.asList(files, images)) {
            // Segment 0 is the hex ciphertext, and its plaintext must parse as a decimal
            // millisecond count.
            long time = Long.parseLong(decrypt(uri.getPathSegments().get(0)));
            assertTrue(before <= time && time <= after);
        }
    }

    @Test
    public void helpersPickTheHostsLibraryFolderAndConvertText() {
        assertEquals("/data/data/com.tallalix.workphoneent/lib/libio.so", Utils.libraryPath(true, Utils.LIB_IO));
        assertEquals("/data/data/com.tallalix.workphone/lib/libio.so", Utils.libraryPath(false, Utils.LIB_IO));
        // ü takes two bytes in UTF-8, so "aü" is three bytes, and starting at byte 1 for two bytes
        // picks out only the ü.
        assertArrayEquals(new byte[] {'a', (byte) 0xc3, (byte) 0xbc}, Utils.str2byte("aü"));
        assertEquals("aü", Utils.byte2str(Utils.str2byte("aü")));
        assertEquals("ü", Utils.byte2str(Utils.str2byte("aü"), 1, 2));
    }

    // The key as Crypto derives it: the first 16 bytes of the password's SHA-256
    private static String decrypt(String hex) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest("<CRYPTO_KEY>".getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"));
        // Each pair of hex digits becomes one byte. A 13-digit millisecond time pads under PKCS5
        // to one 16-byte block, which is 32 hex characters and so 16 bytes here.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(cipher.doFinal(data), "UTF-8");
    }
}

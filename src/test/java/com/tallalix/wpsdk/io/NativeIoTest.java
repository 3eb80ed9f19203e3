/*
 * Runs the native-backed helpers end to end. DataHelper round-trips bytes and strings. FileHelper
 * encrypts and decrypts files by path and by descriptor, copies raw files and does synced writes,
 * and gives error results for a missing source. SocketHelper makes a connected Unix socket pair.
 * Every file lives in a fresh TemporaryFolder per test.
 */
package com.tallalix.wpsdk.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.ParcelFileDescriptor;
import android.system.OsConstants;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

// Robolectric creates the real Application first, whose static block loads libio.
@RunWith(RobolectricTestRunner.class)
public class NativeIoTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * getBytes uses the platform charset, so the byte count of ü may vary, and every check uses
     * plain.length rather than a fixed size.
     */
    private final byte[] plain = "secret document ü".getBytes();

    @Test
    public void dataRoundTrips() {
        byte[] encrypted = DataHelper.encryptData(plain, plain.length);
        // The length argument is how many bytes to process, and the result must differ from the
        // input.
        assertFalse(Arrays.equals(plain, encrypted));
        assertArrayEquals(plain, DataHelper.decryptData(encrypted, encrypted.length));

        String text = DataHelper.encryptData("secret ü");
        // The String form gives lowercase hex, so text that is not hex cannot be decoded and
        // decryptData returns null.
        assertTrue(text.matches("[0-9a-f]+"));
        assertEquals("secret ü", DataHelper.decryptData(text));
        assertNull(DataHelper.decryptData("not hex"));
    }

    @Test
    public void filesRoundTripByPathAndDescriptor() throws Exception {
        File raw = write("raw", plain), encrypted = new File(folder.getRoot(), "enc"), decrypted = new File(folder.getRoot(), "dec");
        FileHelper.encryptFile(raw.getPath(), encrypted.getPath());
        // Encrypting the file must give the same bytes as encrypting the whole buffer in memory,
        // so this encryption is deterministic for equal input.
        assertArrayEquals(DataHelper.encryptData(plain, plain.length), Files.readAllBytes(encrypted.toPath()));
        // decryptFile returns 0 on success and -1 for a missing source, as the last test checks.
        assertEquals(0, FileHelper.decryptFile(encrypted.getPath(), decrypted.getPath()));
        assertArrayEquals(plain, Files.readAllBytes(decrypted.toPath()));

        File encryptedFd = new File(folder.getRoot(), "encFd"), decryptedFd = new File(folder.getRoot(), "decFd");
        // try-with-resources closes each descriptor after the helper has read from it directly
        // instead of opening a path.
        try (ParcelFileDescriptor in = ParcelFileDescriptor.open(raw, ParcelFileDescriptor.MODE_READ_ONLY)) {
            FileHelper.encryptFile(in, encryptedFd.getPath());
        }
        try (ParcelFileDescriptor in = ParcelFileDescriptor.open(encryptedFd, ParcelFileDescriptor.MODE_READ_ONLY)) {
            assertEquals(0, FileHelper.decryptFile(in, decryptedFd.getPath()));
        }
        assertArrayEquals(plain, Files.readAllBytes(decryptedFd.toPath()));
    }

    @Test
    public void copiesWritesAndFailsOnMissingFile() throws Exception {
        File copy = new File(folder.getRoot(), "copy"), synced = new File(folder.getRoot(), "synced");
        assertTrue(FileHelper.rawCopyFile(write("raw", plain).getPath(), copy.getPath()));
        assertArrayEquals(plain, Files.readAllBytes(copy.toPath()));

        assertEquals(plain.length, FileHelper.syncWrite(synced.getPath(), plain));
        assertArrayEquals(plain, Files.readAllBytes(synced.toPath()));

        String missing = new File(folder.getRoot(), "missing").getPath();
        // Fresh target names with the suffixes 2 and 3 keep the failing calls away from the copy
        // checked above.
        assertEquals(-1, FileHelper.decryptFile(missing, copy.getPath() + "2"));
        assertFalse(FileHelper.rawCopyFile(missing, copy.getPath() + "3"));
    }

    @Test
    public void socketPairCarriesBytes() throws Exception {
        FileDescriptor one = new FileDescriptor(), two = new FileDescriptor();
        // Protocol 0 takes the default for AF_UNIX stream sockets. Bytes written on one end must
        // come out of the other.
        SocketHelper.socketPair(OsConstants.AF_UNIX, OsConstants.SOCK_STREAM, 0, one, two);
        try (FileOutputStream out = new FileOutputStream(one); FileInputStream in = new FileInputStream(two)) {
            out.write(plain);
            byte[] read = new byte[plain.length];
            assertEquals(plain.length, in.read(read));
            assertArrayEquals(plain, read);
        }
    }

    /**
     * Writes data into a new file in the temporary folder and returns it as the source for the
     * file tests.
     */
    private File write(String name, byte[] data) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), data);
        return file;
    }
}

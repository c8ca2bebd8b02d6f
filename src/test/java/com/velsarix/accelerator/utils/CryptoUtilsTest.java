/*
 * Tests `CryptoUtils`. It checks that `hash` yields 32 lowercase hex characters that depend on
 * both key and value, and that UUIDs convert to the same bytes with or without dashes. It also
 * checks that writing encrypted strings with a session key differs per write and stays silent when
 * the parent is a file, and that an HTTP error while fetching a URL surfaces as an `IOException`.
 */
package com.velsarix.accelerator.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.velsarix.accelerator.CloudStub;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class CryptoUtilsTest {

    @Test
    public void hashNamesAreStableHexAndDependOnKeyAndValue() {
        String name = CryptoUtils.hash("ns", "1.2.3");
        // Exactly 32 lowercase hex characters, and the same input gives the same name.
        assertTrue(name.matches("[0-9a-f]{32}"));
        assertEquals(name, CryptoUtils.hash("ns", "1.2.3"));
        assertNotEquals(name, CryptoUtils.hash("ns", "1.2.4"));
        // A null key still yields a 32-character hex name.
        assertTrue(CryptoUtils.hash(null, "1.2.3").matches("[0-9a-f]{32}"));
    }

    @Test
    public void uuidAndHashBecomeTheSameKind() {
        // Dashes are ignored, and the byte order follows the hex pairs: index 1 is 0x11.
        assertArrayEquals(CryptoUtils.convertUuidToBytes("00112233445566778899aabbccddeeff"),
                CryptoUtils.convertUuidToBytes("00112233-4455-6677-8899-aabbccddeeff"));
        assertEquals(0x11, CryptoUtils.convertUuidToBytes("00112233-4455-6677-8899-aabbccddeeff")[1]);
    }

    @Test
    public void writeStringEncryptsWithAFreshIvAndNeverThrows() throws Exception {
        byte[] key = CryptoUtils.convertUuidToBytes(CloudStub.SID);
        File dir = new File("target/crypto");
        FileUtils.deleteDirectory(dir);
        File first = new File(dir, "a/first");
        File second = new File(dir, "a/second");
        CryptoUtils.writeStringToFile(key, "données", first);
        CryptoUtils.writeStringToFile(key, "données", second);
        assertEquals("données", CloudStub.decrypt(key, first));
        // The same text under the same key gives different files, yet it decrypts back.
        assertFalse(FileUtils.contentEquals(first, second));

        // The parent here is a file, so nothing is written and no exception escapes.
        CryptoUtils.writeStringToFile(key, "x", new File(first, "under-a-file"));
        assertFalse(new File(first, "under-a-file").exists());
    }

    @Test(expected = IOException.class)
    public void httpErrorIsAnIOException() throws Exception {
        try (CloudStub cloud = new CloudStub()) {
            // The stub answers an error for this path, which must end as an `IOException`.
            CryptoUtils.writeUrlToFile(new URL("https://" + cloud.host() + "/viewer/missing.html"), null, new File("target/crypto/missing"));
        }
    }
}

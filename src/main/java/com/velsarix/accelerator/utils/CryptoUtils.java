/*
 * Names and writes cache files. hash turns a key and a request string into a file name. The
 * writers send a string, a URL stream or each file of a downloaded tar through writeEncrypted.
 * writeEncrypted stores a fresh 16-byte IV in clear, followed by the AES/CBC ciphertext. Reading a
 * file back therefore needs the same key and its first 16 bytes as the IV.
 */
package com.velsarix.accelerator.utils;

import com.velsarix.accelerator.logging.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Names and encrypts the files of the cache: AES/CBC with a random IV written first in each file.
 */
public final class CryptoUtils {

    public static final String CIPHER = "AES/CBC/PKCS5Padding";
    public static final int IV_LENGTH = 16;

    private static final SecureRandom RANDOM = new SecureRandom();

    // the first 16 bytes of SHA-256 over key and value, as 32 lowercase hex digits
    public static String hash(String key, String value) {
        try {
            // Key and value are joined with no separator, so ("ab","c") and ("a","bc") give the
            // same name. %02x pads each kept byte, negative ones included, to two digits.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((key + value).getBytes(StandardCharsets.UTF_8));
            StringBuilder buf = new StringBuilder();
            for (int ctr = 0; ctr < 16; ctr++) {
                buf.append(String.format("%02x", digest[ctr]));
            }
            return buf.toString();
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Strips hyphens and parses the first 32 hex digits in pairs, so a standard UUID gives 16
     * bytes. A shorter string throws StringIndexOutOfBoundsException, and a non-hex pair throws
     * NumberFormatException.
     */
    public static byte[] convertUuidToBytes(String uuid) {
        String hex = uuid.replace("-", "");
        byte[] bytes = new byte[16];
        for (int ctr = 0; ctr < bytes.length; ctr++) {
            bytes[ctr] = (byte) Integer.parseInt(hex.substring(ctr * 2, ctr * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * Unlike the URL writers, this method logs and swallows failures, so the caller can't tell
     * whether the file was written.
     */
    public static void writeStringToFile(byte[] key, String data, File file) {
        try {
            writeEncrypted(key, new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)), file);
        } catch (IOException | GeneralSecurityException ex) {
            AppLogger.error(ex);
        }
    }

    /**
     * Copies the response to the file without encryption.
     */
    public static void writeUrlToFile(URL url, String sid, File file) throws IOException {
        try (InputStream in = URLUtils.openStream(url, sid)) {
            FileUtils.copyInputStreamToFile(in, file);
        }
    }

    public static void writeUrlToFile(byte[] key, URL url, String sid, File file) throws IOException {
        try (InputStream in = URLUtils.openStream(url, sid)) {
            writeEncrypted(key, in, file);
        } catch (GeneralSecurityException ex) {
            // Cipher setup errors are rethrown as IOException, so callers handle a single
            // exception type.
            throw new IOException(ex);
        }
    }

    // stores each frame of the tar under the name that a single frame download gives it
    public static void unTarToFile(String key, byte[] keyBytes, URL url, String sid, String imageDataDir,
            String storeDir, String path, String imageType, int imageDepth) throws IOException {
        try (TarArchiveInputStream tar = new TarArchiveInputStream(URLUtils.openStream(url, sid))) {
            TarArchiveEntry entry;
            while ((entry = tar.getNextTarEntry()) != null) {
                // Directory entries are skipped. Reading from tar yields only the current entry's
                // bytes, and writeEncrypted leaves its input open, so the loop can move on to the
                // next entry.
                if (entry.isFile()) {
                    // Example: path p, entry 1, type jpg and depth 8 hash the string
                    // p/1/jpg?depth=8 with the key.
                    String name = hash(key, path + '/' + entry.getName() + '/' + imageType + "?depth=" + imageDepth);
                    writeEncrypted(keyBytes, tar, new File(imageDataDir + '/' + storeDir + '/' + name));
                }
            }
        } catch (GeneralSecurityException ex) {
            throw new IOException(ex);
        }
    }

    private static void writeEncrypted(byte[] key, InputStream in, File file) throws IOException, GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        // The key must be 16, 24 or 32 bytes, or init throws. A new random IV for each file means
        // equal contents encrypt differently.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        FileUtils.forceMkdirParent(file);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(iv);
            CipherOutputStream cipherOut = new CipherOutputStream(out, cipher);
            IOUtils.copy(in, cipherOut);
            // Closing the cipher stream writes the final padded block and also closes the file
            // stream.
            cipherOut.close();
        }
    }

    private CryptoUtils() {
        //no instance
    }
}

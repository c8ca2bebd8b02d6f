/*
 * Runs stubs/cloud.py with python3 on a free port, serving a per-port copy of stubs/www, and
 * gathers the process's merged output lines on a daemon thread. The constructor blocks until a
 * line holds "listening" or ten seconds pass, and close ends the process and deletes the copy.
 * Tests poll the gathered lines with waitFor and count, reset preferences and app data with
 * resetSettings, wait for files, and decrypt cache files. StatusRecorder turns each tray call into
 * a string in call order.
 */
package com.velsarix.accelerator;

import com.velsarix.accelerator.cache.Settings;
import com.velsarix.accelerator.ui.Status;
import com.velsarix.accelerator.ui.StatusManager;
import com.velsarix.accelerator.utils.Platform;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;

/**
 * Test helper: runs stubs/cloud.py, the stand-in for the imaging cloud, as a process on a free port,
 * with a copy of stubs/www, and records what it prints.
 */
public final class CloudStub implements Closeable {

    /**
     * Fixed identifiers that tests pass to the workers and then look for in the stub's output and
     * the cache files.
     */
    public static final String ACCELERATOR = "6f1c2a9e-0b7d-4c55-9a7e-1d2f3a4b5c6d";
    public static final String SERIAL = "ACC-0001";
    public static final String NODE = "0a1b2c3d-4e5f-4a6b-8c7d-9e0f1a2b3c4d";
    public static final String NODE_SERIAL = "NODE-0001";
    public static final String SID = "9b8a7c6d-5e4f-4321-8765-0fedcba98765";
    public static final String STUDY_UID = "1.2.840.1001";
    public static final String STUDY_UUID = "3e4d5c6b-7a89-4b0c-9d1e-2f3a4b5c6d7e";
    public static final String NS = "ns-radiology";
    public static final String PHI = "phi-radiology";

    public final int port;
    public final File www;
    private final Process process;
    /**
     * Copy-on-write because the reader thread appends while test threads iterate in count.
     */
    private final List<String> lines = new CopyOnWriteArrayList<>();

    public CloudStub() throws Exception {
        port = freePort();
        // Named by port so that stubs in different tests never share served files.
        www = new File("target/www-" + port);
        FileUtils.copyDirectory(new File("stubs/www"), www);
        // Merging stderr into stdout puts the script's errors into lines, and so into the startup
        // exception message.
        process = new ProcessBuilder("python3", "stubs/cloud.py", "--port", String.valueOf(port), "--www", www.getPath())
                .redirectErrorStream(true).start();
        Thread reader = new Thread() {
            @Override
            public void run() {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        lines.add(line);
                    }
                } catch (IOException ex) {
                    // the process ended
                }
            }
        };
        // Daemon, so a reader blocked on a stub that was never closed cannot keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        // Ten seconds is 100 polls of 100 ms each.
        if (!waitFor("listening", 10)) {
            throw new IllegalStateException("cloud stand-in did not start: " + lines);
        }
    }

    public String host() {
        return "localhost:" + port;
    }

    /** Fresh preferences and app data, with the stand-in's accelerator as the only profile. */
    public Settings resetSettings(boolean withProfile) throws IOException {
        Settings settings = new Settings();
        // Clears the preferences, then deletes the whole platform app data folder. Without a
        // profile the settings end up empty.
        settings.clear();
        FileUtils.deleteDirectory(Platform.getPlatformAppDataDir());
        if (withProfile) {
            settings.setOriginSite(host());
            settings.setAcceleratorId(ACCELERATOR);
            settings.setAcceleratorSerial(SERIAL);
        }
        return settings;
    }

    public boolean waitFor(String text, int seconds) throws InterruptedException {
        return waitFor(text, 1, seconds);
    }

    /** Waits until at least {@code times} of the stand-in's lines hold the text. */
    public boolean waitFor(String text, int times, int seconds) throws InterruptedException {
        // Polls seconds × 10 times at 100 ms; for example 5 seconds gives 50 polls. The check
        // comes before the sleep, so text already seen returns at once. The count is of matching
        // lines, not of occurrences within a line.
        for (int ctr = 0; ctr < seconds * 10; ctr++) {
            if (count(text) >= times) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    public int count(String text) {
        int count = 0;
        for (String line : lines) {
            if (line.contains(text)) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void close() throws IOException {
        process.destroy();
        FileUtils.deleteDirectory(www);
    }

    public static boolean waitForFile(File file, int seconds) throws InterruptedException {
        // The final exists call returns true even if the file appeared during the last sleep.
        for (int ctr = 0; ctr < seconds * 10 && !file.exists(); ctr++) {
            Thread.sleep(100);
        }
        return file.exists();
    }

    /** Reads a cache file: the IV, then AES/CBC ciphertext. */
    public static String decrypt(byte[] key, File file) throws Exception {
        byte[] data = Files.readAllBytes(file.toPath());
        // The first 16 bytes are the IV and the rest is ciphertext; for example, a 48-byte file
        // decrypts 32 bytes.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(data, 16)));
        return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
    }

    private static int freePort() throws IOException {
        // Port 0 makes the OS pick a free port, which is read and released before the script binds
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Records what the program shows in the tray. */
    public static class StatusRecorder implements StatusManager {
        /**
         * Holds status names, messages, "progress N" and "completed", in the order the calls
         * arrived.
         */
        public final List<String> shown = new CopyOnWriteArrayList<>();

        @Override
        public void initializeProgress(int numStudies) {
            shown.add("progress " + numStudies);
        }

        @Override
        public void updateProgressStudyCompleted() {
            shown.add("completed");
        }

        @Override
        public void showMessage(String message, boolean important) {
            shown.add(message);
        }

        @Override
        public void showStatus(Status status, boolean important) {
            shown.add(status.name());
        }
    }
}

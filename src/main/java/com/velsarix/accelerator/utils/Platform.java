/*
 * Gathers platform-dependent values: operating system flags from system properties, app data and
 * log directories built from the user's home directory, version strings read from a build
 * properties resource, default thread counts, and a file chooser. The one piece of shared state is
 * the custom cache directory. initialize() sets it from settings, and getAppDataDir() prefers it,
 * so initialize() must run first for a user's choice to take effect. Each version getter reloads
 * the properties resource on every call. If loading throws IOException, the getter logs a warning
 * and returns whatever it had assigned so far, usually an empty string.
 */
package com.velsarix.accelerator.utils;

import com.velsarix.accelerator.PersonalAccelerator;
import com.velsarix.accelerator.cache.Settings;
import com.velsarix.accelerator.logging.AppLogger;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;

import javax.swing.JFileChooser;

import org.apache.commons.lang3.StringUtils;

public final class Platform {
    public static void initialize() {
        // The directory is only replaced when the setting is non-blank and names an existing
        // directory; otherwise any earlier value is kept. For example, a setting pointing at a
        // missing folder leaves the field null, so the platform default is used.
        String cacheLocationStr = new Settings().getCustomCacheDir();
        if (StringUtils.isNotBlank(cacheLocationStr)) {
            File temp = new File(cacheLocationStr);
            if (temp.exists() && temp.isDirectory()) {
                cacheLocation = temp;
            }
        }
    }

    public static final int PROCESSOR_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Upper-casing lets the plain contains() checks below match a name such as "Mac OS X". A
     * missing property gives "", which leaves both flags false.
     */
    public static final String OS = System.getProperty("os.name", "").toUpperCase();
    public static final String OS_VERSION = System.getProperty("os.version", "").toUpperCase();
    /**
     * When neither flag is set, the path methods fall through to their generic else branch.
     */
    public static final boolean MAC = OS.contains("MAC");
    public static final boolean WINDOWS = OS.contains("WINDOWS");
    public static final String APP_DATA_NAME = "Ambra";
    /**
     * The Windows and Mac fragments start with a separator because they are appended straight to
     * the home directory string.
     */
    public static final String APP_DATA_WINDOWS = "\\Application Data\\";
    public static final String APP_DATA_MAC = "/Library/Application Support/";
    /**
     * On Windows, logs go to the same fragment as app data.
     */
    public static final String LOG_DIR_WINDOWS = "\\Application Data\\";
    public static final String LOG_DIR_MAC = "/Library/Logs/";
    public static final String BUILD_PROPERTIES_PATH = "build.properties";
    public static final String BUILD_VERSION_KEY = "version";
    public static final String BUILD_LIB_VERSION_KEY = "libversion";
    public static final String BUILD_UPDATER_VERSION_KEY = "updaterversion";
    public static final String BUILD_NUMBER_KEY = "buildnumber";
    public static final String JWS_PROP = "acceleratorjws";

    /**
     * Base value for the image thread count computed below.
     */
    public static final int DEFAULT_NUM_THREADS = 8;

    /**
     * Stays null until initialize() finds a valid custom directory.
     */
    private static File cacheLocation;

    /**
     * This method will return the application data directory to which the cache
     * will be written. Note that the platform specific information is in this
     * method.
     * <p>
     * If you are compiling on this software on an unsupported platform
     * be sure to introduce another if/then in here.
     *
     * @return Application data directory
     */
    public static File getAppDataDir() {
        // A custom location always wins here; getPlatformAppDataDir() repeats the same platform
        // branches without this check.
        if (cacheLocation != null) {
            return cacheLocation;
        }

        if (MAC) {
            // For example, home "/Users/x" gives "/Users/x/Library/Application Support/" followed
            // by APP_DATA_NAME.
            return new File(getHomeDirectory() + APP_DATA_MAC + APP_DATA_NAME, "");
        } else if (WINDOWS) {
            return new File(getHomeDirectory() + APP_DATA_WINDOWS + APP_DATA_NAME, "");
        } else {
            return new File(getHomeDirectory() + File.separator + APP_DATA_NAME, "");
        }
    }

    /**
     * This method will return the default application data directory for the platform ignoring user preferences.
     *
     * @return Application data directory
     */
    public static File getPlatformAppDataDir() {
        if (MAC) {
            return new File(getHomeDirectory() + APP_DATA_MAC + APP_DATA_NAME, "");
        } else if (WINDOWS) {
            return new File(getHomeDirectory() + APP_DATA_WINDOWS + APP_DATA_NAME, "");
        } else {
            return new File(getHomeDirectory() + File.separator + APP_DATA_NAME, "");
        }
    }

    public static String getFullVersionString() {
        String version = "";
        String buildnumber = "";

        Properties props = new Properties();
        // The resource name has no leading slash, so it is resolved relative to the package of
        // PersonalAccelerator.
        try (InputStream is = PersonalAccelerator.class.getResourceAsStream(BUILD_PROPERTIES_PATH)) {
            props.load(is);
            // Single quotes are stripped, so a stored value '1.2' becomes 1.2. With build 34 the
            // result is "Version 1.2 (34)"; after an IOException it is "Version  ()".
            version = ((String) props.get(BUILD_VERSION_KEY)).replaceAll("'", "");
            buildnumber = ((String) props.get(BUILD_NUMBER_KEY)).replaceAll("'", "");
        } catch (IOException ex) {
            AppLogger.warn(ex);
        }

        return "Version " + version + " (" + buildnumber + ")";
    }

    public static String getFullVersionStringEncoded() {
        String version = "";
        String buildnumber = "";
        Properties props = new Properties();
        try (InputStream is = PersonalAccelerator.class.getResourceAsStream(BUILD_PROPERTIES_PATH)) {
            props.load(is);
            version = ((String) props.get(BUILD_VERSION_KEY)).replaceAll("'", "");
            buildnumber = ((String) props.get(BUILD_NUMBER_KEY)).replaceAll("'", "");
        } catch (IOException ex) {
            AppLogger.warn(ex);
        }

        String encoded = "";
        try {
            // Version 1.2 and build 34 give "1.2-34". Characters unsafe in a URL query, such as
            // spaces, are form-encoded, with a space becoming '+'.
            encoded = URLEncoder.encode(version + '-' + buildnumber, "UTF-8");
        } catch (UnsupportedEncodingException ex) { //should not really occur
            AppLogger.error(ex);
        }

        return encoded;
    }

    public static String getHomeDirectory() {
        // The literal "~" is used when user.home is unset; File does not expand it.
        return System.getProperty("user.home", "~");
    }

    public static String getJavaInfo() {
        return System.getProperty("java.version") + " " + System.getProperty("java.home");
    }

    /**
     * Unlike getAppDataDir(), this ignores the custom cache location. Only on Mac does the result
     * differ from the platform app data directory.
     */
    public static File getLogDir() {
        if (MAC) {
            return new File(getHomeDirectory() + LOG_DIR_MAC + APP_DATA_NAME, "");
        } else if (WINDOWS) {
            return new File(getHomeDirectory() + LOG_DIR_WINDOWS + APP_DATA_NAME, "");
        } else {
            return new File(getHomeDirectory() + File.separator + Platform.APP_DATA_NAME, "");
        }
    }

    public static String getOSInfo() {
        return OS + " " + OS_VERSION;
    }

    public static String getSimpleVersionString() {

        String version = "";

        Properties props = new Properties();
        try (InputStream is = PersonalAccelerator.class.getResourceAsStream(BUILD_PROPERTIES_PATH)) {
            props.load(is);

            // Returns only the version, without the build number.
            version = ((String) props.get(BUILD_VERSION_KEY)).replaceAll("'", "");
        } catch (IOException ex) {
            AppLogger.warn(ex);
        }

        return version;

    }

    public static String getVersionString() {

        String version = "";

        Properties props = new Properties();
        try (InputStream is = PersonalAccelerator.class.getResourceAsStream(BUILD_PROPERTIES_PATH)) {
            props.load(is);

            version = ((String) props.get(BUILD_VERSION_KEY)).replaceAll("'", "");
            String buildnumber = ((String) props.get(BUILD_NUMBER_KEY)).replaceAll("'", "");
            // Version 1.2 and build 34 give "1.2.34".
            version += "." + buildnumber;

        } catch (IOException ex) {
            AppLogger.warn(ex);
        }

        return version;

    }

    public static String getSimpleLibVersionString() {

        String version = "";

        Properties props = new Properties();
        try (InputStream is = PersonalAccelerator.class.getResourceAsStream(BUILD_PROPERTIES_PATH)) {
            props.load(is);

            // Same loading pattern as the other getters, but reads the lib version key.
            version = ((String) props.get(BUILD_LIB_VERSION_KEY)).replaceAll("'", "");
        } catch (IOException ex) {
            AppLogger.warn(ex);
        }

        return version;

    }

    public static String getSimpleUpdaterVersionString() {

        String version = "";

        Properties props = new Properties();

        try (InputStream is = PersonalAccelerator.class.getResourceAsStream(BUILD_PROPERTIES_PATH)) {
            props.load(is);
            version = ((String) props.get(BUILD_UPDATER_VERSION_KEY)).replaceAll("'", "");
        } catch (IOException ex) {
            AppLogger.warn(ex);
        }

        return version;

    }

    /**
     * Find good default value for the number of threads to use for decompression
     *
     * @return number of threads for decompression
     */
    public static int findGoodDefaultImageThreadCount() {
        // With 4 processors this returns 12; with a single processor it returns 8.
        if (PROCESSOR_COUNT > 1) {
            return DEFAULT_NUM_THREADS + PROCESSOR_COUNT;
        }
        return DEFAULT_NUM_THREADS;
    }

    /**
     * Find good default value for the number of threads to use for study downloading.
     * Returns the max(processor_count,4) and does not go above 16
     *
     * @return number of threads for study downloads
     */
    public static int findGoodDefaultStudyThreadCount() {
        // Examples: 2 processors give 4, 8 give 8, and 32 are capped at 16.
        return Math.min(16, Math.max(PROCESSOR_COUNT, 4));
    }

    public static boolean isJavaWebStart() {
        // Only the exact lower-case string "true" counts; an unset property gives false.
        return "true".equals(System.getProperty(JWS_PROP));
    }

    public static File openFileChooser(boolean dir, Frame frame) {
        // Mac uses the native AWT dialog. Its title says folder even when a file is being chosen.
        if (Platform.MAC) {
            FileDialog fileDialog = new FileDialog(frame, "Select Folder", FileDialog.LOAD);
            fileDialog.setDirectory(getHomeDirectory());
            if (dir) {
                // This will disable ability to select a file.... so that a folder can be selected.
                System.setProperty("apple.awt.fileDialogForDirectories", "true");
                // FileDialog is modal, so setVisible blocks until the user closes it. Only then is
                // the property reset, so later dialogs go back to choosing files.
                fileDialog.setVisible(true);
                System.setProperty("apple.awt.fileDialogForDirectories", "false");
            } else {
                fileDialog.setVisible(true);
            }
            String selectedFileString = fileDialog.getFile();
            String selectedDirString = fileDialog.getDirectory();
            // Cancelling leaves getFile() null, so null is returned.
            if (selectedFileString != null && selectedFileString.length() > 0) {
                return new File(selectedDirString, selectedFileString);
            } else {
                return null;
            }
        } else {
            // Must be either Linux or Windows. Just use java JFileChooser.
            final JFileChooser fileChooser = new JFileChooser();

            String startDirectory = getHomeDirectory();

            fileChooser.setCurrentDirectory(new File(startDirectory));
            if (dir) {
                fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            }
            // The parent is null, so on non-Mac systems the frame argument is not used. The result
            // stays null unless the user approves a selection.
            int value = fileChooser.showOpenDialog(null);
            File selectedFile = null;
            if (value == JFileChooser.APPROVE_OPTION) {
                selectedFile = fileChooser.getSelectedFile();
            }
            return selectedFile;
        }
    }

    /**
     * Only static members are used, so no instance is ever made.
     */
    private Platform() {
        //no instance
    }
}

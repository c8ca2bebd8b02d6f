/*
 * Compares a remote version.properties file with the running app, lib and updater versions and
 * downloads changed parts into a local update directory. checkVersions takes the origin site of
 * the first valid profile, fetches the properties over HTTPS and calls download for each component
 * whose version differs. App and lib changes only stage files, after which a location file naming
 * the install directory is written. An updater change is installed at once through
 * Updater.updateUpdater and does not by itself make the method return true.
 */
package com.velsarix.accelerator.server;

import com.velsarix.accelerator.PersonalAccelerator;
import com.velsarix.accelerator.Updater;
import com.velsarix.accelerator.cache.Profile;
import com.velsarix.accelerator.cache.Settings;
import com.velsarix.accelerator.logging.AppLogger;
import com.velsarix.accelerator.utils.Platform;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import net.lingala.zip4j.core.ZipFile;

import org.apache.commons.io.FileUtils;

public class VersionManager {

    public static final String PROTOCOL = "https:";
    public static final String PROPS_URL = "/static/pa/update/version.properties";
    public static final String URL = "/static/pa/update";
    public static final String DOWNLOAD = "update";
    public static final String LOCATION = "location";

    /**
     * Returns true only when an app or lib update was staged and the location file written; no
     * valid profile, or any exception, gives false.
     */
    public static boolean checkVersions() {
        boolean needUpdate = false;
        Settings settings = new Settings();
        Profile profile = settings.findFirstValidProfile();
        if (profile != null) {

            //assumes that all profiles point to the same update server
            String originSite = profile.getOriginSite();
            StringBuilder buf = new StringBuilder();
            buf.append(PROTOCOL).append('/').append('/').
                    append(originSite).append(VersionManager.PROPS_URL);
            try {
                URL url = new URL(buf.toString());
                Properties prop = new Properties();
                try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    prop.load(reader);
                }

                //create download dir--if already exists, delete it
                File downloadDir = VersionManager.getDownloadDir();
                if (downloadDir.exists()) {
                    FileUtils.deleteDirectory(downloadDir);
                }
                if (!downloadDir.mkdirs()) {
                    throw new Exception("Could not make download directory: " + downloadDir);
                }
                FileUtils.deleteDirectory(downloadDir);
                String installLocation = VersionManager.findInstallLocation();
                //app
                String currentAppVersion = Platform.getVersionString();
                String appVersion = prop.getProperty("app");
                // A missing "app" key gives null, which never equals the current version, so it
                // also triggers a download; the same holds for lib and updater.
                if (!currentAppVersion.equals(appVersion)) {
                    AppLogger.info("New app version detected: " + currentAppVersion + " -> " + appVersion);
                    needUpdate = true;
                    download(originSite, "Ambra.jar", false);
                }
                //lib
                String currentLibVersion = Platform.getSimpleLibVersionString();
                String libVersion = prop.getProperty("lib");
                if (!currentLibVersion.equals(libVersion)) {
                    AppLogger.info("New lib version detected: " + currentLibVersion + " -> " + libVersion);
                    needUpdate = true;
                    // The lib archive is unpacked into the download directory and the zip removed.
                    download(originSite, "lib.zip", true);
                }
                //updater
                String currentUpdaterVersion = Platform.getSimpleUpdaterVersionString();
                String updaterVersion = prop.getProperty("updater");
                if (!currentUpdaterVersion.equals(updaterVersion)) {
                    AppLogger.info("New updater version detected: " + currentUpdaterVersion + " -> " + updaterVersion);
                    download(originSite, "Updater.jar", false);
                    // Runs before the location file is written, whether or not an app or lib
                    // update was found.
                    Updater.updateUpdater(installLocation);
                    AppLogger.info("Updater updated.");
                }
                if (needUpdate) {
                    File file = new File(downloadDir, VersionManager.LOCATION);
                    // Written last, so the location file exists only after every needed download
                    // has finished; its content is the install directory path.
                    FileUtils.writeStringToFile(file, installLocation);
                }
            } catch (Exception ex) {
                AppLogger.error(ex);
                needUpdate = false; // no location file: nothing will be installed
            }
        }
        return needUpdate;
    }

    public static String findInstallLocation() throws URISyntaxException, IOException {
        // Parent directory of the code source of PersonalAccelerator; for code loaded from
        // /opt/pa/app.jar this is /opt/pa.
        return new File(PersonalAccelerator.class.getProtectionDomain().getCodeSource().
                getLocation().toURI()).getParentFile().getPath();
    }

    private static void download(String originSite, String filename, boolean uncompress) throws Exception {
        File downloadDir = getDownloadDir();
        File downloadFile = new File(downloadDir, filename);
        StringBuilder buf = new StringBuilder();
        buf.append(PROTOCOL).append('/').append('/').
                append(originSite).append(VersionManager.URL).append('/').append(filename);
        URL url = new URL(buf.toString());
        FileUtils.copyURLToFile(url, downloadFile);
        if (uncompress) {
            ZipFile zipFile = new ZipFile(downloadFile);
            zipFile.extractAll(downloadDir.toString());
            // The result of deleting the archive is ignored.
            downloadFile.delete();
        }
    }

    private static File getDownloadDir() {
        // <platform app data dir>/update, shared by checkVersions and download.
        return new File(Platform.getPlatformAppDataDir() + "/" + VersionManager.DOWNLOAD);
    }
}

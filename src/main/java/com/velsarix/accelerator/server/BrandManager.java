/*
 * Keeps the installed branding in line with the settings. checkBrandInstalled compares the
 * branding id with the marker file in the install location. On a mismatch, brandChanged downloads
 * the zip from the first valid profile's origin site, unpacks it into the download folder and
 * writes the marker and install location beside it. Errors in either step are logged, not thrown.
 */
package com.velsarix.accelerator.server;

import com.velsarix.accelerator.cache.Profile;
import com.velsarix.accelerator.cache.Settings;
import com.velsarix.accelerator.logging.AppLogger;
import com.velsarix.accelerator.utils.Platform;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.lingala.zip4j.core.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Downloads the branding package into the brand folder, which the Updater copies into the install location.
 */
public class BrandManager {

    public static final String PROTOCOL = "https:";
    public static final String URL = "/static/pa/brand";
    public static final String DOWNLOAD = "brand";
    public static final String BRAND = "brand";

    public static void checkBrandInstalled() {
        String brandingId = new Settings().getBrandingId().trim();
        try {
            File installed = new File(VersionManager.findInstallLocation(), BRAND);
            // A missing marker counts as a change, and both ids are trimmed so that a trailing
            // newline doesn't force a download.
            if (!installed.exists() || !brandingId.equals(FileUtils.readFileToString(installed, StandardCharsets.UTF_8).trim())) {
                brandChanged(brandingId);
            }
        } catch (Exception ex) {
            AppLogger.error(ex);
        }
    }

    public static void brandChanged(String brandingId) {
        Profile profile = new Settings().findFirstValidProfile();
        // Nothing happens for a blank id, or when no valid profile gives an origin site to
        // download from.
        if (StringUtils.isBlank(brandingId) || profile == null) {
            return;
        }
        try {
            AppLogger.info("Downloading brand: " + brandingId);
            File downloadDir = getDownloadDir();
            // Clearing the folder first keeps the files of an earlier brand out of the new one.
            FileUtils.deleteDirectory(downloadDir);
            File downloadFile = new File(downloadDir, brandingId + ".zip");
            StringBuilder buf = new StringBuilder();
            buf.append(PROTOCOL).append('/').append('/').
                    append(profile.getOriginSite()).append(BrandManager.URL).append('/').append(downloadFile.getName());
            FileUtils.copyURLToFile(new URL(buf.toString()), downloadFile);
            new ZipFile(downloadFile).extractAll(downloadDir.toString());
            FileUtils.forceDelete(downloadFile);
            // The marker is written only after extraction succeeds, so a failed download leaves no
            // marker naming the brand.
            FileUtils.writeStringToFile(new File(downloadDir, BRAND), brandingId, StandardCharsets.UTF_8);
            FileUtils.writeStringToFile(new File(downloadDir, VersionManager.LOCATION), VersionManager.findInstallLocation(), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            AppLogger.error(ex);
        }
    }

    private static File getDownloadDir() {
        return new File(Platform.getPlatformAppDataDir(), DOWNLOAD);
    }
}

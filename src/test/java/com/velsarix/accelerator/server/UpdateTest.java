/*
 * Tests update and brand handling with `CloudStub` serving files from its `www` folder.
 * `VersionManager.checkVersions` fetches newer parts into the update folder, `BrandManager`
 * fetches and unpacks brand zips into the brand folder, and `Updater.main` copies both into the
 * install folder named by their "location" files. Each test resets settings and resolves the
 * install, update and brand folders. `tearDown` removes the brand marker file from the install
 * folder.
 */
package com.velsarix.accelerator.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velsarix.accelerator.CloudStub;
import com.velsarix.accelerator.Updater;
import com.velsarix.accelerator.cache.Settings;
import com.velsarix.accelerator.utils.Platform;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UpdateTest {

    private CloudStub cloud;
    private Settings settings;
    private File install;
    private File updateDir;
    private File brandDir;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudStub();
        settings = cloud.resetSettings(true);
        // The real install location, whose Updater.jar and brand marker the tests change.
        install = new File(VersionManager.findInstallLocation());
        updateDir = new File(Platform.getPlatformAppDataDir(), "update");
        brandDir = new File(Platform.getPlatformAppDataDir(), "brand");
    }

    @After
    public void tearDown() throws Exception {
        FileUtils.deleteQuietly(new File(install, "brand"));
        cloud.close();
    }

    private void write(File file, String text) throws Exception {
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
    }

    private String read(File file) throws Exception {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    /**
     * Writes a zip with one entry, creating the parent folders first.
     */
    private void zip(File file, String entry, String text) throws Exception {
        FileUtils.forceMkdirParent(file);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void newerVersionsAreDownloadedAndTheUpdaterReplacedAtOnce() throws Exception {
        File update = new File(cloud.www, "static/pa/update");
        // Published versions: app, lib and updater, each expected to be newer than those
        // installed.
        write(new File(update, "version.properties"), "app=3.3.0.200\nlib=3.3\nupdater=1.2\n");
        write(new File(update, "Ambra.jar"), "new app");
        zip(new File(update, "lib.zip"), "lib/json.jar", "new lib");
        write(new File(update, "Updater.jar"), "new updater");
        File installedUpdater = new File(install, "Updater.jar");
        // `checkVersions` replaces the installed updater in place, so its old bytes are saved and
        // written back in `finally`, even when an assertion fails.
        byte[] previous = installedUpdater.exists() ? FileUtils.readFileToByteArray(installedUpdater) : null;
        try {
            assertTrue(VersionManager.checkVersions());
            assertEquals("new updater", read(installedUpdater));
        } finally {
            if (previous != null) {
                FileUtils.writeByteArrayToFile(installedUpdater, previous);
            }
        }
        // The app jar lands in the update folder and lib.zip is unpacked there, with the zip
        // itself removed. No Updater.jar is left, since it went straight to the install folder.
        // "location" records the install path for `Updater`.
        assertEquals("new app", read(new File(updateDir, "Ambra.jar")));
        assertEquals("new lib", read(new File(updateDir, "lib/json.jar")));
        assertFalse(new File(updateDir, "lib.zip").exists());
        assertFalse(new File(updateDir, "Updater.jar").exists());
        assertEquals(install.getPath(), read(new File(updateDir, "location")));
    }

    @Test
    public void equalVersionsDownloadNothing() throws Exception {
        // When no newer version is published, it returns false, writes no location file and never
        // fetches the app jar.
        assertFalse(VersionManager.checkVersions());
        assertFalse(new File(updateDir, "location").exists());
        assertEquals(0, cloud.count("/static/pa/update/Ambra.jar"));
    }

    @Test
    public void brandIsDownloadedWhenChangedOrNotInstalled() throws Exception {
        // `brandChanged` unpacks the zip into the brand folder, then writes the brand id and the
        // install path and removes the zip.
        zip(new File(cloud.www, "static/pa/brand/acme.zip"), "logo.txt", "ACME");
        BrandManager.brandChanged("acme");
        assertEquals("ACME", read(new File(brandDir, "logo.txt")));
        assertEquals("acme", read(new File(brandDir, "brand")));
        assertEquals(install.getPath(), read(new File(brandDir, "location")));
        assertFalse(new File(brandDir, "acme.zip").exists());

        // The brand matches the installed marker, so the count stays at the first download's 1.
        settings.setBrandingId("acme");
        write(new File(install, "brand"), "acme");
        BrandManager.checkBrandInstalled();
        cloud.waitFor("acme.zip", 30);
        assertEquals(1, cloud.count("acme.zip"));

        // Once the marker is gone, `checkBrandInstalled` downloads again, which brings the count
        // to 2.
        FileUtils.forceDelete(new File(install, "brand"));
        BrandManager.checkBrandInstalled();
        cloud.waitFor("acme.zip", 2, 30);
        assertEquals(2, cloud.count("acme.zip"));

        // A blank brand id makes no brand request, and the count stays 2.
        BrandManager.brandChanged(" ");
        cloud.waitFor("/static/pa/brand/", 2, 30);
        assertEquals(2, cloud.count("/static/pa/brand/"));
    }

    @Test
    public void updaterCopiesUpdateAndBrandIntoTheirLocation() throws Exception {
        // A clean target folder under target/ keeps the real install untouched.
        File target = new File("target/install");
        FileUtils.deleteDirectory(target);
        write(new File(updateDir, "Ambra.jar"), "new app");
        write(new File(updateDir, "lib/json.jar"), "new lib");
        write(new File(updateDir, "location"), target.getAbsolutePath());
        write(new File(brandDir, "brand"), "acme");
        write(new File(brandDir, "location"), target.getAbsolutePath());

        // Reads both location files and copies the update and the brand marker there.
        Updater.main(new String[0]);

        assertEquals("new app", read(new File(target, "Ambra.jar")));
        assertEquals("new lib", read(new File(target, "lib/json.jar")));
        assertEquals("acme", read(new File(target, "brand")));
        // The location file is not copied, and the update folder ends up empty.
        assertFalse(new File(target, "location").exists());
        assertEquals(0, updateDir.list().length);
    }
}

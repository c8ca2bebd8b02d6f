/*
 * Applies downloaded updates by copying staged files over an install directory. A separately
 * launched process runs main, which waits two seconds and then handles the 'update' folder and
 * then the 'brand' folder under the platform app-data directory. Each folder holds a 'location'
 * file whose first line names the target directory. tryUpdater, also run as the cache worker's
 * completion callback, launches that process only when one of the two location files exists.
 */
package com.velsarix.accelerator;

import com.velsarix.accelerator.cache.CacheWorkerListener;
import com.velsarix.accelerator.logging.AppLogger;
import com.velsarix.accelerator.server.VersionManager;
import com.velsarix.accelerator.utils.Platform;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;

public class Updater implements CacheWorkerListener {

    public static void main(String[] args) {
        try {
            Thread.sleep(2000L);

            if (!AppLogger.createLogger(Platform.getLogDir())) {
                System.err.println("Could not create logger.");
            }

            update();
            brandUpdate();
        } catch (Throwable ex) {
            AppLogger.error(ex);
        }
    }

    public static void startUpdater() {
        try {
            AppLogger.info("Starting updater...");

            String installLocation = VersionManager.findInstallLocation();
            String[] command;
            
            // Both branches run Updater.jar from installLocation with a bundled Java runtime;
            // outside Windows the runtime is looked up under Plugins in the install folder's
            // parent.
            if (Platform.WINDOWS) {
                File javaLocation = new File(installLocation + "/jre/bin/java");
                command = new String[] {
                    "\"" + javaLocation.getPath() + "\"",
                    "-jar", "\"" + installLocation + "/Updater.jar\""
                };
            } else {
                File installLocParent = new File(installLocation).getParentFile();
                File javaLocation = new File(installLocParent.toString() + "/Plugins/jre/Contents/Home/jre/bin/java");
                command = new String[] {
                    "nohup", javaLocation.toString(),
                    "-jar", installLocation + "/Updater.jar", "&"
                };
            }

            AppLogger.info("Update command: " + Arrays.toString(command));

            ProcessBuilder builder = new ProcessBuilder(command);
            // The child process is started and not waited for.
            builder.start();
        } catch (Throwable ex) {
            AppLogger.error(ex);
        }
    }
    
    private static void update() throws IOException {
        AppLogger.info("Updater started...");

        AppLogger.info("Updater v" + Platform.getSimpleUpdaterVersionString());

        File downloadDir = getDownloadDir();

        if (downloadDir.exists()) {
            File locationFile = new File(downloadDir, "location");

            if (locationFile.exists()) {
                String installLocation;

                try (BufferedReader reader = new BufferedReader(new FileReader(locationFile))) {
                    // Only the first line is used as the install path.
                    installLocation = reader.readLine();
                }

                // Deleting the location file first keeps it from being copied into the install
                // folder, and its absence stops tryUpdater from starting this update again.
                FileUtils.deleteQuietly(locationFile);
                updateDirectory(downloadDir, installLocation);
            }
        }

        AppLogger.info("Updater finished...");
    }

    private static void brandUpdate() throws IOException {
        AppLogger.info("Updater started (brand)...");

        AppLogger.info("Updater v" + Platform.getSimpleUpdaterVersionString());

        File downloadDir = getBrandDownloadDir();

        if (downloadDir.exists()) {
            File locationFile = new File(downloadDir, "location");

            if (locationFile.exists()) {
                String installLocation;

                try (BufferedReader reader = new BufferedReader(new FileReader(locationFile))) {
                    installLocation = reader.readLine();
                }

                FileUtils.deleteQuietly(locationFile);
                updateDirectory(downloadDir, installLocation);
            }
        }

        AppLogger.info("Updater finished (brand)...");
    }

    /**
     * Moves each visible top-level entry into installLocation under the same name: directories are
     * merged into the target and then deleted, files overwrite their target and are then deleted,
     * and hidden entries stay in the download folder.
     */
    private static void updateDirectory(File downloadDir, String installLocation) throws IOException {
        File[] files = downloadDir.listFiles();

        // listFiles yields null when the folder can't be read, and then nothing is copied.
        if (files != null) {
            for (File file : files) {
                File destination = new File(installLocation, file.getName());

                if (!file.isHidden()) {
                    if (file.isDirectory()) {
                        if (!destination.exists()) {
                            FileUtils.forceMkdir(destination);
                        }

                        FileUtils.copyDirectory(file, destination);
                        FileUtils.deleteDirectory(file);
                    } else {
                        if (!destination.exists()) {
                            FileUtils.touch(destination);
                        }

                        FileUtils.copyFile(file, destination);
                        file.delete();
                    }
                }
            }
        }
    }
    
    /**
     * Copies only the staged Updater.jar from the update folder over the one in installLocation,
     * then removes the staged copy.
     */
    public static void updateUpdater(String installLocation) throws IOException {
        File downloadDir = getDownloadDir();
        File file = new File(downloadDir, "Updater.jar");
        File destination = new File(installLocation, "Updater.jar");
        
        FileUtils.copyFile(file, destination);
        file.delete();        
    }
    
    private static File getDownloadDir() {
        return new File(Platform.getPlatformAppDataDir() + "/" + "update");
    }

    private static File getBrandDownloadDir() {
        return new File(Platform.getPlatformAppDataDir() + "/" + "brand");
    }

    public static void tryUpdater() {
        File downloadDir = getDownloadDir();
        File file = new File(downloadDir, "location");

        // The update folder is checked first and the brand folder only when it has no location
        // file, so at most one updater process is launched per call.
        if (file.exists()) {
            startUpdater();
        } else {
            downloadDir = getBrandDownloadDir();
            file = new File(downloadDir, "location");

            if (file.exists()) {
                startUpdater();
            }
        }
    }

    @Override
    public void cacheWorkDone() {
        tryUpdater();
    }
}

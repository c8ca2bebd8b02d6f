/*
 * Trims the on-disk image cache in the app-data 'data' folder and tells a server which cached jobs
 * were dropped. run picks one of three purges from the limits given at construction: entries older
 * than a number of days, the oldest directories until the total fits a megabyte budget, or the
 * whole cache. Before a cache directory is deleted, uncache reads its 'job' file and calls the
 * node-deliver endpoint with status 'U'. After the purge, the optional listener's cacheWorkDone is
 * called, which lets a listener such as Updater act once cleanup ends.
 */
package com.velsarix.accelerator.cache;

import com.velsarix.accelerator.logging.AppLogger;
import com.velsarix.accelerator.utils.Platform;
import com.velsarix.accelerator.utils.URLUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class CacheWorker implements Runnable {

    /**
     * Both limits are -1 from the no-argument constructor, which selects a full purge.
     */
    private final long duration;
    private final long sizeLimit;
    private final Settings settings;
    private final CacheWorkerListener listener;

    public static final String IMAGE_CACHE_NAME = "data";

    /**
     * These are 86,400,000 ms in a day and 1,048,576 bytes in a megabyte.
     */
    public static final long DAY_MS = 1000 * 60 * 60 * 24;
    public static final long MB_BYTES = 1024 * 1024;
    public static final long TIMEOUT = 2 * 60 * 1000;

    public static final String PROTOCOL = "https:";
    public static final String NODE_DELIVER = "/api/v3/node/deliver";

    public static final String QUERY_UUID = "uuid";
    public static final String QUERY_SERIAL_NUM = "serial_no";
    public static final String QUERY_JOB_ID = "job_id";
    public static final String QUERY_STATUS = "status";

    public CacheWorker() {
        duration = -1;
        sizeLimit = -1;
        settings = new Settings();
        listener = null;
    }

    public CacheWorker(int days, int mb, CacheWorkerListener listener) {
        // The int is widened to long before multiplying, so 30 days gives 2,592,000,000 ms without
        // int overflow; a negative day count disables the time limit.
        duration = days * DAY_MS;
        sizeLimit = mb * MB_BYTES;
        settings = new Settings();
        this.listener = listener;
    }

    @Override
    public void run() {
        if (AppLogger.isDebugEnabled()) {
            AppLogger.debug("DataCacheWorker: started");
        }

        // The time limit wins whenever days >= 0, so the size limit applies only when days is
        // negative; for example, (-1, 500) purges down to 500 MB.
        if (duration >= 0) {
            purgeDataCacheOverTimeLimit();
        } else if (sizeLimit >= 0) {
            purgeDataCacheOverSizeLimit();
        } else {
            purgeDataCache();
        }

        if (AppLogger.isDebugEnabled()) {
            AppLogger.debug("DataCacheWorker: finished");
        }

        // The listener is called after the purge even when some deletions failed.
        if (listener != null) {
            listener.cacheWorkDone();
        }
    }

    // reports a cached job as uncached to the server, using the ids stored in its job file
    private void uncache(File dir) {
        File jobFile = new File(dir, "job");

        if (jobFile.exists()) {
            try {
                List<String> lines = FileUtils.readLines(jobFile);

                // The job file must hold exactly three lines: node id, serial number and job id,
                // in that order. Any other line count is skipped without a call.
                if (lines.size() == 3) {
                    String nodeId = lines.get(0);
                    String serialNum = lines.get(1);
                    String jid = lines.get(2);

                    nodeDeliver(nodeId, serialNum, jid, "U");

                    AppLogger.info("Uncached " + jobFile);
                }
            } catch (IOException ex) {
                AppLogger.error(ex);
            }
        }
    }

    /**
     * Appends '&pacc=1&paccver=' plus the encoded version, so uri must already carry a query
     * started with '?'.
     */
    private String addIdentifiersToQuery(String uri) {
        return uri + '&'
                + "pacc" + "=1" + '&'
                + "paccver" + '=' + Platform.getFullVersionStringEncoded();

    }

    private String nodeDeliver(String nodeId, String serialNum, String jid, String status)
            throws MalformedURLException, IOException {
        String nodeDeliverURI = addIdentifiersToQuery(PROTOCOL + "//" + settings.getHostname() + NODE_DELIVER
                + '?' + QUERY_UUID + '=' + nodeId
                + '&' + QUERY_SERIAL_NUM + '=' + serialNum
                + '&' + QUERY_JOB_ID + '=' + jid
                + '&' + QUERY_STATUS + '=' + status
        );
        // uncache ignores the returned string.
        return URLUtils.toString(new URL(nodeDeliverURI), null);
    }

    private String getDataDir() {
        return Platform.getAppDataDir().toString() + '/'
                + IMAGE_CACHE_NAME;
    }

    private void purgeDataCache() {
        AppLogger.info("Deleting cache...");

        if (AppLogger.isDebugEnabled()) {
            AppLogger.debug("Deleting cache files over time limit...");
        }

        File dataDir = new File(getDataDir());

        File[] fileList = dataDir.listFiles();

        if (fileList != null) {
            for (File file : fileList) {
                if (file.isDirectory()) {
                    try {
                        uncache(file);
                        FileUtils.deleteDirectory(file);
                    } catch (IOException ex) {
                        AppLogger.error(ex);
                    }
                } else {
                    // A file that can't be deleted now is scheduled for deletion when the JVM
                    // exits.
                    if (!file.delete()) {
                        file.deleteOnExit();
                    }
                }

                AppLogger.info("Deleted " + file);
            }
        }

        try {
            // After its entries are gone, the data folder itself is removed too.
            FileUtils.deleteDirectory(dataDir);
            AppLogger.info("Deleted " + dataDir);
        } catch (IOException ex) {
            AppLogger.error(ex);
        }
    }

    private void purgeDataCacheOverSizeLimit() {
        if (AppLogger.isDebugEnabled()) {
            AppLogger.debug("Deleting cache files over size limit...");
        }

        File dataDir = new File(getDataDir());

        if (!dataDir.exists()) {
            return;
        }

        File[] fileList = dataDir.listFiles();

        if (fileList == null) {
            return;
        }

        Map<File, Long> sizeMap = new HashMap<>();

        long totalSize = 0;

        // Only subdirectories count toward the total; loose files in the data folder are neither
        // sized nor deleted.
        for (File file : fileList) {
            if (file.isDirectory()) {
                long size = FileUtils.sizeOfDirectory(file);
                sizeMap.put(file, size);
                totalSize += size;
            }
        }

        if (totalSize > sizeLimit) {
            // Arrays.asList is backed by fileList, so sorting reorders that array with the oldest
            // modification time first.
            List<File> files = Arrays.asList(fileList);

            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2) {
                    return Long.compare(f1.lastModified(), f2.lastModified());
                }
            });

            AppLogger.info("Deleting oldest cache files over size limit...");

            // diff is the excess to free. With 700 MB cached and a 500 MB limit, diff is 200 MB;
            // if the oldest directories hold 120 MB and 90 MB, both are deleted and the loop stops
            // at 210 MB.
            long diff = totalSize - sizeLimit;
            long totalDeleted = 0;

            for (File file : files) {
                if (file.isDirectory()) {
                    long dirSize = sizeMap.get(file);

                    try {
                        uncache(file);
                        FileUtils.deleteDirectory(file);
                    } catch (IOException ex) {
                        AppLogger.error(ex);
                    }

                    totalDeleted += dirSize;

                    AppLogger.info("Deleted " + file);

                    if (totalDeleted >= diff) {
                        return;
                    }
                }
            }
        }
    }

    private void purgeDataCacheOverTimeLimit() {
        if (AppLogger.isDebugEnabled()) {
            AppLogger.debug("Deleting cache files over time limit...");
        }

        File dataDir = new File(getDataDir());
        // The cutoff is now minus duration. With 7 days, anything last modified more than
        // 604,800,000 ms ago is removed; a duration of 0 removes everything older than this
        // moment.
        Date date = new Date(System.currentTimeMillis() - duration);

        // A missing data folder gives null here, so nothing is done.
        File[] fileList = dataDir.listFiles();

        if (fileList != null) {
            for (File file : fileList) {
                // For a directory this tests the directory's own timestamp, not those of its
                // files; unlike the full purge, the data folder itself is kept.
                if (FileUtils.isFileOlder(file, date)) {
                    if (file.isDirectory()) {
                        try {
                            uncache(file);
                            FileUtils.deleteDirectory(file);
                        } catch (IOException ex) {
                            AppLogger.error(ex);
                        }
                    } else {
                        if (!file.delete()) {
                            file.deleteOnExit();
                        }
                    }

                    AppLogger.info("Deleted " + file);
                }
            }
        }
    }
}

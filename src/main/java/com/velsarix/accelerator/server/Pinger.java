/*
 * Records each requested study download as a nine-line ping file under the app data directory,
 * then queues the download as a StorageWorker on a fixed pool of MAX_THREADS threads. start
 * handles each profile that has both an accelerator id and a serial. For each one it scans the
 * stored ping files into time order and replays them through download, unless recent-first is set.
 * It then fetches the node list from the origin site and schedules a PingWorker per node every
 * DELAY ms on a one-thread scheduler. findStoredPingFiles must run before readPingFiles, since it
 * fills the shared pingFiles field.
 */
package com.velsarix.accelerator.server;

import com.velsarix.accelerator.cache.CacheWorker;
import com.velsarix.accelerator.cache.Profile;
import com.velsarix.accelerator.cache.Settings;
import com.velsarix.accelerator.cache.StorageWorker;
import com.velsarix.accelerator.logging.AppLogger;
import com.velsarix.accelerator.logging.AuditLogger;
import com.velsarix.accelerator.ui.StatusManager;
import com.velsarix.accelerator.utils.Platform;
import com.velsarix.accelerator.utils.URLUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads studies to the caching directory.
 *
 * Schedules ping workers on a {@link ScheduledThreadPoolExecutor} with a lone thread
 * and runs the actual downloads on a separate thread pool.
 */
public class Pinger implements StorageManager {

    private final StatusManager statusManager;
    private final AuditLogger auditLogger;
    private final NodeManager nodeManager;
    /**
     * Core size 1: all scheduled PingWorkers, for every node, run one at a time on a single
     * thread.
     */
    private final ScheduledThreadPoolExecutor executorPing = new ScheduledThreadPoolExecutor(1);
    private final Settings settings;
    private final String version;
    /**
     * Downloads run here, at most MAX_THREADS at once; extra ones wait in the pool's queue.
     */
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor)Executors.newFixedThreadPool(MAX_THREADS);
    /**
     * Null until findStoredPingFiles runs; it is a live view of that scan's TreeMap, so clearing
     * it empties the map.
     */
    private Collection<File> pingFiles;

    public static final String API_GET_ACCELERATOR = "/api/v3/accelerator/get";
    public static final String PROTOCOL = "https:";

    public static final String QUERY_SERIAL_NO = "serial_no";
    public static final String QUERY_UUID = "uuid";

    /**
     * Milliseconds, used both as the initial delay and as the gap between ping runs.
     */
    public static final int DELAY = 2000;
    public static final int MAX_THREADS = 4;
    public static final String PING_CACHE_NAME = "ping";

    public Pinger(StatusManager statusManager, AuditLogger auditLogger, NodeManager nodeManager)
    {
        this.statusManager = statusManager;
        settings = new Settings();
        version = Platform.getFullVersionStringEncoded();
        this.auditLogger = auditLogger;
        this.nodeManager = nodeManager;
    }

    /**
     * Appends with '&', so uri must already carry a query: "...get?uuid=U&serial_no=S" becomes
     * "...&pacc=1&paccver=" plus the encoded version.
     */
    public String addIdentifiersToQuery(String uri)
    {
        return uri + '&' + "pacc" + "=1" + '&' + "paccver" + "=" + version;
    }

    @Override
    public void download(String hostnameStorage, String hostnameServices, String namespaceStorage, String namespacePHI,
                         String studyUID, String language, String jid, String serialNum, String nodeId)
    {
        // The record is written before the worker is queued, so it exists even if the worker never
        // runs before shutdown.
        writePingFile(studyUID, namespaceStorage, namespacePHI, hostnameStorage, hostnameServices, jid, nodeId, serialNum);
        executor.execute(new StorageWorker(statusManager, hostnameStorage, hostnameServices, namespaceStorage, namespacePHI,
                                studyUID, jid, serialNum, nodeId, auditLogger));
    }

    private String getPingDir()
    {
        return Platform.getAppDataDir().toString() + '/' + PING_CACHE_NAME;
    }

    private void writePingFile(String studyUID, String namespaceStorage, String namespacePHI, String hostnameStorage,
                               String hostnameServices, String jid, String nodeId, String serialNum)
    {
        final File pingDir = new File(getPingDir());
        // studyUID is used directly as the file name. The check below rejects names like "../x"
        // that resolve outside pingDir, and an empty one that resolves to pingDir itself.
        final File pingFile = new File(pingDir.toString() + '/' + studyUID);
        if (!isInsideDir(pingDir, pingFile))
        {
            AppLogger.warn("Ping file outside of " + pingDir + ": " + studyUID);
            return;
        }
        // A mkdirs failure is only logged; the write is still attempted, and any IOException from
        // it is caught below.
        if (!pingDir.exists() && !pingDir.mkdirs())
        {
            AppLogger.warn("mkdirs() failed for " + pingDir);
        }
        // An existing record is left untouched, so a repeated download keeps the first timestamp
        // and fields.
        if (!pingFile.exists())
        {
            try
            {
                // Line order matters to readPingFiles: study, storage namespace, PHI namespace,
                // storage host, jid, node id, serial, current millis, services host.
                FileUtils.writeStringToFile(pingFile, studyUID + '\n' + namespaceStorage
                        + '\n' + namespacePHI + '\n' + hostnameStorage + '\n' + jid + '\n' + nodeId + '\n' + serialNum + '\n'
                        + System.currentTimeMillis() + '\n' + hostnameServices);
            }
            catch (IOException ex)
            {
                AppLogger.error(ex);
            }
        }
    }

    private static boolean isInsideDir(File dir, File file)
    {
        try
        {
            final File canonicalDir = dir.getCanonicalFile();
            final File canonicalFile = file.getCanonicalFile();
            // Path.startsWith compares whole name elements, so ".../pingx/a" is not inside
            // ".../ping"; the dir itself is excluded.
            return canonicalFile.toPath().startsWith(canonicalDir.toPath()) && !canonicalFile.equals(canonicalDir);
        }
        catch (IOException ex)
        {
            AppLogger.error(ex);
            // If a path cannot be canonicalized, it counts as outside, so nothing is written.
            return false;
        }
    }

    @Override
    public void finishedDownload(String studyUID)
    {
    }

    private void findStoredPingFiles() throws IOException
    {
        final File pingDir = new File(getPingDir());
        final Map<String, File> map;
        // Keys are strings compared as text; the reverse order puts the latest timestamps first.
        if (settings.isRecentFirst())
        {
            map = new TreeMap<>(Collections.reverseOrder());
        }
        else
        {
            map = new TreeMap<>();
        }
        if (pingDir.exists())
        {
            final File[] fileList = pingDir.listFiles();
            int ctr = 0;
            if (fileList != null)
            {
                for (File pingFile : fileList)
                {
                    // An IOException here ends the whole scan and leaves pingFiles unchanged;
                    // start catches and logs it.
                    final List<String> lines = FileUtils.readLines(pingFile);
                    final int size = lines.size();
                    // Files of 7 to 9 lines are accepted and others skipped. A 7-line file has no
                    // timestamp and sorts at the current time.
                    if (size >= 7 && size <= 9)
                    {
                        long timestamp = System.currentTimeMillis();
                        // the timestamp is the eighth line, present in both 8- and 9-line files
                        if (lines.size() >= 8)
                        {
                            // A non-numeric eighth line throws NumberFormatException out of the
                            // scan.
                            timestamp = Long.parseLong(lines.get(7));
                        }
                        // Timestamp 1234 with ctr 3 gives "1234c0003". The counter keeps files
                        // with equal timestamps from overwriting each other, and zero padding
                        // keeps counters up to 9999 in numeric order.
                        String key = String.valueOf(timestamp) + 'c' + String.format("%04d", ctr);
                        map.put(key, pingFile);
                        ctr++;
                    }
                }
            }
        }
        // Iteration follows key order.
        pingFiles = map.values();
    }

    @Override
    public void readPingFiles()
    {
        int count = 0;
        // Precondition: findStoredPingFiles has run, otherwise pingFiles is null.
        for (File pingFile : pingFiles)
        {
            try
            {
                final List<String> lines = FileUtils.readLines(pingFile);
                final int size = lines.size();
                // Each file is read again here, so its size is checked again.
                if (size >= 7 && size <= 9)
                {
                    final String studyUID = lines.get(0);
                    final String namespaceStorage = lines.get(1);
                    final String namespacePHI = lines.get(2);
                    final String hostnameStorage = lines.get(3);
                    final String jid = lines.get(4);
                    final String nodeID = lines.get(5);
                    final String serialNum = lines.get(6);
                    final String hostnameServices;
                    // Only 9-line files carry a services host; shorter ones use the settings'
                    // origin site.
                    if (size == 9)
                    {
                        hostnameServices = lines.get(8);
                    }
                    else
                    {
                        hostnameServices = settings.getOriginSiteOriginal();
                    }
                    AppLogger.info("Loading stored ping: " + studyUID);
                    count++;
                    // The language comes from settings, not the file. download finds the record
                    // already present and only queues the worker.
                    download(hostnameStorage, hostnameServices, namespaceStorage, namespacePHI, studyUID, settings.getLanguage(),
                            jid, serialNum, nodeID);
                }
            }
            catch (Exception ex)
            {
                AppLogger.error(ex);
            }
        }
        // Empties the backing map, so a second call replays nothing until the next scan.
        pingFiles.clear();
        if (count > 0)
        {
            // Progress is sized to the number of records actually replayed.
            statusManager.initializeProgress(count);
        }
    }

    public void start() throws Exception
    {
        for (Profile profile : settings.getProfiles())
        {
            String uuid = profile.getAccId();
            String serial = profile.getAccSerialNo();
            String originSite = profile.getOriginSite();
            boolean isRecentFirst = settings.isRecentFirst();
            // Profiles missing either value are skipped; qualifying ones each rescan the same ping
            // directory.
            if (StringUtils.isNotBlank(uuid) && StringUtils.isNotBlank(serial))
            {
                try
                {
                    findStoredPingFiles();
                    if (!isRecentFirst)
                    {
                        readPingFiles();
                    }
                }
                catch (Exception ex)
                {
                    AppLogger.error(ex);
                }
                JSONArray nodes;
                // Three attempts in a row with no pause between them.
                int tryCount = 0, maxTries = 3;
                while (true)
                {
                    try
                    {
                        JSONObject json = new JSONObject(getAccelerator(uuid, serial, originSite));
                        nodes = json.getJSONArray("nodes");
                        break;
                    }
                    catch (Exception ex)
                    {
                        AppLogger.warn(ex);
                        tryCount++;
                        if (tryCount == maxTries)
                        {
                            AppLogger.error(ex);
                            // The rethrow ends start, so later profiles are not processed; workers
                            // already scheduled keep running.
                            throw ex;
                        }
                    }
                }
                try
                {
                    // A node without uuid or serial_no throws JSONException, caught below. Nodes
                    // after it are not scheduled, while earlier ones stay scheduled.
                    for (int ctr = 0; ctr < nodes.length(); ctr++)
                    {
                        JSONObject node = nodes.getJSONObject(ctr);
                        String nodeUUID = node.getString(QUERY_UUID);
                        String nodeSerial = node.getString(QUERY_SERIAL_NO);
                        nodeManager.addNode(nodeUUID);
                        // Fixed delay: each run starts DELAY ms after the previous one ends, and a
                        // run that throws stops that worker's later runs.
                        executorPing.scheduleWithFixedDelay(
                                new PingWorker(this, statusManager, originSite, nodeUUID,
                                        nodeSerial, settings.getLanguage(), isRecentFirst, auditLogger), DELAY, DELAY, TimeUnit.MILLISECONDS);
                    }
                }
                catch (Exception ex)
                {
                    AppLogger.error(ex);
                }
            }
        }
    }

    public void stop()
    {
        // With the default policy, shutdown also cancels the periodic ping tasks; this executor is
        // not awaited.
        executorPing.shutdown();
        executor.shutdown();
        try
        {
            // Waits up to CacheWorker.TIMEOUT ms; the result is ignored, so stop returns even if
            // downloads are still running.
            executor.awaitTermination(CacheWorker.TIMEOUT, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException ex)
        {
            AppLogger.error(ex);
        }
    }

    private String getAccelerator(String uuid, String serialNo, String originSite) throws MalformedURLException, IOException
    {
        String acceleratorURI = addIdentifiersToQuery(PROTOCOL + "//" + originSite + API_GET_ACCELERATOR + '?' + QUERY_UUID
                + '=' + uuid + '&' + QUERY_SERIAL_NO + '=' + serialNo);
        // start parses the returned body as JSON with a "nodes" array.
        return URLUtils.toString(new URL(acceleratorURI), null);
    }

}

/*
 * Polls the origin site for one node's prefetch jobs and passes each entry of the reply's jobs
 * array to the Pinger. It then sets the progress total to the job count. In recent-first mode, the
 * first run that gets this far also reads the stored ping files. Any failure ends the run with an
 * application log entry and an audit line.
 */
package com.velsarix.accelerator.server;

import com.velsarix.accelerator.cache.StorageWorker;
import com.velsarix.accelerator.logging.AppLogger;
import com.velsarix.accelerator.logging.AuditLogger;
import com.velsarix.accelerator.ui.StatusManager;
import com.velsarix.accelerator.utils.URLUtils;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pings the origin site for the prefetch jobs of one node and hands them to the {@link Pinger}.
 */
public class PingWorker implements Runnable {

    private final Pinger pinger;
    private final StatusManager statusManager;
    private final String originSite;
    private final String nodeUUID;
    private final String nodeSerial;
    private final String language;
    private final boolean isRecentFirst;
    private final AuditLogger auditLogger;
    /**
     * Stays set across later calls to run on the same instance, so the backlog is read at most
     * once.
     */
    private boolean backlogRead;

    public static final String API_PING = "/api/v3/node/ping";

    public static final String QUERY_FQDN = "fqdn";

    public PingWorker(Pinger pinger, StatusManager statusManager, String originSite, String nodeUUID,
            String nodeSerial, String language, boolean isRecentFirst, AuditLogger auditLogger) {
        this.pinger = pinger;
        this.statusManager = statusManager;
        this.originSite = originSite;
        this.nodeUUID = nodeUUID;
        this.nodeSerial = nodeSerial;
        this.language = language;
        this.isRecentFirst = isRecentFirst;
        this.auditLogger = auditLogger;
    }

    @Override
    public void run() {
        try {
            String pingURI = pinger.addIdentifiersToQuery(Pinger.PROTOCOL + "//" + originSite + API_PING + '?' + Pinger.QUERY_UUID
                    + '=' + nodeUUID + '&' + Pinger.QUERY_SERIAL_NO + '=' + nodeSerial);
            // A reply without a jobs array throws and is handled below. The request passes null as
            // the second argument.
            JSONArray jobs = new JSONObject(URLUtils.toString(new URL(pingURI), null)).getJSONArray("jobs");
            for (int ctr = 0; ctr < jobs.length(); ctr++) {
                JSONObject job = jobs.getJSONObject(ctr);
                AppLogger.info("Received job: " + job);
                // Every job must carry each of these string fields. A missing one throws, so later
                // jobs in the array are skipped while earlier ones have already been handed over.
                pinger.download(job.getString(QUERY_FQDN), originSite, job.getString(StorageWorker.QUERY_NAMESPACE_STORAGE),
                        job.getString(StorageWorker.QUERY_NAMESPACE_PHI), job.getString(StorageWorker.QUERY_STUDY_UID), language,
                        job.getString(StorageWorker.QUERY_JOB_ID), nodeSerial, nodeUUID);
            }
            statusManager.initializeProgress(jobs.length());
            // the stored backlog follows the new jobs
            if (isRecentFirst && !backlogRead) {
                // Set before reading so that a failure inside readPingFiles does not make the next
                // run read again.
                backlogRead = true;
                pinger.readPingFiles();
            }
        } catch (Throwable ex) {
            AppLogger.error(ex);
            // The line names the first frame in application code and the exception class.
            auditLogger.logError("PingWorker: " + AppLogger.findFirstRelevantStackTraceElement(ex)
                    + '(' + ex.getClass().getName() + ')');
        }
    }
}

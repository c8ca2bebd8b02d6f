/*
 * Downloads one study from the storage host into the local app-data cache, driven by a single call
 * to run(). It first fetches study info from the services host to learn the study UUID. It then
 * stores the tag, schema and PHI documents under a directory derived from the namespace and study
 * UID. Next it queues image downloads on a fixed thread pool according to the schema's series
 * list, and waits for the pool to drain before writing a "complete" file and a UUID-named marker.
 * When a node id is supplied, it also writes a job file, reports success or failure to the
 * node-deliver endpoint and advances the status manager; the ping file is always removed at the
 * end.
 */
package com.velsarix.accelerator.cache;

import com.velsarix.accelerator.logging.AppLogger;
import com.velsarix.accelerator.logging.AuditLogger;
import com.velsarix.accelerator.ui.StatusManager;
import com.velsarix.accelerator.utils.CryptoUtils;
import com.velsarix.accelerator.utils.Platform;
import com.velsarix.accelerator.utils.URLUtils;
import com.velsarix.accelerator.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An instance is single-use: the pool is created in the constructor and shut down in run(), so a
 * second run() would have its tasks rejected.
 */
public class StorageWorker implements Runnable {
    /**
     * Filled in by run() from the study-info response; deleteSettings() and the marker file names
     * depend on it, so they can only be used after that point.
     */
    private String studyUUID;
    private final AuditLogger auditLogger;
    private final StatusManager statusManager;
    private final String hostnameServices;
    private final String hostnameStorage;
    private final String jid;
    private final String namespacePHI;
    private final String namespaceStorage;
    /**
     * Null when the second constructor is used, which switches run() into the mode without node
     * reporting.
     */
    private String nodeId;
    private String serialNum;
    private final String studyUID;
    private final String version;
    /**
     * Sized from the thread-count preference; every image task from downloadAllImageData() is
     * queued here.
     */
    private final ThreadPoolExecutor executor;
    private final Settings settings;

    public static final String API_ATTRIBUTE = "attribute";
    public static final String API_JSON = "json";
    public static final String API_GSPS = "gsps";
    public static final String API_DIAGNOSTIC = "diagnostic";
    public static final String API_FRAME = "frame";
    public static final String API_IMAGE = "image";
    public static final String API_PHI = "phi";
    public static final String API_SCHEMA = "schema";
    public static final String API_STORAGE_STUDY = "/api/v3/storage/study";
    public static final String API_STUDY_GET = "/api/v3/study/get";
    public static final String API_TAG = "tag";
    public static final String API_THUMBNAIL = "thumbnail";
    public static final String API_VERSION = "version";
    public static final String ERROR_MKDIRS = "mkdirs() failed for";
    public static final String NODE_DELIVER = "/api/v3/node/deliver";
    public static final String NODE_STATUS_FAILURE = "F";
    public static final String NODE_STATUS_SUCCESS = "S";
    public static final String PROTOCOL = "https:";
    public static final String QUERY_DEPTH = "depth";
    public static final String QUERY_JOB_ID = "job_id";
    public static final String QUERY_NAMESPACE_PHI = "phi_namespace";
    public static final String QUERY_NAMESPACE_STORAGE = "storage_namespace";
    public static final String QUERY_NODE_ID = "node_id";
    public static final String QUERY_SERIAL_NUM = "serial_no";
    public static final String QUERY_STATUS = "status";
    public static final String QUERY_STUDY_UID = "study_uid";
    public static final String QUERY_UUID = "uuid";
    public static final int QUERY_DEPTH_VALUE_16 = 16;
    public static final int QUERY_DEPTH_VALUE_8 = 8;

    /**
     * Node-job mode: nodeId and serialNum are set, so run() also deletes the cached settings
     * entry, writes the job file and reports status.
     */
    public StorageWorker(StatusManager statusManager, String hostnameStorage, String hostnameServices, String namespaceStorage, String namespacePHI, String studyUID, String jid, String serialNum, String nodeId, AuditLogger auditLogger) {
        this.auditLogger = auditLogger;
        this.hostnameServices = hostnameServices;
        this.hostnameStorage = hostnameStorage;
        this.jid = jid;
        this.namespacePHI = namespacePHI;
        this.namespaceStorage = namespaceStorage;
        this.nodeId = nodeId;
        this.serialNum = serialNum;
        this.statusManager = statusManager;
        this.studyUID = studyUID;
        settings = new Settings();
        // The cast holds because Executors.newFixedThreadPool returns a ThreadPoolExecutor.
        executor = (ThreadPoolExecutor)Executors.newFixedThreadPool(settings.getPreferenceNumThreads());
        version = Platform.getFullVersionStringEncoded();
    }

    /**
     * sid is stored as jid, while nodeId and serialNum stay null, so every node-specific step in
     * run() is skipped.
     */
    public StorageWorker(StatusManager statusManager, String hostnameStorage, String hostnameServices, String namespaceStorage, String namespacePHI, String studyUID, String sid, AuditLogger auditLogger) {
        this.auditLogger = auditLogger;
        this.hostnameServices = hostnameServices;
        this.hostnameStorage = hostnameStorage;
        this.namespacePHI = namespacePHI;
        this.namespaceStorage = namespaceStorage;
        this.jid = sid;
        this.statusManager = statusManager;
        this.studyUID = studyUID;
        settings = new Settings();
        executor = (ThreadPoolExecutor)Executors.newFixedThreadPool(settings.getPreferenceNumThreads());
        version = Platform.getFullVersionStringEncoded();
    }

    /**
     * Joins with '&', so the URI must already contain '?'; for example "...?phi_namespace=P"
     * becomes "...?phi_namespace=P&pacc=1&paccver=" followed by the encoded version.
     */
    private String addIdentifiersToQuery(String uri) {
        return uri + '&' + "pacc" + "=1" + '&' + "paccver" + '=' + version;
    }

    private String getPingDir() {
        return Platform.getAppDataDir().toString() + '/' + "ping";
    }

    @Override
    public void run() {
        if(AppLogger.isDebugEnabled()) AppLogger.debug("StorageWorker: started " + studyUID);
        File tempFile = null;
        File pingFile = null;
        try {
            // Assigned before any network call so that the finally block can still remove the ping
            // file when getStudyInfo() throws.
            pingFile = new File(getPingDir(), studyUID);
            String studyInfo = getStudyInfo();
            JSONObject studyInfoJSON = new JSONObject(studyInfo);
            // getString throws if "uuid" is absent; the catch below then logs it and, in node
            // mode, reports failure.
            studyUUID = studyInfoJSON.getString("uuid");
            if(nodeId != null) {
                // Must run after studyUUID is set, because the settings entry's name is derived
                // from it.
                deleteSettings();
            }
            final String path = createIndexPath("storage.js");
            final String studyDir = createStudyPath();
            // The marker's file and directory names come from hashing the study UUID with the
            // logical paths, the same scheme deleteSettings() uses for settings.js.
            final String storeFilename = CryptoUtils.hash(studyUUID, path);
            final String storeDir = CryptoUtils.hash(studyUUID, studyDir);
            final File cacheFile = new File(getImageDataDir() + '/' + storeDir + '/' + storeFilename);
            // The marker is written here first and only moved to cacheFile once all downloads have
            // finished.
            tempFile = new File(getImageDataDir(), "temp" + Utils.getRandomInteger());
            File fileParent = cacheFile.getParentFile();
            // A mkdirs failure is only warned about; a later write into the directory would then
            // fail and land in the catch block.
            if(!fileParent.exists() && !fileParent.mkdirs()) AppLogger.warn(ERROR_MKDIRS + ' ' + fileParent);
            String schemaData = getSchemaData();
            // Unlike the marker, this key depends only on the namespace and study UID, so the data
            // directory can be located without the UUID.
            String key =  CryptoUtils.hash(namespaceStorage, studyUID);
            File storeFileParent = new File(getImageDataDir() + '/' + CryptoUtils.hash(key, studyDir));
            if(!storeFileParent.exists() && !storeFileParent.mkdirs()) AppLogger.warn(ERROR_MKDIRS + ' ' + storeFileParent);
            // Each document is saved under a name hashed from the key and its API name, so tag,
            // schema and PHI get separate files.
            storeData(key, getTagData(), storeFileParent.toString(), API_TAG);
            storeData(key, schemaData, storeFileParent.toString(), API_SCHEMA);
            storeData(key, getPhiData(), storeFileParent.toString(), API_PHI);
            FileUtils.writeStringToFile(new File(storeFileParent, "hostname"), hostnameStorage);
            if(AppLogger.isDebugEnabled()) AppLogger.debug("StorageWorker: started image download " + studyUID);
            downloadAllImageData(schemaData);
            // shutdown() stops new submissions but lets queued tasks run; the loop polls once a
            // second until every queued task has finished, so "complete" is only touched
            // afterwards.
            executor.shutdown();
            while(!executor.awaitTermination(1, TimeUnit.SECONDS)) {
            }
            FileUtils.touch(new File(storeFileParent, "complete"));
            // The marker carries an empty payload.
            CryptoUtils.writeStringToFile(CryptoUtils.convertUuidToBytes(studyUUID), "", tempFile);
            if(AppLogger.isDebugEnabled()) AppLogger.debug("StorageWorker: finished image download " + studyUID);
            // FileUtils.moveFile throws if the destination exists, so an old marker is deleted
            // before moving.
            if(cacheFile.exists()) {
                if (cacheFile.delete()) {
                    FileUtils.moveFile(tempFile, cacheFile);
                }
            } else {
                FileUtils.moveFile(tempFile, cacheFile);
            }
            if(nodeId != null) {
                // The job file sits beside the marker and holds three lines: nodeId, serialNum and
                // jid.
                File jobFile = new File(fileParent, "job");
                FileUtils.writeStringToFile(jobFile, nodeId + '\n' + serialNum + '\n' + jid);
                nodeDeliver(NODE_STATUS_SUCCESS);
            }
        } catch (Exception ex) {
            logError(ex);
            try {
                // Failure is reported only in node mode; an IOException from that report is logged
                // instead of propagating.
                if(nodeId != null) nodeDeliver(NODE_STATUS_FAILURE);
            } catch (IOException ex2) {
                logError(ex2);
            }
        } finally {
            // Also covers the error path; calling shutdown() again after the normal path has no
            // further effect.
            executor.shutdown();
            // After a successful move the temp file no longer exists, so delete() fails and it is
            // merely registered for deletion at exit; on failure this removes the leftover file.
            if(tempFile != null && !tempFile.delete()) tempFile.deleteOnExit();
            if(pingFile != null && pingFile.exists() && !pingFile.delete()) pingFile.deleteOnExit();
        }
        // Runs in node mode whether the download succeeded or failed.
        if(nodeId != null) statusManager.updateProgressStudyCompleted();
        if(AppLogger.isDebugEnabled()) AppLogger.debug("StorageWorker: finished " + studyUID);
    }

    /**
     * For example, namespace "ns" and study UID "1.2" give "ns/1.2/static/storage.js".
     */
    private String createIndexPath(String name) {
        return createStudyPath() + '/' + "static" + '/' + name;
    }

    private String createStudyPath() {
        return namespaceStorage + '/' + studyUID;
    }

    /**
     * Removes the cached settings.js entry, whose name is derived the same way as the storage.js
     * marker; requires studyUUID to be set.
     */
    private void deleteSettings() {
        final String path = createIndexPath("settings.js");
        final String studyDir = createStudyPath();
        final String storeFilename = CryptoUtils.hash(studyUUID, path);
        final String storeDir = CryptoUtils.hash(studyUUID, studyDir);
        final File cacheFile = new File(getImageDataDir() + '/' + storeDir + '/' + storeFilename);
        if(cacheFile.exists() && !cacheFile.delete()) AppLogger.warn("Could not delete " + cacheFile);
    }

    /**
     * Throws if the schema has no "series" array or if an image lacks "id", "version" or
     * "frame_count"; run() treats that as a failed study.
     */
    private void downloadAllImageData(String schemaData) throws Exception {
        JSONObject schemaJSON = new JSONObject(schemaData);
        JSONArray seriesList = schemaJSON.getJSONArray("series");

        for(int ctr = 0; ctr < seriesList.length(); ctr++) {
            JSONObject series = seriesList.getJSONObject(ctr);
            if(!series.has("images")) {
                if(AppLogger.isDebugEnabled()) AppLogger.debug("Skipping series " + ctr + " with no images in study " + studyUID);
                continue;
            }
            JSONArray images = series.optJSONArray("images");
            // Series with modality "PR" get one diagnostic task per image and no thumbnails; a
            // missing modality counts as "OT".
            boolean gsps = "PR".equals(series.optString("modality", "OT"));
            if(images != null) {
                final int length = images.length();
                // Index of the middle image: length 5 gives 2, length 4 gives 2, and length 1
                // gives 0.
                int middle = (int)Math.floor(length / 2.0);
                boolean multiframe = false;
                // First pass over the images: if any image in the series has more than one frame,
                // every image in that series gets a thumbnail.
                for(int ctrI = 0; ctrI < length; ctrI++) {
                    JSONObject image = images.getJSONObject(ctrI);
                    int frameCount = image.getInt("frame_count");
                    multiframe |= frameCount > 1;
                }
                for(int ctrI = 0; ctrI < length; ctrI++) {
                    JSONObject image = images.getJSONObject(ctrI);
                    String imageID = image.getString("id");
                    String version = image.getString(API_VERSION);
                    int frameCount = image.getInt("frame_count");
                    if(gsps) {
                        Runnable imageDataWorker = new ImageDataWorker(hostnameStorage, namespaceStorage, namespacePHI, studyUID, imageID, version, API_DIAGNOSTIC, QUERY_DEPTH_VALUE_16, "0", jid, auditLogger, false, true);
                        executor.execute(imageDataWorker);
                    } else {
                        // Otherwise only the first and middle images get thumbnails; with 5
                        // single-frame images, thumbnails are queued for indexes 0 and 2 unless
                        // the all-thumbs setting is on.
                        if(ctrI == 0 || ctrI == middle || multiframe || settings.getAllThumbs()) {
                            Runnable imageDataWorkerThumbnail = new ImageDataWorker(hostnameStorage, namespaceStorage, namespacePHI, studyUID, imageID, version, API_THUMBNAIL, QUERY_DEPTH_VALUE_8, "0", jid, auditLogger, false, false);
                            executor.execute(imageDataWorkerThumbnail);
                        }
                        if(frameCount == 1) {
                            Runnable imageDataWorker = new ImageDataWorker(hostnameStorage, namespaceStorage, namespacePHI, studyUID, imageID, version, API_DIAGNOSTIC, QUERY_DEPTH_VALUE_16, "0", jid, auditLogger, false, false);
                            executor.execute(imageDataWorker);
                        } else {
                            // A multi-frame image gets either one task with a null frame when the
                            // multiframe-tar setting is on, or one task per frame; for example,
                            // frame_count 3 queues frames "0", "1" and "2".
                            if(settings.getMultiframeTar()) {
                                Runnable imageDataWorker = new ImageDataWorker(hostnameStorage, namespaceStorage, namespacePHI, studyUID, imageID, version, API_DIAGNOSTIC, QUERY_DEPTH_VALUE_16, null, jid, auditLogger, true, false);
                                executor.execute(imageDataWorker);
                            } else {
                                for(int ctrF = 0; ctrF < frameCount; ctrF++) {
                                    Runnable imageDataWorker = new ImageDataWorker(hostnameStorage, namespaceStorage, namespacePHI, studyUID, imageID, version, API_DIAGNOSTIC, QUERY_DEPTH_VALUE_16, String.valueOf(ctrF), jid, auditLogger, true, false);
                                    executor.execute(imageDataWorker);
                                }
                            }
                        }
                    }
                }
            } else {
                if(AppLogger.isDebugEnabled()) AppLogger.debug("Skipping series " + ctr + " with no images in study " + studyUID);
            }
        }
    }

    private String getImageDataDir() {
        return Platform.getAppDataDir().toString() + '/' + "data";
    }

    private String getPhiData() throws MalformedURLException, IOException {
        String phiURI = addIdentifiersToQuery(PROTOCOL + "//" + hostnameStorage + API_STORAGE_STUDY + '/' + namespaceStorage + '/' + studyUID + '/' + API_PHI + '?' + QUERY_NAMESPACE_PHI + '=' + namespacePHI);
        return URLUtils.toString(new URL(phiURI), jid);
    }

    private String getSchemaData() throws MalformedURLException, IOException {
        String schemaURI = addIdentifiersToQuery(PROTOCOL + "//" + hostnameStorage + API_STORAGE_STUDY + '/' + namespaceStorage + '/' + studyUID + '/' + API_SCHEMA + '?' + QUERY_NAMESPACE_PHI + '=' + namespacePHI);
        return URLUtils.toString(new URL(schemaURI), jid);
    }

    private String getStudyInfo() throws MalformedURLException, IOException {
        String studyInfoURI;
        String sid;
        if(nodeId == null) {
            // Without a node, jid is passed along with the request.
            studyInfoURI = addIdentifiersToQuery(PROTOCOL + "//" + hostnameServices + API_STUDY_GET + '?' + getStudyTriplet());
            sid = jid;
        } else {
            // In node mode the node id and serial number go into the query, and null is passed
            // instead of jid.
            studyInfoURI = addIdentifiersToQuery(PROTOCOL + "//" + hostnameServices + API_STUDY_GET + '?' + getStudyTriplet() + '&' + QUERY_NODE_ID + '=' + nodeId + '&' + QUERY_SERIAL_NUM + '=' + serialNum);
            sid = null;
        }
        return URLUtils.toString(new URL(studyInfoURI), sid);
    }

    private String getStudyTriplet() {
        // For example: "study_uid=1.2&storage_namespace=ns&phi_namespace=p".
        return QUERY_STUDY_UID+ '=' + studyUID + '&' + QUERY_NAMESPACE_STORAGE + '=' + namespaceStorage + '&' + QUERY_NAMESPACE_PHI + '=' + namespacePHI;
    }

    private String getTagData() throws MalformedURLException, IOException {
        String tagURI = addIdentifiersToQuery(PROTOCOL + "//" + hostnameStorage + API_STORAGE_STUDY + '/' + namespaceStorage + '/' + studyUID + '/' + API_TAG + '?' + QUERY_NAMESPACE_PHI + '=' + namespacePHI);
        return URLUtils.toString(new URL(tagURI), jid);
    }

    private void logError(Throwable ex) {
        AppLogger.error(ex);
        // The application log gets the full exception, while the audit log gets only the first
        // relevant stack element and the exception class name.
        auditLogger.logError("StorageWorker: " + AppLogger.findFirstRelevantStackTraceElement(ex) + '(' + ex.getClass().getName() + ')');
    }

    private String nodeDeliver(String status) throws MalformedURLException, IOException {
        // status is "S" or "F"; run() ignores the response body.
        String nodeDeliverURI = addIdentifiersToQuery(PROTOCOL + "//" + hostnameServices + NODE_DELIVER + '?' + QUERY_UUID + '=' + nodeId + '&' + QUERY_SERIAL_NUM + '=' + serialNum + '&' + QUERY_JOB_ID + '=' + jid + '&' + QUERY_STATUS + '=' + status);
        return URLUtils.toString(new URL(nodeDeliverURI), null);
    }

    private void storeData(String key, String data, String dir, String name) {
        // The file name is the hash of the key with the document name, which places it inside the
        // directory made in run().
        final File file = new File(dir + '/' + CryptoUtils.hash(key, name));
        CryptoUtils.writeStringToFile(CryptoUtils.convertUuidToBytes(key), data, file);
    }
}

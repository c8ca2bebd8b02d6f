/*
 * Runs StorageWorker, ImageDataWorker and ServicesWorker against the cloud stub and reads back
 * what they write under app data. Each file lives at a path built from CryptoUtils.hash of a key
 * and a name. It is decrypted with that key turned into bytes by convertUuidToBytes. The tests
 * cover which parts of a study are fetched and at what depth, how multi-frame images arrive, the
 * special file that leaves image data unencrypted, and the job and hostname markers. They also
 * cover the stub's delivery line and the session script written by ServicesWorker.
 */
package com.velsarix.accelerator.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velsarix.accelerator.CloudStub;
import com.velsarix.accelerator.logging.AuditLogger;
import com.velsarix.accelerator.utils.CryptoUtils;
import com.velsarix.accelerator.utils.Platform;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StorageWorkerTest {

    private static final String STUDY = CloudStub.NS + '/' + CloudStub.STUDY_UID;
    /**
     * This hash is used both as the key for file names and, through convertUuidToBytes, as the AES
     * key.
     */
    private static final String KEY = CryptoUtils.hash(CloudStub.NS, CloudStub.STUDY_UID);

    private CloudStub cloud;
    private Settings settings;
    private final CloudStub.StatusRecorder status = new CloudStub.StatusRecorder();

    @Before
    public void setUp() throws Exception {
        cloud = new CloudStub();
        settings = cloud.resetSettings(false);
    }

    @After
    public void tearDown() throws Exception {
        cloud.close();
    }

    private void prefetch(String studyUID) {
        // 1001 is the job id that both the job file and the stub's delivery line carry.
        new StorageWorker(status, cloud.host(), cloud.host(), CloudStub.NS, CloudStub.PHI, studyUID, "1001",
                CloudStub.NODE_SERIAL, CloudStub.NODE, new AuditLogger()).run();
    }

    private File studyFile(String name) {
        // Folder and file names are both hashed with KEY, as study folder then entry name.
        return new File(Platform.getAppDataDir(), "data/" + CryptoUtils.hash(KEY, STUDY) + '/' + CryptoUtils.hash(KEY, name));
    }

    private String read(String name) throws Exception {
        return CloudStub.decrypt(CryptoUtils.convertUuidToBytes(KEY), studyFile(name));
    }

    private String frame(String image, String version, String frame, String type, int depth) {
        // The stub answers a frame request with this one line, so an exact match shows the body
        // was stored unchanged apart from encryption.
        return "frame " + CloudStub.STUDY_UID + ' ' + image + ' ' + version + ' ' + frame + ' ' + type + ' ' + depth + '\n';
    }

    private String image(String image, String version, String rest) {
        return STUDY + "/image/" + image + "/version/" + version + '/' + rest;
    }

    @Test
    public void prefetchStoresTheStudyEncryptedAndDelivers() throws Exception {
        prefetch(CloudStub.STUDY_UID);

        assertTrue(read("tag").contains("CHEST"));
        assertEquals("CT", new JSONObject(read("schema")).getJSONArray("series").getJSONObject(0).getString("modality"));
        assertTrue(read("phi").contains("DOE^JANE"));
        assertTrue(read("image/11/version/1/attribute").contains("(6000,3000)"));
        assertTrue(read("image/21/version/1/json").contains("frames"));
        assertTrue(read("image/31/version/1/gsps").contains("POLYLINE"));
        // thumbnails of the first and the middle image of a series, all of a multi-frame series
        assertEquals(frame("11", "1", "0", "thumbnail", 8), read(image("11", "1", "frame/0/thumbnail")));
        assertEquals(frame("12", "1", "0", "thumbnail", 8), read(image("12", "1", "frame/0/thumbnail")));
        assertFalse(studyFile(image("13", "2", "frame/0/thumbnail")).exists());
        assertEquals(frame("21", "1", "0", "thumbnail", 8), read(image("21", "1", "frame/0/thumbnail")));
        // diagnostic frames at 16 bits, at 8 for an 8-bit image; the multi-frame image from the tar
        assertEquals(frame("13", "2", "0", "diagnostic", 16), read(image("13", "2", "frame/0/diagnostic?depth=16")));
        assertEquals(frame("21", "1", "2", "diagnostic", 8), read(image("21", "1", "frame/2/diagnostic?depth=8")));
        assertEquals(frame("11", "1", "1610625024", "diagnostic", 8), read(image("11", "1", "frame/1610625024/diagnostic?depth=8")));
        assertFalse(studyFile(image("12", "1", "frame/1610625024/diagnostic?depth=8")).exists());
        // The complete marker and the hostname file sit in the study folder next to the hashed
        // files.
        assertTrue(new File(studyFile("tag").getParentFile(), "complete").exists());
        assertEquals(cloud.host(), FileUtils.readFileToString(new File(studyFile("tag").getParentFile(), "hostname"), StandardCharsets.UTF_8));

        // A second folder, keyed by the study uuid, holds storage.js and the job file, the same
        // path LocalWebServer builds in handOff.
        String uuidDir = "data/" + CryptoUtils.hash(CloudStub.STUDY_UUID, STUDY);
        assertTrue(new File(Platform.getAppDataDir(), uuidDir + '/' + CryptoUtils.hash(CloudStub.STUDY_UUID, STUDY + "/static/storage.js")).exists());
        assertEquals(CloudStub.NODE + '\n' + CloudStub.NODE_SERIAL + "\n1001",
                FileUtils.readFileToString(new File(Platform.getAppDataDir(), uuidDir + "/job"), StandardCharsets.UTF_8));
        assertTrue(cloud.waitFor("DELIVER job_id=1001 status=S", 5));
        // The recorder got the completed call for the study.
        assertTrue(status.shown.contains("completed"));
    }

    @Test
    public void multiFrameImagesFrameByFrameWhenTarIsOff() throws Exception {
        // With the tar off, no frame/all request reaches the stub, yet frame 1 is still stored.
        settings.setMultiframeTar(false);
        prefetch(CloudStub.STUDY_UID);

        assertEquals(frame("21", "1", "1", "diagnostic", 8), read(image("21", "1", "frame/1/diagnostic?depth=8")));
        assertEquals(0, cloud.count("frame/all"));
    }

    @Test
    public void specialFileStoresImageDataAsIs() throws Exception {
        // The special file in the platform app data folder leaves image data readable as plain
        // text, while the tag is still encrypted.
        FileUtils.writeStringToFile(new File(Platform.getPlatformAppDataDir(), "special"), Settings.SPECIAL, StandardCharsets.UTF_8);
        prefetch(CloudStub.STUDY_UID);

        assertEquals(frame("12", "1", "0", "diagnostic", 16),
                FileUtils.readFileToString(studyFile(image("12", "1", "frame/0/diagnostic?depth=16")), StandardCharsets.UTF_8));
        assertTrue(read("tag").contains("CHEST"));
    }

    @Test
    public void failedMultiFrameDownloadIsTriedAgain() throws Exception {
        File frame1 = studyFile(image("21", "1", "frame/1/diagnostic?depth=8"));
        // A folder at the frame's path makes its write fail; deleting the folder lets the second
        // prefetch fetch the frame again.
        FileUtils.forceMkdir(frame1); // the tar's second frame cannot be written
        prefetch(CloudStub.STUDY_UID);
        FileUtils.deleteDirectory(frame1);
        prefetch(CloudStub.STUDY_UID);

        assertEquals(frame("21", "1", "1", "diagnostic", 8), read(image("21", "1", "frame/1/diagnostic?depth=8")));
    }

    @Test
    public void thumbnailTypeBuiltAtRunTimeIsStoredWithoutDepth() throws Exception {
        // StringBuilder yields a string equal to the literal thumbnail but not the same object, so
        // storing without depth must follow equals, not identity.
        new ImageDataWorker(cloud.host(), CloudStub.NS, CloudStub.PHI, CloudStub.STUDY_UID, "13", "2", new StringBuilder("thumb").append("nail").toString(),
                8, "0", null, new AuditLogger(), false, false).run();

        assertEquals(frame("13", "2", "0", "thumbnail", 8), read(image("13", "2", "frame/0/thumbnail")));
    }

    @Test
    public void unknownStudyIsDeliveredAsFailed() throws Exception {
        // An unknown study UID gets a failure delivery for job 1001 and an audit log line naming
        // StorageWorker.
        prefetch("9.9.9");

        assertTrue(cloud.waitFor("DELIVER job_id=1001 status=F", 5));
        assertTrue(FileUtils.readFileToString(new File(Platform.getLogDir(), AuditLogger.AUDIT_LOG_NAME), StandardCharsets.UTF_8)
                .contains("StorageWorker: com.velsarix"));
    }

    @Test
    public void servicesWorkerStoresTheSessionEncrypted() throws Exception {
        // The date format in the settings shows up in services.js next to the session's own
        // answers.
        settings.setDateFormat("DD/MM/YYYY");
        new ServicesWorker(cloud.host(), "acct-1", "pt", CloudStub.SID, new AuditLogger()).run();

        // The session script is keyed by the session id, both in its file name and in its AES key.
        File file = new File(Platform.getAppDataDir(), "session/" + CryptoUtils.hash(CloudStub.SID, "static/services.js"));
        String services = CloudStub.decrypt(CryptoUtils.convertUuidToBytes(CloudStub.SID), file);
        // The language pt brings back Portuguese terminology for the tag.
        assertTrue(services.contains("LocalViewer.terminology={\"tags\":{\"(0008,0060)\":\"Modalidade\"}};"));
        assertTrue(services.contains("LocalViewer.date={\"value\":\"DD/MM/YYYY\"};"));
        assertTrue(services.contains("LocalViewer.permissions={"));
        assertTrue(services.contains("LocalViewer.user={\"name\":\"Dr. Jane Smith\""));
        assertTrue(services.contains("LocalViewer.settings={"));
        assertTrue(services.contains("LocalViewer.dateFormat=\"DD/MM/YYYY\";"));

        // a session whose settings were never set gets blank answers: stored as null, so the script still loads
        String sid = "5d6e7f80-91a2-4b3c-8d4e-5f6a7b8c9d0e";
        new ServicesWorker(cloud.host(), "acct-1", "en", sid, new AuditLogger()).run();
        services = CloudStub.decrypt(CryptoUtils.convertUuidToBytes(sid),
                new File(Platform.getAppDataDir(), "session/" + CryptoUtils.hash(sid, "static/services.js")));
        assertTrue(services.contains("LocalViewer.date=null;"));
        assertTrue(services.contains("LocalViewer.settings=null;"));
    }
}

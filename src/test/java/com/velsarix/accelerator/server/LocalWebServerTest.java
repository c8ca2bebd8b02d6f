/*
 * Runs a single local web server for the whole class against a `CloudStub`, on a free port, with
 * an expired and a fresh study folder planted in the app data directory. The setup waits for the
 * Settings window when a display exists, fills in the profile, and calls `settingsChanged`. It
 * then sends one `/status` hand-off and waits for that study's storage.js to be cached. The tests
 * share this state: the port, the status recorder, the stub's request log and the cache folders.
 * They check status display, hand-off caching, proxying of service, storage and viewer calls, and
 * cache upkeep.
 */
package com.velsarix.accelerator.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velsarix.accelerator.CloudStub;
import com.velsarix.accelerator.PersonalAccelerator;
import com.velsarix.accelerator.cache.ServicesWorker;
import com.velsarix.accelerator.cache.Settings;
import com.velsarix.accelerator.ui.SettingsUI;
import com.velsarix.accelerator.utils.CryptoUtils;
import com.velsarix.accelerator.utils.Platform;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.prefs.Preferences;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LocalWebServerTest {

    /**
     * Viewer URL prefix for the stub's study. `STUDY_DIR` is the same namespace/UID pair without
     * the prefix; it serves as hash input for cache names and appears in the stub's storage API
     * path.
     */
    private static final String STUDY = "/viewer/study/" + CloudStub.NS + '/' + CloudStub.STUDY_UID;
    private static final String STUDY_DIR = CloudStub.NS + '/' + CloudStub.STUDY_UID;

    private static CloudStub cloud;
    private static int port;
    private static File oldStudy;
    private static File freshStudy;
    /**
     * Set during setup once a visible `SettingsUI` frame is seen; it stays false on a headless
     * run, where no window can open.
     */
    private static boolean settingsOpened;
    /**
     * Passed to the server, so each test reads the statuses it showed from `shown`.
     */
    private static final CloudStub.StatusRecorder status = new CloudStub.StatusRecorder();

    @BeforeClass
    public static void startServer() throws Exception {
        cloud = new CloudStub();
        Settings settings = cloud.resetSettings(false);
        // Binding port 0 lets the OS choose a free port. The socket closes before the server binds
        // it, so the port is only probably still free.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Stored before the server is built so the server finds the chosen port in the user
        // preferences that `Settings` reads.
        Preferences.userNodeForPackage(Settings.class).putInt(Settings.PREF_PORT_HTTP, port);
        settings.setHostname(cloud.host());
        oldStudy = new File(Platform.getAppDataDir(), "data/old");
        // The job file holds the node, the node serial and job id 900; the upkeep test expects
        // that job to be delivered with status U.
        FileUtils.writeStringToFile(new File(oldStudy, "job"), CloudStub.NODE + '\n' + CloudStub.NODE_SERIAL + "\n900", StandardCharsets.UTF_8);
        // Dates the folder 30 days back. The long literal on the last factor matters: 30*24*3600 =
        // 2,592,000 fits an int, but times 1000 gives 2,592,000,000, which overflows an int.
        oldStudy.setLastModified(System.currentTimeMillis() - 30 * 24 * 3600 * 1000L);
        freshStudy = new File(Platform.getAppDataDir(), "data/fresh");
        FileUtils.forceMkdir(freshStudy);

        LocalWebServer server = new LocalWebServer(status);
        server.initialize(true);
        // first start: no valid profile, so Settings opens; Save starts the Pinger
        for (int ctr = 0; ctr < 100 && !GraphicsEnvironment.isHeadless() && !settingsOpened; ctr++) {
            Thread.sleep(100);
            for (Frame frame : Frame.getFrames()) {
                settingsOpened |= frame instanceof SettingsUI && frame.isVisible();
            }
        }
        // Closes every window, the Settings one included, so none stays open while the tests run.
        for (Frame frame : Frame.getFrames()) {
            frame.dispose();
        }
        // Completes the profile by hand in place of the closed window; `settingsChanged` then
        // makes the server re-read it.
        settings.setOriginSite(cloud.host());
        settings.setAcceleratorId(CloudStub.ACCELERATOR);
        settings.setAcceleratorSerial("ACC-9999");
        server.settingsChanged();

        // First hand-off, carrying the session, account, language, date format and study. The
        // answer is the plain body "OK".
        assertEquals("OK", get("/status?hostname=" + cloud.host() + "&sid=" + CloudStub.SID + "&account_id=acct-1&language=pt"
                + "&date_format=YYYY-MM-DD&study_uid=" + CloudStub.STUDY_UID + "&storage_namespace=" + CloudStub.NS
                + "&phi_namespace=" + CloudStub.PHI + "&fqdn=" + cloud.host() + "&uuid=" + CloudStub.STUDY_UUID, null));
        // The cached storage.js at its hashed path shows that the hand-off's study was downloaded.
        assertTrue(CloudStub.waitForFile(storageJs(), 20));
    }

    @AfterClass
    public static void stopCloud() throws Exception {
        cloud.close();
    }

    /**
     * Both levels of the path are hashed with the study UUID as key: the folder name from
     * "ns/uid", the file name from "ns/uid/static/storage.js".
     */
    private static File storageJs() {
        return new File(Platform.getAppDataDir(), "data/" + CryptoUtils.hash(CloudStub.STUDY_UUID, STUDY_DIR) + '/'
                + CryptoUtils.hash(CloudStub.STUDY_UUID, STUDY_DIR + "/static/storage.js"));
    }

    /**
     * Every request goes over HTTPS to localhost with the stub's session id in a header. Nothing
     * is sent until a response is read.
     */
    private static HttpURLConnection open(String path, String method) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("https://localhost:" + port + path).openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("X-AmbraHealth-SID", CloudStub.SID);
        return conn;
    }

    /**
     * Returns the body, or the named header, a space and the body. `getInputStream` throws an
     * `IOException` on an error status, so callers use `open` to check codes such as 404 or 502.
     */
    private static String get(String path, String header) throws Exception {
        HttpURLConnection conn = open(path, "GET");
        try (InputStream in = conn.getInputStream()) {
            String body = IOUtils.toString(in, StandardCharsets.UTF_8);
            return header == null ? body : conn.getHeaderField(header) + ' ' + body;
        }
    }

    @Test
    public void startShowsStatusAndHandOffCachesViewerSessionAndStudy() throws Exception {
        assertTrue(GraphicsEnvironment.isHeadless() || settingsOpened);
        // The first three statuses must appear in this order.
        assertEquals(Arrays.asList("UPDATE", "CONNECTING", "OFFLINE"), status.shown.subList(0, 3));
        // Waits for three accelerator lookups and then checks that there were exactly three.
        cloud.waitFor("accelerator/get", 3, 30);
        assertEquals(3, cloud.count("accelerator/get"));
        // A new `Settings` re-reads the stored values, so the hand-off's hostname and language
        // "pt" were persisted.
        assertEquals(cloud.host(), new Settings().getHostname());
        assertEquals("pt", new Settings().getLanguage());
        // a hostname that is no profile's origin site is not taken
        assertEquals("OK", get("/status?hostname=other.example", null));
        assertEquals(cloud.host(), new Settings().getHostname());

        File viewer = new File(Platform.getAppDataDir(), "viewer");
        assertTrue(CloudStub.waitForFile(new File(viewer, "local.html"), 10));
        assertTrue(FileUtils.readFileToString(new File(viewer, "local.html"), StandardCharsets.UTF_8)
                .contains("<script src=\"./static/services.js\" type=\"text/javascript\"></script>"));
        // Each of these viewer files must have been downloaded into the viewer cache.
        for (String name : new String[]{"favicon.ico", "resources/app.20261201.js", "resources/shaders/fragment_2d.glsl",
                "resources/fontawesome-webfont.woff2", "resources/2442F3_1_0.ttf"}) {
            assertTrue(name, new File(viewer, name).exists());
        }
        // Session files are named by a hash keyed with the session id. The content decrypts with
        // the session id's bytes as key and holds the "pt" text "Modalidade".
        File services = new File(Platform.getAppDataDir(), "session/" + CryptoUtils.hash(CloudStub.SID, "static/services.js"));
        assertTrue(CloudStub.waitForFile(services, 10));
        assertTrue(CloudStub.decrypt(CryptoUtils.convertUuidToBytes(CloudStub.SID), services).contains("Modalidade"));

        // the study is cached: the next hand-off skips it
        get("/status?sid=" + CloudStub.SID + "&study_uid=" + CloudStub.STUDY_UID + "&storage_namespace=" + CloudStub.NS
                + "&phi_namespace=" + CloudStub.PHI + "&fqdn=" + cloud.host() + "&uuid=" + CloudStub.STUDY_UUID, null);
        // a third hand-off queues its services calls behind the second's study: once they show, that one is done
        get("/status?sid=" + CloudStub.SID, null);
        // One CSRF call per hand-off gives three in all, while the schema is fetched only once.
        cloud.waitFor(ServicesWorker.API_CSRF, 3, 30);
        assertEquals(3, cloud.count(ServicesWorker.API_CSRF));
        assertEquals(1, cloud.count("/schema"));
    }

    @Test
    public void cacheUpkeepAtStartPurgesExpiredStudies() throws Exception {
        // Start-up upkeep removed the folder dated 30 days back and kept the fresh one.
        assertFalse(oldStudy.exists());
        assertTrue(freshStudy.exists());
        assertTrue(cloud.waitFor("DELIVER job_id=900 status=U", 5));
    }

    @Test
    public void secondStartFindsTheFirstRunning() throws Exception {
        // Reflection reaches the private check, which must report the running server as an already
        // running instance.
        Method method = PersonalAccelerator.class.getDeclaredMethod("foundAlreadyRunningInstance", Settings.class);
        method.setAccessible(true);
        assertTrue((Boolean) method.invoke(PersonalAccelerator.getInstance(), new Settings()));
    }

    @Test
    public void serviceCallsAreProxiedAndAnnotationsDropSettings() throws Exception {
        // A session call is answered by the stub through the server.
        assertTrue(get("/api/v3/session/user?sid=" + CloudStub.SID, null).contains("Dr. Jane Smith"));

        // An empty settings.js beside storage.js lets the test see whether an annotation call
        // removes it.
        File settingsJs = new File(storageJs().getParentFile(), CryptoUtils.hash(CloudStub.STUDY_UUID, STUDY_DIR + "/static/settings.js"));
        FileUtils.touch(settingsJs);
        // a failed service call answers an error and keeps the settings
        assertEquals(502, open("/api/v3/annotation/add?study_uid=" + CloudStub.STUDY_UID + "&storage_namespace=" + CloudStub.NS, "GET").getResponseCode());
        assertTrue(settingsJs.exists());
        assertTrue(get("/api/v3/annotation/add?sid=" + CloudStub.SID + "&study_uid=" + CloudStub.STUDY_UID
                + "&storage_namespace=" + CloudStub.NS + "&label=nodule", null).contains("nodule"));
        // Polls up to 300 × 100 ms, about 30 s, because removal happens after the response.
        for (int ctr = 0; ctr < 300 && settingsJs.exists(); ctr++) { // the handler drops the file after it answered
            Thread.sleep(100);
        }
        assertFalse(settingsJs.exists());
    }

    @Test
    public void storageCallsAreProxiedToTheStudyStorageHost() throws Exception {
        // An existing image's attributes are proxied, and an unknown image gives 404.
        assertTrue(get(STUDY + "/image/11/version/1/attribute?phi_namespace=" + CloudStub.PHI, null).contains("(0028,0101)"));
        assertEquals(404, open(STUDY + "/image/99/version/1/attribute?phi_namespace=" + CloudStub.PHI, "GET").getResponseCode());
        // The `X-Acc-Cached` header comes first, then the body, as `get` joins them.
        assertEquals("MISS frame 1.2.840.1001 12 1 0 thumbnail 8\n",
                get(STUDY + "/image/12/version/1/frame/0/thumbnail?phi_namespace=" + CloudStub.PHI + "&depth=8", "X-Acc-Cached"));

        // A capture POST with a JSON body. `setDoOutput` must come before `getOutputStream`, or no
        // body can be written.
        HttpURLConnection capture = open(STUDY + "/capture?phi_namespace=" + CloudStub.PHI, "POST");
        capture.setDoOutput(true);
        try (OutputStream out = capture.getOutputStream()) {
            out.write("{\"frame\": 0}".getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(IOUtils.toString(capture.getInputStream(), StandardCharsets.UTF_8).contains("image_id"));
        // After the capture, the cached storage.js is gone.
        assertFalse(storageJs().exists());

        // Deleting twice gives 200 and then 404, and the stub logs the forwarded storage DELETE.
        assertEquals(200, open(STUDY + "/image/13", "DELETE").getResponseCode());
        assertEquals(404, open(STUDY + "/image/13", "DELETE").getResponseCode());
        assertTrue(cloud.waitFor("\"DELETE /api/v3/storage/study/" + STUDY_DIR + "/image/13?", 5));
    }

    @Test
    public void viewerFilesAreServedFromTheCacheAndOtherPathsProxied() throws Exception {
        assertTrue(CloudStub.waitForFile(new File(Platform.getAppDataDir(), "viewer/local.html"), 10));
        // The study path serves the cached local.html, which loads storage.js.
        assertTrue(get(STUDY + "/local.html", null).contains("./static/storage.js"));
        assertTrue(get(STUDY + "/resources/lib.20261201.js", null).contains("ViewerLib"));
        // A shader file is served as text/plain.
        assertEquals("text/plain", open(STUDY + "/resources/shaders/vertex_2d.glsl", "GET").getContentType());

        // A viewer path that is not cached is proxied, and the stub logs an HTTPS GET for it.
        assertTrue(get("/viewer/index.html?v=2", null).contains("<div id=\"viewer\">"));
        assertTrue(cloud.waitFor("https \"GET /viewer/index.html?v=2", 5));
    }
}

/*
 * Tests the `Pinger` against a fresh `CloudStub` and reset settings in each test; `tearDown` stops
 * any started pinger. A `NodeManager` records the node UUIDs it is given, and `recordingPinger`
 * replaces the download with a log of study UIDs. `writePingFile` plants ping files as a backlog
 * from an earlier run. The tests cover a delivered job, a start that fails to get nodes, and the
 * backlog order with and without the recent-first preference.
 */
package com.velsarix.accelerator.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velsarix.accelerator.CloudStub;
import com.velsarix.accelerator.cache.Settings;
import com.velsarix.accelerator.logging.AuditLogger;
import com.velsarix.accelerator.utils.Platform;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PingerTest {

    private CloudStub cloud;
    private Settings settings;
    private Pinger pinger;
    private final CloudStub.StatusRecorder status = new CloudStub.StatusRecorder();
    /**
     * Thread-safe lists, because they are filled while the test thread polls their size.
     */
    private final List<String> downloads = new CopyOnWriteArrayList<>();
    private final List<String> nodes = new CopyOnWriteArrayList<>();
    private final NodeManager nodeManager = new NodeManager() {
        @Override
        public void addNode(String nodeUUID) {
            nodes.add(nodeUUID);
        }
    };

    @Before
    public void setUp() throws Exception {
        cloud = new CloudStub();
        settings = cloud.resetSettings(true);
    }

    @After
    public void tearDown() throws Exception {
        if (pinger != null) {
            // `pinger` stays null where a test never assigns it, as in `wrongSerialGetsNoNodes`.
            pinger.stop();
        }
        cloud.close();
    }

    // a Pinger that records the studies it is asked to download
    private Pinger recordingPinger() {
        // Keeps every other `Pinger` behaviour and only records which study each download was for.
        return new Pinger(status, new AuditLogger(), nodeManager) {
            @Override
            public void download(String hostnameStorage, String hostnameServices, String namespaceStorage, String namespacePHI,
                    String studyUID, String language, String jid, String serialNum, String nodeId) {
                downloads.add(studyUID);
            }
        };
    }

    /**
     * The file at ping/<uid> holds nine lines: UID, namespace, PHI namespace, host, job id
     * "job-<uid>", node, node serial, timestamp and host. The timestamp fixes the backlog order.
     */
    private void writePingFile(String studyUID, long timestamp) throws Exception {
        FileUtils.writeStringToFile(new File(Platform.getAppDataDir(), "ping/" + studyUID), studyUID + '\n' + CloudStub.NS + '\n'
                + CloudStub.PHI + '\n' + cloud.host() + "\njob-" + studyUID + '\n' + CloudStub.NODE + '\n' + CloudStub.NODE_SERIAL
                + '\n' + timestamp + '\n' + cloud.host(), StandardCharsets.UTF_8);
    }

    @Test
    public void pingedJobIsCachedDeliveredAndShown() throws Exception {
        pinger = new Pinger(status, new AuditLogger(), nodeManager);
        pinger.start();

        // Job 1001 is delivered with status S, and its node was given to the `NodeManager` once.
        assertTrue(cloud.waitFor("DELIVER job_id=1001 status=S", 20));
        assertEquals(Arrays.asList(CloudStub.NODE), nodes);
        // Waits up to 300 × 100 ms, about 30 s, for two statuses.
        for (int ctr = 0; ctr < 300 && status.shown.size() < 2; ctr++) {
            Thread.sleep(100);
        }
        assertEquals(Arrays.asList("progress 1", "completed"), status.shown.subList(0, 2));
        // Delivery leaves the ping folder empty.
        assertEquals(0, new File(Platform.getAppDataDir(), "ping").list().length);
    }

    @Test
    public void wrongSerialGetsNoNodes() throws Exception {
        // With this serial, `start` must throw. Before that, the accelerator lookup is made three
        // times.
        settings.setAcceleratorSerial("ACC-9999");
        try {
            recordingPinger().start();
            fail("the accelerator was accepted");
        } catch (Exception ex) {
            cloud.waitFor("accelerator/get", 3, 30);
            assertEquals(3, cloud.count("accelerator/get"));
        }
    }

    // three ping files left by an earlier run, then a start whose node has one new job
    private List<String> startWithBacklog() throws Exception {
        // Written out of order, so only the timestamps 1000, 2000 and 3000 can give the order 1.1,
        // 2.2, 3.3.
        writePingFile("2.2", 2000L);
        writePingFile("1.1", 1000L);
        writePingFile("3.3", 3000L);
        pinger = recordingPinger();
        pinger.start();
        assertTrue(cloud.waitFor("node/ping", 10));
        // Waits for four downloads: three from the backlog and the node's one new job.
        for (int ctr = 0; ctr < 300 && downloads.size() < 4; ctr++) {
            Thread.sleep(100);
        }
        return downloads;
    }

    @Test
    public void storedBacklogLoadsOldestFirstBeforeNewJobs() throws Exception {
        // By default the backlog loads oldest first, and the new job comes last.
        assertEquals(Arrays.asList("1.1", "2.2", "3.3", CloudStub.STUDY_UID), startWithBacklog());
    }

    @Test
    public void recentFirstLoadsBacklogNewestFirstAfterNewJobs() throws Exception {
        settings.setPreferenceRecentFirst(true);
        // With recent first, the new job comes first and the backlog loads newest first.
        assertEquals(Arrays.asList(CloudStub.STUDY_UID, "3.3", "2.2", "1.1"), startWithBacklog());
    }
}

/*
 * Builds two cached studies in the image cache, each with a job file naming a node, its serial and
 * a job id. Each also holds a 0.75 MB image file and has its folder date set back a number of
 * days. The tests then run CacheWorker in its size, expiration and clear modes and check which
 * folders remain. They also check which delivery lines the cloud stub prints.
 */
package com.velsarix.accelerator.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velsarix.accelerator.CloudStub;
import com.velsarix.accelerator.utils.Platform;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CacheWorkerTest {

    private CloudStub cloud;
    private File oldStudy;
    private File newStudy;

    @Before
    public void setUp() throws Exception {
        cloud = new CloudStub();
        cloud.resetSettings(true).setHostname(cloud.host());
        oldStudy = study("old", "901", 3);
        newStudy = study("new", "902", 1);
    }

    @After
    public void tearDown() throws Exception {
        cloud.close();
    }

    private File study(String name, String jobId, int daysOld) throws Exception {
        File dir = new File(Platform.getAppDataDir(), CacheWorker.IMAGE_CACHE_NAME + '/' + name);
        FileUtils.writeStringToFile(new File(dir, "job"), CloudStub.NODE + '\n' + CloudStub.NODE_SERIAL + '\n' + jobId, StandardCharsets.UTF_8);
        // With two studies of 0.75 MB each, 1.5 MB together, the cache exceeds a limit of 1 MB,
        // while one study alone does not.
        FileUtils.writeByteArrayToFile(new File(dir, "image"), new byte[(int) (CacheWorker.MB_BYTES * 3 / 4)]);
        // Ages are whole days: 3 days for the old study and 1 day for the new one.
        dir.setLastModified(System.currentTimeMillis() - daysOld * CacheWorker.DAY_MS);
        return dir;
    }

    @Test
    public void quitDropsOldestStudiesOverTheSizeLimitAndReportsThemUncached() throws Exception {
        final AtomicInteger done = new AtomicInteger();
        // -1 days with a limit of 1 drops only the oldest study, since 0.75 MB is then under the
        // limit; the listener fires once.
        new CacheWorker(-1, 1, new CacheWorkerListener() {
            @Override
            public void cacheWorkDone() {
                done.incrementAndGet();
            }
        }).run();

        assertFalse(oldStudy.exists());
        assertTrue(newStudy.exists());
        assertTrue(cloud.waitFor("DELIVER job_id=901 status=U", 5));
        // The kept study's job is never reported.
        assertEquals(0, cloud.count("job_id=902"));
        assertEquals(1, done.get());
    }

    @Test
    public void expirationDropsOnlyOlderStudies() throws Exception {
        // A 2-day expiry drops the 3-day-old study and keeps the 1-day-old one.
        new CacheWorker(2, -1, null).run();

        assertFalse(oldStudy.exists());
        assertTrue(newStudy.exists());
    }

    @Test
    public void clearOnStartDropsEverything() throws Exception {
        // The no-argument form removes the whole image cache folder and reports the newer study's
        // job as well.
        new CacheWorker().run();

        assertFalse(new File(Platform.getAppDataDir(), CacheWorker.IMAGE_CACHE_NAME).exists());
        assertTrue(cloud.waitFor("DELIVER job_id=902 status=U", 5));
    }
}

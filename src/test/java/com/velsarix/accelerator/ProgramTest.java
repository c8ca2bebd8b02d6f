/*
 * Tests the application's entry class and its settings, log, language and tray behaviour. The
 * private static processArgs and hasCompatibleJRE methods and the debugMode and testMode flags are
 * reached by reflection with setAccessible. After each test, tearDown resets both flags and clears
 * the preferences so no state carries into the next. The remaining tests reload profiles, start a
 * server on a taken port, drive the tray without tray support, locate the log, compare
 * translations and read the settings window title.
 */
package com.velsarix.accelerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.velsarix.accelerator.cache.Profile;
import com.velsarix.accelerator.cache.Settings;
import com.velsarix.accelerator.logging.AppLogger;
import com.velsarix.accelerator.server.LocalWebServer;
import com.velsarix.accelerator.ui.SettingsUI;
import com.velsarix.accelerator.ui.Status;
import com.velsarix.accelerator.ui.SystemTrayUI;
import com.velsarix.accelerator.ui.UILanguage;
import com.velsarix.accelerator.utils.Platform;

import java.awt.GraphicsEnvironment;
import java.awt.SystemTray;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

public class ProgramTest {

    private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        // Looks the method up by its exact parameter types; the receiver passed to invoke is null
        // because the method is static.
        Method method = PersonalAccelerator.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    private static void processArgs(Settings settings, String... args) throws Exception {
        // The String[] goes in as one element of invoke's arguments, matching the method's first
        // parameter.
        call("processArgs", new Class<?>[]{String[].class, Settings.class}, args, settings);
    }

    private static void setFlag(String name, boolean value) throws Exception {
        Field field = PersonalAccelerator.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setBoolean(null, value);
    }

    @After
    public void tearDown() throws Exception {
        setFlag("debugMode", false);
        setFlag("testMode", false);
        new Settings().clear();
    }

    @Test
    public void argumentsTakeEffectInThePreferences() throws Exception {
        Settings settings = new Settings();
        settings.clear();
        processArgs(settings, "-origin", "portal.example", "-id", "ID-1", "-serial", "SN-1");
        // A fresh Settings reads from preferences, so this shows the arguments were saved and not
        // just held in memory.
        Profile profile = new Settings().findFirstValidProfile();
        assertEquals("portal.example", profile.getOriginSite());
        assertEquals("ID-1", profile.getAccId());
        assertEquals("SN-1", profile.getAccSerialNo());

        // In test mode the profile reports the test id. Clearing the flag brings back ID-1, so the
        // test id did not overwrite the saved one.
        processArgs(settings, "debug", "test", "-id", "TEST-ID");
        assertTrue(PersonalAccelerator.isTestMode());
        assertEquals("TEST-ID", new Settings().getProfiles()[0].getAccId());
        setFlag("testMode", false);
        assertEquals("ID-1", new Settings().getProfiles()[0].getAccId());

        processArgs(settings, "clear");
        assertNull(new Settings().findFirstValidProfile());
    }

    @Test
    public void profilesWithBlankLastFieldsSurviveAReload() throws Exception {
        // The second profile has a blank id and serial, yet both profiles come back after a
        // reload.
        new Settings().setProfiles(new Profile[]{new Profile("Main", "portal.example", "ID-1", "SN-1"),
                new Profile("New", "other.example", "", "")});
        assertEquals(2, new Settings().getProfiles().length);
    }

    @Test
    public void serverThatCannotStartShowsOffline() throws Exception {
        // Keeping the socket open holds the port busy while the server tries to bind the same
        // port, read from the Settings preference node.
        try (ServerSocket taken = new ServerSocket(0)) {
            Preferences.userNodeForPackage(Settings.class).putInt(Settings.PREF_PORT_HTTP, taken.getLocalPort());
            CloudStub.StatusRecorder status = new CloudStub.StatusRecorder();
            // needsUpdate is true, so UPDATE would appear if the early return were skipped; only
            // OFFLINE is allowed.
            new LocalWebServer(status).initialize(true);
            assertEquals(Arrays.asList("OFFLINE"), status.shown);
        }
    }

    @Test
    public void statusWithoutASystemTrayRaisesNothing() throws Exception {
        // Runs only where no system tray is supported.
        assumeFalse(SystemTray.isSupported());
        final List<Throwable> errors = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on the Swing event thread reach this handler and are collected instead
        // of being lost.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                errors.add(ex);
            }
        });
        try {
            SystemTrayUI ui = new SystemTrayUI();
            ui.showStatus(Status.READY, false);
            ui.initializeProgress(1);
            ui.updateProgressStudyCompleted();
            // invokeAndWait on an empty task returns only after the events queued before it have
            // run.
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    // the messages queued before this one have been shown
                }
            });
        } finally {
            // Restored in finally so a failure cannot leave the collecting handler installed for
            // other tests.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertEquals(Collections.emptyList(), errors);
    }

    @Test
    public void jreCheckPassesJava8AndLaterOnly() throws Exception {
        String version = System.getProperty("java.version");
        try {
            // 1.8 and any later version pass, while 1.7 fails.
            for (String passing : new String[]{"1.8.0_392", "11.0.2", "17.0.21"}) {
                System.setProperty("java.version", passing);
                assertTrue(passing, (Boolean) call("hasCompatibleJRE", new Class<?>[0]));
            }
            System.setProperty("java.version", "1.7.0_80");
            assertFalse((Boolean) call("hasCompatibleJRE", new Class<?>[0]));
        } finally {
            System.setProperty("java.version", version);
        }
    }

    @Test
    public void logIsWrittenInTheAppFolderUnderHome() throws Exception {
        // The log folder is a fixed folder under the home directory and is the same folder as app
        // data.
        assertEquals(new File(Platform.getHomeDirectory(), "Ambra"), Platform.getLogDir());
        assertEquals(Platform.getLogDir(), Platform.getAppDataDir());
        assertTrue(AppLogger.createLogger(Platform.getLogDir()));
        AppLogger.info("log line from the test");
        // a second logger on the same file in one JVM (the Updater's in UpdateTest) writes to a numbered file
        String logs = "";
        for (File file : FileUtils.listFiles(Platform.getLogDir(), new String[]{"log", "1", "2"}, false)) {
            logs += FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        }
        assertTrue(logs.contains("log line from the test"));
    }

    @Test
    public void everyStatusIsTranslatedInBothLanguages() {
        ResourceBundle english = UILanguage.EN.getTranslation();
        ResourceBundle portuguese = UILanguage.PT.getTranslation();
        // Both bundles must have the same keys, and each status must read differently in the two
        // languages.
        assertEquals(english.keySet(), portuguese.keySet());
        for (Status status : Status.values()) {
            assertFalse(english.getString("status_" + status.name()).equals(portuguese.getString("status_" + status.name())));
        }
    }

    @Test
    public void settingsWindowShowsTheSavedLanguage() throws Exception {
        // Needs a display, so it is skipped when headless.
        assumeFalse(GraphicsEnvironment.isHeadless());
        Settings settings = new Settings();
        // The title follows the saved UI language, English by default because tearDown cleared the
        // preferences.
        SettingsUI english = new SettingsUI(null);
        assertEquals("Settings", english.getTitle());
        english.dispose();

        // Persisting the language is what lets a newly built window pick it up.
        settings.setUILanguage(UILanguage.PT);
        SettingsUI portuguese = new SettingsUI(null);
        assertEquals("Configura\u00e7\u00f5es", portuguese.getTitle());
        portuguese.dispose();
    }
}

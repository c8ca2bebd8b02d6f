/*
 * Starts the desktop accelerator. main sets up logging and the Swing look and feel, then reads
 * command-line flags into static debug and test switches and into a Settings object. It probes the
 * local HTTPS status port and exits if another copy answers. On a Java runtime that passes the
 * version check, it limits TLS to versions 1.3 and 1.2 and, outside debug mode, checks the
 * installed brand and versions before starting the local web server with the update flag. On any
 * other runtime it shows a reinstall status in the tray instead.
 */
package com.velsarix.accelerator;

import com.velsarix.accelerator.cache.Settings;
import com.velsarix.accelerator.logging.AppLogger;
import com.velsarix.accelerator.server.BrandManager;
import com.velsarix.accelerator.server.LocalWebServer;
import com.velsarix.accelerator.server.VersionManager;
import com.velsarix.accelerator.ui.Status;
import com.velsarix.accelerator.ui.SystemTrayUI;
import com.velsarix.accelerator.utils.Platform;

import java.io.IOException;
import java.net.URL;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.swing.UIManager;

public final class PersonalAccelerator {

    /**
     * There is one tray UI per instance, and getInstance keeps a single instance, so the web
     * server and the reinstall status share this UI.
     */
    private final SystemTrayUI ui = new SystemTrayUI();

    private static PersonalAccelerator instance;
    /**
     * Both switches are set only by processArgs, so they read false until main has parsed the
     * arguments.
     */
    private static boolean debugMode;
    private static boolean testMode;

    /**
     * Creates the instance on first call; synchronized so two threads calling at once can't each
     * build one.
     */
    public static synchronized PersonalAccelerator getInstance() {
        if (instance == null) {
            instance = new PersonalAccelerator();
        }

        return instance;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Test mode counts only together with debug, so a lone 'test' argument still returns false
     * here.
     */
    public static boolean isTestMode() {
        return debugMode && testMode;
    }

    public static void main(String[] args) throws IOException {
        // A failed logger is reported on stderr, but startup carries on.
        if (!AppLogger.createLogger(Platform.getLogDir())) {
            System.err.println("Could not create logger.");
        }

        AppLogger.info("OS : " + Platform.getOSInfo());
        AppLogger.info("Java: " + Platform.getJavaInfo());
        AppLogger.info("Application: " + Platform.getFullVersionString());

        String systemLookAndFeel = UIManager.getSystemLookAndFeelClassName();
        AppLogger.info("Selected Look And Feel: " + systemLookAndFeel);
        try {
            UIManager.setLookAndFeel(systemLookAndFeel);
        } catch (Exception e) {
            AppLogger.warn("Unable to set Look And Feel:" + e.getMessage());
        }

        AppLogger.info("Started application: " + Arrays.toString(args));

        Settings settings = new Settings();
        // This must run before the isDebugMode check below, which reads the flags it sets.
        processArgs(args, settings);

        if (isDebugMode()) {
            applyDebugOptions();
        }

        Platform.initialize();
        PersonalAccelerator pa = PersonalAccelerator.getInstance();

        // A running copy ends this process with exit code 0 before any server is started.
        if (pa.foundAlreadyRunningInstance(settings)) {
            AppLogger.warn("Found already running instance... shutting down.");
            System.exit(0);
        }

        boolean needsUpdate = false;

        if (hasCompatibleJRE()) {
            System.setProperty("https.protocols", "TLSv1.3,TLSv1.2");
            System.setProperty("jdk.tls.client.protocols", "TLSv1.3,TLSv1.2");

            // Brand and version checks are skipped in debug mode, so needsUpdate stays false
            // there.
            if (!isDebugMode()) {
                BrandManager.checkBrandInstalled();
                needsUpdate = VersionManager.checkVersions();
            }
            pa.startWebServer(needsUpdate);
        } else {
            pa.showStatusNeedsReinstall();
        }
    }

    private static boolean hasCompatibleJRE() {
        String version = System.getProperty("java.version");
        // Accepts '1.8.x' and any version not starting with '1.', such as '11.0.2' or '17';
        // rejects '1.7.0_80'.
        return version.startsWith("1.8") || !version.startsWith("1.");
    }

    private static void applyDebugOptions() {
        final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession sslSession) {
                return platformVerifier.verify(hostname, sslSession);
            }
        });
    }

    // checks if the app is already running
    // by requesting the local status page
    // over a secure connection;
    // a 200 response means there is at least
    // one already running instance
    private boolean foundAlreadyRunningInstance(Settings settings) {
        try {
            URL url = new URL("https://" + "local.accelerator.example" + ":" + settings.getPreferencePortHTTP() + "/status");
            HttpsURLConnection huc = (HttpsURLConnection) url.openConnection();
            // openConnection sends nothing; getResponseCode performs the request, so network
            // errors surface here as IOException.
            int responseCode = huc.getResponseCode();

            return responseCode == 200;
        } catch (SSLHandshakeException ex) {
            // the handshake failed, but something
            // answered on the port, so an instance
            // is treated as running
            return true;
        } catch (IOException ex) {
            // Any other I/O failure, such as a refused connection, means nothing is listening.
            return false;
        }
    }

    private static void processArgs(String[] args, Settings settings) {
        if (args != null) {
            // Arguments apply in the order given; '-id', '-serial' and '-origin' consume the next
            // argument as their value, and unknown arguments are ignored.
            for (int ctr = 0; ctr < args.length; ctr++) {
                switch (args[ctr]) {
                    case "debug":
                        debugMode = true;
                        break;
                    case "test":
                        testMode = true;
                        break;
                    case "clear":
                        settings.clear();
                        break;
                    case "-id":
                        // The pre-increment steps past the value so the loop doesn't read it as a
                        // flag; with args ['-id'] ctr becomes 1, which is not less than 1, so
                        // nothing is set.
                        if (++ctr < args.length) {
                            AppLogger.info("Setting accelerator id = " + args[ctr]);
                            settings.setAcceleratorId(args[ctr]);
                        }
                        break;
                    case "-serial":
                        if (++ctr < args.length) {
                            AppLogger.info("Setting accelerator serial = " + args[ctr]);
                            settings.setAcceleratorSerial(args[ctr]);
                        }
                        break;
                    case "-origin":
                        if (++ctr < args.length) {
                            AppLogger.info("Setting origin = " + args[ctr]);
                            settings.setOriginSite(args[ctr]);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private PersonalAccelerator() {
    }

    private void startWebServer(boolean needsUpdate) {
        // The server gets the shared tray UI; needsUpdate is false whenever the version check was
        // skipped.
        LocalWebServer server = new LocalWebServer(ui);
        server.initialize(needsUpdate);
    }

    private void showStatusNeedsReinstall() {
        ui.showStatus(Status.REINSTALL, true);
    }
}

/*
 * Runs the local HTTPS server and routes each request along a handler chain: the status check,
 * viewer resources, the service and storage proxies, and a catch-all proxy servlet. initialize
 * first trims or clears the cache, fills in a default hostname and starts the server. It then
 * opens the settings window if no valid profile exists, or starts the Pinger otherwise;
 * settingsChanged repeats those last two steps. A status request carries the portal's hand-off,
 * which is written into the settings and queued as workers on one single-thread executor, so they
 * run one at a time in arrival order. Study keys, storage hosts and nodes live in concurrent maps
 * and a set, reached through the manager interfaces that the proxy handlers receive.
 */
package com.velsarix.accelerator.server;

import com.velsarix.accelerator.cache.CacheWorker;
import com.velsarix.accelerator.cache.Profile;
import com.velsarix.accelerator.cache.ServicesWorker;
import com.velsarix.accelerator.cache.Settings;
import com.velsarix.accelerator.cache.StorageWorker;
import com.velsarix.accelerator.cache.ViewerCacheWorker;
import com.velsarix.accelerator.logging.AppLogger;
import com.velsarix.accelerator.logging.AuditLogger;
import com.velsarix.accelerator.ui.SettingsListener;
import com.velsarix.accelerator.ui.SettingsUI;
import com.velsarix.accelerator.ui.Status;
import com.velsarix.accelerator.ui.StatusManager;
import com.velsarix.accelerator.utils.CryptoUtils;
import com.velsarix.accelerator.utils.Platform;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * The local HTTPS server of the viewer. It answers the status page, where the portal hands over the
 * session and the study, and joins the proxies, the Pinger and the cache workers.
 */
public class LocalWebServer extends AbstractHandler implements KeyManager, NodeManager, StorageURLManager, SettingsListener {

    /**
     * Takes every status change; the second showStatus argument is true only for OFFLINE and
     * UPDATE here.
     */
    private final StatusManager ui;
    private final Settings settings = new Settings();
    private final AuditLogger auditLogger = new AuditLogger();
    /**
     * The viewer cache, services and storage workers all queue on this one thread, so a study
     * prefetch from a hand-off starts only after the services worker queued just before it has
     * finished.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Maps a study UID to the storage FQDN from its latest hand-off. A study with no FQDN given
     * has no entry.
     */
    private final Map<String, String> storageURLs = new ConcurrentHashMap<>();
    /**
     * Maps a study UID to the uuid from its hand-off; a later hand-off for the same study replaces
     * the value.
     */
    private final Map<String, String> keys = new ConcurrentHashMap<>();
    /**
     * Node UUIDs reported through addNode; being a set, a repeated UUID is stored once.
     */
    private final Set<String> nodes = ConcurrentHashMap.newKeySet();

    /**
     * The only target this handler answers; every other path passes on to the next handlers in the
     * chain.
     */
    public static final String STATUS = "/status";
    /**
     * Loaded as a classpath resource next to this class, not from the file system.
     */
    public static final String KEYSTORE = "keystore.jks";
    public static final String KEYSTORE_PASSWORD = "accelerator";

    public static final String QUERY_DATE_FORMAT = "date_format";
    public static final String QUERY_HOSTNAME = "hostname";

    public LocalWebServer(StatusManager ui) {
        this.ui = ui;
    }

    /**
     * The cache work runs synchronously, before the server binds. Clear-on-start wipes the cache.
     * Otherwise, unless limits are disabled, it expires entries older than the preference's days,
     * passing -1 as the second argument as CacheWorkerTest's expiration case does.
     */
    public void initialize(boolean needsUpdate) {
        if (settings.isClearOnStart()) {
            new CacheWorker().run();
        } else if (!settings.isDisableCacheLimits()) {
            new CacheWorker(settings.getPreferenceExpirationDays(), -1, null).run();
        }
        storeHostname();
        try {
            startServer();
        } catch (Exception ex) {
            AppLogger.error(ex);
            ui.showStatus(Status.OFFLINE, true);
            return;
        }
        if (needsUpdate) {
            ui.showStatus(Status.UPDATE, true);
        }
        if (settings.findFirstValidProfile() == null) {
            // The window is built on the Swing event thread and gets this instance as its
            // SettingsListener.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    new SettingsUI(LocalWebServer.this);
                }
            });
        } else {
            startPinger();
        }
    }

    // the services host defaults to the origin site
    private void storeHostname() {
        Profile profile = settings.findFirstValidProfile();
        // Only a blank hostname is filled in, so a hostname stored by an earlier hand-off is kept;
        // with no valid profile it stays blank.
        if (StringUtils.isBlank(settings.getHostname()) && profile != null) {
            settings.setHostname(profile.getOriginSite());
        }
    }

    private void startServer() throws Exception {
        Server server = new Server();
        SslContextFactory sslContextFactory = new SslContextFactory();
        // A missing keystore resource makes getResource return null, and the resulting exception
        // is reported as OFFLINE by initialize.
        sslContextFactory.setKeyStorePath(LocalWebServer.class.getResource(KEYSTORE).toExternalForm());
        sslContextFactory.setKeyStorePassword(KEYSTORE_PASSWORD);
        ServerConnector connector = new ServerConnector(server, sslContextFactory);
        connector.setPort(settings.getPreferencePortHTTP());
        server.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new Proxy()), "/*");
        HandlerList handlers = new HandlerList();
        handlers.setHandlers(new Handler[]{this, new ViewerResourceHandler(), new ServiceProxyHandler(this),
                new StorageProxyHandler(this, this), context});
        server.setHandler(handlers);
        server.start();
        AppLogger.info("Local web server started on port " + connector.getPort());
    }

    private void startPinger() {
        // READY means only that Pinger.start returned without throwing.
        ui.showStatus(Status.CONNECTING, false);
        try {
            new Pinger(ui, auditLogger, this).start();
            ui.showStatus(Status.READY, false);
        } catch (Exception ex) {
            AppLogger.error(ex);
            ui.showStatus(Status.OFFLINE, true);
        }
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        if (STATUS.equals(target)) {
            // The hand-off only records parameters and queues workers, so OK is sent at once
            // whatever the parameters hold.
            handOff(baseRequest);
            response.setContentType("text/plain");
            response.getWriter().print("OK");
            baseRequest.setHandled(true);
        }
    }

    // caches what the portal hands over with the status request
    private void handOff(Request request) {
        String hostname = request.getParameter(QUERY_HOSTNAME);
        // The hostname is accepted only when it matches a profile's origin site, ignoring case; a
        // blank or unknown hostname leaves the stored one untouched.
        if (StringUtils.isNotBlank(hostname) && isOriginSite(hostname)) {
            boolean changed = !hostname.equals(settings.getHostname());
            settings.setHostname(hostname);
            // The viewer cache is rebuilt when the hostname changed or local.html is missing. For
            // example, the same hostname with local.html present queues nothing.
            if (changed || !new File(Platform.getAppDataDir(), ViewerCacheWorker.VIEWER_CACHE_NAME + "/local.html").exists()) {
                executor.execute(new ViewerCacheWorker(hostname));
            }
        }
        String sid = request.getParameter(ServicesWorker.QUERY_SESSION);
        // Without a session id the language, date format and study parameters are all ignored.
        if (StringUtils.isBlank(sid)) {
            return;
        }
        String language = request.getParameter(ServicesWorker.QUERY_LANGUAGE);
        // Only a missing parameter is skipped; an empty value is stored as given.
        if (language != null) {
            settings.setLanguage(language);
        }
        String dateFormat = request.getParameter(QUERY_DATE_FORMAT);
        if (dateFormat != null) {
            settings.setDateFormat(dateFormat);
        }
        // Uses the stored hostname, which may come from this request, an earlier hand-off or the
        // profile default.
        executor.execute(new ServicesWorker(settings.getHostname(), request.getParameter(ServicesWorker.QUERY_ACCOUNT_ID), language, sid, auditLogger));

        String studyUID = request.getParameter(StorageWorker.QUERY_STUDY_UID);
        String uuid = request.getParameter(StorageWorker.QUERY_UUID);
        // Both the study UID and the uuid must be non-blank before anything is stored or fetched
        // for the study.
        if (StringUtils.isNoneBlank(studyUID, uuid)) {
            String namespaceStorage = request.getParameter(StorageWorker.QUERY_NAMESPACE_STORAGE);
            String fqdn = request.getParameter(PingWorker.QUERY_FQDN);
            // A null FQDN is ignored by putStorageURL, so an FQDN from an earlier hand-off
            // survives.
            putStorageURL(studyUID, fqdn);
            keys.put(studyUID, uuid);
            String studyDir = namespaceStorage + '/' + studyUID;
            // Both hash levels are keyed by the study uuid. The same path is checked by
            // StorageWorkerTest: hash of the study dir, then hash of the study dir plus
            // /static/storage.js.
            File storageJs = new File(Platform.getAppDataDir() + "/" + CacheWorker.IMAGE_CACHE_NAME + '/' + CryptoUtils.hash(uuid, studyDir)
                    + '/' + CryptoUtils.hash(uuid, studyDir + "/static/storage.js"));
            executor.execute(new UpdateWrapper(storageJs, new StorageWorker(ui, fqdn, settings.getHostname(), namespaceStorage,
                    request.getParameter(StorageWorker.QUERY_NAMESPACE_PHI), studyUID, sid, auditLogger)));
        }
    }

    // only the origin sites of the profiles may become the services host
    private boolean isOriginSite(String hostname) {
        // With no profiles the loop never runs and the hostname is refused.
        for (Profile profile : settings.getProfiles()) {
            if (hostname.equalsIgnoreCase(profile.getOriginSite())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getKey(String studyUID) {
        // Null for a study that no hand-off has named.
        return keys.get(studyUID);
    }

    @Override
    public void addNode(String nodeUUID) {
        nodes.add(nodeUUID);
    }

    @Override
    public void putStorageURL(String studyUID, String fqdn) {
        if (fqdn != null) {
            storageURLs.put(studyUID, fqdn);
        }
    }

    @Override
    public String getStorageURL(String studyUID, String fqdn) {
        // Example: with a stored FQDN a.host for study 1.2, getStorageURL("1.2", "b.host") returns
        // a.host, while an unknown study returns b.host.
        String stored = storageURLs.get(studyUID);
        return stored != null ? stored : fqdn;
    }

    @Override
    public void settingsChanged() {
        // Runs after the settings window saves, picking up a hostname from the new profile and
        // starting the Pinger with it.
        storeHostname();
        startPinger();
    }
}

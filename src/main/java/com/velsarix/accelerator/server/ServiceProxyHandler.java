/*
 * Forwards any request whose target contains "/api/v3" to the configured host over HTTPS, streams
 * the body back as non-cached JSON, and marks it handled; other targets are left unhandled. After
 * a 200 answer to an annotation or keyimage call, it deletes the study's cached settings.js from
 * the local data directory. The cached file is found by hashing its path with the study's key from
 * KeyManager. Upstream failures are logged and answered with 502.
 */
package com.velsarix.accelerator.server;

import com.velsarix.accelerator.cache.Settings;
import com.velsarix.accelerator.logging.AppLogger;
import com.velsarix.accelerator.utils.CryptoUtils;
import com.velsarix.accelerator.utils.Platform;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Jetty Handler that proxies and optionally filters service calls.
 *
 */
@SuppressWarnings("Duplicates")
public class ServiceProxyHandler extends AbstractHandler
{

    private final KeyManager keyManager;
    private final Settings settings = new Settings();
    private final String version;
    /**
     * Matched as substrings anywhere in the target.
     */
    private static final String[] FILTER_RESET_SETTINGS = {"/annotation", "/keyimage"};

    public static final String FILTER = "/api/v3";
    public static final int BUFFER_SIZE = 4096;

    public ServiceProxyHandler(KeyManager keyManager)
    {
        this.keyManager = keyManager;
        version = Platform.getFullVersionStringEncoded();
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        // A substring match, so "/x/api/v3/y" is proxied too.
        if (target.contains(FILTER))
        {
            proxyRequest(target, baseRequest, response);
            // The status stays 200 unless proxyRequest set 502 on failure.
            if (response.getStatus() == HttpServletResponse.SC_OK && StringUtils.indexOfAny(target, FILTER_RESET_SETTINGS) != -1)
            {
                String studyUID = baseRequest.getParameter("study_uid");
                String namespace = baseRequest.getParameter("storage_namespace");
                deleteSettings(studyUID, namespace);
            }
            // Marked handled even after a 502, so no later handler answers it.
            baseRequest.setHandled(true);
        }
        if (baseRequest.isHandled() && AppLogger.isDebugEnabled())
        {
            AppLogger.debug("ServiceProxyHandler handled: " + target + '?' + baseRequest.getQueryString());
        }
    }

    private String addIdentifiersToQuery(String uri)
    {
        return uri + '&' + "pacc" + "=1" + '&' + "paccver" + "=" + version;
    }

    private void deleteSettings(String studyUID, String namespaceStorage)
    {
        // The study's key salts both hashes, so both the directory and the file name depend on it.
        final String studyUUID = keyManager.getKey(studyUID);
        final String path = namespaceStorage + '/' + studyUID + '/' + "static" + '/' + "settings.js";
        final String studyDir = namespaceStorage + '/' + studyUID;
        // Namespace "ns" and study "1.2" hash "ns/1.2/static/settings.js" for the file and
        // "ns/1.2" for its directory.
        final String storeFilename = CryptoUtils.hash(studyUUID, path);
        final String storeDir = CryptoUtils.hash(studyUUID, studyDir);
        final File cacheFile = new File(getImageDataDir() + '/' + storeDir + '/' + storeFilename);
        if (cacheFile.exists())
        {
            // A failed delete is only logged; the stale file stays.
            if (!cacheFile.delete())
            {
                AppLogger.warn("Could not delete " + cacheFile);
            }
        }
    }

    private String getImageDataDir()
    {
        return Platform.getAppDataDir().toString() + '/' + "data";
    }

    private void proxyRequest(String target, Request baseRequest, HttpServletResponse response)
    {
        final String uri = addIdentifiersToQuery("https://" + settings.getHostname() + target
                + '?' + StringUtils.defaultString(baseRequest.getQueryString()));
        try (InputStream in = new URL(uri).openStream();
             OutputStream out = response.getOutputStream())
        {
            // Headers are set only once the upstream stream opens, and before the first write
            // commits the response.
            response.setHeader("Content-Type", "application/json");
            response.setHeader("Cache-Control", "private, no-cache");
            response.setHeader("Pragma", "no-cache");
            IOUtils.copyLarge(in, out, new byte[BUFFER_SIZE]);
        }
        catch (IOException ex)
        {
            AppLogger.error(ex);
            // If bytes were already sent, the response is committed and this status no longer
            // changes what the client sees.
            response.setStatus(HttpServletResponse.SC_BAD_GATEWAY);
        }
    }

}

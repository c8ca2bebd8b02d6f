/*
 * Proxies study storage calls from a local Jetty server to a remote storage API over HTTPS. handle
 * picks one of four proxy methods by matching fixed path fragments in the target. Each method
 * rebuilds the target as an upstream URL from the study's storage host, the /api/v3/storage
 * prefix, the part of the target from /study on, the client's query and two identifying
 * parameters. The SID request header is copied upstream, and the upstream status and body are
 * streamed back, with connection failures turned into 502. Capture POSTs and image DELETEs first
 * remove a locally generated storage.js cache file for the study.
 */
package com.velsarix.accelerator.server;

import com.velsarix.accelerator.logging.AppLogger;
import com.velsarix.accelerator.utils.CryptoUtils;
import com.velsarix.accelerator.utils.Platform;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * StorageProxyHandler receives requests from POST, GET, and DELETE for proxying /study JSON.
 */
public class StorageProxyHandler extends AbstractHandler {
    /**
     * Encoded platform version, read once at construction and sent upstream as paccver on every
     * proxied call.
     */
    private final String version;
    private final StorageURLManager storageURLManager;
    /**
     * Gives the per-study key that deleteStorageCacheFile uses to hash the cache file path.
     */
    private final KeyManager keyManager;

    /**
     * Filters to handle DELETE operations
     */
    private static final String[] FILTER_DELETE = new String[]{
            "/image"
    };

    /**
     * Filters to handle GET operations
     */
    private static final String[] FILTER_GET = new String[]{
            "/attribute",
            "/json",
            "/gsps"
    };

    /**
     * Filters to handle GET operations for images
     */
    private static final String[] FILTER_GET_IMAGE = new String[]{
            "/thumbnail",
            "/diagnostic"
    };

    /**
     * Filters to handle POST operations
     */
    private static final String[] FILTER_POST = new String[]{
            "/capture",
    };


    /**
     * Everything in the target from this fragment on is appended after API_V3_STORAGE, and
     * getStudyUID reads the study UID relative to it.
     */
    public static final String API_STUDY = "/study";
    public static final String API_V3_STORAGE = "/api/v3/storage";
    public static final String APPLICATION_JSON = "application/json";
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String PROTOCOL = "https:";

    /**
     * Size of the buffer passed to each IOUtils.copyLarge call; every copy allocates its own.
     */
    public static final int BUFFER_SIZE = 4096;

    public StorageProxyHandler(StorageURLManager storageURLManager, KeyManager keyManager) {
        this.storageURLManager = storageURLManager;
        this.keyManager = keyManager;
        version = Platform.getFullVersionStringEncoded();
    }

    @Override
    public void handle(String target,
                       Request baseRequest,
                       HttpServletRequest request,
                       HttpServletResponse response) throws IOException, ServletException {

        // Fragments are matched anywhere in the target and the groups are tried in this order, so
        // a target containing both /json and /capture is proxied as a GET; targets matching
        // nothing are left unhandled for later handlers.
        if (StringUtils.indexOfAny(target, FILTER_GET) != -1) {
            proxyRequest(target, baseRequest, response);
            baseRequest.setHandled(true);
        } else if (StringUtils.indexOfAny(target, FILTER_GET_IMAGE) != -1) {
            proxyImageRequest(target, baseRequest, response);
            baseRequest.setHandled(true);
        } else if (StringUtils.indexOfAny(target, FILTER_POST) != -1) {
            proxyPostRequest(target, baseRequest, request, response);
            baseRequest.setHandled(true);
        } else if (StringUtils.indexOfAny(target, FILTER_DELETE) != -1) {
            System.out.println(baseRequest);
            proxyDeleteRequest(target, baseRequest, response);
            baseRequest.setHandled(true);
        }
        // Only targets claimed by one of the branches above are logged, whether or not their proxy
        // call succeeded.
        if (baseRequest.isHandled() && AppLogger.isDebugEnabled()) {
            AppLogger.debug("StorageProxyHandler handled: " + target);
        }
    }

    /**
     * Adds parameters that identify the PersonalAccelerator so the server can tailor specific operations.
     */
    private String addIdentifiersToQuery(String uri) {
        // Callers always end the URI with '?' plus the client's query, so for query "a=b" this
        // gives "...?a=b&pacc=1&paccver=V", and for an empty query "...?&pacc=1&paccver=V".
        return uri + '&' + "pacc" + "=1" + '&' + "paccver" + "=" + version;
    }

    private String getStudyUID(String target) {
        // For target "/x/study/ns/1.2.3/json" the path is "/ns/1.2.3/json", which splits to ["",
        // "ns", "1.2.3", "json"], so parts[2] is "1.2.3"; fewer than two segments after /study
        // throws ArrayIndexOutOfBoundsException.
        String path = target.substring(target.indexOf(API_STUDY) + API_STUDY.length());
        String[] parts = path.split("/");
        //parts[0] is "" since it is before the first "/"
        return parts[2];
    }

    private String getImageDataDir() {
        return Platform.getAppDataDir().toString() + '/' + "data";
    }

    private void deleteStorageCacheFile(String target) {
        // Indexes count from the root, not from /study: "/x/study/ns/1.2.3/capture" splits to ["",
        // "x", "study", "ns", "1.2.3", "capture"], giving namespace "ns" and study "1.2.3", which
        // agrees with getStudyUID only when exactly one segment precedes /study.
        String[] parts = target.split("/");
        // parts[0]=""
        String namespace = parts[3];
        String studyUID = parts[4];
        String studyUUID = this.keyManager.getKey(studyUID);
        StringBuilder namespaceStudyUID = new StringBuilder();
        namespaceStudyUID.append(namespace).append('/').append(studyUID);
        StringBuilder namespaceStudyUIDAssetStorage = new StringBuilder();
        namespaceStudyUIDAssetStorage.append(namespace).append('/').append(studyUID).
                append('/').append("static").append('/').append("storage.js");
        // The cache file lives at <app data>/data/<hash of "ns/uid">/<hash of
        // "ns/uid/static/storage.js">, both hashes keyed with the study's key.
        File storageCacheFile = new File(getImageDataDir() + '/'
                + CryptoUtils.hash(studyUUID, namespaceStudyUID.toString()) + '/'
                + CryptoUtils.hash(studyUUID, namespaceStudyUIDAssetStorage.toString()));
        if (AppLogger.isDebugEnabled()) {
            AppLogger.debug("Deleting: " + storageCacheFile);
        }
        // A failed delete, including for a file that does not exist, is only logged and retried
        // when the JVM exits; the proxy call still goes ahead.
        if (!storageCacheFile.delete()) {
            AppLogger.warn("Could not delete: " + storageCacheFile);
            storageCacheFile.deleteOnExit();
        }
    }

    /**
     * Method that proxies DELETE operations to the actual back end server
     */
    private void proxyDeleteRequest(String target, Request baseRequest, HttpServletResponse response) {
        String storageTarget = API_V3_STORAGE + target.substring(target.indexOf(API_STUDY));
        String uri = addIdentifiersToQuery(PROTOCOL + '/' + '/' +
                storageURLManager.getStorageURL(getStudyUID(target), baseRequest.getParameter("fqdn")) +
                storageTarget + '?' + StringUtils.defaultString(baseRequest.getQueryString()));

        //drop the locally generated storage.js cache file for this study
        deleteStorageCacheFile(target);
        // The local cache file is removed before the server is contacted, so it is gone even if
        // the DELETE then fails.
        try {
            HttpURLConnection conn = (HttpURLConnection) (new URL(uri)).openConnection();
            conn.setDoOutput(true);
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod(baseRequest.getMethod());
            conn.setUseCaches(false);
            proxyHeader(baseRequest, conn, "X-AmbraHealth-SID");
            // No request body is written, and getResponseCode is what sends the request; only the
            // status is passed back, with no response body.
            response.setStatus(conn.getResponseCode());
        } catch (IOException ex) {
            AppLogger.error(ex);
            response.setStatus(HttpServletResponse.SC_BAD_GATEWAY);
        }
    }

    /**
     * Method that proxies PNG image GET operations to the storage server and serves them up unmodified.
     * Forwards query parameters unmodified.
     */
    private void proxyImageRequest(String target, Request baseRequest, HttpServletResponse response) {
        String storageTarget = API_V3_STORAGE + target.substring(target.indexOf(API_STUDY));
        String uri = addIdentifiersToQuery(PROTOCOL + '/' + '/' +
                storageURLManager.getStorageURL(getStudyUID(target), baseRequest.getParameter("fqdn")) +
                storageTarget + '?' + StringUtils.defaultString(baseRequest.getQueryString()));
        try {
            HttpURLConnection conn = (HttpURLConnection) (new URL(uri)).openConnection();
            conn.setRequestMethod(baseRequest.getMethod());
            proxyHeader(baseRequest, conn, "X-AmbraHealth-SID");
            // The status is copied before the body; for an upstream error status getInputStream
            // throws, and the catch below keeps that status.
            response.setStatus(conn.getResponseCode());
            try (InputStream in = conn.getInputStream();
                 OutputStream out = response.getOutputStream();) {
                // Headers are set after the output stream is obtained but before any bytes are
                // copied, so they are still sent; the type is always image/png whatever the
                // upstream sends.
                response.setHeader(CONTENT_TYPE, "image/png");
                // Marks the response as not served from a local cache, and the expose header lets
                // browser scripts read it cross-origin.
                response.setHeader("X-Acc-Cached", "MISS");
                response.setHeader("Access-Control-Allow-Origin", "*");
                response.setHeader("Access-Control-Expose-Headers", "Date,X-Acc-Cached");
                response.setHeader("Access-Control-Allow-Headers", "X-AmbraHealth-SID");
                IOUtils.copyLarge(in, out, new byte[BUFFER_SIZE]);
            }
        } catch (IOException ex) {
            AppLogger.error(ex);
            // An upstream status of 400 or more is kept; a lower one, such as the default 200 when
            // the connection failed before any status arrived, is replaced by 502.
            if (response.getStatus() < HttpServletResponse.SC_BAD_REQUEST) {
                response.setStatus(HttpServletResponse.SC_BAD_GATEWAY);
            }
        }
    }

    /**
     * POST request for /capture
     */
    private void proxyPostRequest(String target,
                                  Request baseRequest,
                                  HttpServletRequest request,
                                  HttpServletResponse response) {

        String storageTarget = API_V3_STORAGE + target.substring(target.indexOf(API_STUDY));
        String uri = addIdentifiersToQuery(PROTOCOL + '/' + '/' +
                storageURLManager.getStorageURL(getStudyUID(target), baseRequest.getParameter("fqdn")) +
                storageTarget + '?' + StringUtils.defaultString(baseRequest.getQueryString()));
        //drop the locally generated storage.js cache file for this study
        deleteStorageCacheFile(target);

        try {
            HttpURLConnection conn = (HttpURLConnection) (new URL(uri)).openConnection();
            conn.setDoOutput(true);
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod(baseRequest.getMethod());
            // The content type is fixed to JSON whatever the client sent.
            conn.setRequestProperty(CONTENT_TYPE, APPLICATION_JSON);
            conn.setRequestProperty("charset", "utf-8");
            proxyHeader(baseRequest, conn, "X-AmbraHealth-SID");
            conn.setUseCaches(false);
            //forward capture JSON request to server in body
            try (InputStream reqIn = request.getInputStream();
                 DataOutputStream reqOut = new DataOutputStream(conn.getOutputStream())) {
                // The whole client body must be written before getResponseCode below, since
                // HttpURLConnection sends the request once the response is read.
                IOUtils.copyLarge(reqIn, reqOut, new byte[BUFFER_SIZE]);
            }

            //pass the server's response body back to the client
            response.setStatus(conn.getResponseCode());
            response.setHeader(CONTENT_TYPE, APPLICATION_JSON);
            response.setHeader("Access-Control-Allow-Origin", "*");
            response.setHeader("Access-Control-Allow-Headers", "X-AmbraHealth-SID");
            try (OutputStream out = response.getOutputStream();
                 InputStream in = conn.getInputStream()) {
                IOUtils.copyLarge(in, out, new byte[BUFFER_SIZE]);
            }
        } catch (IOException ex) {
            AppLogger.error(ex);
            if (response.getStatus() < HttpServletResponse.SC_BAD_REQUEST) {
                response.setStatus(HttpServletResponse.SC_BAD_GATEWAY);
            }
        }
    }

    /**
     * Method that proxies GET operations to the actual back end server
     */
    private void proxyRequest(String target, Request baseRequest, HttpServletResponse response) {
        String storageTarget = API_V3_STORAGE + target.substring(target.indexOf(API_STUDY));
        String uri = addIdentifiersToQuery(PROTOCOL + '/' + '/' +
                storageURLManager.getStorageURL(getStudyUID(target), baseRequest.getParameter("fqdn")) +
                storageTarget + '?' + StringUtils.defaultString(baseRequest.getQueryString()));
        try {
            HttpURLConnection conn = (HttpURLConnection) (new URL(uri)).openConnection();
            conn.setRequestMethod(baseRequest.getMethod());
            proxyHeader(baseRequest, conn, "X-AmbraHealth-SID");
            response.setStatus(conn.getResponseCode());

            try (InputStream in = conn.getInputStream();
                 OutputStream out = response.getOutputStream();) {
                response.setHeader(CONTENT_TYPE, APPLICATION_JSON);
                // JSON replies are marked private and uncacheable, unlike image replies.
                response.setHeader("Cache-Control", "private, no-cache");
                response.setHeader("Pragma", "no-cache");
                response.setHeader("Access-Control-Allow-Origin", "*");
                response.setHeader("Access-Control-Expose-Headers", "Date,X-Acc-Cached");
                response.setHeader("Access-Control-Allow-Headers", "X-AmbraHealth-SID");
                IOUtils.copyLarge(in, out, new byte[BUFFER_SIZE]);
            }
        } catch (IOException ex) {
            AppLogger.error(ex);
            if (response.getStatus() < HttpServletResponse.SC_BAD_REQUEST) {
                response.setStatus(HttpServletResponse.SC_BAD_GATEWAY);
            }
        }
    }

    private void proxyHeader(Request request, HttpURLConnection conn, String header) {
        // Copies the header only when the client sent it; a missing header is simply not
        // forwarded.
        String value = request.getHeader(header);
        if (value != null) {
            conn.setRequestProperty(header, value);
        }
    }
}

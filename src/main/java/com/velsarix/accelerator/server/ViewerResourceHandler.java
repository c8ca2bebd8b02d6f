/*
 * Serves viewer static files from the viewer directory under the app data directory, for targets
 * containing /favicon.ico, /local.html or /resources. handle marks a request handled only when
 * proxyRequest finds a matching file, so misses fall through to later Jetty handlers. The content
 * type is chosen from the file extension.
 */
package com.velsarix.accelerator.server;

import com.velsarix.accelerator.logging.AppLogger;
import com.velsarix.accelerator.utils.Platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

public class ViewerResourceHandler extends AbstractHandler {

    //Filters to handle GET operations for the viewer files
    private static final String[] FILTER = new String[]{
            "/favicon.ico",
            "/local.html",
            "/resources"
    };

    public static final int BUFFER_SIZE = 4096;

    @Override
    public void handle(String target,
                       Request baseRequest,
                       HttpServletRequest request,
                       HttpServletResponse response) throws IOException, ServletException {

        if (StringUtils.indexOfAny(target, FILTER) != -1) {
            if (proxyRequest(target, response)) {
                baseRequest.setHandled(true);
            }
        }
    }

    /**
     * Maps the js, css, html, ico and glsl extensions to a type, matched case-sensitively;
     * anything else, including no extension, gets application/octet-stream.
     */
    private String getType(String name) {
        String ext = FilenameUtils.getExtension(name);
        if ("js".equals(ext)) {
            return "text/javascript";
        } else if ("css".equals(ext)) {
            return "text/css";
        } else if ("html".equals(ext)) {
            return "text/html";
        } else if ("ico".equals(ext)) {
            return "image/x-icon";
        } else if ("glsl".equals(ext)) {
            return "text/plain";
        }
        return "application/octet-stream";
    }

    private String getViewerDataDir() {
        return Platform.getAppDataDir().toString() + '/' + "viewer";
    }

    private boolean proxyRequest(String target, HttpServletResponse response) {
        // Drops everything up to the fifth '/': "/a/b/c/d/resources/x.js" gives "resources/x.js";
        // with fewer than five slashes ordinalIndexOf returns -1, so the index is 0 and the whole
        // target is used.
        int index = StringUtils.ordinalIndexOf(target, "/", 5) + 1;
        String path = target.substring(index);
        File file = new File(getViewerDataDir(), path);
        if (file.isFile()) {
            String type = getType(path);
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = response.getOutputStream();) {
                // Set before any bytes are copied, so the header is still sent.
                response.setHeader("Content-Type", type);
                IOUtils.copyLarge(in, out, new byte[BUFFER_SIZE]);
            } catch (IOException ex) {
                AppLogger.error(ex);
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            // Returns true once the file exists, even when copying failed with a 500, so no later
            // handler is tried.
            return true;
        }
        return false;
    }
}

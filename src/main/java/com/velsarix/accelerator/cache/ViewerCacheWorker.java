/*
 * Rebuilds a local copy of the web viewer under the app-data "viewer" directory. run() first wipes
 * and recreates that directory, then downloads index.html from the host. It reads the build
 * timestamp from the stylesheet link and fetches the matching app, lib and study bundles plus two
 * shaders. It copies fonts and the favicon from classpath resources and writes local.html with
 * extra script tags injected. IOExceptions are logged rather than thrown, so a download failure
 * can leave the directory partly filled.
 */
package com.velsarix.accelerator.cache;

import com.velsarix.accelerator.PersonalAccelerator;
import com.velsarix.accelerator.logging.AppLogger;
import com.velsarix.accelerator.utils.Platform;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.FileUtils;

public class ViewerCacheWorker implements Runnable {
    private final String hostname;

    public static final String PROTOCOL = "https:";
    public static final String VIEWER_CACHE_NAME = "viewer";

    public ViewerCacheWorker(String hostname) {
        this.hostname = hostname;
    }

    @Override
    public void run() {
        if(AppLogger.isDebugEnabled()) AppLogger.debug("ViewerCacheWorker: started"); 
        // Deleting first means bundles named with an older timestamp do not linger beside the new
        // ones.
        deleteOldViewerCache();
        writeNewViewerCache();
        if(AppLogger.isDebugEnabled()) AppLogger.debug("ViewerCacheWorker: finished");
    }
    
    private void deleteOldViewerCache() {
        File viewerDir = new File(getViewerDataDir());
        try {
            FileUtils.deleteDirectory(viewerDir);
        } catch (IOException ex) {
            AppLogger.error(ex);
        }
        // If the deletion failed and the directory still exists, mkdirs() returns false and only a
        // warning is logged.
        if(!viewerDir.mkdirs()) AppLogger.warn("mkdirs() failed for " + viewerDir);
    }

    private String getViewerDataDir() {
        return Platform.getAppDataDir().toString() + '/' + VIEWER_CACHE_NAME;
    }

    private void writeNewViewerCache() {
        try {
            File tempHTML = new File(getViewerDataDir() + "/temp.html");
            FileUtils.copyURLToFile(new URL(PROTOCOL + "//" + hostname + "/viewer/index.html"), tempHTML);
            String htmlContent = FileUtils.readFileToString(tempHTML);
            // The build timestamp follows this prefix and runs up to the next '.'
            String searchStr = "<link rel=\"stylesheet\" href=\"./resources/study.";
            int startIndex = htmlContent.indexOf(searchStr);
            if(startIndex != -1) {
                // For example, href="./resources/study.XYZ.css" yields the timestamp "XYZ".
                int endIndex = htmlContent.indexOf('.', startIndex + searchStr.length());
                String timestamp = htmlContent.substring(startIndex + searchStr.length(), endIndex);
                final String JS = ".js";
                final String CSS = ".css";
                // The same timestamp names the app and lib JavaScript bundles and the study
                // stylesheet.
                File appLatestJS = new File(getViewerDataDir() + "/resources/app." + timestamp + JS);
                FileUtils.copyURLToFile(new URL(PROTOCOL + "//" + hostname + "/viewer/resources/app." + timestamp + JS), appLatestJS);
                File libLatestJS = new File(getViewerDataDir() + "/resources/lib." + timestamp + JS);
                FileUtils.copyURLToFile(new URL(PROTOCOL + "//" + hostname + "/viewer/resources/lib." + timestamp + JS), libLatestJS);
                File studyLatestCSS = new File(getViewerDataDir() + "/resources/study." + timestamp + CSS);
                FileUtils.copyURLToFile(new URL(PROTOCOL + "//" + hostname + "/viewer/resources/study." + timestamp + CSS), studyLatestCSS);
                File shaderVertex = new File(getViewerDataDir() + "/resources/shaders/vertex_2d.glsl");
                FileUtils.copyURLToFile(new URL(PROTOCOL + "//" + hostname + "/viewer/resources/shaders/vertex_2d.glsl"), shaderVertex);
                File shaderFragment = new File(getViewerDataDir() + "/resources/shaders/fragment_2d.glsl");
                FileUtils.copyURLToFile(new URL(PROTOCOL + "//" + hostname + "/viewer/resources/shaders/fragment_2d.glsl"), shaderFragment);
                File faviconFile = new File(getViewerDataDir() + "/favicon.ico");
                // These resources are looked up relative to PersonalAccelerator's package, not
                // downloaded from the host.
                FileUtils.copyInputStreamToFile(PersonalAccelerator.class.getResourceAsStream("favicon.ico"), faviconFile);
                File f3Woff = new File(getViewerDataDir() + "/resources/2442F3_1_0.woff");
                FileUtils.copyInputStreamToFile(PersonalAccelerator.class.getResourceAsStream("2442F3_1_0.woff"), f3Woff);
                File fontAwesomeWoff2 = new File(getViewerDataDir() + "/resources/fontawesome-webfont.woff2");
                FileUtils.copyInputStreamToFile(PersonalAccelerator.class.getResourceAsStream("fontawesome-webfont.woff2"), fontAwesomeWoff2);
                File fontAwesomeWoff = new File(getViewerDataDir() + "/resources/fontawesome-webfont.woff");
                FileUtils.copyInputStreamToFile(PersonalAccelerator.class.getResourceAsStream("fontawesome-webfont.woff"), fontAwesomeWoff);
                File f3Ttf = new File(getViewerDataDir() + "/resources/2442F3_1_0.ttf");
                FileUtils.copyInputStreamToFile(PersonalAccelerator.class.getResourceAsStream("2442F3_1_0.ttf"), f3Ttf);
                File fontAwesomeTtf = new File(getViewerDataDir() + "/resources/fontawesome-webfont.ttf");
                FileUtils.copyInputStreamToFile(PersonalAccelerator.class.getResourceAsStream("fontawesome-webfont.ttf"), fontAwesomeTtf);
                // Adds scripts from ./static/ before </head>; storage.js and settings.js are the
                // same names StorageWorker builds through createIndexPath.
                String htmlContentNew = htmlContent.replace("</head>", "<script src=\"./static/storage.js\" type=\"text/javascript\"></script><script src=\"./static/services.js\" type=\"text/javascript\"></script><script src=\"./static/settings.js\" type=\"text/javascript\"></script><link rel=\"shortcut icon\" href=\"favicon.ico\"></head>");
                Settings settings = new Settings();
                // When fullscreen is not supported, a load handler sets the page title from
                // LocalViewer.timestamp.
                if(!settings.isSupportFullscreen()) {
                    htmlContentNew = htmlContentNew.replace("</body>","<script type=\"text/javascript\">window.addEventListener(\"load\",function() {document.title=LocalViewer.timestamp; });</script></body>");
                }
                File localHTML = new File(getViewerDataDir() + "/local.html");
                FileUtils.writeStringToFile(localHTML, htmlContentNew);
                // Reached only when everything above succeeded; otherwise temp.html stays until
                // the next run deletes the directory.
                if(!tempHTML.delete()) tempHTML.deleteOnExit();
            } else {
                AppLogger.warn("Cannot parse index.html");
            }
        } catch (IOException ex) {
            AppLogger.error(ex);
        }
    }
}

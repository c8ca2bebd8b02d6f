/*
 * Opens HTTP connections that carry a CSRF cookie and, optionally, a session header. toString()
 * reads the whole response body as UTF-8 and closes the stream. The shared, mutable csrf_token is
 * sent on every request, so it must be assigned before calls.
 */
package com.velsarix.accelerator.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class URLUtils {

    /**
     * Until assigned, the cookie is sent with an empty value.
     */
    public static String csrf_token = "";
    public static final String SID_HEADER = "X-AmbraHealth-SID";

    public static String toString(URL url, String sid) throws IOException {
        try (InputStream inputStream = openStream(url, sid)) {
            return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        }
    }

    // an HTTP error status is an IOException
    public static InputStream openStream(URL url, String sid) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("Cookie", "csrf_token=" + csrf_token);
        // A null sid omits the header entirely.
        if (sid != null) {
            conn.setRequestProperty(SID_HEADER, sid);
        }
        // The request is sent here; the caller must close the returned stream.
        return conn.getInputStream();
    }
}

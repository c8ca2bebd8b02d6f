/*
 * Appends timestamped ERROR lines to audit.log in the log directory, and falls back to the
 * application log when the write fails.
 */
package com.velsarix.accelerator.logging;

import com.velsarix.accelerator.utils.Platform;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;

/**
 * Audit log: one timestamped line for each error of the cache workers.
 */
public class AuditLogger {

    public static final String AUDIT_LOG_NAME = "audit.log";

    /**
     * Synchronized so that lines from concurrent callers sharing one instance are appended whole.
     * The timestamp carries milliseconds and the zone offset.
     */
    public synchronized void logError(String message) {
        String line = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date()) + " ERROR " + message + '\n';
        try {
            FileUtils.writeStringToFile(new File(Platform.getLogDir(), AUDIT_LOG_NAME), line, StandardCharsets.UTF_8, true);
        } catch (IOException ex) {
            AppLogger.error(ex);
        }
    }
}

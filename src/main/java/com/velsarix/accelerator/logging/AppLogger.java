/*
 * Writes the application's messages through one java.util.logging logger, which createLogger
 * attaches to an appending file in a given directory. The static helpers map debug, info, warn and
 * error onto the levels FINE, INFO, WARNING and SEVERE.
 */
package com.velsarix.accelerator.logging;

import com.velsarix.accelerator.PersonalAccelerator;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.apache.commons.io.FileUtils;

/**
 * Application log, written to the log directory.
 */
public final class AppLogger {

    public static final String LOG_FILE_NAME = "com.ambrahealth.accelerator.log";

    private static final Logger LOGGER = Logger.getLogger("com.velsarix.accelerator");

    /**
     * Creates the directory if needed and adds a handler that appends to the log file. Logger and
     * handler both sit at ALL so FINE messages are kept. Returns false instead of throwing when
     * the directory or file can't be opened.
     */
    public static boolean createLogger(File dir) {
        try {
            FileUtils.forceMkdir(dir);
            FileHandler handler = new FileHandler(new File(dir, LOG_FILE_NAME).getPath(), true);
            handler.setFormatter(new SimpleFormatter());
            handler.setLevel(Level.ALL);
            LOGGER.setLevel(Level.ALL);
            LOGGER.addHandler(handler);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Reports the application's debug mode, not the logger level, and debug() does not consult it.
     */
    public static boolean isDebugEnabled() {
        return PersonalAccelerator.isDebugMode();
    }

    public static void debug(String message) {
        LOGGER.fine(message);
    }

    public static void info(String message) {
        LOGGER.info(message);
    }

    public static void warn(String message) {
        LOGGER.warning(message);
    }

    public static void warn(Throwable ex) {
        LOGGER.log(Level.WARNING, String.valueOf(ex), ex);
    }

    public static void error(Throwable ex) {
        LOGGER.log(Level.SEVERE, String.valueOf(ex), ex);
    }

    // the first frame of the application's own code, else the first frame
    public static StackTraceElement findFirstRelevantStackTraceElement(Throwable ex) {
        StackTraceElement[] elements = ex.getStackTrace();
        for (StackTraceElement element : elements) {
            if (element.getClassName().startsWith("com.velsarix")) {
                return element;
            }
        }
        // A trace with no frames gives null, which callers that concatenate it print as "null".
        return elements.length > 0 ? elements[0] : null;
    }

    private AppLogger() {
        //no instance
    }
}

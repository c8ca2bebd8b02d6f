/*
 * Runs the wrapped task only when the given file is absent; if the file exists, the task is
 * skipped and the skip is logged when debug logging is on. The file is checked again on each run.
 */
package com.velsarix.accelerator.server;

import com.velsarix.accelerator.logging.AppLogger;

import java.io.File;

public class UpdateWrapper implements Runnable {

    private final File file;
    private final Runnable runner;

    public UpdateWrapper(File file, Runnable runner) {
        this.file = file;
        this.runner = runner;
    }

    @Override
    public void run() {
        if (file.exists()) {
            if (AppLogger.isDebugEnabled()) {
                AppLogger.debug("Skipping update: " + file);
            }
        } else {
            runner.run();
        }
    }
}

/*
 * Polls and stops ffmpeg child processes without blocking, and treats a missing process as already
 * done.
 */
package com;

/**
 * Helpers for the ffmpeg processes that CreateVideoService runs.
 */
public final class FfmpegProcessUtils {

    /**
     * A process has finished once exitValue() answers; while it runs, exitValue() throws. A null
     * process counts as finished.
     */
    public static boolean isProcessFinished(Process process) {
        if (process == null) {
            return true;
        }
        try {
            process.exitValue();
            return true;
        } catch (IllegalThreadStateException e) {
            return false;
        }
    }

    public static void destroyProcess(Process process) {
        if (process != null) {
            // Asks the process to end and returns at once, without waiting for it.
            process.destroy();
        }
    }
}

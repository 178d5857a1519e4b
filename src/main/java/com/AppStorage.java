/*
 * Names the app's folders under external storage and deletes them. Static fields initialise in
 * textual order, so appDir exists before the files built on it. The static block then makes
 * workDir and outputDirectory on first use of the class.
 */
package com;

import android.os.Environment;

import java.io.File;
import java.util.Locale;

/**
 * The app's folders and files on external storage, and the helpers that delete them.
 */
public class AppStorage {
    static final File appDir = new File(Environment.getExternalStorageDirectory(), "BDayVideo");
    /**
     * Scratch files of the video build (audio.txt, audio.mp3, video.txt, the overlay).
     */
    public static final File workDir = new File(appDir, ".work");
    /**
     * The theme's music copy and one folder of frames per theme.
     */
    public static final File tempDir = new File(appDir, ".temp");
    /**
     * Frame and sticker layer that ffmpeg lays over the video.
     */
    public static final File overlayFile = new File(workDir, "overlay.png");
    public static final File imageDir = new File(appDir, "Edited Images");
    /**
     * Finished videos, listed by My Creations.
     */
    public static final File outputDirectory = new File(appDir, "Videos");

    static {
        // Created up front: the overlay and the videos are written without making their folders,
        // and imageDir is made with mkdir, which needs its parent.
        workDir.mkdirs();
        outputDirectory.mkdirs();
    }

    /**
     * Deletes a file, or a folder with everything in it. Null or missing files are ignored.
     */
    public static void delete(File target) {
        if (target == null || !target.exists()) {
            return;
        }
        // Children are deleted first because a folder is only removed once it is empty.
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            // listFiles gives null when the folder cannot be read; deleting the folder itself is
            // still tried.
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        // The result is ignored, so a file that will not delete stays without notice.
        target.delete();
    }

    public static void deleteTempDir() {
        delete(tempDir);
    }

    public static void deleteThemeDir(String themeName) {
        delete(new File(tempDir, themeName));
    }

    /**
     * Empties workDir, leaving the folder itself.
     */
    public static void clearTempFiles() {
        // Same null case as in delete.
        File[] files = workDir.listFiles();
        if (files != null) {
            for (File child : files) {
                delete(child);
            }
        }
    }

    /**
     * Elapsed time as "mm:ss".
     */
    public static String formatElapsed(long millis) {
        // Minutes are not wrapped: 125000 ms gives 125 s and "02:05", and 3725000 ms gives
        // "62:05".
        long seconds = millis / 1000;
        return String.format(Locale.ENGLISH, "%02d:%02d", seconds / 60, seconds % 60);
    }
}

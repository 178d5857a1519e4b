/*
 * Collects the absolute paths of .mp4 files into one shared static list by walking a folder tree
 * recursively. scanFolder only appends, so scanning twice without clearing videoPaths lists each
 * file twice.
 */
package com;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The videos listed by MyCreationActivity.
 */
public class VideoLibrary {
    public static ArrayList<String> videoPaths = new ArrayList<>();

    /**
     * Adds the path of every .mp4 file under folder, sub-folders included, in name order. A
     * missing folder adds nothing.
     */
    public static void scanFolder(File folder) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        // Files sort by path name, so within each folder entries come in lexicographic order, and
        // a sub-folder's videos are inserted where that sub-folder sorts.
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                scanFolder(file);
            } else if (file.getName().endsWith(".mp4")) {
                videoPaths.add(file.getAbsolutePath());
            }
        }
    }
}

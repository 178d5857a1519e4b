/*
 * Copies an input stream to a file path once: the stream is consumed and closed, so each instance
 * copies only once.
 */
package com;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Streams an opened asset into a file, making the file's folder first. Both streams are closed.
 */
public class AssetCopier {
    private final InputStream in;
    private final String destPath;

    public AssetCopier(InputStream in, String destPath) {
        this.in = in;
        this.destPath = destPath;
    }

    public void copy() throws IOException {
        File dest = new File(destPath);
        File parent = dest.getParentFile();
        if (parent != null) {
            // The result is not checked; a missing folder makes the FileOutputStream constructor
            // throw.
            parent.mkdirs();
        }
        // Any file already at the path is overwritten.
        OutputStream out = new FileOutputStream(dest);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            out.close();
            in.close();
        }
    }
}

// Stand-in for the device's media framework (media info for Robolectric's MediaPlayer).
package com.prinotor.stubs;

import android.net.Uri;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Stands in for the device's media framework, which knows every audio file it is given: Robolectric's
 * ShadowMediaPlayer plays nothing and accepts only data sources it has media info for. install()
 * answers for any file on disk with its real duration, read by Debian's ffprobe. ShadowMediaPlayer
 * itself then posts the prepared event after prepare() to the main looper, as a device does, so a
 * listener set after a synchronous prepare() (PreviewActivity's MusicLoadTask) hears it once the
 * main looper runs.
 */
public final class MediaPlayerFiles {
    private MediaPlayerFiles() {
    }

    /** Call in each test (Robolectric resets ShadowMediaPlayer between tests). */
    public static void install() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                String source = ReflectionHelpers.getField(dataSource, "dataSource");
                File file = new File(source.startsWith("file:") ? Uri.parse(source).getPath() : source);
                if (!file.isFile()) {
                    return null;
                }
                // A file that ffprobe cannot read still gets media info with duration 0, whereas a
                // device's MediaPlayer would fail to prepare a file it cannot parse.
                return new ShadowMediaPlayer.MediaInfo(durationMillis(file), 0);
            }
        });
    }

    /** The file's duration in ms as ffprobe reads it, or 0 when ffprobe cannot read it. */
    public static int durationMillis(File file) {
        try {
            Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                    "format=duration", "-of", "csv=p=0", file.getAbsolutePath()).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            process.waitFor();
            return line == null ? 0 : (int) Math.round(Double.parseDouble(line.trim()) * 1000);
        } catch (IOException | InterruptedException | NumberFormatException e) {
            return 0;
        }
    }
}

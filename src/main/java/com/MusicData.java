/*
 * Plain record of the chosen soundtrack, set and read by other classes.
 */
package com;

/**
 * The soundtrack of the video: the audio file's path, the name shown for it, and its length in
 * milliseconds.
 */
public class MusicData {
    public String trackPath;
    public String trackName;
    public int trackDuration;
}

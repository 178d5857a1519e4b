/*
 * Receives build progress as a percentage and, at the end, the path of the video.
 */
package com;

/**
 * Told on the main thread how far the video build has come, and the path of the finished video.
 */
public interface ProgressListener {
    void setProgress(float percent);

    void onFinished(String videoPath);
}

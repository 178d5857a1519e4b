/*
 * Plain record for one gallery image, filled and read by other classes.
 */
package com;

/**
 * One gallery image: its file path, the display name of its folder, and how many times it sits in
 * the selection.
 */
public class ImageData {
    public String path;
    public int selectedCount;
    public String bucketName;
}

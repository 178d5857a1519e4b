/*
 * Plain holder for one promoted app's name, launch path and icon.
 */
package com;

/**
 * One promoted app. The field names are the JSON keys of the list cached in preferences.
 */
public class AppItem {
    public String name;
    public String path;
    public String icon;
}

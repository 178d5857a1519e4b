// Stand-in for the device's MediaStore (authority "media").
package com.prinotor.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

/**
 * Stands in for the device's MediaStore (authority "media"), which Robolectric lacks. It answers
 * queries on MediaStore.Images.Media.EXTERNAL_CONTENT_URI and MediaStore.Audio.Media
 * .EXTERNAL_CONTENT_URI with the image and audio files found in a folder and its sub-folders (each
 * folder is an image bucket). Every query scans the folder into an in-memory SQLite table, so
 * projection, selection and sort order work as on a device. Register it under Robolectric with
 * Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").
 */
public class MediaStoreProvider extends ContentProvider {
    private static File folder;

    /** The folder whose media the provider lists. */
    public static void setFolder(File dir) {
        folder = dir;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // content://media/external/images/media or content://media/external/audio/media
        String table = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : "";
        if (!table.equals("images") && !table.equals("audio")) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                + " mime_type TEXT, _size INTEGER, date_added INTEGER, datetaken INTEGER,"
                + " bucket_id INTEGER, bucket_display_name TEXT)");
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                + " title TEXT, mime_type TEXT, _size INTEGER, date_added INTEGER, duration INTEGER,"
                + " artist TEXT, album TEXT, is_music INTEGER)");
        if (folder != null) {
            scan(db, folder, table);
        }
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    private static void scan(SQLiteDatabase db, File dir, String table) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                // A device's MediaStore leaves hidden folders (a name starting with a dot) out.
                if (!file.getName().startsWith(".")) {
                    scan(db, file, table);
                }
                continue;
            }
            String name = file.getName();
            String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            ContentValues row = new ContentValues();
            row.put("_data", file.getAbsolutePath());
            row.put("_display_name", name);
            row.put("_size", file.length());
            row.put("date_added", file.lastModified() / 1000);
            switch (ext) {
                case "jpg":
                case "jpeg":
                case "png":
                case "gif":
                case "webp":
                case "bmp":
                    row.put("mime_type", "image/" + (ext.equals("jpg") ? "jpeg" : ext));
                    row.put("datetaken", file.lastModified());
                    // A device derives the bucket id from the folder path the same way.
                    row.put("bucket_id", dir.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
                    row.put("bucket_display_name", dir.getName());
                    db.insert("images", null, row);
                    break;
                case "mp3":
                case "m4a":
                case "aac":
                case "ogg":
                case "wav":
                case "flac":
                    // Only an audio query pays for reading each file's duration.
                    if (!table.equals("audio")) {
                        break;
                    }
                    row.put("mime_type", "audio/" + (ext.equals("mp3") ? "mpeg" : ext));
                    row.put("title", name.substring(0, name.lastIndexOf('.')));
                    row.put("duration", MediaPlayerFiles.durationMillis(file));
                    row.put("artist", "<unknown>");
                    row.put("album", dir.getName());
                    row.put("is_music", 1);
                    db.insert("audio", null, row);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The MediaStore stand-in is read-only: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The MediaStore stand-in is read-only: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The MediaStore stand-in is read-only: " + uri);
    }
}

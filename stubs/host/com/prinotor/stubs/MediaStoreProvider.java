// Stand-in for the device's MediaStore (authority "media").
package com.prinotor.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the device's MediaStore (authority "media"), which Robolectric lacks. It answers
 * queries on MediaStore.Images.Media.EXTERNAL_CONTENT_URI and MediaStore.Audio.Media
 * .EXTERNAL_CONTENT_URI with the image and audio files found in a folder and its sub-folders (each
 * folder is an image bucket). Every query scans the folder into an in-memory SQLite table, so
 * projection, selection and sort order work as on a device. It keeps the rows the app inserts, so
 * that their uris open, update and delete them; an image inserted without a file gets a new JPEG
 * in the folder's Pictures/, which later queries list like any other. Register it under
 * Robolectric with Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").
 */
public class MediaStoreProvider extends ContentProvider {
    private static File folder;
    /** The rows the app inserted, by the id that ends each one's uri. */
    private final Map<Long, ContentValues> inserted = new HashMap<>();
    private long lastId;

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
        // A uri with an id appended still returns the whole table, and rows the app inserted are
        // not listed unless their file exists in the folder. The _id values come from this scan,
        // not from insert. A device's MediaStore filters by the id and lists inserted rows under
        // their own ids.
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
        // Always null, whereas MediaStore returns the MIME type of the item or collection.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = ++lastId;
        ContentValues row = new ContentValues(values);
        // A device's MediaStore gives an image inserted without a file a new JPEG of its own.
        if (!row.containsKey("_data") && uri.getPathSegments().get(1).equals("images")) {
            File file = new File(folder, "Pictures/" + id + ".jpg");
            file.getParentFile().mkdirs();
            row.put("_data", file.getAbsolutePath());
        }
        inserted.put(id, row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only inserted rows open here; a uri built from a queried _id throws
        // FileNotFoundException. A device's MediaStore opens the file of any row.
        ContentValues row = inserted.get(ContentUris.parseId(uri));
        if (row == null) {
            throw new FileNotFoundException("No inserted row: " + uri);
        }
        return ParcelFileDescriptor.open(new File(row.getAsString("_data")),
                ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The selection and its arguments are ignored and only the id ending the uri counts,
        // unlike MediaStore, which applies the selection. The same holds for update.
        ContentValues row = inserted.remove(ContentUris.parseId(uri));
        if (row == null) {
            return 0;
        }
        // A device's MediaStore deletes the file with its row.
        new File(row.getAsString("_data")).delete();
        return 1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = inserted.get(ContentUris.parseId(uri));
        if (row == null) {
            return 0;
        }
        row.putAll(values);
        return 1;
    }
}

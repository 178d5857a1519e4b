/*
 * Holds process-wide static state for making a video from gallery images: images grouped by
 * MediaStore bucket, the user's ordered selection, music, seconds per image, frame paths and a
 * theme name kept in SharedPreferences. onCreate stores the instance, loads gallery images when
 * write-storage permission is held (always below API 23), then asks FFmpeg to load its binary.
 * loadImages rebuilds the bucket map and points bucketId at the first queried row's bucket;
 * release empties shared state and then calls loadImages again. addSelectedItem and
 * removeSelectedItem keep each item's selectedCount equal to how many times it appears in
 * selectedItems.
 */
package com.prinotor.bdayvideomaker.Utilities;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.DeviceInfo;
import com.ImageData;
import com.MusicData;
import com.ProgressListener;
import com.VideoTheme;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.util.ArrayList;
import java.util.HashMap;

public class MyApplication extends Application
{

    public static MusicData currentMusic;
    /**
     * Output size defaults to 720 wide by 480 high.
     */
    public static int videoHeight = 480;
    public static int videoWidth = 720;
    /**
     * Keyed by MediaStore bucket id; loadImages replaces the whole map rather than adding to it,
     * and release sets it to null just before that reload.
     */
    public static HashMap<String, ArrayList<ImageData>> mediaByBucket = new HashMap<>();
    public static int selectedIndex = -1;
    public static boolean stopImageCreation = false;
    public static boolean themeDirty = false;
    /**
     * Starts at Integer.MAX_VALUE, so the cap has no practical effect until something assigns it.
     */
    public static int maxSelection = Integer.MAX_VALUE;
    public static float secondsPerImage = 2.0f;
    public static String bucketId = "";
    public static ArrayList<ImageData> selectedItems = new ArrayList<ImageData>();
    public static VideoTheme defaultTheme = VideoTheme.Shine;
    /**
     * resetFramePaths swaps in a new list, so anyone holding the old one keeps its contents, while
     * release clears this shared list in place.
     */
    public static ArrayList<String> framePaths = new ArrayList<>();
    public static int frameCount;
    private static ProgressListener progressListener;
    /**
     * Assigned in onCreate, so getInstance returns null before the application has been created.
     */
    private static MyApplication instance;
    public boolean loaded = false;
    /**
     * Bucket ids in the order they first appear in the query, which is sorted by bucket display
     * name descending.
     */
    private ArrayList<String> bucketIds;

    public static float getSecondsPerImage()
    {
        return secondsPerImage;
    }

    public static int getSelectedIndex()
    {
        return selectedIndex;
    }

    public static MusicData getCurrentMusic()
    {
        return currentMusic;
    }

    public static ProgressListener getProgressListener()
    {
        return progressListener;
    }

    public static MyApplication getInstance()
    {
        return instance;
    }

    public static String getBucketId()
    {
        return bucketId;
    }

    public static String getSavedTheme(Context context)
    {
        // With no saved value the default theme's name is returned.
        SharedPreferences preferences = context.getSharedPreferences("theme", Context.MODE_PRIVATE);
        return preferences.getString("current_theme", defaultTheme.toString());
    }

    public static ArrayList<ImageData> getSelectedItems()
    {
        return selectedItems;
    }

    /**
     * An unknown bucket gets a new empty list that is not stored in the map, so adding to it does
     * not register the bucket.
     */
    public static ArrayList<ImageData> getItemsForBucket(String bucketId)
    {
        ArrayList<ImageData> photoList = mediaByBucket.get(bucketId);
        if (photoList == null)
            photoList = new ArrayList<>();
        return photoList;
    }

    public static HashMap<String, ArrayList<ImageData>> getMediaByBucket()
    {
        return mediaByBucket;
    }

    public static void resetFramePaths()
    {
        framePaths = new ArrayList<>();
    }

    public static void setSecondsPerImage(float secondsPerImage)
    {
        MyApplication.secondsPerImage = secondsPerImage;
    }

    /**
     * Positions at or past the end of the list are ignored, and the count is lowered only when an
     * item was really removed.
     */
    public static void removeSelectedItem(int position)
    {
        if (position < selectedItems.size())
        {
            ImageData item = selectedItems.remove(position);
            // selectedCount tracks how often an item sits in the list; addSelectedItem allows
            // duplicates and counts each one.
            item.selectedCount--;
        }
    }

    public static void saveTheme(Context context, String theme)
    {
        SharedPreferences preferences = context.getSharedPreferences("theme", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("current_theme", theme);
        // commit writes synchronously and returns whether it succeeded; that result is not checked
        // here.
        editor.commit();
    }

    public static void addSelectedItem(ImageData item)
    {
        selectedItems.add(item);
        item.selectedCount++;
    }

    public static void setCurrentMusic(MusicData currentMusic)
    {
        // New music starts with no pending theme change.
        MyApplication.themeDirty = false;
        MyApplication.currentMusic = currentMusic;
    }

    public static void setProgressListener(ProgressListener progressListener)
    {
        MyApplication.progressListener = progressListener;
    }

    public static void setBucketId(String bucketId)
    {
        MyApplication.bucketId = bucketId;
    }

    public static boolean isServiceRunning(Context con, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) con.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by fully qualified class name against each running service's component.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void setSelectedIndex(int selectedIndex)
    {
        MyApplication.selectedIndex = selectedIndex;
    }

    /**
     * The selection and frame paths are emptied before the reload, so callers see no selection
     * afterwards; loadImages also resets bucketId to the first bucket found.
     */
    public final void release(Context context)
    {
        framePaths.clear();
        mediaByBucket = null;
        selectedItems.clear();
        System.gc();
        loadImages(context);
    }

    // load all images into a list.
    public final void loadImages(Context context)
    {
        // Fresh containers on each call keep a reload from merging with images from an earlier
        // scan.
        bucketIds = new ArrayList<>();
        mediaByBucket = new HashMap<>();
        Cursor cursor;
        int column_index_data, column_index_folder_name, bucketIdColumn, dateTakenCol;
        String folder;
        String date;
        String bId;
        String bucketName = MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
        String bucketId = MediaStore.Images.Media.BUCKET_ID;

        String absolutePathOfImage;

        //Column names in MediaStore.
        String[] projection = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns._ID, bucketName, bucketId, MediaStore.Images.Media.DATE_TAKEN};

        //Uri to get the column from MediaStore
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Only the bucket name is sorted on, so images inside one bucket keep whatever order the
        // provider returns.
        String orderBy = bucketName + " DESC";
        cursor = context.getContentResolver().query(uri, projection, null, null, orderBy);

        column_index_folder_name = cursor.getColumnIndex(bucketName);
        column_index_data = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
        //Column index of each column
        bucketIdColumn = cursor.getColumnIndex(bucketId);
        dateTakenCol = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);

        //Iterate through each row to get the values.
        if (cursor.moveToFirst())
        {
            //the first row's bucket becomes the current bucket
            bId = cursor.getString(bucketIdColumn);
            // Taken before the gif check, so if the first row is a gif in bucket X, bucketId is
            // still X even when X ends up with no images in the map.
            MyApplication.bucketId = bId;
            do
            {
                ImageData item = new ImageData();
                absolutePathOfImage = cursor.getString(column_index_data);
                item.path = absolutePathOfImage;
                // The suffix test is case-sensitive: a path ending in ".GIF" is kept, while one
                // ending in ".gif" is skipped.
                if (!item.path.endsWith(".gif"))
                {
                    date = cursor.getString(dateTakenCol);
                    folder = cursor.getString(column_index_folder_name);
                    bId = cursor.getString(bucketIdColumn);
                    if (!bucketIds.contains(bId))
                    {
                        bucketIds.add(bId);
                    }
                    ArrayList<ImageData> items = mediaByBucket.get(bId);
                    if (items == null)
                        items = new ArrayList<>();
                    item.bucketName = folder;
                    items.add(item);
                    // Re-putting is needed only when the list was just created; for an existing
                    // bucket it stores the same list again.
                    mediaByBucket.put(bId, items);
                }
            } while (cursor.moveToNext());
        }
        // Closed only after the loop finishes reading every row.
        cursor.close();
        Log.i("jj", "size " + mediaByBucket.size());

    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;

        try {
            Log.e("init","call");
            DeviceInfo deviceInfo = new DeviceInfo(this);
            boolean permissionDenied = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From API 23 the permission is granted at runtime, so it is checked here; without
                // it no images load until loadImages is called later.
                permissionDenied = deviceInfo.context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
            }
            // Below API 23 the flag stays false and images load at once.
            if (!permissionDenied) {
                loadImages(this);
            }
            Log.e("loadLib","call");
            FFmpeg ffmpeg = FFmpeg.getInstance(this);
            // The handler overrides nothing, so load success or failure has no effect on the
            // application.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
            });
        } catch (FFmpegNotSupportedException e) {
            e.printStackTrace();
        }
    }

}

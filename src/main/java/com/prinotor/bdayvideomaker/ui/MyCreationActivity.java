/*
 * Lists the videos found in the app's output directory and lets the user open them. The static
 * VideoLibrary.videoPaths list is filled by a folder scan and is the adapter's data, so each
 * rescan must be followed by an adapter refresh. Reading storage on Android 6.0 and up needs
 * permission; the list starts empty and fills after the grant. A row tap opens ShareActivity with
 * the path. onVideoClick instead opens a player chooser through a FileProvider content URI.
 */
package com.prinotor.bdayvideomaker.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.AppStorage;
import com.AppUtils;
import com.BaseActivity;
import com.VideoLibrary;
import com.VideoListAdapter;
import com.prinotor.bdayvideomaker.R;

import java.io.File;

public class MyCreationActivity extends BaseActivity implements VideoListAdapter.VideoItemListener {
    /**
     * Set to true each time a video is sent to a player.
     */
    public static boolean videoOpened;
    private ListView videoList;
    private TextView noVideoText;
    private RelativeLayout toolbar;

    /**
     * Clears the shared list before scanning so repeated calls don't duplicate paths.
     */
    private static void loadVideos() {
        VideoLibrary.videoPaths.clear();
        VideoLibrary.scanFolder(new File(AppStorage.outputDirectory.getAbsolutePath()));
    }

    
    /**
     * The position indexes the shared path list, so it must match the adapter's current order.
     */
    @Override
    public final void onVideoClick(int position) {
        File file = new File(VideoLibrary.videoPaths.get(position));
        videoOpened = true;
        Bundle bundle = new Bundle();
        bundle.putString("key", String.valueOf(file));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.valueOf(new File(VideoLibrary.videoPaths.get(position)))));
        // Replaces the data set just above with a content URI under the authority
        // "<package>.provider", since the player app reads the file through that URI.
        intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(VideoLibrary.videoPaths.get(position))), "video/*");
        // Lets the chosen player read the content URI without having storage permission itself.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, "Play video"));
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_creation);
        toolbar = findViewById(R.id.toolbar);
        TextView txt = toolbar.findViewById(R.id.toolbar_title);
        txt.setText(getString(R.string.my_creation));

        AppUtils.applyFont(this, txt);

        ((ImageView) findViewById(R.id.ic_back)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        noVideoText = findViewById(R.id.txtNoVideo);
        videoList = findViewById(R.id.rv_videolist);
        // Below Android 6.0 the permission is granted at install, so the scan runs at once.
        // Otherwise it is requested with code 5, the code onRequestPermissionsResult checks for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            loadVideos();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 5);
        }
        // The adapter is given the shared static list, so later rescans show up after
        // notifyDataSetChanged.
        VideoListAdapter listAdapter = new VideoListAdapter(this, VideoLibrary.videoPaths, this);
        videoList.setAdapter(listAdapter);
        try {
            // When the permission is still pending the list is empty, so the placeholder is shown;
            // onRequestPermissionsResult hides it once a grant lists videos.
            if (videoList.getCount() == 0) {
                findViewById(R.id.view).setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        videoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(MyCreationActivity.this, ShareActivity.class);
                // The video path is passed to ShareActivity as EXTRA_TEXT.
                intent.putExtra(Intent.EXTRA_TEXT, VideoLibrary.videoPaths.get(position));
                startActivity(intent);
            }
        });
    }

    /**
     * Handles only request code 5. After a grant it rescans, refreshes the adapter and shows the
     * placeholder only if the list is still empty.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request delivers empty arrays and changes nothing.
        if (requestCode != 5 || grantResults.length == 0) {
            return;
        }
        // A denial asks again unless the user chose not to be asked again.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadVideos();
            ((VideoListAdapter) videoList.getAdapter()).notifyDataSetChanged();
            findViewById(R.id.view).setVisibility(videoList.getCount() == 0 ? View.VISIBLE : View.GONE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 5);
        }
    }
}

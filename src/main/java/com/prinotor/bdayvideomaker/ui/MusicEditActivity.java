/*
 * Reads the device's external audio tracks from MediaStore, sorted by title, keeping each track's
 * path, title and duration. It shows only the titles in a list whose positions match the track
 * list one to one. A tap records the track through MyApplication.setCurrentMusic and
 * AppUtils.songName, then finishes with RESULT_OK.
 */
package com.prinotor.bdayvideomaker.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.AppUtils;
import com.BaseActivity;
import com.MusicData;
import com.prinotor.bdayvideomaker.R;
import com.prinotor.bdayvideomaker.Utilities.MyApplication;

import java.util.ArrayList;

/**
 * Lists the audio tracks on the device. A tap makes the track the soundtrack and returns
 * RESULT_OK to PreviewActivity (request code 103).
 */
public class MusicEditActivity extends BaseActivity {
    private ArrayList<MusicData> tracks = new ArrayList<>();

    private void loadTracks() {
        String[] projection = {MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION};
        // A null cursor leaves tracks empty, and the screen then shows an empty list.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Audio.Media.TITLE + " ASC");
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            MusicData track = new MusicData();
            // Column indexes follow the projection order: 0 is DATA, 1 is TITLE and 2 is DURATION.
            track.trackPath = cursor.getString(0);
            track.trackName = cursor.getString(1);
            // MediaStore keeps the duration in milliseconds.
            track.trackDuration = cursor.getInt(2);
            tracks.add(track);
        }
        cursor.close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_edit);
        loadTracks();

        // names is built in the same order as tracks, so one list position indexes both.
        ArrayList<String> names = new ArrayList<>();
        for (MusicData track : tracks) {
            names.add(track.trackName);
        }
        ListView musicList = findViewById(R.id.lvMusic);
        musicList.setAdapter(new ArrayAdapter<>(this, R.layout.item_music, R.id.tvMusicName, names));
        musicList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MusicData track = tracks.get(position);
                MyApplication.setCurrentMusic(track);
                AppUtils.songName = track.trackName;
                // The result is set before finish so that the calling activity receives RESULT_OK.
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}

/*
 * Runs the preview screen for a slideshow that is still being rendered, and exports it to video
 * when done. onCreate clears MyApplication.framePaths and starts ImageCreatorService, then
 * MusicLoadTask copies the theme music and calls play(). From then on PlaybackController posts
 * ticks on playHandler, and each tick has showNextFrame load the frame at progress through Glide.
 * A tick only advances while the seek bar's progress is below its secondary progress, which is the
 * number of frames generated so far. The picker, swap and music screens report back through
 * onActivityResult, which may restart playback and frame generation. exportVideo renders the
 * sticker and text overlay to a PNG and hands off to CreateVideoService and ProgressActivity.
 */
package com.prinotor.bdayvideomaker.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.AppStorage;
import com.AppUtils;
import com.BezierEvaluator;
import com.BitmapHolder;
import com.BitmapUtils;
import com.FontStyleAdapter;
import com.FrameAdapter;
import com.ImageData;
import com.MusicData;
import com.StickerAdapter;
import com.StickerView;
import com.ThemeListAdapter;
import com.VideoTheme;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.prinotor.bdayvideomaker.R;
import com.prinotor.bdayvideomaker.Services.CreateVideoService;
import com.prinotor.bdayvideomaker.Services.ImageCreatorService;
import com.prinotor.bdayvideomaker.Utilities.MyApplication;
import com.prinotor.bdayvideomaker.Views.DViews.DHeartShapeView;
import com.prinotor.bdayvideomaker.Views.HorizontalListView;
import com.prinotor.bdayvideomaker.Views.PreviewImageView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.MediaStoreSignature;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class PreviewActivity extends AppCompatActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Delay in milliseconds between two floating hearts, used both for the first post and each
     * repost of the heart runnable in onCreate.
     */
    private final int interval = 2000;
    /**
     * Carries only the heart loop; onDestroy clears every callback on it, which ends that loop.
     */
    Handler uiHandler = new Handler();
    public int frameResId;
    /**
     * Seconds-per-image choices offered by DurationAdapter, one list cell per entry, in this
     * order.
     */
    private Float[] durations = {1f, 1.5f, 2f, 2.5f, 3f, 3.5f, 4f};
    /**
     * Glide request manager that showNextFrame uses for every frame; it starts as Glide.with(this)
     * in onCreate.
     */
    public RequestManager imageLoader;
    /**
     * While this loader is visible, play() does not start the music; showNextFrame hides it on the
     * first tick with progress above zero and starts the player then.
     */
    public View loaderView;
    InputMethodManager inputMethodManager;
    EditText textInput;
    Dialog textDialog;
    ImageView colorButton;
    ImageView gravityButton;
    ImageView doneButton;
    ImageView keyboardButton;
    ImageView fontStyleButton;
    LinearLayout fontLayout;
    GridView fontGrid;
    LinearLayout colorLayout;
    RelativeLayout stickerLayout;
    GridView colorGrid;
    private LinearLayout themeLayout;
    private RecyclerView themeList;
    private RecyclerView frameList;
    LinearLayout durationLayout;
    private LinearLayout editLayout;
    private TextView timeView;
    private TextView endTimeView;
    private SeekBar seekBar;
    private ImageView doneMenuButton;
    private ImageView backButton;
    private PreviewImageView previewImage;
    private ImageView playPauseButton;
    public ImageView frameImage;
    private RelativeLayout toolbar;
    private FrameAdapter frameAdapter;
    private ThemeListAdapter themeAdapter;
    /**
     * Panel toggles for the frame, sticker, duration and animation buttons: a true flag means the
     * next tap on that button takes its showing branch in onClick, and false means it takes the
     * hiding branch.
     */
    private boolean frameVisible = true;
    private boolean stickerVisible = true;
    private boolean durationVisible = true;
    private boolean animationVisible = true;
    /**
     * The one player this screen owns; loadSelectedMusic releases and replaces it, stop() releases
     * it and sets it to null, and onDestroy releases the last one.
     */
    private MediaPlayer musicPlayer;
    /**
     * Carries only the playback ticks, so removing callbacks here leaves the heart loop on
     * uiHandler running.
     */
    public Handler playHandler = new Handler();
    public PlaybackController playback = new PlaybackController();
    /**
     * The action run by the ad callback onAdClosed(): R.id.menu_done or R.id.ibAddMusic.
     */
    int pendingActionId;
    /**
     * Index of the next frame to show. Ticks increment it, onProgressChanged overwrites it with
     * the seek bar value, and restart and onActivityResult set it back to zero.
     */
    int progress = 0;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; while true, ticks leave the seek
     * bar position alone and onProgressChanged shows frames and seeks the music directly.
     */
    boolean tracking = false;
    /**
     * Sticker and text views added to stickerLayout, kept in sync by each onRemove; onBringToFront
     * only changes their order in this list.
     */
    ArrayList<View> stickers;
    /**
     * The sticker currently in edit mode; it is null until the first sticker or text is added, and
     * each null check in onClick guards that case.
     */
    StickerView selectedSticker;
    HorizontalListView stickerList;
    HorizontalListView durationList;
    InterstitialAd interstitialAd;
    /**
     * Images of the slideshow; with n images there are n - 1 gaps, which set the seek bar maximum
     * and the end time label.
     */
    private ArrayList<ImageData> selectedItems;
    TextView songNameView;
    /**
     * Snapshot of selectedItems taken when the picker opens, compared by path in onActivityResult
     * to decide whether frame generation must restart.
     */
    ArrayList<ImageData> previousSelection = new ArrayList<>();
    /**
     * Default value, replaced in onCreate by app.getSecondsPerImage().
     */
    private float secondsPerImage = 2;
    /**
     * Drawable ids for the sticker grid; a tapped grid position indexes this list directly, so
     * order here is order on screen.
     */
    ArrayList<Integer> stickerIds = new ArrayList<>();
    /**
     * Cleared in onCreate, exportVideo and onBackPressed, and set only when the music editor
     * returns RESULT_OK.
     */
    boolean musicChosen = false;
    private MyApplication app;
    /**
     * Converts hue in degrees and saturation and value in 0..1 to a fully opaque colour, alpha
     * 255.
     */
    private static int toHsvColor(float hue, float sat, float val) {
        return Color.HSVToColor(255, new float[]{hue, sat, val});
    }

    // Saturated, light and dark hue steps followed by a grayscale ramp.
    private static ArrayList buildColorPalette() {
        ArrayList list = new ArrayList();
        // Hue runs 0, 20, ... 360 inclusive, which is 19 steps; 360 is the same hue as 0, so red
        // appears at both ends of each hue row.
        for (int h = 0; h <= 360; h += 20) {
            list.add(toHsvColor(h, 1f, 1f));
        }
        // Three lighter tints per hue at full value, 57 entries, followed by two darker shades per
        // hue at 38 entries, for 114 coloured swatches before the grays.
        for (int h = 0; h <= 360; h += 20) {
            list.add(toHsvColor(h, 0.25f, 1f));
            list.add(toHsvColor(h, 0.5f, 1f));
            list.add(toHsvColor(h, 0.75f, 1f));
        }
        for (int h = 0; h <= 360; h += 20) {
            list.add(toHsvColor(h, 1f, 0.5f));
            list.add(toHsvColor(h, 1f, 0.75f));
        }
        // Gray ramp at zero saturation, value rising from black in float steps of 0.1 towards
        // white.
        for (float g = 0; g <= 1; g += 0.1f) {
            list.add(toHsvColor(0, 0, g));
        }
        return list;
    }

    /**
     * Precondition: view is non-null. The previous selection leaves edit mode before the new one
     * enters it, so at most one sticker is marked in edit through this path.
     */
    private void selectSticker(StickerView view) {
        if (selectedSticker != null) {
            selectedSticker.setInEdit(false);
        }
        selectedSticker = view;
        selectedSticker.setInEdit(true);
    }

    /**
     * Synchronized on the activity; it is called from PlaybackController.run and from
     * onProgressChanged during a drag. When progress has reached the seek bar maximum it only
     * wraps to zero and calls restart(), which pauses, so a finished run stops at the start
     * instead of looping.
     */
    private synchronized void showNextFrame() {
        try {
            // The maximum is (images - 1) * FRAMES_PER_GAP; for 5 images and 30 frames per gap
            // that is 120, so the tick with progress 120 triggers the restart.
            if (progress >= seekBar.getMax()) {
                progress = 0;
                playback.restart();
                return;
            }

            // progress is still zero on the very first tick, so the loader stays up until one
            // frame has been requested.
            if (progress > 0) {
                if (loaderView.getVisibility() == View.VISIBLE) {
                    loaderView.setVisibility(View.GONE);

                    if (musicPlayer != null && !musicPlayer.isPlaying()) {
                        musicPlayer.start();
                    }
                }
            }

            // The secondary progress is the number of frames generated so far, which is the size
            // of framePaths. It marks how far playback may go.
            seekBar.setSecondaryProgress(MyApplication.framePaths.size());

            // Only advance while frames created so far are available.
            if (seekBar.getProgress() < seekBar.getSecondaryProgress()) {
                // An empty framePaths gives secondary progress 0, so the check above fails and
                // this modulo never divides by zero; the modulo also keeps a dragged progress
                // inside the generated frames.
                progress = progress % MyApplication.framePaths.size();

                System.out.println("IMAGES->" + MyApplication.framePaths.get(progress));
                // The signature carries the current time, so every call has a new cache key and,
                // with disk caching off, the file is read again even if a frame at the same path
                // was rewritten. The bitmap arrives later in onResourceReady, after progress has
                // already moved on.
                imageLoader
                        .asBitmap()
                        .load(MyApplication.framePaths.get(progress))
                        .apply(new RequestOptions()
                                .signature(new MediaStoreSignature("image/*", System.currentTimeMillis(), 0))
                                .diskCacheStrategy(DiskCacheStrategy.NONE))
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                previewImage.setImageBitmap(resource);
                            }
                        });

                // Incremented right after the request, not when the bitmap arrives, so the next
                // tick targets the next frame regardless of load time.
                progress++;

                if (!tracking) {
                    seekBar.setProgress(progress);
                }

                // Elapsed time from frames: at 2 s per image and 30 frames per gap, progress 45
                // gives 45 / 30 * 2 = 3 s, shown as 00:03.
                int seconds = (int) (progress / (float) ImageCreatorService.FRAMES_PER_GAP * secondsPerImage);
                int minutes = seconds / 60;
                seconds = seconds % 60;
                timeView.setText(String.format("%02d:%02d", minutes, seconds));

                // Recomputed on every tick so a new secondsPerImage from DurationAdapter shows at
                // once: 5 images at 1.5 s give 4 * 1.5 = 6 s, or 00:06.
                seconds = (int) ((selectedItems.size() - 1) * secondsPerImage);
                minutes = seconds / 60;
                seconds = seconds % 60;
                endTimeView.setText(String.format("%02d:%02d", minutes, seconds));
            }
        } catch (Exception e) {
            // Any exception in the tick is swallowed and imageLoader is replaced with
            // Glide.with(this). The next tick runs as usual.
            imageLoader = Glide.with(PreviewActivity.this);
        }
    }

    /**
     * Shared static scratch for captureView; each call creates a new bitmap and canvas and
     * overwrites both fields.
     */
    public static Bitmap viewBitmap;
    public static Canvas viewCanvas;
    /**
     * Side length in pixels of each colour swatch in the text dialog's palette.
     */
    static int thumbSize = 80;

    /**
     * A view that has never been measured, such as the detached ImageView from the text dialog, is
     * measured and laid out at the origin first; a laid-out view keeps its own bounds. A zero
     * width or height makes Bitmap.createBitmap throw.
     */
    public static Bitmap captureView(View view) {
        if (view.getMeasuredHeight() <= 0) {
            view.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            viewBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            viewCanvas = new Canvas(viewBitmap);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        } else {
            viewBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            viewCanvas = new Canvas(viewBitmap);
            view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        }

        view.draw(viewCanvas);
        return viewBitmap;
    }

    // Crops the bitmap to the bounds of its non-transparent pixels.
    static Bitmap cropToContent(Bitmap bmp) {
        // Scans every pixel with getPixel, so cost grows with width times height. The bounds start
        // inverted (top = height, bottom = -1, left = width, right = -1) so that the first visible
        // pixel sets all four.
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int top = height;
        int bottom = -1;
        int left = width;
        int right = -1;
        for (int y = 0; y < bmp.getHeight(); y++) {
            for (int x = 0; x < bmp.getWidth(); x++) {
                // The alpha channel is the top byte of the ARGB int; any pixel with non-zero alpha
                // counts as content.
                int alpha = (bmp.getPixel(x, y) >> 24) & 255;
                if (alpha > 0) {
                    if (x < left) {
                        left = x;
                    }
                    if (x > right) {
                        right = x;
                    }
                    if (y < top) {
                        top = y;
                    }
                    if (y > bottom) {
                        bottom = y;
                    }
                }
            }
        }
        // The bounds stay inverted only when no pixel is visible, so a fully transparent bitmap
        // yields null rather than a crop. Example: visible pixels at (2,3) and (5,7) give left 2,
        // right 5, top 3, bottom 7, and a 4 x 5 result.
        if (right < left || bottom < top) {
            return null;
        }
        return Bitmap.createBitmap(bmp, left, top, (right - left) + 1, (bottom - top) + 1);
    }

    /**
     * Raw AsyncTask: onPreExecute shows the dialog on the main thread, the copy runs in the
     * background, and onPostExecute starts playback on the main thread.
     */
    final class MusicLoadTask extends AsyncTask {
        ProgressDialog progressDialog;

        public MusicLoadTask(Activity a) {
            progressDialog = new ProgressDialog(a);
        }

        /**
         * Copies the theme's raw music resource to tempDir/instrument.mp3 in 1 KB chunks,
         * replacing any earlier copy, and registers it as the current music. Errors are only
         * printed, so onPostExecute runs either way.
         */
        private Void copyMusicInBackground() {
            // The copy always comes from MyApplication.defaultTheme's music resource, independent
            // of the theme passed to ImageCreatorService.
            VideoTheme theme = MyApplication.defaultTheme;
            try {
                AppStorage.tempDir.mkdirs();
                File file = new File(AppStorage.tempDir, "instrument.mp3");

                // Any earlier instrument.mp3 is deleted before the new copy is written to the same
                // path.
                if (file.exists()) {
                    AppStorage.delete(file);
                }

                InputStream in = getResources().openRawResource(theme.getMusicResId());
                FileOutputStream out = new FileOutputStream(file);
                byte[] buff = new byte[1024];
                int read;

                // Copies until read() returns -1 at the end of the resource; each write uses only
                // the bytes actually read, so a short final chunk is not padded.
                while ((read = in.read(buff)) > 0) {
                    out.write(buff, 0, read);
                }
                in.close();
                out.close();

                // musicChosen is set to true when the music editor returns OK. The copy is then not
                // registered, so the chosen track is not replaced by the theme default.
                if (!musicChosen) {
                    // The player is prepared synchronously on the background thread; trackDuration
                    // is only filled in by the onPrepared listener below, and the player is
                    // stopped and released there.
                    MediaPlayer mp = new MediaPlayer();
                    mp.setDataSource(file.getAbsolutePath());
                    mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mp.prepare();

                    // The resulting MusicData is what loadSelectedMusic later reads back through
                    // MyApplication.getCurrentMusic.
                    final MusicData music = new MusicData();
                    music.trackPath = file.getAbsolutePath();

                    mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            music.trackDuration = mp.getDuration();
                            mp.stop();
                            mp.release();
                        }
                    });

                    music.trackName = "instrument.mp3";
                    app.setCurrentMusic(music);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Keeps the file copy and the synchronous prepare off the main thread.
            return copyMusicInBackground();
        }


        @Override
        protected void onPostExecute(Object o) {
            // After a 200 ms delay, play() posts the first tick before loadSelectedMusic creates
            // the player. On this first run play() has no player to start yet, so the music begins
            // from showNextFrame when it hides the loader, or on a later play().
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    playback.play();
                    loadSelectedMusic();
                }
            }, 200);
        }

        @Override
        protected void onPreExecute() {
            // The dialog is dismissed in onPostExecute only if it is still showing.
            progressDialog.setMessage("Please wait..");
            progressDialog.show();
        }
    }

    /**
     * Drives playback as a Runnable on playHandler: each run shows one frame and reposts itself
     * until paused is set.
     */
    public final class PlaybackController implements Runnable {
        ArrayList<ImageData> items = new ArrayList<>();
        boolean paused = false;

        PlaybackController() {
        }

        /**
         * Sets the paused flag and pauses the player but removes no callback, so a tick already
         * queued still runs once and shows one more frame; it just does not repost.
         */
        public void pause() {
            playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.d_playvideo));
            paused = true;

            if (musicPlayer != null && musicPlayer.isPlaying()) {
                musicPlayer.pause();
            }
        }

        /**
         * Swaps the icon, clears paused and schedules the next tick; the music starts here only
         * when the loader is already hidden.
         */
        public void play() {
            playPauseButton.setImageDrawable(getResources().getDrawable(R.drawable.d_pause));
            paused = false;

            if (loaderView.getVisibility() != View.VISIBLE) {
                if (musicPlayer != null && !musicPlayer.isPlaying()) {
                    musicPlayer.start();
                }
            }

            // One tick is posted every secondsPerImage * 1000 / 30 ms. At 2 s per image that is every
            // 67 ms, so 30 ticks take 2 s of wall time. A pending tick is dropped first, so a second
            // play() (a new duration) does not start a second chain of ticks.
            playHandler.removeCallbacks(playback);
            playHandler.postDelayed(playback, Math.round(secondsPerImage * 1000 / ImageCreatorService.FRAMES_PER_GAP));
            // The first play() after editLayout was hidden shows it again, and starts a new
            // generation pass when the previous one has finished.
            if (editLayout.getVisibility() != View.VISIBLE) {
                editLayout.setVisibility(View.VISIBLE);
                app.loaded = false;

                if (ImageCreatorService.isFinished) {
                    Intent imagesCreatorIntent = new Intent(getApplicationContext(), ImageCreatorService.class);
                    imagesCreatorIntent.putExtra("selected_theme", app.getSavedTheme(getApplicationContext()));
                    startService(imagesCreatorIntent);
                }
            }
        }

        /**
         * Leaves playback paused at frame zero with a freshly loaded player; nothing here calls
         * play(), so the user or another caller must resume it.
         */
        public void restart() {
            pause();
            progress = 0;

            // The stopped player is released and replaced by loadSelectedMusic on the next line,
            // so musicPlayer is never left stopped.
            if (musicPlayer != null) {
                musicPlayer.stop();
            }

            loadSelectedMusic();
            seekBar.setProgress(progress);
        }

        /**
         * Stops the ticks and the music; prepareInstrument builds a new player afterwards.
         */
        public void stop() {
            pause();

            if (musicPlayer != null) {
                musicPlayer.stop();
                musicPlayer.release();
                musicPlayer = null;
            }
        }

        /**
         * One frame per run; the repost delay is read from secondsPerImage at each tick, so a
         * duration change takes effect on the following tick.
         */
        @Override
        public void run() {
            showNextFrame();

            if (!paused) {
                playHandler.postDelayed(this, Math.round(secondsPerImage * 1000 / ImageCreatorService.FRAMES_PER_GAP));
            }
        }
    }

    protected int lastActionId;

    /**
     * Stops the preview ticks and renders the sticker overlay to AppStorage.overlayFile as a PNG. It
     * then starts CreateVideoService, opens ProgressActivity and finishes. Capture failures are
     * swallowed and the service is started regardless.
     */
    final void exportVideo() {
        // Drops the queued tick so no frame load runs during export; paused is not set here.
        playHandler.removeCallbacks(playback);

        // The selected sticker leaves edit mode before the overlay is drawn, and
        // setSelectedIndex(1) is called only when at least one sticker exists.
        if (selectedSticker != null) {
            selectedSticker.setInEdit(false);
            try {
                if (stickers.size() > 0) {
                    MyApplication.setSelectedIndex(1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // The overlay is drawn at its on-screen size, then scaled to
            // MyApplication.videoWidth and videoHeight. An overlay with zero width or height
            // makes createBitmap throw, and no file is written.
            View v1 = stickerLayout;
            Bitmap bmp = Bitmap.createBitmap(v1.getWidth(), v1.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            // The layout background, if any, is painted first, then the layout with its stickers
            // on top; without a background the canvas stays transparent.
            Drawable bgDrawable = v1.getBackground();
            if (bgDrawable != null)
                bgDrawable.draw(canvas);
            else
                canvas.drawColor(Color.TRANSPARENT);
            v1.draw(canvas);

            // Scaled from on-screen size to MyApplication.videoWidth by videoHeight so it lines up
            // with the video frames.
            bmp = BitmapUtils.scaleBitmap(bmp, MyApplication.videoWidth, MyApplication.videoHeight);
            OutputStream fOut = new FileOutputStream(AppStorage.overlayFile);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();
            bmp.recycle();
            System.gc();
        } catch (Exception e) {
        }

        // CreateVideoService is started whether or not the overlay capture above succeeded.
        Intent i = new Intent(PreviewActivity.this, CreateVideoService.class);
        startService(i);

        // Launched from the application context, which Android only allows with
        // FLAG_ACTIVITY_NEW_TASK; this screen then finishes.
        Intent intent = new Intent(app, ProgressActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
        musicChosen = false;
    }

    /**
     * Request code 103 is what onActivityResult matches to reload the chosen music.
     */
    final void openMusicEditor() {
        Intent intent = new Intent(PreviewActivity.this, MusicEditActivity.class);
        startActivityForResult(intent, 103);
    }

    /**
     * A non-empty AppUtils.songName takes precedence over the music's trackName for the label.
     * Each call builds a new looping player from music.trackPath and assigns it to musicPlayer,
     * releasing the one before.
     */
    final void loadSelectedMusic() {
        // The label is updated even when there is no music, as long as AppUtils.songName is set;
        // with no current music the existing player is left untouched.
        MusicData music = MyApplication.getCurrentMusic();
        if (!TextUtils.isEmpty(AppUtils.songName)) {
            songNameView.setText(AppUtils.songName);
        } else if (music != null) {
            songNameView.setText(music.trackName);
        }
        if (music != null) {
            if (musicPlayer != null) {
                musicPlayer.release();
            }
            // trackPath holds a plain file path, parsed as a Uri; the new player loops so audio
            // keeps running for the whole slideshow.
            musicPlayer = MediaPlayer.create(PreviewActivity.this, Uri.parse(music.trackPath));
            musicPlayer.setLooping(true);
            try {
                musicPlayer.prepare();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asynchronous: returns at once, and playback starts only after the copy finishes and the 200
     * ms delay in onPostExecute.
     */
    public final void prepareInstrument() {
        new MusicLoadTask(PreviewActivity.this).execute();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Set for every result, including cancelled ones and request codes not handled below.
        app.loaded = false;
        if (Activity.RESULT_OK == resultCode) {
            // Playback returns to the start. musicChosen is set so that a pending default-music
            // copy does not overwrite the new choice.
            if (requestCode == 103) {
                playback.restart();
                MyApplication.themeDirty = true;
                progress = 0;
                musicChosen = true;

                loadSelectedMusic();
            }
        }

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 104:
                    // A restart is needed when the new list is shorter, or when any path differs
                    // at an index the old list had. Example: old [a,b] and new [a,b,c] need none,
                    // while [a,c] or [a] do.
                    boolean isNeedRestart = false;
                    // previousSelection is the snapshot taken when ibAddImages opened the picker.
                    // Entries are compared by path at equal positions.
                    if (previousSelection.size() <= MyApplication.getSelectedItems().size()) {
                        for (int i = 0; i < previousSelection.size(); i++) {
                            if (!previousSelection.get(i).path.equals(MyApplication.getSelectedItems().get(i).path)) {
                                MyApplication.stopImageCreation = true;
                                isNeedRestart = true;
                                break;
                            }
                        }
                    } else {
                        MyApplication.stopImageCreation = true;
                        isNeedRestart = true;
                        Log.e("isNeedRestart", "isNeedRestart size");
                    }
                    if (isNeedRestart) {
                        Intent imagesCreatorIntent = new Intent(getApplicationContext(), ImageCreatorService.class);
                        // The running generator is stopped first. framePaths is cleared and a new
                        // pass started 1 s later through the seek bar's handler.
                        stopService(imagesCreatorIntent);
                        playback.restart();
                        seekBar.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                MyApplication.stopImageCreation = false;
                                MyApplication.framePaths.clear();
                                MyApplication.maxSelection = Integer.MAX_VALUE;
                                Intent imagesCreatorIntent = new Intent(getApplicationContext(), ImageCreatorService.class);
                                imagesCreatorIntent.putExtra("selected_theme", app.getSavedTheme(getApplicationContext()));
                                startService(imagesCreatorIntent);
                            }
                        }, 1000);
                        // Seek bar maximum and end time follow the new count: 6 images at 2 s give
                        // a maximum of 5 * 30 = 150 and an end time of 00:10.
                        int seconds = (int) ((MyApplication.getSelectedItems().size() - 1) * secondsPerImage);
                        selectedItems = MyApplication.getSelectedItems();
                        seekBar.setMax((MyApplication.getSelectedItems().size() - 1) * ImageCreatorService.FRAMES_PER_GAP);
                        int minutes = seconds / 60;
                        seconds = seconds % 60;
                        endTimeView.setText(String.format("%02d:%02d", minutes, seconds));
                    } else {
                        // With an unchanged prefix, frames are only regenerated from scratch when
                        // the earlier pass has finished; otherwise only the seek bar maximum and
                        // end time are updated.
                        if (ImageCreatorService.isFinished) {
                            MyApplication.stopImageCreation = false;
                            MyApplication.framePaths.clear();
                            MyApplication.maxSelection = Integer.MAX_VALUE;
                            Intent imagesCreatorIntent = new Intent(getApplicationContext(), ImageCreatorService.class);
                            imagesCreatorIntent.putExtra("selected_theme", app.getSavedTheme(getApplicationContext()));
                            startService(imagesCreatorIntent);
                            progress = 0;
                            seekBar.setProgress(progress);
                        }
                        int seconds = (int) ((MyApplication.getSelectedItems().size() - 1) * secondsPerImage);
                        selectedItems = MyApplication.getSelectedItems();
                        seekBar.setMax((MyApplication.getSelectedItems().size() - 1) * ImageCreatorService.FRAMES_PER_GAP);
                        int minutes = seconds / 60;
                        seconds = seconds % 60;
                        endTimeView.setText(String.format("%02d:%02d", minutes, seconds));
                    }
                    break;
                // Returning from SwapActivity always restarts playback, and a new pass starts when
                // the generator has finished or its service is no longer running.
                case 105:
                    playback.restart();
                    if (ImageCreatorService.isFinished || !MyApplication.isServiceRunning(app, ImageCreatorService.class)) {
                        MyApplication.stopImageCreation = false;
                        MyApplication.framePaths.clear();
                        MyApplication.maxSelection = Integer.MAX_VALUE;
                        Intent imagesCreatorIntent = new Intent(getApplicationContext(), ImageCreatorService.class);
                        imagesCreatorIntent.putExtra("selected_theme", app.getSavedTheme(getApplicationContext()));
                        startService(imagesCreatorIntent);
                    }
                    progress = 0;
                    seekBar.setProgress(progress);
                    selectedItems = MyApplication.getSelectedItems();
                    final int seconds = (int) ((selectedItems.size() - 1) * secondsPerImage);
                    seekBar.setMax((MyApplication.getSelectedItems().size() - 1) * ImageCreatorService.FRAMES_PER_GAP);
                    int minutes = seconds / 60;
                    final int seconds1 = seconds % 60;
                    endTimeView.setText(String.format("%02d:%02d", minutes, seconds1));
                    break;
            }

        }
    }

    @Override
    public void onBackPressed() {
        // Back first reveals the hidden edit panel; only a press while it is visible clears the
        // frames, sets stopImageCreation, cancels notification 1001 and closes the screen.
        if (editLayout.getVisibility() != View.VISIBLE) {
            editLayout.setVisibility(View.VISIBLE);
            app.loaded = false;
        } else {
            MyApplication.framePaths.clear();
            MyApplication.stopImageCreation = true;
            NotificationManager nMgr = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            nMgr.cancel(1001);
            finish();
            musicChosen = false;
        }
    }

    @Override
    public void onClick(View view) {
        // The four panel buttons share themeLayout and show one list each through their flags.
        // Closing a panel with its own button sets the other three flags false, so the next tap on
        // another button takes its hiding branch and a second tap then shows it.
        switch (view.getId()) {
            case R.id.frame:
                if (selectedSticker != null) {
                    selectedSticker.setInEdit(false);
                }
                if (frameVisible) {
                    themeLayout.setVisibility(View.VISIBLE);
                    frameList.setVisibility(View.VISIBLE);
                    themeList.setVisibility(View.GONE);
                    stickerList.setVisibility(View.GONE);
                    durationLayout.setVisibility(View.GONE);
                    animationVisible = true;
                    frameVisible = false;
                    stickerVisible = true;
                    durationVisible = true;
                } else {
                    themeLayout.setVisibility(View.VISIBLE);
                    frameList.setVisibility(View.GONE);
                    themeList.setVisibility(View.GONE);
                    stickerList.setVisibility(View.GONE);
                    durationLayout.setVisibility(View.GONE);
                    animationVisible = false;
                    frameVisible = true;
                    stickerVisible = false;
                    durationVisible = false;
                }
                break;
            case R.id.animation:
                if (selectedSticker != null) {
                    selectedSticker.setInEdit(false);
                }
                if (animationVisible) {
                    themeLayout.setVisibility(View.VISIBLE);
                    frameList.setVisibility(View.GONE);
                    themeList.setVisibility(View.VISIBLE);
                    stickerList.setVisibility(View.GONE);
                    durationLayout.setVisibility(View.GONE);
                    animationVisible = false;
                    frameVisible = true;
                    stickerVisible = true;
                    durationVisible = true;
                } else {
                    themeLayout.setVisibility(View.VISIBLE);
                    frameList.setVisibility(View.GONE);
                    themeList.setVisibility(View.GONE);
                    stickerList.setVisibility(View.GONE);
                    durationLayout.setVisibility(View.GONE);
                    animationVisible = true;
                    frameVisible = false;
                    stickerVisible = false;
                    durationVisible = false;
                }
                break;
            case R.id.ll_sticker:
                if (selectedSticker != null) {
                    selectedSticker.setInEdit(false);
                }
                if (stickerVisible) {
                    themeLayout.setVisibility(View.VISIBLE);
                    frameList.setVisibility(View.GONE);
                    themeList.setVisibility(View.GONE);
                    stickerList.setVisibility(View.VISIBLE);
                    durationLayout.setVisibility(View.GONE);
                    animationVisible = true;
                    frameVisible = true;
                    stickerVisible = false;
                    durationVisible = true;
                } else {
                    themeLayout.setVisibility(View.VISIBLE);
                    frameList.setVisibility(View.GONE);
                    themeList.setVisibility(View.GONE);
                    stickerList.setVisibility(View.GONE);
                    durationLayout.setVisibility(View.GONE);
                    animationVisible = false;
                    frameVisible = false;
                    stickerVisible = true;
                    durationVisible = false;
                }
                break;
            case R.id.ibAddDuration:
                if (selectedSticker != null) {
                    selectedSticker.setInEdit(false);
                }
                if (durationVisible) {
                    themeLayout.setVisibility(View.VISIBLE);
                    frameList.setVisibility(View.GONE);
                    themeList.setVisibility(View.GONE);
                    stickerList.setVisibility(View.GONE);
                    durationLayout.setVisibility(View.VISIBLE);
                    animationVisible = true;
                    frameVisible = true;
                    stickerVisible = true;
                    durationVisible = false;
                } else {
                    themeLayout.setVisibility(View.VISIBLE);
                    frameList.setVisibility(View.GONE);
                    themeList.setVisibility(View.GONE);
                    stickerList.setVisibility(View.GONE);
                    durationLayout.setVisibility(View.GONE);
                    animationVisible = false;
                    frameVisible = false;
                    stickerVisible = false;
                    durationVisible = true;
                }
                break;
            // Sets stopImageCreation and snapshots the current selection before opening the
            // picker, so onActivityResult can compare old and new paths.
            case R.id.ibAddImages:
                if (selectedSticker != null) {
                    selectedSticker.setInEdit(false);
                }
                loaderView.setVisibility(View.GONE);
                MyApplication.stopImageCreation = true;
                app.loaded = true;
                previousSelection.clear();
                previousSelection.addAll(selectedItems);
                Intent intent = new Intent(PreviewActivity.this, ImageSelectionActivity.class);
                intent.putExtra("extra_from_preview", true);
                startActivityForResult(intent, 104);
                break;
            // Pauses playback before opening SwapActivity; case 105 in onActivityResult restarts
            // it.
            case R.id.ibEditMode:
                if (selectedSticker != null) {
                    selectedSticker.setInEdit(false);
                }
                loaderView.setVisibility(View.GONE);
                app.loaded = true;
                playback.pause();
                startActivityForResult(new Intent(PreviewActivity.this, SwapActivity.class).putExtra("extra_from_preview", true), 105);
                break;
            // Both action fields record music, and pendingActionId makes onAdClosed open the
            // editor when an ad is shown.
            case R.id.ibAddMusic:
                if (selectedSticker != null) {
                    selectedSticker.setInEdit(false);
                }
                loaderView.setVisibility(View.GONE);
                lastActionId = R.id.ibAddMusic;
                pendingActionId = R.id.ibAddMusic;
                // When interstitialAd.isLoaded() holds, interstitialAd.show()
                // is called instead. The music editor then opens from the onAdClosed() callback set
                // in onCreate, keyed by pendingActionId.
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    openMusicEditor();
                }

                break;
            // The scale card tap only takes the selected sticker out of edit mode.
            case R.id.scaleCard:
                if (selectedSticker != null) {
                    selectedSticker.setInEdit(false);
                }
                break;
            case R.id.video_clicker:
                if (selectedSticker != null) {
                    selectedSticker.setInEdit(false);
                }
                // Toggles playback from the paused flag, so a tap during the queued final tick
                // after a pause resumes cleanly.
                if (playback.paused) {
                    playback.play();
                } else {
                    playback.pause();
                }
                break;
            case R.id.ll_text:
                // Each tap builds a new dialog. previewText is a detached TextView that mirrors
                // the chosen font, colour and gravity but is never added to a layout.
                textDialog = new Dialog(this);
                textDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                textDialog.setContentView(R.layout.activity_text);
                textDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                final TextView previewText = new TextView(PreviewActivity.this);
                textInput = textDialog.findViewById(R.id.edittext);
                textInput.requestFocus();
                fontLayout = textDialog.findViewById(R.id.lyfontlist);
                fontLayout.setVisibility(View.GONE);
                fontGrid = textDialog.findViewById(R.id.gvfontlist);
                // Grid position indexes fontFiles, and the typeface is loaded from assets on each
                // tap; fontTypeface stays null until a font is picked.
                fontGrid.setAdapter(new FontStyleAdapter(PreviewActivity.this, fontFiles));
                fontGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        fontTypeface = Typeface.createFromAsset(getAssets(), fontFiles[position]);
                        textInput.setTypeface(fontTypeface);
                        previewText.setTypeface(fontTypeface);
                    }
                });
                colorLayout = textDialog.findViewById(R.id.lycolorlist);
                colorLayout.setVisibility(View.GONE);
                colorGrid = textDialog.findViewById(R.id.gvcolorlist);
                // The palette is rebuilt for every dialog; each cell is the stock list item
                // TextView with its text cleared, filled with the swatch colour and sized
                // thumbSize by thumbSize.
                final ArrayList list = buildColorPalette();
                colorGrid.setAdapter(new ArrayAdapter<Integer>(getApplicationContext(), android.R.layout.simple_list_item_1, list) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        final TextView view = (TextView) super.getView(position, convertView, parent);
                        view.setBackgroundColor((Integer) list.get(position));
                        view.setText("");
                        view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        AbsListView.LayoutParams layoutParams = (AbsListView.LayoutParams) view.getLayoutParams();
                        int itemWidth = thumbSize;
                        int itemHeight = thumbSize;
                        layoutParams.width = itemWidth;
                        layoutParams.height = itemHeight;
                        view.setLayoutParams(layoutParams);
                        view.requestLayout();
                        return view;
                    }
                });
                colorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The adapter's items are boxed Integer colours; textColor is a field, so
                        // the last pick carries over to the next dialog.
                        textColor = (int) parent.getItemAtPosition(position);
                        textInput.setTextColor(textColor);
                        previewText.setTextColor(textColor);
                    }
                });
                keyboardButton = textDialog.findViewById(R.id.iv_keyboard);
                keyboardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        manager.showSoftInput(textInput, InputMethodManager.SHOW_FORCED);
                        fontLayout.setVisibility(View.GONE);
                        colorLayout.setVisibility(View.GONE);
                    }
                });

                fontStyleButton = textDialog.findViewById(R.id.iv_fontstyle);
                fontStyleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        fontLayout.setVisibility(View.VISIBLE);
                        colorLayout.setVisibility(View.GONE);
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
                    }
                });

                colorButton = textDialog.findViewById(R.id.iv_color);
                colorButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(textInput.getWindowToken(), 0);
                        colorLayout.setVisibility(View.VISIBLE);
                        fontLayout.setVisibility(View.GONE);
                    }
                });

                gravityButton = textDialog.findViewById(R.id.iv_gravity);
                gravityButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // gravityMode cycles 0 to 1 (right), 1 to 2 (left) and 2 to 0 (centre);
                        // the field starts at 0 and keeps its value between dialogs.
                        if (gravityMode == 0) {
                            gravityMode = 1;
                            gravityButton.setImageDrawable(getResources().getDrawable(R.drawable.text_alignright));
                            textInput.setGravity(Gravity.RIGHT);
                            previewText.setGravity(Gravity.RIGHT);
                        } else if (gravityMode == 1) {
                            gravityButton.setImageDrawable(getResources().getDrawable(R.drawable.text_alignleft));
                            textInput.setGravity(Gravity.LEFT);
                            previewText.setGravity(Gravity.LEFT);
                            gravityMode = 2;
                        } else if (gravityMode == 2) {
                            gravityMode = 0;
                            gravityButton.setImageDrawable(getResources().getDrawable(R.drawable.text_aligncenter));
                            textInput.setGravity(Gravity.CENTER);
                            previewText.setGravity(Gravity.CENTER);
                        }

                    }
                });
                doneButton = textDialog.findViewById(R.id.iv_done);
                final TextView enteredText = textDialog.findViewById(R.id.txtEnteredText);

                // Needed so that buildDrawingCache and getDrawingCache in the done handler return
                // a bitmap of the rendered text.
                enteredText.setDrawingCacheEnabled(true);
                        doneButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The entered text takes the chosen font and colour, but its
                                // gravity is set to centre regardless of gravityMode. Empty text
                                // only shows a toast and keeps the dialog open.
                                enteredText.setText(textInput.getText().toString());
                                enteredText.setTypeface(fontTypeface);
                                enteredText.setTextColor(textColor);
                                enteredText.setGravity(Gravity.CENTER);
                                if (enteredText.getText().toString().equals("")) {
                                    Toast.makeText(getApplicationContext(), "add text first to continue", Toast.LENGTH_LONG).show();
                                } else {
                                    // The drawing cache goes into a detached ImageView, which
                                    // captureView measures and draws, and cropToContent then trims
                                    // the transparent margin before it becomes the sticker bitmap.
                                    ImageView im = new ImageView(getApplicationContext());
                                    enteredText.buildDrawingCache();
                                    im.setImageBitmap(enteredText.getDrawingCache());
                                    im.setVisibility(View.GONE);
                                    BitmapHolder.bitmap = captureView(im);
                                    BitmapHolder.bitmap = cropToContent(BitmapHolder.bitmap);
                                    final StickerView imageView = new StickerView(PreviewActivity.this);
                                    imageView.setBitmap(BitmapHolder.bitmap);
                                    // Same listener contract as the picture stickers in onCreate:
                                    // remove updates both the list and the layout, while select
                                    // moves edit mode.
                                    imageView.setOperationListener(new StickerView.OperationListener() {
                                        @Override
                                        public void onRemove(StickerView stickerView) {
                                            stickers.remove(stickerView);
                                            stickerLayout.removeView(stickerView);
                                        }

                                        @Override
                                        public void onSelect(StickerView stickerView) {
                                            selectedSticker.setInEdit(false);
                                            selectedSticker = stickerView;
                                            selectedSticker.setInEdit(true);
                                        }

                                        @Override
                                        public void onBringToFront(StickerView stickerView) {
                                            int currentIndex = stickers.indexOf(stickerView);

                                            if (currentIndex != stickers.size() - 1) {
                                                // Moves the sticker to the end of the list: [a,b,c]
                                                // with a brought forward becomes [b,c] then [b,c,a];
                                                // a sticker already last is left in place.
                                                stickers.add(stickers.size(), stickers.remove(currentIndex));
                                            }
                                        }
                                    });

                                    // Each sticker view fills stickerLayout, so all of them share
                                    // its full area.
                                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                    stickerLayout.addView(imageView, params);
                                    stickers.add(imageView);
                                    selectSticker(imageView);
                                    textDialog.dismiss();
                                }
                            }
                        });
                textDialog.show();
                // The window attributes are copied from the shown dialog and widened to match the
                // parent in both directions, making the dialog full screen.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = textDialog.getWindow();
                lp.copyFrom(window.getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                window.setAttributes(lp);

                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Frame generation restarts with an empty framePaths, so the secondary progress starts
        // from zero on this screen.
        app = MyApplication.getInstance();

        // Runs before super.onCreate and setContentView, so generation is already under way while
        // the views are inflated.
        MyApplication.framePaths.clear();
        MyApplication.stopImageCreation = false;
        Intent imagesCreatorIntent = new Intent(getApplicationContext(), ImageCreatorService.class);
        imagesCreatorIntent.putExtra("selected_theme", app.getSavedTheme(getApplicationContext()));
        startService(imagesCreatorIntent);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        musicChosen = false;
        stickers = new ArrayList<>();

        // The ad is requested once per screen; the listener is set right after loadAd, and both
        // callers check isLoaded before show().
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.Interstitial));
        interstitialAd.loadAd(new AdRequest.Builder().build());
        // onAdClosed() runs whichever action pendingActionId names, which starts as menu_done.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                if (pendingActionId == R.id.menu_done) {
                    exportVideo();
                } else if (pendingActionId == R.id.ibAddMusic) {
                    openMusicEditor();
                }
            }
        });
        stickerIds.add(R.drawable.s10);
        stickerIds.add(R.drawable.s11);
        stickerIds.add(R.drawable.s29);
        stickerIds.add(R.drawable.s30);
        stickerIds.add(R.drawable.s12);
        stickerIds.add(R.drawable.s13);
        stickerIds.add(R.drawable.s14);
        stickerIds.add(R.drawable.s15);
        stickerIds.add(R.drawable.s16);
        stickerIds.add(R.drawable.s17);
        stickerIds.add(R.drawable.s18);
        stickerIds.add(R.drawable.s19);
        stickerIds.add(R.drawable.s20);
        stickerIds.add(R.drawable.s21);
        stickerIds.add(R.drawable.s22);
        stickerIds.add(R.drawable.s23);
        stickerIds.add(R.drawable.s24);
        stickerIds.add(R.drawable.s25);
        stickerIds.add(R.drawable.s26);
        stickerIds.add(R.drawable.s27);
        stickerIds.add(R.drawable.s28);
        stickerIds.add(R.drawable.s1);
        stickerIds.add(R.drawable.s2);
        stickerIds.add(R.drawable.s3);
        stickerIds.add(R.drawable.s4);
        stickerIds.add(R.drawable.s5);
        stickerIds.add(R.drawable.s6);
        stickerIds.add(R.drawable.s7);
        stickerIds.add(R.drawable.s8);
        stickerIds.add(R.drawable.s9);
        stickerIds.add(R.drawable.s31);
        stickerIds.add(R.drawable.s32);
        stickerIds.add(R.drawable.s33);
        stickerIds.add(R.drawable.s34);
        stickerIds.add(R.drawable.s35);
        stickerIds.add(R.drawable.s36);
        stickerIds.add(R.drawable.s37);
        stickerIds.add(R.drawable.s38);
        stickerIds.add(R.drawable.s39);
        stickerIds.add(R.drawable.s40);
        stickerIds.add(R.drawable.s41);
        stickerIds.add(R.drawable.s42);
        stickerIds.add(R.drawable.s43);
        stickerIds.add(R.drawable.s44);
        stickerIds.add(R.drawable.s45);
        stickerIds.add(R.drawable.s46);
        stickerIds.add(R.drawable.s47);
        stickerIds.add(R.drawable.s48);
        stickerIds.add(R.drawable.s49);
        stickerIds.add(R.drawable.s50);
        loaderView = findViewById(R.id.flLoader);
        previewImage = findViewById(R.id.previewImageView1);
        frameImage = findViewById(R.id.ivFrame);
        seekBar = findViewById(R.id.sbPlayTime);
        endTimeView = findViewById(R.id.tvEndTime);
        timeView = findViewById(R.id.tvTime);
        editLayout = findViewById(R.id.llEdit);
        playPauseButton = findViewById(R.id.ivPlayPause);
        toolbar = findViewById(R.id.toolbar);
        themeList = findViewById(R.id.rvThemes);
        frameList = findViewById(R.id.rvFrame);
        themeLayout = findViewById(R.id.setthems);
        doneMenuButton = findViewById(R.id.menu_done);
        // Default action for onAdClosed, so an ad closed before any button sets it leads to
        // export.
        pendingActionId = R.id.menu_done;
        // With an ad loaded, export waits for onAdClosed; otherwise it runs immediately.
        doneMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingActionId = R.id.menu_done;
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    exportVideo();
                }
            }
        });
        backButton = findViewById(R.id.ic_back);
        // Finishes directly, without the framePaths clearing and stopImageCreation that
        // onBackPressed performs.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        stickerLayout = findViewById(R.id.rl_sticker);
        findViewById(R.id.scaleCard).setOnClickListener(this);
        songNameView = findViewById(R.id.tv_songname);
        stickerList = findViewById(R.id.hlist_sticker);
        durationList = findViewById(R.id.hlist_duration);
        durationLayout = findViewById(R.id.ll_duration);
        // Restores the seconds per image that DurationAdapter saves with app.setSecondsPerImage.
        secondsPerImage = app.getSecondsPerImage();
        inflater = LayoutInflater.from(this);
        imageLoader = Glide.with(this);
        selectedItems = MyApplication.getSelectedItems();
        // With a single image the maximum is 0, so the first tick wraps and restarts at once.
        seekBar.setMax((selectedItems.size() - 1) * ImageCreatorService.FRAMES_PER_GAP);
        final int seconds = (int) ((selectedItems.size() - 1) * secondsPerImage);
        final int minutes = seconds / 60;
        final int seconds1 = seconds % 60;
        endTimeView.setText(String.format("%02d:%02d", minutes, seconds1));
        themeAdapter = new ThemeListAdapter(PreviewActivity.this);
        LinearLayoutManager horizontalLayoutManagaer = new LinearLayoutManager(PreviewActivity.this, LinearLayoutManager.HORIZONTAL, false);
        // Single-row horizontal grids give the frame and theme lists a one-line scroll.
        RecyclerView.LayoutManager frameLayoutManager = new GridLayoutManager(this, 1, LinearLayoutManager.HORIZONTAL, false);
        RecyclerView.LayoutManager themeLayoutManager = new GridLayoutManager(this, 1, LinearLayoutManager.HORIZONTAL, false);
        themeList.setLayoutManager(themeLayoutManager);
        themeList.setItemAnimator(new DefaultItemAnimator());
        themeList.setAdapter(themeAdapter);
        frameAdapter = new FrameAdapter(PreviewActivity.this);
        frameList.setLayoutManager(frameLayoutManager);
        frameList.setItemAnimator(new DefaultItemAnimator());
        frameList.setAdapter(frameAdapter);
        // The first selected image is shown at once, before any frame exists; an empty selection
        // throws here and is ignored.
        try {
            Glide.with(this).load(selectedItems.get(0).path).into(previewImage);
        } catch (Exception e) {
        }
        stickerList.setAdapter(new StickerAdapter(PreviewActivity.this, stickerIds));
        stickerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // A grid tap adds a new sticker for that drawable, fills stickerLayout with it and
                // selects it.
                final StickerView imageView = new StickerView(PreviewActivity.this);
                imageView.setImageResource(stickerIds.get(position));
                imageView.setOperationListener(new StickerView.OperationListener() {
                    @Override
                    public void onRemove(StickerView stickerView) {
                        stickers.remove(stickerView);
                        stickerLayout.removeView(stickerView);
                    }

                    @Override
                    public void onSelect(StickerView stickerView) {
                        selectedSticker.setInEdit(false);
                        selectedSticker = stickerView;
                        selectedSticker.setInEdit(true);
                    }

                    @Override
                    public void onBringToFront(StickerView stickerView) {
                        int currentIndex = stickers.indexOf(stickerView);

                        if (currentIndex != stickers.size() - 1) {
                            stickers.add(stickers.size(), stickers.remove(currentIndex));
                        }
                    }
                });
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                stickerLayout.addView(imageView, params);
                stickers.add(imageView);
                selectSticker(imageView);
            }
        });
        // Tapping a duration in this list changes secondsPerImage and restarts the ticks with the
        // new interval.
        durationList.setAdapter(new DurationAdapter(PreviewActivity.this));
        // Starts MusicLoadTask, whose onPostExecute calls play(), so playback begins without a
        // user tap.
        prepareInstrument();

        findViewById(R.id.ibAddImages).setOnClickListener(this);
        findViewById(R.id.video_clicker).setOnClickListener(this);
        seekBar.setOnSeekBarChangeListener(this);
        findViewById(R.id.ibAddMusic).setOnClickListener(this);
        findViewById(R.id.ibAddDuration).setOnClickListener(this);
        findViewById(R.id.ibEditMode).setOnClickListener(this);
        findViewById(R.id.animation).setOnClickListener(this);
        findViewById(R.id.frame).setOnClickListener(this);
        findViewById(R.id.ll_sticker).setOnClickListener(this);
        findViewById(R.id.ll_text).setOnClickListener(this);
        MusicData music = new MusicData();
        // This label is replaced by loadSelectedMusic once the music task completes.
        songNameView.setText(music.trackPath);
        heartShapeView = findViewById(R.id.shape);
        // Spawns a floating heart every interval and reschedules itself until onDestroy.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DHeartShapeView heartView = heartShapeView;
                ImageView heart = new ImageView(heartView.getContext());
                heart.setImageDrawable(heartView.balloonDrawables[heartView.random.nextInt(3)]);
                heart.setLayoutParams(heartView.balloonLayoutParams);
                heartView.addView(heart);
                // Each heart fades and grows from 0.2 to full size over 500 ms. It then follows a
                // 3 s Bezier path from bottom centre to a random x at the top, and
                // ViewRemovingListener receives the heart view.
                ObjectAnimator alpha = ObjectAnimator.ofFloat(heart, View.ALPHA, 0.2f, 1f);
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(heart, View.SCALE_X, 0.2f, 1f);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(heart, View.SCALE_Y, 0.2f, 1f);
                AnimatorSet enterSet = new AnimatorSet();
                enterSet.setDuration(500);
                enterSet.setInterpolator(new LinearInterpolator());
                enterSet.playTogether(alpha, scaleX, scaleY);
                enterSet.setTarget(heart);
                // The flight starts at the bottom centre of the heart view and ends at a random x
                // on its top edge, with two random control points from randomPoint.
                ValueAnimator flight = ValueAnimator.ofObject(new BezierEvaluator(heartView.randomPoint(2), heartView.randomPoint(1)),
                        new PointF((heartView.width - heartView.balloonWidth) / 2, heartView.height - heartView.balloonHeight),
                        new PointF(heartView.random.nextInt(heartView.getWidth()), 0));
                flight.addUpdateListener(heartView.new BalloonUpdateListener(heart));
                flight.setTarget(heart);
                flight.setDuration(3000);
                AnimatorSet fullSet = new AnimatorSet();
                fullSet.playSequentially(enterSet);
                // Both calls order the same set; the second adds the flight after the 500 ms entry
                // animation.
                fullSet.playSequentially(enterSet, flight);
                // One of four interpolators from the heart view is picked at random for each
                // heart.
                fullSet.setInterpolator(heartView.interpolators[heartView.random.nextInt(4)]);
                fullSet.setTarget(heart);
                fullSet.addListener(heartView.new ViewRemovingListener(heart));
                fullSet.start();
                uiHandler.postDelayed(this, interval);
            }
        }, interval);
    }

    Typeface fontTypeface;
    String fontFiles[] = new String[]{"font1.ttf", "font2.ttf", "font3.ttf", "font4.ttf", "font5.ttf", "font6.ttf", "font7.ttf", "font8.ttf", "font9.ttf", "font11.ttf", "font12.ttf", "font13.ttf", "font49.ttf", "font50.ttf"};
    int gravityMode = 0;
    int textColor = Color.WHITE;
    DHeartShapeView heartShapeView;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the shared selection menu and drops its clear item, which this screen does not
        // use.
        getMenuInflater().inflate(R.menu.menu_selection, menu);
        menu.removeItem(R.id.menu_clear);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int menuItemID = menuItem.getItemId();

        switch (menuItemID) {
            // The menu path exports at once and shows no interstitial, unlike the done button.
            case R.id.menu_done:
                lastActionId = R.id.menu_done;

                exportVideo();
                break;
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen pauses ticks and music; nothing in onResume resumes them, so the user
        // must tap play.
        playback.pause();
    }

    LayoutInflater inflater;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Also runs for programmatic setProgress calls made by ticks and restarts, so progress
        // always mirrors the bar.
        this.progress = progress;

        if (tracking) {
            // A drag is held at the secondary progress, the count of frames generated so far; when
            // clamping changes the value the listener runs again with it before the frame is
            // shown.
            seekBar.setProgress(Math.min(progress, seekBar.getSecondaryProgress()));
            showNextFrame();

            if (musicPlayer != null) {
                try {
                    // Maps frames to milliseconds and wraps at the track length: progress 90 at 2
                    // s per image gives 6000 ms, which is 1000 ms into a 5000 ms track.
                    musicPlayer.seekTo((int) ((this.progress / (float) ImageCreatorService.FRAMES_PER_GAP) * secondsPerImage * 1000) % musicPlayer.getDuration());
                } catch (IllegalStateException ise) {
                    ise.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The hearts stop rescheduling and the last player is freed with the screen.
        uiHandler.removeCallbacksAndMessages(null);
        if (musicPlayer != null) {
            musicPlayer.release();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // From here on ticks stop moving the seek bar, so the user's drag is not overwritten.
        tracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Ticks resume updating the seek bar from progress, which holds the last dragged value.
        tracking = false;
    }

    /**
     * Tapping a duration saves it as the seconds per image and calls play(). The tick interval
     * changes from the next post, so 1.5 s gives 50 ms.
     */
    final class DurationAdapter extends BaseAdapter {
        /**
         * Expected to be an Activity, since getView casts it to inflate item_duration.
         */
        private Context context;

        public DurationAdapter(final Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return durations.length;
        }

        @Override
        public Object getItem(int position) {
            // Clicks do not go through the item: each cell reads durations[position] itself.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Holder pattern: only newly inflated cells get a holder, and recycled cells reuse the
            // tag.
            if (convertView == null) {
                convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.item_duration, parent, false);
                final DurationHolder viewHolder = new DurationHolder();

                viewHolder.label = convertView.findViewById(R.id.img_grid_item);
                convertView.setTag(viewHolder);
            }

            final DurationHolder viewHolder = (DurationHolder) convertView.getTag();
            final float duration = durations[position];
            // Shows one decimal place, so 1.5f becomes "1.5s" in the default locale's number
            // format.
            viewHolder.label.setText(String.format("%.1fs", duration));
            viewHolder.label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The value is stored both on the screen and through app.setSecondsPerImage;
                    // play() removes any queued tick before posting the next one at the new
                    // interval.
                    secondsPerImage = duration;
                    app.setSecondsPerImage(secondsPerImage);

                    notifyDataSetChanged();
                    playback.play();
                }
            });

            return convertView;
        }

        /**
         * Caches the label so recycled cells skip findViewById.
         */
        final class DurationHolder {
            TextView label;
        }
    }
}

/*
 * Builds the birthday video on the IntentService worker thread. onHandleIntent sets duration from
 * the image count and calls createAudio, which loops the chosen track into audio.mp3 with the
 * bundled ffmpeg binary. It then spins until ImageCreatorService flags the frames complete, writes
 * a concat list of frame paths and runs ffmpeg again to encode the MP4, with optional overlay and
 * audio. Each stderr line goes through parseProgress, which feeds the notification and posts
 * progress to MyApplication's listener on the main thread. The result is then registered in
 * MediaStore, announced with a share notification and reported through the listener's onFinished.
 */
package com.prinotor.bdayvideomaker.Services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.AppStorage;
import com.BitmapUtils;
import com.FfmpegProcessUtils;
import com.ProgressListener;
import com.prinotor.bdayvideomaker.R;
import com.prinotor.bdayvideomaker.Utilities.MyApplication;
import com.prinotor.bdayvideomaker.ui.ShareActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An {@link IntentService} subclass that builds the video with ffmpeg
 * on a separate handler thread.
 */
public class CreateVideoService extends IntentService {
  /**
   * Concat list of frame paths (video.txt), assigned while the list is written and passed to
   * ffmpeg as its first input.
   */
  private static File videoListFile;
  MyApplication app;
  private NotificationCompat.Builder notificationBuilder;
  private NotificationManager notificationManager;
  /**
   * Matches ffmpeg status text such as "time=00:00:07.00", two digits for each of hours, minutes,
   * seconds and hundredths.
   */
  String timeRegex = "\\btime=\\b\\d\\d:\\d\\d:\\d\\d.\\d\\d";
  /**
   * Returned for lines with no time, so the reported percentage holds steady across ffmpeg lines
   * that carry no progress.
   */
  int lastProgress = 0;
  /**
   * Video length in seconds. It is set in onHandleIntent before createAudio reads it, then serves
   * as the divisor in parseProgress and as the -t limit.
   */
  private float duration;
  /**
   * Set by createAudio even when no music is chosen, because both are assigned before its early
   * return; onHandleIntent later reads audioFile's path.
   */
  private File audioListFile, audioFile;


  /**
   * Calls the super IntentService(String) constructor with a name for the worker thread.
   */
  public CreateVideoService() {
    // The system creates the service through this no-argument constructor; the class name becomes
    // the worker thread's name.
    this(CreateVideoService.class.getName());
  }

  private CreateVideoService(String name) {
    super(name);
  }

  /**
   * Converts an ffmpeg stderr line into a percentage of duration. For example, "time=00:00:07.00"
   * with duration 14 gives 7 seconds and 50. If a line holds several matches, the last one sets
   * the result.
   */
  private int parseProgress(String line) {
    Pattern timePattern = Pattern.compile(timeRegex);
    Matcher progressMatcher;
    progressMatcher = timePattern.matcher(line);
    // Lines that are empty or lack "time=" leave lastProgress unchanged and skip the listener
    // update.
    if (TextUtils.isEmpty(line) || !line.contains("time=")) {
      Log.e("time", "not contain time " + line);
      return lastProgress;
    }
    int percent = 0;
    while (progressMatcher.find()) {
      String time = progressMatcher.group();

      // Keeps only the text after '=' and splits it into hours, minutes and seconds. For example,
      // "01:02:03.50" gives 3600 + 120 + 3.5 = 3723.5 seconds.
      time = time.substring(time.lastIndexOf('=') + 1);
      String times[] = time.split(":");
      float second = Float.valueOf(times[0]) * 3600f + Float.valueOf(times[1]) * 60f + Float
                                                                                            .valueOf(
                                                                                                times[2]);


      Log.e("time", "totalSecond:" + second);
      // The int percent truncates for the notification, while the double below keeps the fraction
      // for the listener.
      percent = (int) (100f * second / duration);
      final double progress = (double) second * 100.0 / (double) duration;
      // Posted to the main looper so the listener runs on the main thread rather than this worker
      // thread.
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          ProgressListener progressListener = MyApplication.getProgressListener();
          if (progressListener != null) {
            Log.e("timeToatal", "progress __" + progress);
            progressListener.setProgress((float) progress);
          }
        }
      });
    }
    return lastProgress = percent;
  }

  /**
   * Builds audio.mp3 by concatenating the chosen music's audio file with itself until it covers
   * the video duration.
   */
  private void createAudio() {
    // Both files are deleted first because the list is written in append mode and would otherwise
    // keep entries from an earlier run.
    audioListFile = new File(AppStorage.workDir, "audio.txt");
    audioFile = new File(AppStorage.workDir, "audio.mp3");
    audioFile.delete();
    audioListFile.delete();
    // With no music there is no audio to build; the video is then made from frames only.
    if (MyApplication.currentMusic == null) {
      return;
    }
    int i = 0;

    // Each pass appends one "file 'path'" line naming the same track, so ffmpeg plays it back to
    // back.
    do {
      Log.e("audio file log", String.format("file '%s'", MyApplication.currentMusic.trackPath));
      String data = String.format("file '%s'", MyApplication.currentMusic.trackPath);

      if (!AppStorage.workDir.exists()) {
        AppStorage.workDir.mkdirs();
      }

      File saveFile = new File(AppStorage.workDir, "audio.txt");
      Log.d("FFMPEG", "File append audio " + data);
      if (!saveFile.exists()) {
        try {
          saveFile.createNewFile();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      try {
        //BufferedWriter for performance, true to set append to file flag
        BufferedWriter buf = new BufferedWriter(new FileWriter(saveFile, true));
        buf.append(data);
        buf.newLine();
        buf.close();

      } catch (IOException e) {
        e.printStackTrace();
      }

      // Stops once i of the i+1 copies written so far cover the duration, so one copy more is
      // written. duration is in seconds and trackDuration is compared in milliseconds. For example, 20 s with 8000 ms entries writes 4
      // copies (32 s), and the final -t trims the excess.
      if (duration * 1000f <= MyApplication.currentMusic.trackDuration * i) {
        break;
      }
      i++;

    } while (true);

    Process proc = null;
    try {
      Log.e("audio process",
          audioListFile.getAbsolutePath() + " original file" + audioFile.getAbsolutePath());
      // Concat demuxer with -safe 0 so absolute paths in the list are accepted; -c copy joins the
      // copies without re-encoding.
      proc = Runtime.getRuntime().exec(
          new String[]{getApplicationInfo().dataDir + "/ffmpeg", "-f", "concat","-safe", "0",
              "-i", audioListFile.getAbsolutePath(), "-c", "copy",
              "-preset", "ultrafast", "-ac", "2",
              audioFile.getAbsolutePath()});

      BufferedReader reader;
      // stderr is read to end of stream while the process runs, so ffmpeg does not block on a full
      // output pipe; at end of stream the outer loop checks again whether the process has
      // finished.
      mainLoop:
      while (!FfmpegProcessUtils.isProcessFinished(proc)) {
        reader = new BufferedReader(new InputStreamReader(proc.getErrorStream()));
        while (true) {
          String line = reader.readLine();
          if (line == null) {
            continue mainLoop;
          }
        }
      }
    } catch (Throwable e) {
      e.printStackTrace();
    } finally {
      // The process is destroyed in finally, so it is cleaned up even when reading throws.
      FfmpegProcessUtils.destroyProcess(proc);
    }
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // This instance is used only for the release call after encoding.
    app = new MyApplication();
    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    notificationBuilder = new NotificationCompat.Builder(this);
    notificationBuilder.setContentTitle("Creating Video")
                       .setContentText("Making in progress")
                       .setSmallIcon(R.drawable.ic_launcher);

    // The start time feeds the elapsed-time text in the completion notification.
    long startTime = System.currentTimeMillis();

    // For example, 3 seconds per image with 5 selected images gives 3 * 5 - 1 = 14.
    duration = MyApplication.secondsPerImage * MyApplication.getSelectedItems().size() - 1;
    Log.i("jj", "createVideo: images " + MyApplication.getSelectedItems().size());

    // Must come after duration is set, since createAudio's loop stops by comparing track lengths
    // against it.
    createAudio();
    Log.i("jj", "audiofilepath " + audioFile.getAbsolutePath());

    // Wait until the image frames have been written
    while (true) {
      if (ImageCreatorService.isImageComplete) {
        break;
      }
    }
    Log.e("createVideo", "video create start");

    File vfile = new File(AppStorage.workDir, "video.txt");
    // Deleted before the loop because each frame line is appended.
    vfile.delete();


    // Writes one "file 'path'" line per frame in framePaths order, which becomes the frame order
    // of the video.
    for (int i = 0; i < MyApplication.framePaths.size(); i++) {
      Log.i("jj", "createVideo: " + String.format("file '%s'", MyApplication.framePaths.get(i)));
      String filelist = String.format("file '%s'", MyApplication.framePaths.get(i));

      if (!AppStorage.workDir.exists()) {
        AppStorage.workDir.mkdirs();
      }

      videoListFile = new File(AppStorage.workDir, "video.txt");
      Log.d("FFMPEG", "File append " + filelist);
      if (!videoListFile.exists()) {
        try {
          videoListFile.createNewFile();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      try {
        //BufferedWriter for performance, true to set append to file flag
        BufferedWriter buf = new BufferedWriter(new FileWriter(videoListFile, true));
        buf.append(filelist);
        buf.newLine();
        buf.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // The output name is "BDayVideo_" plus the current time in the pattern yyyy_MMM_dd_HH_mm_ss,
    // in the output directory.
    String finalVideo =
        new File(AppStorage.outputDirectory, "BDayVideo_" + new SimpleDateFormat("yyyy_MMM_dd_HH_mm_ss",
            Locale.ENGLISH).format(new Date()) + ".mp4").getAbsolutePath();
    String commands[];
    Log.i("jj", "frame " + MyApplication.frameCount);

    // With no music, the video is made from frames only, without audio or overlay.
    if (MyApplication.currentMusic == null) {
      // Input rate 30/secondsPerImage shows each listed frame for secondsPerImage/30 of a second.
      // For example, 2 seconds per image gives "-r 15.0" in and "-r 30" out.
      commands = new String[]{getApplicationInfo().dataDir + "/ffmpeg", "-r", "" + 30.0f / MyApplication.secondsPerImage, "-f",
          "concat", "-safe", "0", "-i", videoListFile.getAbsolutePath(), "-r", "30", "-c:v",
          "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p",
          finalVideo};
    } else {
      // The selected index is decoded as a drawable resource for the overlay; -1 means no overlay
      // is selected.
      if (MyApplication.getSelectedIndex() != -1) {
        // The overlay PNG is written only when missing and reused otherwise.
        if (!AppStorage.overlayFile.exists()) {
          try {
            Bitmap originalBitmap = BitmapFactory.decodeResource(getResources(),
                MyApplication.getSelectedIndex());
            // Scaling to the video size lets "overlay= 0:0" cover the whole frame from the
            // top-left corner.
            if (originalBitmap.getWidth() != MyApplication.videoWidth
                || originalBitmap.getHeight() != MyApplication.videoHeight) {
              originalBitmap = BitmapUtils.scaleBitmap(originalBitmap, MyApplication.videoWidth,
                  MyApplication.videoHeight);
            }
            OutputStream out = new FileOutputStream(AppStorage.overlayFile);
            originalBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
            originalBitmap.recycle();
            System.gc();
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        // Inputs are the frames, the overlay and the looped audio; -t duration cuts the audio that
        // runs past the last frame.
        commands = new String[]{getApplicationInfo().dataDir + "/ffmpeg", "-r", "" + 30.0f / MyApplication.secondsPerImage, "-f",
            "concat", "-safe", "0", "-i", videoListFile.getAbsolutePath(),
            "-i", AppStorage.overlayFile.getAbsolutePath(), "-i",
            audioFile.getAbsolutePath(), "-filter_complex", "overlay= 0:0",
            "-strict", "experimental", "-r", "30", "-t", "" + (duration),
            "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-ac",
            "2", finalVideo};
      } else {
        // Same as above without the overlay input or filter.
        commands = new String[]{getApplicationInfo().dataDir + "/ffmpeg", "-r", "" + 30.0f / MyApplication.secondsPerImage, "-f",
            "concat", "-safe", "0", "-i",
            videoListFile.getAbsolutePath(), "-i", audioFile.getAbsolutePath(),
            "-strict", "experimental", "-r", "30", "-t", "" + duration,  "-c:v",
            "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-ac", "2",
            finalVideo};
      }
    }

    System.gc();
    Process process = null;
    System.out.println("DD->Try");
    try {
      process = Runtime.getRuntime().exec(commands);
      BufferedReader reader;

      // As in createAudio, stderr is drained until the process finishes, but here each line also
      // updates the progress notification.
      mainLoop2:
      while (!FfmpegProcessUtils.isProcessFinished(process)) {
        reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));

        while (true) {
          String line = reader.readLine();
          System.out.println("DD->" + line);
          if (line != null) {
            Log.e("process", line);
            // Maps ffmpeg's 0 to 100 onto 25 to 100 of the bar. For example, 50 becomes 50 * 75 /
            // 100 + 25 = 62.
            notificationBuilder.setProgress(100, (int) (parseProgress(line) * 75f / 100f) + 25,
                false);
            // Every notification here uses id 1001, so each update replaces the previous one.
            notificationManager.notify(1001, notificationBuilder.build());
          } else {
            continue mainLoop2;
          }
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
      System.out.println("DD->catch");
    } finally {
      FfmpegProcessUtils.destroyProcess(process);
    }

    notificationBuilder.setContentText(
        "Video created :" + AppStorage.formatElapsed(System.currentTimeMillis() - startTime))
                       .setProgress(0, 0, false);
    notificationManager.notify(1001, notificationBuilder.build());
    try {

      File file = new File(finalVideo);
      long length = file.length();

      String artistName = (String) getResources().getText(R.string.artist_name1);
      ContentValues content = new ContentValues();
      // Registers the file with MediaStore; DURATION takes milliseconds, so 14 seconds is stored
      // as 14000.
      content.put(MediaStore.MediaColumns.DATA, finalVideo);
      content.put(MediaStore.MediaColumns.SIZE, length);
      content.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
      content.put(MediaStore.Video.Media.ARTIST, artistName);
      content.put(MediaStore.Video.Media.DURATION, duration * 1000);
      getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, content);
    } catch (Exception e) {
    }


    try {
      // Asks the media scanner to index the new file so gallery apps can find it.
      sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(
          new File(finalVideo))));
    } catch (Exception e) {
      e.printStackTrace();
    }

    app.release(getApplicationContext());

    Intent shareIntent = new Intent(this, ShareActivity.class);
    // A service context has no task of its own, so starting the activity needs
    // FLAG_ACTIVITY_NEW_TASK; the video path travels in EXTRA_TEXT.
    shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    shareIntent.putExtra(Intent.EXTRA_TEXT, finalVideo);
    // FLAG_CANCEL_CURRENT replaces any earlier pending intent, so the extra always holds this
    // run's path.
    PendingIntent pi = PendingIntent.getActivity(this, 0, shareIntent, PendingIntent.FLAG_CANCEL_CURRENT);

    Resources res = getResources();
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

    builder.setContentIntent(pi)
           .setSmallIcon(R.drawable.ic_launcher)
           .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher))
           .setWhen(System.currentTimeMillis())
           .setAutoCancel(true)
           .setContentTitle(getResources().getString(R.string.app_name))
           .setContentText("Video Created");

    Notification n = builder.build();
    // DEFAULT_ALL adds the default sound, vibration and lights to the completion notification.
    n.defaults |= Notification.DEFAULT_ALL;
    notificationManager.notify(1001, n);

    // Runs on the main thread to report 100 and pass the finished path to the listener, if one is
    // registered.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        ProgressListener progressListener = MyApplication.getProgressListener();
        if (progressListener != null) {
          progressListener.setProgress(100f);
          progressListener.onFinished(finalVideo);
        }
      }
    });


    // Temporary files are cleared and the selected index reset to -1, so the next run starts with
    // no overlay unless one is chosen again.
    AppStorage.clearTempFiles();
    MyApplication.setSelectedIndex(-1);
    stopSelf();
  }
}

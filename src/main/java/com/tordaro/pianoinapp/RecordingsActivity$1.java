package com.tordaro.pianoinapp;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.tordaro.piano.Recording;
import com.tordaro.piano.RecordingsActivity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Export thread: renders a recording to a WAV file in the app's folder on external storage and,
 * when asked, makes it the default ringtone. Its outcome is posted as RecordingsActivity$1$1
 * (error), $1$2 (saved) or $1$3 (ringtone set).
 */
public class RecordingsActivity$1 extends Thread {
    final RecordingsActivity activity;

    private final Recording recording;
    private final boolean ringtone;
    private final ProgressDialog progress;

    public RecordingsActivity$1(RecordingsActivity activity, Recording recording, boolean ringtone, ProgressDialog progress) {
        this.activity = activity;
        this.recording = recording;
        this.ringtone = ringtone;
        this.progress = progress;
    }

    public void run() {
        try {
            byte[] samples = recording.getWave(activity.getResources(), progress);
            File folder = new File(Environment.getExternalStorageDirectory(), "Piano For You");
            folder.mkdirs();
            File file = new File(folder, recording.title.replaceAll("[^A-Za-z0-9 ._-]", "_") + ".wav");
            writeWave(file, samples);
            progress.setProgress(100);

            if (ringtone) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, recording.title);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/x-wav");
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                Uri uri = activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE, uri);
                activity.runOnUiThread(new RecordingsActivity$1$3(this));
            } else {
                activity.runOnUiThread(new RecordingsActivity$1$2(this, file));
            }
        } catch (IOException e) {
            activity.runOnUiThread(new RecordingsActivity$1$1(this));
        } finally {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    progress.dismiss();
                }
            });
        }
    }

    /** 16-bit mono PCM at 44100 Hz behind the plain 44-byte header. */
    private static void writeWave(File file, byte[] samples) throws IOException {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        try {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + samples.length));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(44100));
            out.writeInt(Integer.reverseBytes(44100 * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(samples.length));
            out.write(samples);
        } finally {
            out.close();
        }
    }
}

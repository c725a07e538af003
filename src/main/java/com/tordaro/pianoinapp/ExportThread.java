/*
 * Renders a recording to WAV on a worker thread and can also register it as the default ringtone.
 * run asks the recording for its sample bytes and writes them into the app's folder on external
 * storage, named after the title. It then either inserts a media-store row flagged as a ringtone
 * and makes it the default, or just reports the saved path. Each outcome is posted to the
 * activity's UI thread as one of the three toast Runnables, and the progress dialog is dismissed
 * there whatever happens.
 */
package com.tordaro.pianoinapp;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.tordaro.piano.Recording;
import com.tordaro.piano.RecordingsActivity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Export thread: renders a recording to a WAV file in the app's folder on external storage and,
 * when asked, makes it the default ringtone. Its outcome is posted as ErrorToast, SavedToast or
 * RingtoneToast.
 */
public class ExportThread extends Thread {
    final RecordingsActivity activity;

    private final Recording recording;
    private final boolean ringtone;
    private final ProgressDialog progress;

    public ExportThread(RecordingsActivity activity, Recording recording, boolean ringtone, ProgressDialog progress) {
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
            // Characters other than letters, digits, space, dot, underscore and hyphen become
            // underscores: "Tune 1/2: take" is saved as Tune 1_2_ take.wav.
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
                // The URI that insert returns for the new row becomes the system's default
                // ringtone.
                RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE, uri);
                activity.runOnUiThread(new RingtoneToast(this));
            } else {
                activity.runOnUiThread(new SavedToast(this, file));
            }
        } catch (IOException e) {
            // A write failure, such as a plain file standing where the folder should be, ends here
            // with the error toast.
            activity.runOnUiThread(new ErrorToast(this));
        } finally {
            // This runs in finally so the non-cancelable dialog is dismissed on the UI thread
            // after either outcome.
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
            // WAV fields are little-endian but DataOutputStream writes big-endian, hence each
            // reverseBytes.
            out.writeBytes("RIFF");
            // RIFF size counts the 36 header bytes after this field plus the data, making the file
            // samples.length + 44 bytes.
            out.writeInt(Integer.reverseBytes(36 + samples.length));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            // Format 1 (PCM), then 1 channel.
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            // Byte rate is 44100 × 2 because each mono 16-bit frame is 2 bytes. Block align 2 and
            // 16 bits per sample follow.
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

    static class ErrorToast implements Runnable {
        final ExportThread parent;

        ErrorToast(ExportThread parent) {
            this.parent = parent;
        }

        public void run() {
            Toast.makeText(this.parent.activity.getApplicationContext(), "Error writing file", Toast.LENGTH_LONG).show();
        }
    }

    static class SavedToast implements Runnable {
        final ExportThread parent;

        final File file;

        SavedToast(ExportThread parent, File file) {
            this.parent = parent;
            this.file = file;
        }

        public void run() {
            // Shows the path with a /mnt/sdcard prefix, where there is one, written as SD Card.
            Toast.makeText(this.parent.activity.getApplicationContext(), "Saved to " + this.file.getPath().replace("/mnt/sdcard", "SD Card"), Toast.LENGTH_LONG)
                    .show();
        }
    }

    static class RingtoneToast implements Runnable {
        final ExportThread parent;

        RingtoneToast(ExportThread parent) {
            this.parent = parent;
        }

        public void run() {
            Toast.makeText(this.parent.activity.getApplicationContext(), "Ringtone set", Toast.LENGTH_LONG).show();
        }
    }
}

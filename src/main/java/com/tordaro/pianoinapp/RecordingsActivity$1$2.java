package com.tordaro.pianoinapp;

import android.widget.Toast;

import java.io.File;

/**
 * Runnable that shows a long toast with the path of the saved file.
 */
class RecordingsActivity$1$2 implements Runnable {
    final RecordingsActivity$1 parent;

    final File file;

    RecordingsActivity$1$2(RecordingsActivity$1 parent, File file) {
        this.parent = parent;
        this.file = file;
    }

    public void run() {
        // Only the literal "/mnt/sdcard" prefix is shown as "SD Card"; any other path is shown
        // unchanged.
        Toast.makeText(this.parent.activity.getApplicationContext(), "Saved to " + this.file.getPath().replace("/mnt/sdcard", "SD Card"), Toast.LENGTH_LONG)
                .show();
    }
}

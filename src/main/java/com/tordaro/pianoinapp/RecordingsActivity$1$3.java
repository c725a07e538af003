package com.tordaro.pianoinapp;

import android.widget.Toast;

/**
 * Runnable that shows a long toast confirming the ringtone was set.
 */
class RecordingsActivity$1$3 implements Runnable {
    final RecordingsActivity$1 parent;

    RecordingsActivity$1$3(RecordingsActivity$1 parent) {
        this.parent = parent;
    }

    public void run() {
        Toast.makeText(this.parent.activity.getApplicationContext(), "Ringtone set", Toast.LENGTH_LONG).show();
    }
}

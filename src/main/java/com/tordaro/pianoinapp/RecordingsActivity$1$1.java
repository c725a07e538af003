package com.tordaro.pianoinapp;

import android.widget.Toast;

/**
 * Runnable that shows a long error toast; it uses the application context so the toast is not tied
 * to the activity window.
 */
class RecordingsActivity$1$1 implements Runnable {
    final RecordingsActivity$1 parent;

    RecordingsActivity$1$1(RecordingsActivity$1 parent) {
        this.parent = parent;
    }

    public void run() {
        Toast.makeText(this.parent.activity.getApplicationContext(), "Error writing file", Toast.LENGTH_LONG).show();
    }
}

/*
 * Holds one catalogue entry parsed from JSON and manages its sample files on external storage.
 * isDownloaded looks for any .wav file in the instrument's folder. download fetches each sample
 * from serverUrl + name + "/" + sample on a background thread, while a non-cancelable progress
 * dialog counts the files. The result comes back on the UI thread: an error toast on failure,
 * otherwise the listener set by setOnDownloadListener, if there is one.
 */
package com.tordaro.piano;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.tordaro.stubs.Store;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instrument of the catalogue.
 */
public class Instrument {

	public interface OnDownloadInstrumentListener {
		void onDownloadInstrument(Instrument instrument);
	}

	public String name;
	public String title;
	public String description;
	public String price;
	public boolean free;
	public String[] samples;
	public Bitmap picture;

	private String serverUrl;
	private OnDownloadInstrumentListener onDownloadListener;

	/**
	 * Throws JSONException if name, title, description, price, free or samples is missing or has
	 * the wrong type. picture is not set here; Instruments.show assigns it after decoding the
	 * downloaded image.
	 */
	public Instrument(JSONObject json, String serverUrl) throws JSONException {
		name = json.getString("name");
		title = json.getString("title");
		description = json.getString("description");
		price = json.getString("price");
		free = json.getBoolean("free");
		JSONArray array = json.getJSONArray("samples");
		samples = new String[array.length()];
		for (int i = 0; i < samples.length; i++) {
			samples[i] = array.getString(i);
		}
		this.serverUrl = serverUrl;
	}

	/**
	 * The folder Resources.loadInstrument reads this instrument's samples from.
	 */
	public File getFolder() {
		return new File(Environment.getExternalStorageDirectory(), "Piano For You/instruments/" + name);
	}

	public boolean isPurchased(Context context) {
		return free || Store.isPaid(name);
	}

	public boolean isDownloaded() {
		// The built-in instrument has no folder to check and counts as downloaded.
		if (name.equals(MainActivity.BUILD_IN_INSTRUMENT)) {
			return true;
		}
		// list() gives null when the folder does not exist, which reads as not downloaded. One
		// .wav file is enough: a folder holding only c4.wav counts.
		String[] files = getFolder().list();
		if (files != null) {
			for (String file : files) {
				if (file.endsWith(".wav")) {
					return true;
				}
			}
		}
		return false;
	}

	public void setOnDownloadListener(OnDownloadInstrumentListener listener) {
		onDownloadListener = listener;
	}

	public void download(final Activity activity) {
		final ProgressDialog progress = new ProgressDialog(activity);
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progress.setTitle(title);
		// One progress step per sample file, so an instrument with 4 samples fills a bar from 0 to
		// 4.
		progress.setMax(samples.length);
		progress.setCancelable(false);
		progress.show();

		new Thread() {
			public void run() {
				boolean done = false;
				try {
					File folder = getFolder();
					folder.mkdirs();
					for (String sample : samples) {
						OutputStream out = new FileOutputStream(new File(folder, sample));
						out.write(Instruments.read(serverUrl + name + "/" + sample));
						out.close();
						progress.incrementProgressBy(1);
					}
					done = true;
				} catch (IOException e) {
					Log.e("piano", "download " + name + ": " + e);
					// a partial download must not count as downloaded
					for (String sample : samples) {
						new File(getFolder(), sample).delete();
					}
				}

				final boolean downloaded = done;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						progress.dismiss();
						if (!downloaded) {
							Toast.makeText(activity.getApplicationContext(), R.string.error_loading_instruments, Toast.LENGTH_LONG).show();
						} else if (onDownloadListener != null) {
							onDownloadListener.onDownloadInstrument(Instrument.this);
						}
					}
				});
			}
		}.start();
	}
}

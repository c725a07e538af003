/*
 * Loads the instrument catalogue on a background thread, shows its pictures in a ViewScroll and
 * reports taps to an InstrumentSelectListener. show fetches instruments.json from the server URL
 * string resource, builds an Instrument per entry and downloads its .png. It then posts to the UI
 * thread, which either hides the carousel with an error toast or replaces the shared static list
 * and adds each picture. getInstrument reads that static list, so other screens see the last
 * successful load.
 */
package com.tordaro.piano;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.tordaro.widgets.ViewScroll;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The instrument carousel: loads the catalogue and its pictures from the server and shows them in
 * a ViewScroll.
 */
public class Instruments implements AdapterView.OnItemClickListener {

	public interface InstrumentSelectListener {
		void onSelectInstrument(Instrument instrument);
	}

	/**
	 * Static so other activities can look instruments up by name. It is replaced only as a whole,
	 * on the UI thread, after a complete load.
	 */
	private static ArrayList<Instrument> instruments = new ArrayList<Instrument>();

	public boolean showed;

	private InstrumentSelectListener instrumentSelectListener;
	private ViewScroll viewScroll;
	private View progressBar;

	public static Instrument getInstrument(String name) {
		for (Instrument instrument : instruments) {
			if (instrument.name.equals(name)) {
				return instrument;
			}
		}
		return null;
	}

	public void setInstrumentSelectListener(InstrumentSelectListener listener) {
		instrumentSelectListener = listener;
	}

	public void show(final Context context, final ViewScroll viewScroll, final View progressBar) {
		this.viewScroll = viewScroll;
		this.progressBar = progressBar;
		showed = true;
		viewScroll.clear();
		viewScroll.setOnItemClickListener(this);
		viewScroll.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);

		new Thread() {
			public void run() {
				final ArrayList<Instrument> loaded = new ArrayList<Instrument>();
				try {
					String serverUrl = context.getString(R.string.instruments_server);
					JSONArray array = new JSONArray(new String(read(serverUrl + "instruments.json"), "UTF-8"));
					for (int i = 0; i < array.length(); i++) {
						Instrument instrument = new Instrument(array.getJSONObject(i), serverUrl);
						byte[] picture = read(serverUrl + instrument.name + ".png");
						instrument.picture = BitmapFactory.decodeByteArray(picture, 0, picture.length);
						loaded.add(instrument);
					}
				} catch (IOException | JSONException e) {
					Log.e("piano", "loading instruments: " + e);
					// One failed entry discards the whole catalogue; an empty list is what selects
					// the error branch below.
					loaded.clear();
				}

				viewScroll.post(new Runnable() {
					public void run() {
						progressBar.setVisibility(View.GONE);
						// Reached after an error and also when the server's array is empty. In
						// both cases the previous catalogue stays in place.
						if (loaded.isEmpty()) {
							viewScroll.setVisibility(View.GONE);
							Toast.makeText(context, R.string.error_loading_instruments, Toast.LENGTH_LONG).show();
							return;
						}
						instruments = loaded;
						for (Instrument instrument : instruments) {
							viewScroll.addBitmap(instrument.picture);
						}
					}
				});
			}
		}.start();
	}

	public void hide() {
		showed = false;
		viewScroll.clear();
		viewScroll.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// showed ignores taps after hide, and the size check ignores carousel slots that have no
		// matching instrument.
		if (instrumentSelectListener != null && showed && position < instruments.size()) {
			instrumentSelectListener.onSelectInstrument(instruments.get(position));
		}
	}

	/**
	 * Reads the whole response into memory in 8 KiB chunks. The stream is closed even when a read
	 * throws.
	 */
	static byte[] read(String url) throws IOException {
		InputStream in = new URL(url).openStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}

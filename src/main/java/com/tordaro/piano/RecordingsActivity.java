/*
 * Lists saved recordings and lets the user pick, rename, delete or export them. loadRecordings
 * rebuilds the list from the JSON array of keys stored under "recordings" in the default shared
 * preferences, loading each key through Recording.load. It runs again after every rename or
 * delete. A tap returns the chosen key to the caller. The long-press menu takes its items from a
 * string array whose positions become item ids, so the MENU_ constants must match that array's
 * order. Exports run on an ExportThread that drives a progress dialog.
 */
package com.tordaro.piano;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tordaro.pianoinapp.ExportThread;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the saved recordings; a tap returns the recording's key to MainActivity, a long press
 * offers rename, delete and export.
 */
public class RecordingsActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Ids equal positions in R.array.recordings_context_menu, as onCreateContextMenu assigns them.
	 */
	private static final int MENU_RENAME = 0;
	private static final int MENU_DELETE = 1;
	private static final int MENU_SAVE_WAV = 2;
	private static final int MENU_SET_RINGTONE = 3;

	/**
	 * Backs the adapter, so it is cleared and refilled in place rather than replaced.
	 */
	private ArrayList<Recording> recordings = new ArrayList<Recording>();
	private ArrayAdapter<Recording> adapter;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recordings);

		adapter = new ArrayAdapter<Recording>(this, R.layout.recordings_list_item, recordings) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.recordings_list_item, parent, false);
				Recording recording = getItem(position);
				// Milliseconds shown as minutes and seconds: 75400 ms gives 75 s and the text
				// 1:15.
				int seconds = recording.getLength() / 1000;
				((TextView) view.findViewById(R.id.recording_title)).setText(recording.title);
				((TextView) view.findViewById(R.id.recording_length)).setText(String.format("%d:%02d", seconds / 60, seconds % 60));
				return view;
			}
		};
		ListView listView = (ListView) findViewById(R.id.recordings_list_view);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		registerForContextMenu(listView);

		loadRecordings();
	}

	private void loadRecordings() {
		recordings.clear();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		try {
			// A missing entry reads as an empty array. On malformed array entries, the recordings
			// loaded before the bad one stay in the list.
			JSONArray keys = new JSONArray(prefs.getString("recordings", "[]"));
			for (int i = 0; i < keys.length(); i++) {
				recordings.add(Recording.load(keys.getString(i), this));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();
		// The empty-list hint shows only when no recording was loaded.
		findViewById(R.id.recordings_empty_text).setVisibility(recordings.isEmpty() ? View.VISIBLE : View.GONE);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent data = new Intent();
		data.putExtra("recording", recordings.get(position).key);
		setResult(RESULT_OK, data);
		finish();
	}

	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		String[] items = getResources().getStringArray(R.array.recordings_context_menu);
		for (int i = 0; i < items.length; i++) {
			menu.add(0, i, i, items[i]);
		}
	}

	public boolean onContextItemSelected(MenuItem item) {
		// The menu position is the long-pressed row, and because this list backs the adapter it
		// indexes recordings directly.
		final Recording recording = recordings.get(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
		switch (item.getItemId()) {
		case MENU_RENAME:
			final View view = getLayoutInflater().inflate(R.layout.rename_dialog, null);
			((EditText) view.findViewById(R.id.rename_edit)).setText(recording.title);
			new AlertDialog.Builder(this)
				.setTitle(R.string.rename_title)
				.setView(view)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The new title is read only when OK is tapped. The list is then reloaded
						// from preferences to show it.
						recording.rename(((EditText) view.findViewById(R.id.rename_edit)).getText().toString(), RecordingsActivity.this);
						loadRecordings();
					}
				})
				.setNegativeButton(R.string.button_cancel, null)
				.show();
			return true;

		case MENU_DELETE:
			new AlertDialog.Builder(this)
				.setTitle(R.string.confirm_delete_recording_title)
				.setMessage(R.string.confirm_delete_recording)
				.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						recording.delete(RecordingsActivity.this);
						loadRecordings();
					}
				})
				.setNegativeButton(R.string.button_cancel, null)
				.show();
			return true;

		case MENU_SAVE_WAV:
		case MENU_SET_RINGTONE:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.setTitle(item.getTitle());
			progress.setCancelable(false);
			progress.show();
			// Both exports use the same thread class and differ only in the ringtone flag. The
			// thread dismisses the progress dialog itself.
			new ExportThread(this, recording, item.getItemId() == MENU_SET_RINGTONE, progress).start();
			return true;
		}
		return super.onContextItemSelected(item);
	}
}

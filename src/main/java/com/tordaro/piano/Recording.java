/*
 * Holds one piano performance as three parallel arrays (note, millisecond offset, event type) that
 * share the index and the count numEvents. It stores the performance as JSON in the default
 * SharedPreferences under its own key, and keeps a JSON array of all keys under "recordings". A
 * capture uses newRecording, then startRecording, then addEvent for each event, then optionally
 * trim, then save. getWave loads the samples, then walks the events from currentEvent and mixes
 * pitch-shifted samples into 16-bit mono PCM at 44100 Hz.
 */
package com.tordaro.piano;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Recording {
	/**
	 * Count of event slots at creation, and also the growth step used by addEvent.
	 */
	private static int MAX_NUM_EVENTS = 6 * 1000;
	public static byte EVENT_TYPE_TAKE_NOTE = 0;
	public static byte EVENT_TYPE_RELEASE_NOTE = 1;
	public static byte EVENT_TYPE_PRESS_PEDAL = 2;
	public static byte EVENT_TYPE_RELEASE_PEDAL = 3;
	public static byte EVENT_TYPE_SCROLL = 4;

	public String key;
	public String title;
	public long date;

	/**
	 * Only the first numEvents entries are meaningful; the arrays may be longer.
	 */
	public int[] eventsNote;
	public int[] eventsTime;
	public byte[] eventsType;
	
	public int currentEvent;
	public int numEvents;
	
	private boolean isRecording;
	private long startTime; 

	/**
	 * Note numbers index tracks, sourceNotes and playbackSpeed, so they must be in the range 0 to
	 * 127.
	 */
	private int MAX_NUM_NOTES = 128;
	
	/**
	 * Indexed by note; an entry stays null until addSound gives that note a sample.
	 */
	private short[][] tracks = new short[MAX_NUM_NOTES][];
	private int[] sourceNotes = new int[MAX_NUM_NOTES];	
	private float[] playbackSpeed = new float[MAX_NUM_NOTES];
	
	public static Recording load(String key, Context context) {
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

    	String jsonString = sharedPreferences.getString(key, null);
		return fromJSON(jsonString);
	}
    
    /**
     * Expects the layout written by toJSON, where each event is a [note, time, type] triple. On a
     * JSONException the stack trace is printed, and the partly filled Recording is still returned.
     * Its arrays are exactly numEvents long, so the first addEvent on it grows them.
     */
    public static Recording fromJSON(String jsonString) {
    	Recording rec = new Recording();
       	try {
	    	JSONObject object = new JSONObject(jsonString);
	    	rec.key = object.getString("key");
	    	rec.title = object.getString("title");
	    	rec.date = object.getLong("date");
	    	
	    	JSONArray array = object.getJSONArray("events");
	    	rec.numEvents = array.length();
	    	rec.eventsNote = new int[rec.numEvents];
	    	rec.eventsTime = new int[rec.numEvents];
	    	rec.eventsType = new byte[rec.numEvents];
	    	
	    	for (int i = 0; i<rec.numEvents; i++){
	    		rec.eventsNote[i] = array.getJSONArray(i).getInt(0);
	    		rec.eventsTime[i] = array.getJSONArray(i).getInt(1);
	    		rec.eventsType[i] = (byte)array.getJSONArray(i).getInt(2);
	    	}
       	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    	
    	return rec;
    }
	
	public static Recording newRecording() {
		Recording rec = new Recording();
		rec.eventsNote = new int[MAX_NUM_EVENTS];
		rec.eventsTime = new int[MAX_NUM_EVENTS];
		rec.eventsType = new byte[MAX_NUM_EVENTS];

		rec.date = System.currentTimeMillis();
		rec.title = SimpleDateFormat.getDateTimeInstance().format(new Date());
		// The key is the creation time in milliseconds as a string, for example "1700000000000".
		rec.key = rec.date + "";
		rec.numEvents = 0;
		
		return rec;
	}
	
	/**
	 * Writes only the first numEvents events. Capacity beyond that is not stored.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put("key", key);
			json.put("title", title);
			json.put("date", date);

			JSONArray events = new JSONArray();
            for (int i=0; i<numEvents; i++){
           	 JSONArray array = new JSONArray();
           	 	array.put(eventsNote[i]);
           	 	array.put(eventsTime[i]);
           	 	array.put(eventsType[i]);
          	 events.put(array);
           }
            json.put("events", events);
            
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	public int getLength(){
		return eventsTime[numEvents-1];
	}

	/**
	 * The key is appended to the "recordings" index only when it is not already listed, so saving
	 * twice keeps one index entry. The recording's own JSON is overwritten every time. commit
	 * writes both entries synchronously in one edit.
	 */
	public void save(Context context) {
		try {
        	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    		SharedPreferences.Editor editor = sharedPreferences.edit();
        	String recordingKeysJSONString = sharedPreferences.getString("recordings", "[]");

        	JSONArray array = new JSONArray(recordingKeysJSONString);
        	int numRecordings = array.length();
        	boolean found = false;
        	for (int i=0; i<numRecordings; i++) {
        		if (key.equals(array.getString(i))) {
        			found = true;
        			break;
        		}
        	}
        	if (!found) {
        		array.put(key);
        		editor.putString("recordings", array.toString());
        	}
        	editor.putString(key, toJSON().toString());
        	
        	editor.commit();
        } catch (JSONException e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Rebuilds the index without this key, keeping the order of the others, and removes the stored
	 * JSON for the key in the same commit.
	 */
	public void delete(Context context) {
        try {
        	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    		SharedPreferences.Editor editor = sharedPreferences.edit();
        	String recordingKeysJSONString = sharedPreferences.getString("recordings", "[]");

        	JSONArray array = new JSONArray(recordingKeysJSONString);
        	JSONArray newArray = new JSONArray();
        	
        	int numRecordings = array.length();
        	for (int i=0; i<numRecordings; i++) {
        		String key2 = array.getString(i);
        		if (!key.equals(key2)) {
        			newArray.put(key2);
        		}
        	}
    		editor.putString("recordings", newArray.toString());

    		editor.remove(key);
        	
        	editor.commit();
        } catch (JSONException e) {
			e.printStackTrace();
		}		
	}

	public void rename(String newTitle, Context context) {
		title = newTitle;
		save(context);
	}
	
	/**
	 * Keeps the existing arrays and overwrites them from index 0. Event times are measured from
	 * startTime.
	 */
	public void startRecording() {
		isRecording = true;
		startTime = System.currentTimeMillis();
		numEvents = 0;
	}
	
	public void addEvent(int note, byte type) {

		// Full arrays grow by another MAX_NUM_EVENTS slots, so a recording has no fixed length.
		if (numEvents == eventsNote.length) {
			eventsNote = Arrays.copyOf(eventsNote, numEvents + MAX_NUM_EVENTS);
			eventsTime = Arrays.copyOf(eventsTime, numEvents + MAX_NUM_EVENTS);
			eventsType = Arrays.copyOf(eventsType, numEvents + MAX_NUM_EVENTS);
		}
		eventsNote[numEvents] = note;
		// Stores the time in milliseconds since startRecording. For example, a note pressed 1.5 s
		// after the start is stored as 1500.
		eventsTime[numEvents] = (int) (System.currentTimeMillis() - startTime);
		eventsType[numEvents] = type;

		numEvents++;
	}
	
	// Drop the first silence
	public void trim() {
		// With no events, the loop below still sets the offset but nothing is shifted.
		if (numEvents == 0)
			return;
		
		// Find a first recorded note, remember the time
		int firstEventOffset = eventsTime[0];
		// If no take-note event exists, the offset stays at the first event's time.
		for (int i=0; i<numEvents; i++) {
			if (eventsType[i] == EVENT_TYPE_TAKE_NOTE) {
				firstEventOffset = eventsTime[i];
				break;
			}
		}
		Log.i("piano", "trim recording by " + firstEventOffset);
		
		for (int i=0; i<numEvents; i++) {
			// With an offset of 500, a note at 500 becomes 1 and one at 800 becomes 301. A pedal
			// event recorded before the first note ends up at zero or below.
			eventsTime[i] = eventsTime[i] - firstEventOffset + 1;
		}
	}
	
	/**
	 * Gives each of the 128 notes the nearest loaded sample and the speed ratio needed to reach
	 * that note's pitch. On equal distances the lower sample wins, because the comparison is
	 * strict and the scan ascends: note 62 with samples at 60 and 64 uses 60. With no tracks
	 * loaded, every sourceNote stays 0.
	 */
	private void findSourceTracks() {
		for (int note=0; note<MAX_NUM_NOTES; note++) {
			int minDistance = Integer.MAX_VALUE;
    		for (int soundNote=0; soundNote<MAX_NUM_NOTES; soundNote++) {
    			if (tracks[soundNote] != null) {
    				int distance = (note > soundNote) ? note-soundNote : soundNote-note;
    				if (distance < minDistance) {
    					minDistance = distance;
        				sourceNotes[note] = soundNote;
    				}
    			}
    		}

    		// This is an equal-temperament ratio. Note 62 played from sample 60 gives 2^(2/12),
    		// about 1.122, so the sample is read about 12% faster.
    		playbackSpeed[note] = (float) (1.0 * Math.pow(2, (note-sourceNotes[note]) / 12.0) );
		}	
	}	
	
    public void loadSounds(Resources r, ProgressDialog progress) {
    	int[] samples = com.tordaro.piano.Resources.LOCAL_SAMPLES;
    	for (int i = 0; i < samples.length; i++) {
    		// Each call reruns the full 128 by 128 nearest-sample search, once per loaded sample.
    		addSound(com.tordaro.piano.Resources.loadWavFile(r, samples[i]), com.tordaro.piano.Resources.LOCAL_NOTES[i]);
    		// Loading fills the progress bar up to 37, where rendering takes over.
    		if (progress != null)
    			progress.setProgress(37 * (i + 1) / samples.length);
    	}
    }
    
    public void addSound(short[] source, int note) {
    	tracks[note] = source;
    	findSourceTracks();    	
    }
    
    /**
     * Runs loadSounds first, so the source mapping is ready before mixing. Needs at least one
     * event, because getLength reads the last event's time.
     */
    public byte[] getWave(Resources r, ProgressDialog progress) {
    	loadSounds(r, progress);
    	
    	int MAX_NUM_CHANNELS = 8;
    	int chunkSize = 64;
    	// Adds one second after the last event so notes can ring out. A last event at 2000 ms
    	// gives 44100 * 3 = 132300 samples, and a buffer of 264600 bytes.
    	int lengthInSamples = (int) (44100f * (getLength() / 1000f + 1));
    	// Volume drops by this much per output sample, so a fade from 1 to 0 takes about 3334
    	// samples, roughly 76 ms.
    	float FADE_OUT_SPEED = 0.0003f;

    	byte[] outputBuffer = new byte[lengthInSamples * 2];
    	int[] channelNote = new int[MAX_NUM_CHANNELS];
    	float[] channelPosition = new float[MAX_NUM_CHANNELS];
    	float[] channelVolume = new float[MAX_NUM_CHANNELS];
    	boolean[] channelIsFadingOut = new boolean[MAX_NUM_CHANNELS];
    	
    	int currentChannel = 0;
    	for (int i =0; i<MAX_NUM_CHANNELS; i++) {
    		channelNote[i] = -1;
    		channelVolume[i] = 1;
    	}
    	float currentTime = 0;
    	boolean pedalDown = false;

    	if (progress != null)
    		progress.incrementProgressBy(1);
    	
    	// Events are checked once per 64-sample chunk, and at most one event is applied per chunk.
    	// Events that are due at the same time are therefore spread over consecutive chunks.
    	for (int pos=0; pos<lengthInSamples - chunkSize; pos+=chunkSize) {
    		if (currentEvent < numEvents) {
    			int eventNote = eventsNote[currentEvent];
    			int eventTime = eventsTime[currentEvent];
    			byte eventType = eventsType[currentEvent];
    			
    			if (currentTime > eventTime) { // This event is due
    				if (eventType == EVENT_TYPE_TAKE_NOTE || eventType == EVENT_TYPE_RELEASE_NOTE) {
	    				if (eventType == EVENT_TYPE_TAKE_NOTE) {
	    					// Play a new channel with given note
	    					channelNote[currentChannel] = eventNote;
	    					channelPosition[currentChannel] = 0;
	    					channelVolume[currentChannel] = 1;
	    					channelIsFadingOut[currentChannel] = false;
	    					// The ninth note in a row reuses channel 0 and cuts off whatever was
	    					// playing there.
	    					currentChannel = (currentChannel+1) % MAX_NUM_CHANNELS; // Cycle through channels, reusing the oldest one
	    				}
	    				
	    				// While the pedal is down, a key release is ignored. The notes sustain
	    				// until the pedal is released.
	    				if (eventType == EVENT_TYPE_RELEASE_NOTE && !pedalDown) {
	    					// Fade out all channels with this note
	    					for (int i =0; i<MAX_NUM_CHANNELS; i++) {
	    						if (channelNote[i] == eventNote) {
	    							channelIsFadingOut[i] = true;
	    						}
	    					}
	    				}
    				}
    				
    				if (eventType == EVENT_TYPE_PRESS_PEDAL) {
    					pedalDown = true;
    				}
    				
    				// Releasing the pedal starts a fade on every channel still holding a note,
    				// including notes whose keys are still down.
    				if (eventType == EVENT_TYPE_RELEASE_PEDAL) {
    					pedalDown = false;
    					for (int i =0; i<MAX_NUM_CHANNELS; i++) {
    						if (channelNote[i] != -1) {
    							channelIsFadingOut[i] = true;
    						}
    					}
    				}
    				
    				currentEvent++;
    			}
    		}
    		
    		for (int i=0; i<chunkSize; i++) {
	    		short magicalMixedShort = 0;
	    		
	    		// Here's where the sound magic is happening, magicalMixedShort is getting mixed up by several channels
	    		for (int ch=0; ch<MAX_NUM_CHANNELS; ch++) {
	    			int note = channelNote[ch];
	    			
	    			if (note != -1) {
	    				
	    				int sourceNote = sourceNotes[note];
	    				short[] track = tracks[sourceNote];
	    				
	    				if (playbackSpeed[note] == 1.0) { // Ordinary sample-by-sample playback
	    					magicalMixedShort += (short) (track[(int)channelPosition[ch]] * channelVolume[ch]);					
	    				} else { 
	    					// Interpolate between two adjacent samples, weighted by the fractional playback position
	    					float koef = channelPosition[ch] - (int)channelPosition[ch];
	    					// At position 10.25, the sample is 0.75 * track[10] + 0.25 * track[11]
	    					// before volume is applied.
	    					magicalMixedShort += (short) ((track[(int)channelPosition[ch]]*(1-koef) + track[(int)channelPosition[ch]+1]*koef) * channelVolume[ch]);
	    				} 
	    					
	    				channelPosition[ch] += playbackSpeed[note];
	    				// Stopping at length - 1 keeps the +1 read during interpolation inside the
	    				// track.
	    				if (channelPosition[ch] >= tracks[sourceNote].length - 1)
	    					channelNote[ch] = -1; // Can safely erase the sound from this channel, outside of playback limits
	    			}
	    			
	    			// The fade keeps lowering the volume even after the channel's note was
	    			// cleared. The volume is reset to 1 only when a new note is placed on that
	    			// channel.
	    			if (channelIsFadingOut[ch]) {
	    				channelVolume[ch] -= FADE_OUT_SPEED;
	    				
	    				if (channelVolume[ch] <= 0)
	    					channelNote[ch] = -1; // Faded out completely, now safe to free the channel
	    			}
	    		}

	    		// Each sample is written low byte first, which is little-endian 16-bit PCM.
	    		outputBuffer[(pos+i)*2+0] = (byte) (magicalMixedShort & 0xff);
	    		outputBuffer[(pos+i)*2+1] = (byte) ((magicalMixedShort >> 8) & 0xff);
    		}
    		
    		// At 44.1 samples per millisecond, one chunk advances the clock by about 1.451 ms.
    		// This matches the millisecond scale of eventsTime.
    		currentTime += chunkSize/44.1f;

    		// Every 50 chunks, progress is mapped from 37 (where loading ended) up to 75.
    		if ((pos/chunkSize)%50 == 0 && progress != null) {
    			progress.setProgress(37 + 38*pos / (lengthInSamples - chunkSize));
    		}
    	}
    	
		return outputBuffer;
    }
    
}

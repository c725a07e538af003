/*
 * Plays notes 0 to 127 through one SoundPool from a sparse set of loaded samples, pitch-shifting
 * the nearest sample to each note. Each addSound records a sample at its note, then recomputes the
 * nearest source and playback rate for every note. play starts a stream and remembers its id per
 * note; stop only marks the note, and the thread launched by start fades marked notes every 40 ms
 * until their volume reaches zero. The constructor publishes itself as the shared instance.
 */
package com.tordaro.piano;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

public class Sampler implements Runnable {
	public static Sampler instance;

	public static float FADE_OUT_SPEED = 0.2f;
	public static float FADE_OUT_SPEED_NORMAL = 0.2f;
	public static float FADE_OUT_SPEED_LONG = 0.1f;
	public static float FADE_OUT_SPEED_DONT_RELEASE = 0;


	private static final int MAX_NUM_CHANNELS = 8;
	private static final int NUM_NOTES = 128;

	private SoundPool soundPool;

	/**
	 * These are per-note tables indexed by note 0..127; -1 in soundIdsForNotes means no sample is
	 * there, and -1 in noteChannel means no stream is playing.
	 */
	private int[] sourceNotes;
	private int[] soundIdsForNotes;
	private float[] playbackSpeed;
	private int[] noteChannel;
	private boolean[] noteIsStopping;
	private float[] noteVolume;

	private volatile boolean running;


	public Sampler()
	{
		instance = this;

		soundPool = new SoundPool(MAX_NUM_CHANNELS, AudioManager.STREAM_MUSIC, 100);

		sourceNotes = new int[NUM_NOTES];
		soundIdsForNotes = new int[NUM_NOTES];
		playbackSpeed = new float[NUM_NOTES];
		noteChannel = new int[NUM_NOTES];
		noteIsStopping = new boolean[NUM_NOTES];
		noteVolume = new float[NUM_NOTES];
		for (int i=0; i<NUM_NOTES; i++) {
			noteChannel[i] = -1;
			soundIdsForNotes[i] = -1;
			noteVolume[i] = 1;
			noteIsStopping[i] = false;
		}
	}

	public void free()
	{
		stop();

		for (int i=0; i<NUM_NOTES; i++)
			if (soundIdsForNotes[i] != -1)
				soundPool.unload(soundIdsForNotes[i]);

		for (int i=0; i<NUM_NOTES; i++) {
			if (noteChannel[i] != -1)
				soundPool.stop(noteChannel[i]);
			noteChannel[i] = -1;
			soundIdsForNotes[i] = -1;
			noteVolume[i] = 1;
			noteIsStopping[i] = false;
		}
	}

	// For every note, pick the nearest loaded sample and the pitch shift needed to play it
	private void findSourceTracks()
	{
		int dist, found;
		for (int i=0; i<NUM_NOTES; i++) {
			found = Integer.MAX_VALUE;
			for (int j=0; j<NUM_NOTES; j++)
				if (soundIdsForNotes[j] != -1) {
					if (i>j)
						dist = i-j;
					else
						dist = j-i;
					if (dist < found) {
						found = dist;
						// Strict < keeps the lower sample on a tie, so with samples at 59 and 67,
						// note 63 takes 59.
						sourceNotes[i] = j;
					}
				}

			// The rate is 2^(semitones/12), so note 63 played from 59 runs at 2^(4/12), about
			// 1.26.
			playbackSpeed[i] = (float)(1*Math.pow(2, (i - sourceNotes[i]) / 12.0));
		}
	}

	public void addSound(Context context, int resId, int pitch)
	{
		soundIdsForNotes[pitch] = soundPool.load(context, resId, 1);

		findSourceTracks();
	}

	public void addSound(AssetFileDescriptor assetFd, int pitch)
	{
		soundIdsForNotes[pitch] = soundPool.load(assetFd, 1);

		findSourceTracks();
	}

	public void addSound(String filename, int pitch)
	{
		soundIdsForNotes[pitch] = soundPool.load(filename, 1);

		findSourceTracks();
	}

	public void play(int pitch)
	{
		play(pitch, 1);
	}

	public synchronized void play(int pitch, float volume)
	{
		// A restruck note's old stream is muted, not stopped, and its id is then overwritten.
		if (noteChannel[pitch] != -1)
			soundPool.setVolume(noteChannel[pitch], 0, 0);
		final int soundId = soundIdsForNotes[sourceNotes[pitch]];
		noteVolume[pitch] = volume;
		noteIsStopping[pitch] = false;
		noteChannel[pitch] = soundPool.play(soundId, volume, volume, 1, 0, playbackSpeed[pitch]);
	}

	public void stop(int pitch)
	{
		// With FADE_OUT_SPEED at 0, the note is not marked and keeps sounding.
		if (FADE_OUT_SPEED > 0)
			noteIsStopping[pitch] = true;
	}

	public void stop()
	{
		for (int i=0; i<NUM_NOTES; i++)
			if (noteChannel[i] != -1)
				noteIsStopping[i] = true;
	}

	public void setVolume(int pitch, float vol)
	{
		if (noteChannel[pitch] != -1) {
			soundPool.setVolume(noteChannel[pitch], vol, vol);
			noteVolume[pitch] = vol;
		}
	}

	public float getVolumeForJitter(float jitter)
	{
		// Maps the sensor's average jitter into 0.1..1; an average of 3.3 gives 0.5.
		float vol = JitterSensor.instance.averageJitter/5.5f - 0.1f;
		if (vol<0.1f)
			vol = 0.1f;
		if (vol>1)
			vol = 1; 

		return vol;
	}

	public void start()
	{
		if (!running) {
			running = true;
			new Thread(this).start();
		}
	}

	public void finish()
	{
		stop();

		running = false;
	}

	@Override
	public void run()
	{
		while (running) {
			// Locked against play, so a note struck again meanwhile keeps its new channel.
			synchronized (this) {
				for (int i=0; i<NUM_NOTES; i++)
					if (noteIsStopping[i] && noteChannel[i]!=-1) {
						if (noteVolume[i] > 0) {
							// Clamping at 0 avoids a negative volume; at 0.2 a note fades from 1
							// to 0 in five ticks, about 200 ms, and is released on the next tick.
							noteVolume[i] = noteVolume[i] < FADE_OUT_SPEED ? 0 : noteVolume[i] - FADE_OUT_SPEED;
							soundPool.setVolume(noteChannel[i], noteVolume[i], noteVolume[i]);
						}
						else {
							noteChannel[i] = -1;
							noteIsStopping[i] = false;
						}
					}
			}

			try {
				Thread.sleep(40);
			}
			catch (InterruptedException e) {}
		}
	}
}

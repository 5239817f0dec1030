/*
 * Wraps one MediaRecorder that writes AMR-NB microphone audio to the file given at construction.
 * ready() deletes the previous file and builds and prepares the recorder, and start() begins
 * capture. stop() ends capture and releases the recorder, after which getAmplitude returns 0 until
 * the next ready().
 */
package com.yw.chatutil;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * Records AMR voice into one file. Call order: ready, start, stop; getAmplitude gives 0..1 while
 * recording.
 */
public class AudioRecorder implements RecordImp {

	private MediaRecorder mRecorder;
	private File mFile;

	public AudioRecorder(File file) {
		mFile = file;
	}

	public File getFile() {
		return mFile;
	}

	@Override
	public void ready() {
		deleteOldFile();
		// Creates the parent directory before the recorder opens the path.
		mFile.getParentFile().mkdirs();
		mRecorder = new MediaRecorder();
		mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mRecorder.setOutputFile(mFile.getAbsolutePath());
		try {
			mRecorder.prepare();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void start() {
		mRecorder.start();
	}

	@Override
	public void stop() {
		if (mRecorder == null)
			return;
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			// stop() throws when nothing was recorded yet
			e.printStackTrace();
		}
		mRecorder.release();
		mRecorder = null;
	}

	@Override
	public double getAmplitude() {
		if (mRecorder == null)
			return 0;
		// getMaxAmplitude gives the peak since its last call on a 0..32767 scale; dividing maps it
		// to 0..1.
		return mRecorder.getMaxAmplitude() / 32767.0;
	}

	@Override
	public void deleteOldFile() {
		if (mFile.exists())
			mFile.delete();
	}
}

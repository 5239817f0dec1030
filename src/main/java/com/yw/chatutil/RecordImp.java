/*
 * Declares start, stop, ready, amplitude-reading and old-file-deletion operations for
 * implementers.
 */
package com.yw.chatutil;

public interface RecordImp {

	public void stop();

	public void start();

	public void ready();

	public double getAmplitude();

	public void deleteOldFile();

}

/*
 * Holds progress counts for reading an input split, guarded by the object's lock so that other
 * threads can read them.
 */
package com.daltetra.dip.input;

public class InputSplitProgressListener {
	protected long readRecords;
	protected long compressedBytes;
	protected long uncompressedBytes;
	
	synchronized public long getCompressedBytes() {
		return compressedBytes;
	}
	synchronized public long getUncompressedBytes() {
		return uncompressedBytes;
	}
	
	synchronized public long getReadRecords() {
        return this.readRecords;
    }

	/**
	 * Sets all three counts under one lock, so no getter runs partway through the update.
	 */
	synchronized public void setData(long compressedBytes, long uncompressedBytes, long readRecords) throws InterruptedException {
		this.compressedBytes = compressedBytes;
		this.uncompressedBytes = uncompressedBytes;
		this.readRecords = readRecords;
	}
}

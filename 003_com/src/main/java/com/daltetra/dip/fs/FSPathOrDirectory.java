/*
 * An FSPath that also records whether it is a directory; the public flag stays false unless the
 * four-argument constructor or a caller sets it.
 */
package com.daltetra.dip.fs;

public class FSPathOrDirectory extends FSPath {

	public FSPathOrDirectory(String path) {
		super(path);
	}

	public FSPathOrDirectory(String path, long size) {
		super(path, size);
	}

	public FSPathOrDirectory(String path, long size, long lastModified) {
        super(path, size, lastModified);
	}

	/**
	 * Only this constructor sets isDirectory; the others leave it false.
	 */
	public FSPathOrDirectory(String path, long size, long lastModified, boolean isDirectory) {
        super(path, size, lastModified);
        this.isDirectory = isDirectory;
	}

	public boolean isDirectory;
}

/*
 * Path and size of a listed file, fixed at construction, plus a mutable last-modified time that
 * stays -1 unless a constructor or the setter provides one. Paths must start with a slash, which
 * only assertions check.
 */
package com.daltetra.dip.fs;

public class FSPath {
	public FSPath(String path) {
		assert path.startsWith("/");
		this.path = path;
		this.size = 0;
	}

	public FSPath(String path, long size) {
		assert path.startsWith("/");
		this.path = path;
		this.size = size;
	}

	public FSPath(String path, long size, long lastModified) {
		assert path.startsWith("/") : "Path should start with a /: " + path;
		this.path = path;
		this.size = size;
		this.lastModified = lastModified;
	}

	public long getSize(){
		return size;
	}
	
	public String path(){
		return path;
	}
	
	public String toString(){
		return path();
	}

	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
	
	/**
	 * Sums only positive sizes, so entries of 10, -1 and 5 total 15.
	 */
	public static long totalSize(Iterable<FSPath> it) {
		long totalSize = 0;
		for (FSPath f : it) {
			if (f.getSize() > 0) {
				totalSize += f.getSize();
			}
		}
		return totalSize;
	}

	private final String path;
	private final long size;
	private long lastModified = -1;
}

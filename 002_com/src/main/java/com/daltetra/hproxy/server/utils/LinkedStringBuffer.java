/*
 * Thread-safe text buffer that keeps only the newest chunks whose total length fits within
 * capacity characters.
 */
package com.daltetra.hproxy.server.utils;

import java.util.LinkedList;

class LinkedStringBuffer {
	private final LinkedList<String> list;
	private final int capacity;
	private int size;
	
	public LinkedStringBuffer (int capacity) {
		this.capacity = capacity;
		this.list = new LinkedList<>();
	}

	public synchronized int size() {
		return this.size;
	}
	
	public synchronized void write(String data) {
		list.add(data);
		size += data.length();
		// Whole chunks are dropped, oldest first. With capacity 10, writing 6 and then 5
		// characters evicts the first chunk, and a single chunk longer than capacity evicts
		// itself.
		while (size > this.capacity) {
			String evicted = list.remove(0);
			size -= evicted.length();
		}
	}

	public synchronized String read() {
		StringBuilder sb = new StringBuilder();

		for (String s : list) {
			sb.append(s);
		}

		return sb.toString();
	}
	
	public synchronized void clear() {
		list.clear();
		size = 0;
	}
}

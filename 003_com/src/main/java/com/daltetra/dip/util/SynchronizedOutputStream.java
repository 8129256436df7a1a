/*
 * Wraps an output stream so that each write, flush and close runs under this wrapper's monitor.
 * Bytes from one call by a thread are then never interleaved with another thread's call through
 * the same wrapper.
 */
package com.daltetra.dip.util;

import java.io.IOException;
import java.io.OutputStream;

public class SynchronizedOutputStream extends OutputStream {

	private OutputStream in;
	
	public SynchronizedOutputStream(OutputStream in) {
		this.in = in;
	}
	
	@Override
	synchronized
	public void close() throws IOException {
		in.close();
	}

	@Override
	synchronized
	public void flush() throws IOException {
		in.flush();
	}

	@Override
	synchronized
	public void write(byte[] b, int off, int len) throws IOException {
		in.write(b, off, len);
	}

	@Override
	synchronized
	public void write(byte[] b) throws IOException {
		// Forwarded directly so the wrapped stream's own array handling applies.
		in.write(b);
	}

	@Override
	synchronized
	public void write(int b) throws IOException {
		in.write(b);
	}

}

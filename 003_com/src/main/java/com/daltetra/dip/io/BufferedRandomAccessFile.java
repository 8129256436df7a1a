/*
 * Reads bytes from a RandomAccessFile through a 500000-byte in-memory buffer, so many small reads
 * cost few file calls; seek moves the file pointer and empties the buffer, and readFully serves
 * each request from the buffer, refilling it from the file when needed.
 */
package com.daltetra.dip.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class BufferedRandomAccessFile {

	private RandomAccessFile raf;
	int bufPos;
	int bufEnd;

	public BufferedRandomAccessFile(RandomAccessFile raf) {
		this.raf = raf;
	}

	public void seek(long pos) throws IOException {
		raf.seek(pos);
		// Emptying the buffer is required because bytes held there belong to the old position.
		bufPos = bufEnd = 0;
		nextReadPos = pos;
	}
	
	byte[] buffer = new byte[500000];
	int buf_end = 0; 
	int buf_pos = 0;
	long nextReadPos = 0;
	
	
	public void readFully(byte [] dest) throws IOException {
		readFully(dest, 0, dest.length);
	}

	byte [] buf = new byte[1];	
	public byte read() throws IOException {
		readFully(buf);
		return buf[0];
	}
	
    public void readFully(byte[] dest, int off, int len) throws IOException {
    	int leftOver = (bufEnd - bufPos);
    	
    	if (leftOver >= len) {
    		System.arraycopy(buffer, bufPos, dest, off, len);
    		bufPos += len;
    		return;
    	}
    	
    	// A request larger than the remainder takes what is left first, e.g. 3 bytes left and len
    	// 10 copies 3, then fetches the other 7 after a refill.
    	if (leftOver > 0 && leftOver < len) {
				System.arraycopy(buffer, bufPos, dest, off, leftOver);
				bufPos += leftOver;
				assert(bufPos == bufEnd);
				off += leftOver;
				len -= leftOver;
				leftOver = 0;
    	}
			
			assert (leftOver == 0);
			assert (len > 0);
			assert (bufPos == bufEnd);
			
			// buffer is now empty, reload
			bufEnd = 0;
			bufPos = 0;
			
			int actuallyRead = raf.read(buffer);
			
			if (actuallyRead <= 0)
				throw new EOFException();
			
			bufEnd = actuallyRead;
			
			readFully(dest, off, len);
		
    }

	
}

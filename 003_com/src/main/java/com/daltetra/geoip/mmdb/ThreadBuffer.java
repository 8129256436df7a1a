/*
 * Supplies the database bytes, read into a heap array in MEMORY mode or memory-mapped read-only
 * otherwise, and gives each thread its own view of that one buffer through ThreadLocal.
 */
package com.daltetra.geoip.mmdb;

import com.maxmind.db.Reader;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

final class ThreadBuffer extends ThreadLocal<ByteBuffer> implements Closeable {

    private final ByteBuffer buffer;
    private final RandomAccessFile raf;
    private final FileChannel fc;

    ThreadBuffer(File database, Reader.FileMode mode) throws IOException {
        this.raf = new RandomAccessFile(database, "r");
        this.fc = raf.getChannel();
        if (mode == Reader.FileMode.MEMORY) {
            this.buffer = ByteBuffer.wrap(new byte[(int) fc.size()]);
            fc.read(buffer);
        } else {
            this.buffer = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
        }
    }

    /**
     * Wraps a buffer from the caller; with no file or channel held here, close does nothing.
     */
    ThreadBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
        this.raf = null;
        this.fc = null;
    }

    @Override
    protected synchronized ByteBuffer initialValue() {
        return buffer.duplicate();
    }

    @Override
    public void close() throws IOException {
        if (fc != null) {
            fc.close();
        }
        if (raf != null) {
            raf.close();
        }
    }
}

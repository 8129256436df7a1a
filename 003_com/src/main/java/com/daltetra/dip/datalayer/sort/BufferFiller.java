package com.daltetra.dip.datalayer.sort;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Reads a file at given offsets. Reads do not move a shared position, so several readers can use
 * one filler.
 */
public class BufferFiller implements AutoCloseable {
    private final FileChannel channel;

    public BufferFiller(FileChannel channel) {
        this.channel = channel;
    }

    /**
     * Reads the bytes of the file that start at position into the remaining space of buffer, until
     * it is full or the file ends.
     */
    public void fill(ByteBuffer buffer, long position) throws IOException {
        long at = position;
        while (buffer.hasRemaining()) {
            int read = channel.read(buffer, at);
            if (read <= 0) {
                return;
            }
            at += read;
        }
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}

/*
 * Appends rows to a file channel as length-prefixed records: a total-size int, one length int per
 * value, then each value's UTF-8 bytes, with null or empty values stored at zero length. Bytes are
 * staged in a 1 MiB direct buffer and pushed to the channel when it fills, on position(), and on
 * close. write returns each record's starting offset so callers can index rows for later seeks.
 */
package com.daltetra.dip.datalayer.sort;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class SimpleRowsFileWriter implements AutoCloseable {
    private final List<Column> columns;
    private final ByteBuffer lengthBuffer;
    private final ByteBuffer writeBuffer;
    private final FileChannel fc;

    private boolean closed = false;
    /**
     * Logical offset of the next record, counted from zero by the bytes given to writeBuffer;
     * unlike position(), reading it needs no flush.
     */
    private long writeStartPosition;

    public SimpleRowsFileWriter(FileChannel fc, List<Column> columns) {
        this.fc = fc;
        this.columns = columns;

        lengthBuffer = ByteBuffer.allocate(4 * (columns.size() + 1));
        writeBuffer = ByteBuffer.allocateDirect(1<<20);
    }

    /**
     * Flushes first so that the channel position includes the staged bytes.
     */
    public long position() throws IOException {
        flush();
        return fc.position();
    }

    private void flush() throws IOException {
        writeBuffer.flip();
        fc.write(writeBuffer);
        writeBuffer.clear();
    }

    /**
     * Advances the logical offset by the length of the buffer's whole backing array.
     */
    private void writeBuffer(ByteBuffer buffer) throws IOException {
        writeStartPosition += buffer.array().length;

        while (buffer.hasRemaining()) {
            // When the staging buffer is full, a flush empties it before the next slice is copied.
            if (! writeBuffer.hasRemaining())
                flush();

            int toWrite = Math.min(buffer.remaining(), writeBuffer.remaining());
            writeBuffer.put(buffer.array(), buffer.position(), toWrite);
            buffer.position(buffer.position() + toWrite);
        }
    }

    public long write (Row row) throws IOException {
        long startPosition = writeStartPosition;

        List<byte[]> values = Lists.newArrayList();

        // SortingRow values are taken in their stored order rather than looked up per column.
        if (row instanceof SortingRow) {
            for (String  value : ((SortingRow)row).getValues()) {
                if (value == null) {
                    values.add(new byte[0]);
                } else {
                    values.add(value.getBytes(StandardCharsets.UTF_8));
                }
            }
        } else {
            for (Column column : columns) {
                if (row.empty(column)) {
                    values.add(new byte[0]);
                } else {
                    values.add(row.get(column).getBytes(StandardCharsets.UTF_8));
                }
            }
        }

        // The total includes the header itself. Example: two columns holding "ab" and null give 12
        // header bytes plus 2, so 14.
        int totalSize = lengthBuffer.capacity();
        for (byte[] value : values) {
            totalSize += value.length;
        }

        lengthBuffer.clear();
        lengthBuffer.putInt(totalSize);
        for (byte[] value : values) {
            lengthBuffer.putInt(value.length);
        }
        lengthBuffer.flip();

        writeBuffer(lengthBuffer);
        for (byte[] value : values) {
            ByteBuffer wrappedValue = ByteBuffer.wrap(value);
            writeBuffer(wrappedValue);
        }

        return startPosition;
    }

    /**
     * Flushes staged bytes, forces content and metadata to storage, then closes the channel; later
     * calls do nothing.
     */
    @Override
    public void close() throws IOException {
        if (! closed) {
            flush();
            fc.force(true);
            fc.close();

            closed = true;
        }
    }
}

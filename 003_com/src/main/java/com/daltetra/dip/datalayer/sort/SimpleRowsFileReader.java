/*
 * Reads rows back from the length-prefixed records that SimpleRowsFileWriter produces, pulling
 * bytes through a direct read buffer that a BufferFiller refills from the current logical offset.
 * next decodes one record per call and returns null at end of data. position(long) seeks to a
 * record offset and reuses the buffered bytes when the target is already loaded.
 */
package com.daltetra.dip.datalayer.sort;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.RowInputStream;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class SimpleRowsFileReader implements AutoCloseable, RowInputStream {
    private final List<Column> columns;
    private final ByteBuffer lenghtBuffer;
    private final ByteBuffer readBuffer;
    private final BufferFiller bufferFiller;
    private final RowFactory rf;

    /**
     * Logical byte offset of the next byte to hand out; the cursor of readBuffer stays in step
     * with it.
     */
    private long position;

    /**
     * These three count every seek, the seeks served from the buffer, and the refills.
     */
    protected long positionCount = 0;
    protected long repositionCount = 0;
    protected long fillCount = 0;

    private boolean closed = false;

    public SimpleRowsFileReader(BufferFiller bufferFiller, List<Column> spilledColumns, ColumnFactory cf, RowFactory rf, Sorter.MergeSortParams msp) {
        this.bufferFiller = bufferFiller;
        this.rf = rf;

        this.columns = Lists.newArrayList();
        for (Column column : spilledColumns) {
            columns.add(cf.column(column.getName()));
        }

        lenghtBuffer = ByteBuffer.allocate(4 * (columns.size() + 1));
        readBuffer = ByteBuffer.allocateDirect(msp.chunkReadBufferSize);
        // Putting the cursor at the limit marks the buffer empty, so the first read triggers a
        // fill at offset 0.
        readBuffer.position(readBuffer.limit());
        position = 0;
    }

    public long position() throws IOException {
        return position;
    }

    public void position(long at) throws IOException {
        ++positionCount;

        // The buffered window runs from position minus the bytes already consumed up to position
        // plus the bytes remaining. Example: position 100, cursor 40 and 60 remaining give offsets
        // 60 to 159; seeking to 150 moves the cursor to 90 without a refill.
        if (position - readBuffer.position() <= at && position + readBuffer.remaining() > at) {
            readBuffer.position(readBuffer.position() + (int)(at - position));
            ++repositionCount;
        } else {
            // Outside the window, emptying the buffer makes the next readToBuffer fill from the
            // new offset.
            readBuffer.position(readBuffer.limit());
        }
        position = at;
    }

    /**
     * Fills the heap target from readBuffer and refills readBuffer from the current offset
     * whenever it runs dry. If a fill yields no bytes, the target is left only partly filled, and
     * callers read that as end of data.
     */
    private void readToBuffer(ByteBuffer buffer) throws IOException {
        buffer.clear();

        while (buffer.hasRemaining()) {

            if (!readBuffer.hasRemaining()) {
                // The clear puts the buffer at index 0 with its full capacity for the fill. The
                // flip makes the filled bytes readable.
                readBuffer.clear();
                bufferFiller.fill(readBuffer, position);
                ++fillCount;
                readBuffer.flip();

                if (! readBuffer.hasRemaining())
                    return;
            }

            int toRead = Math.min(readBuffer.remaining(), buffer.remaining());
            readBuffer.get(buffer.array(), buffer.position(), toRead);

            buffer.position(buffer.position() + toRead);

            position += toRead;
        }
    }

    /**
     * Reads the header, sizes one heap buffer per column from its length int, then fills those
     * buffers in column order.
     */
    @Override
    public Row next() throws IOException {
        readToBuffer(lenghtBuffer);
        lenghtBuffer.flip();

        // An empty header means the filler had no more bytes, so there is no next row.
        if (! lenghtBuffer.hasRemaining())
            return null;

        // The leading int is the record's total size, which this reader does not need.
        lenghtBuffer.getInt(); // skip
        List<ByteBuffer> values = Lists.newArrayList();
        for (int i = 0; i < columns.size(); ++i) {
            values.add(ByteBuffer.allocate(lenghtBuffer.getInt()));
        }

        lenghtBuffer.flip();

        for (ByteBuffer value : values) {
            readToBuffer(value);
        }

        Row row = rf.row();
        for (int i = 0; i < columns.size(); ++i) {
            ByteBuffer value = values.get(i);
            if (value.capacity() == 0) {
                // we didn't come up with a better way to represent null
                // empty string would not be null
                row.put(columns.get(i), null);
            } else {
                // Decoded as UTF-8, the same encoding the writer uses.
                row.put(columns.get(i), new String(value.array(), StandardCharsets.UTF_8));
            }
        }

        return row;
    }

    /**
     * Only sets the closed flag; the buffer filler is left untouched.
     */
    @Override
    public void close() throws Exception {
        if (! closed) {
            closed = true;
        }
    }
}

/*
 * Writes the sample format that SampleReader reads: the magic and version byte go to the raw
 * stream, and everything after goes through a binary encoder that gzips it when compression is
 * requested. Two producers share the encoder. writeMemTable writes the column header and then each
 * row of an in-memory table, while writeFromProcessor writes the header from a schema and returns
 * a sink that encodes rows as they are emitted. Each row is stored as a length per column followed
 * by all cell texts joined into one string. Only one header should be written per file, and close
 * finishes the encoder.
 */
package com.daltetra.dip.shaker.sampleio;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.SinkProcessorOutput;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.io.BinaryStreamEncoder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class SampleWriter implements AutoCloseable {
    
    private BinaryStreamEncoder binaryEncoder;
	/** For each column idx in order, return the column idx in the memTable */
    private int [] colIdx;

	public SampleWriter(File outputFile, boolean compressed) throws IOException {
		OutputStream rawOutputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
		rawOutputStream.write((int) 'D');
		rawOutputStream.write((int) 'S');
		rawOutputStream.write((int) 'S');
		
		if (compressed) {
			// The version byte stays outside the gzip wrapper, so the reader can choose plain or
			// gzip decoding from it.
			rawOutputStream.write((int) '2');
			binaryEncoder = new BinaryStreamEncoder(new GZIPOutputStream(rawOutputStream));
		} else {
			rawOutputStream.write((int) '1');
			binaryEncoder = new BinaryStreamEncoder(rawOutputStream);
		}
	}

	public SampleWriter(File outputFile) throws IOException {
		this(outputFile, false);
	}
	
	public void writeMemTable(MemTable memTable) throws IOException {
		writeHeader(memTable);
		for (int i = 0; i < memTable.rows.size(); ++i) {
			writeRow(memTable.rows.get(i));
		}
	}
	
	@Override
	public void close() throws IOException {
		binaryEncoder.close();
	}

	private void writeHeader(MemTable memTable) throws IOException {
		binaryEncoder.writeVInt(memTable.columnsList.size());
        // colIdx is filled here and read by writeRow, so writeRow depends on this header having
        // been written first.
        colIdx = new int[memTable.columnsList.size()];
		for (int i = 0; i < memTable.columnsList.size(); ++i) {
            colIdx[i] = memTable.columnsList.get(i).index;
			binaryEncoder.writeUTF8LenAndString(memTable.columnsList.get(i).getName());
		}
	}

	public ProcessorOutput writeFromProcessor(Schema schema, ColumnFactory cf) throws IOException {
		final List<SchemaColumn> cols = schema.getColumns();
        binaryEncoder.writeVInt(cols.size());
        final List<Column> columns = new ArrayList<>();
        for (SchemaColumn sc : cols) {
        	binaryEncoder.writeUTF8LenAndString(sc.getName());
        	columns.add(cf.column(sc.getName()));
        }
		// Rows emitted to this sink are encoded in the schema's column order. Null and empty
		// values both get length 0, so both read back as empty.
		return new SinkProcessorOutput() {
			private StringBuilder sb = new StringBuilder();
			
			@Override
			public void emitRow(Row row) throws Exception {
				// The builder is reused across rows and must be cleared here, or the previous
				// row's text would be prepended to this one.
				sb.setLength(0);
				for (Column col : columns) {
					String val = row.get(col);
					if (val == null || val.isEmpty()) {
				        binaryEncoder.writeVInt(0L);
					} else {
                        binaryEncoder.writeVInt(val.length());
						sb.append(val);
					}
				}
                binaryEncoder.writeUTF8LenAndString(sb.toString());
			}
			
			@Override
			public void lastRowEmitted() throws Exception {
				// This only flushes; the encoder stays open until close.
				binaryEncoder.flush();
			}
		};
	}
	
    private void writeRow(MemRow memRow) throws IOException {
        // Example: colIdx [2, 0] with cellLengths [3, 1, 4] gives usedLength 4 + 3 = 7, a buffer
        // holding cell 2 then cell 0, and lengths 4 then 3 written.
        int usedLength = 0;
	    for (int idx : colIdx) {
	        // A row may hold fewer cells than the table has columns; missing cells are written as empty
	        if (memRow.cellLengths.length > idx) {
	            usedLength += memRow.cellLengths[idx];
	        }
	    }
        char[] reorderedBuf = new char[usedLength];
        
        int newOff = 0;
        for (int idx : colIdx) {
            if (memRow.cellLengths.length > idx) {
                final int length = memRow.cellLengths[idx];
                int oldOffset = memRow.cellOffsets[idx];
                System.arraycopy(memRow.buffer, oldOffset, reorderedBuf, newOff, length);
                newOff += length;
                // Each length is written as its cell is copied, so the lengths come out in header
                // order and before the joined text.
                binaryEncoder.writeVInt(memRow.cellLengths[idx]);
            } else {
                binaryEncoder.writeVInt(0L);
            }
        }
        binaryEncoder.writeUTF8LenAndString(reorderedBuf);
    }
    
}

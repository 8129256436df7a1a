/*
 * Opens a sample file, checks its three-byte magic and version byte, and wraps the rest of the
 * stream in a decoder that unzips it for version '2'. readAsMemtable then decodes the column
 * header and pulls rows one at a time through readRows until the stream ends or the maxRows limit
 * is reached. For each row, readRows checks the source dataset set by a constructor and, if that
 * dataset is partitioned, tags the row with its partitioning schema. Reads depend on the
 * constructor having succeeded, and close releases the decoder.
 */
package com.daltetra.dip.shaker.sampleio;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.io.BinaryStreamDecoder;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Reads sample files in the DSS sample format, as written by {@link SampleWriter}:
 * the "DSS" magic, a version byte ('1' plain, '2' gzipped), then the binary-encoded table.
 */
public class SampleReader implements AutoCloseable {
    
    private final BinaryStreamDecoder decoder;
    private Dataset sourceDataset;
    private StreamingEndpoint sourceStreamingEndpoint;
    /** Most rows read by readAsMemtable; negative for all */
    private long maxRows = -1;
	
    public SampleReader(File inputFile, Dataset sourceDataset) throws IOException {
        this(inputFile);
        this.sourceDataset = sourceDataset;
    }
    
    public SampleReader(File inputFile, Dataset sourceDataset, long maxRows) throws IOException {
        this(inputFile, sourceDataset);
        this.maxRows = maxRows;
    }

    public SampleReader(File inputFile, StreamingEndpoint sourceStreamingEndpoint) throws IOException {
    	this(inputFile);
        this.sourceStreamingEndpoint = sourceStreamingEndpoint;
    }

	public SampleReader(File inputFile) throws IOException {
		InputStream rawInputStream = new BufferedInputStream(new FileInputStream(inputFile));
		// read() returns -1 at end of stream, so a file shorter than the magic fails this check
		// and is closed with "Bad magic".
		if (rawInputStream.read() == 'D' && rawInputStream.read() == 'S' && rawInputStream.read() == 'S') {
			byte version = (byte) rawInputStream.read();
			if (version == '1') {
				decoder = new BinaryStreamDecoder(rawInputStream);
			} else if (version == '2') {
				try {
					// GZIPInputStream reads the gzip header at once; if that fails, the buffered
					// file stream is closed before the exception is rethrown.
					decoder = new BinaryStreamDecoder(new GZIPInputStream(rawInputStream));
				} catch (IOException e) {
					rawInputStream.close();
					throw e;
				}
			} else {
				rawInputStream.close();
				throw new IOException("Unsupported version");
			}
		} else {
			rawInputStream.close();
			throw new IOException("Bad magic");
		}
	}
	
    public MemTable readAsMemtable() throws IOException {
        MemTable ret = new MemTable();

		// Header layout: the column count, then for each column a length followed by the name,
		// which readUTF8 decodes from that many units.
		int nbColumns = (int) decoder.readVIntSlow();
        for (int i = 0; i < nbColumns; ++i) {
        	int colNameLengthBytes = (int) decoder.readVIntSlow();
            String colName = decoder.readUTF8(colNameLengthBytes);
            ret.column(colName);
        }

        boolean endOfFileReached = false;
        // Each pass reads one row. With maxRows 0 no row is read, with maxRows 2 at most two rows
        // are read, and a negative value keeps going until readRows reports end of file.
        for (long nbRows = 0; !endOfFileReached && (maxRows < 0 || nbRows < maxRows); nbRows++) {
            endOfFileReached = readRows(ret, nbColumns);
        }

        return ret;
    }

	/**
	 * Reads one row: a length for each cell, then the whole row text as one string, which
	 * MemTable.row splits by those lengths. An EOFException anywhere, even after some cell lengths
	 * were read, drops the partial row and returns true so the caller stops.
	 */
	private boolean readRows(MemTable ret, int nbColumns) throws IOException {
		int [] cellLengths = new int [nbColumns];
		try {
			for (int col = 0; col < nbColumns; ++col) {
				cellLengths[col] = (int) decoder.readVIntSlow();
			}
			int bufLenBytes = (int) decoder.readVIntSlow();
			String rowBuf = decoder.readUTF8(bufLenBytes);
			Row row = ret.row(cellLengths, rowBuf.toCharArray());

            if (sourceDataset != null && sourceDataset.getPartitioningSchema().isPartitioned()) {
                row.getRowContext().sourcePartitioningScheme = sourceDataset.getPartitioningSchema();
            }

			ret.appendRow(row);
		} catch(EOFException eof) {
			return true;
		}
		return false;
	}

	@Override
	public void close() throws IOException {
		decoder.close();
	}
    
}

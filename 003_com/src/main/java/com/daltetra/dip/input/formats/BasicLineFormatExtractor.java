/*
 * Turns every text line of every stream in a split into a row with a single column named "line",
 * decoding bytes with the charset given at construction.
 */
package com.daltetra.dip.input.formats;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.input.stream.StreamsInputSplit;
import com.google.common.io.CountingInputStream;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class BasicLineFormatExtractor implements BasicFormatExtractor {
    private String charset;
    
    public BasicLineFormatExtractor(String charset) {
        this.charset = charset;
    }

    @Override
    public boolean run(StreamsInputSplit in, ProcessorOutput out, ProcessorOutput err, ColumnFactory cf, RowFactory rf, ExtractionLimit limit) throws Exception {
        Column lineC = cf.column("line");
        // Streams are pulled until nextStream returns null; the split leaves closing to the
        // caller, so each decompressed stream is closed by the try block below.
        for (EnrichedInputStream eis = in.nextStream(); eis != null; eis = in.nextStream()) {
        	InputStream curStream = eis.decompressedStream();
            
            try (CountingInputStream cis = new CountingInputStream(curStream);
            		BufferedReader br = new BufferedReader(new InputStreamReader(cis, charset))) {
                // readLine drops line terminators, so a row holds the text alone; an empty stream
                // emits no row.
                for (String line = br.readLine(); line != null; line = br.readLine()) {
                    Row row = rf.row();
                    row.put(lineC, line);
                    out.emitRow(row);
                }
            }
        }
        // Reached only after every stream is read, so a normal return always reports completion.
        return true;
    }
}

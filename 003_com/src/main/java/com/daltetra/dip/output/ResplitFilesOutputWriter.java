/*
 * Spreads one stream of rows over several files, sending each row to the next file in turn. The
 * constructor builds one formatter per path; init must run before emitRow, since it creates each
 * file and picks its compression from the path. Headers go to every file on the first row, and
 * lastRowEmitted writes the footers and closes every file. writtenBytes counts the bytes that
 * reach the files, after any compression.
 */
package com.daltetra.dip.output;

import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.formats.FormatFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.org.apache.commons.io.output.CountingOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import net.jpountz.lz4.LZ4BlockOutputStream;

public class ResplitFilesOutputWriter extends OutputWriter {
    /**
     * Per-file state; countingStream sits directly on the file stream, beneath any compressor, so
     * it counts compressed bytes.
     */
    static class Split {
        CountingOutputStream countingStream;
        OutputStream finalOutputStream;
        FileOutputStream fos;
        String path;
        OutputFormatter formatter;
    }
    private List<Split> splits = new ArrayList<Split>();
    private boolean headerEmitted;
    private ColumnFactory cf;

    public ResplitFilesOutputWriter(AuthCtx authCtx, String projectKey, List<String> paths, String formatType,
            FormatParams formatParams, Schema schema, WarningsContext warningsContext) {
        for (String path : paths) {
            Split split = new Split();
            split.path = path;
            split.formatter = FormatFactory.buildFormatter(authCtx, projectKey, formatType, formatParams);
            if (schema != null) split.formatter.setOutputSchema(schema);
            if (warningsContext != null) split.formatter.setWarningsContext(warningsContext);
            splits.add(split);
        }
    }

    @Override
    public void init(ColumnFactory cf) throws IOException {
        this.cf = cf;

        for (Split split: splits) {
            DKUFileUtils.mkdirsParent(new File(split.path));
            split.fos = new FileOutputStream(new File(split.path));
            // contains matches anywhere in the path, and ".gz" is tested before ".lz4", so a path
            // holding both is gzipped.
            if(split.path.contains(".gz")) {
                split.countingStream = new CountingOutputStream(split.fos);
                split.finalOutputStream =  new GZIPOutputStream(split.countingStream);
            } else if(split.path.contains(".lz4")) {
                split.countingStream = new CountingOutputStream(split.fos);
                split.finalOutputStream =  new LZ4BlockOutputStream(split.countingStream);
            } else {
                split.finalOutputStream = split.countingStream = new CountingOutputStream(split.fos);
            }
        }
    }

    int rows = 0;
    @Override
    public void emitRow(Row row) throws Exception {
        // Headers wait for the first row, so a run with no rows writes no header, though
        // lastRowEmitted still writes footers.
        if (!headerEmitted) {
            for (Split split : splits) {
                split.formatter.header(cf, split.finalOutputStream);
            }
            headerEmitted = true;
        }
        // Round robin over the splits: with 3 paths, rows 0, 1, 2, 3 go to splits 0, 1, 2, 0.
        int split = rows++ % splits.size();
        splits.get(split).formatter.format(row, cf, splits.get(split).finalOutputStream);
    }

    @Override
    public void lastRowEmitted() throws Exception {
        // Every split is closed even when an earlier one fails; the first exception is thrown with
        // later ones attached as suppressed.
        Exception first = null;
        for (Split split: splits) {
            try {
                try {
                    split.formatter.footer(cf, split.finalOutputStream);
                    // Closing the compressing stream writes its trailer before the file stream is
                    // closed in the finally block.
                    split.finalOutputStream.close();
                } finally {
                    split.fos.close();
                }
            } catch (Exception e) {
                if (first == null) first = e; else first.addSuppressed(e);
            }
        }
        if (first != null) throw first;
    }

    @Override
    public void cancel() throws Exception {
        // Unlike lastRowEmitted, an exception here propagates at once and ends the loop.
        for (Split split: splits) {
            split.formatter.cancel(split.finalOutputStream);
            split.finalOutputStream.close();
            split.fos.close();
        }
    }

    @Override
    public long writtenBytes() throws IOException {
        // The sum of the counts from all the files.
        long r = 0;
        for (Split split: splits) {
            r += split.countingStream.getByteCount();
        }
        return r;
    }
}

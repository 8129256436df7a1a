/*
 * Writes streamed rows for one source and split into a single unpartitioned SQL table output. The
 * first append opens one partition named "NP" and caches it. Closing signals that the last row was
 * emitted and cancelling aborts the partition; both clear the cache, so a later append starts a
 * new one. Unlike the file-system variant, the constructor runs no failure recovery, and no
 * temporary-file handling is overridden.
 */
package com.daltetra.dip.datasets.streamwrite;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.security.AuthCtx;

import org.apache.log4j.Logger;

public class UnpartitionedSQLBasedStreamWriter extends SQLBasedStreamWriter {

    // One only partition / file
    private SQLBasedOpenOutputPartition openPartition = null;

    public UnpartitionedSQLBasedStreamWriter(AuthCtx authCtx, AbstractSQLTableDatasetHandler outputDH, String sourceId, int splitId) throws Exception {
        super(authCtx, outputDH, sourceId, splitId);
    }

    /**
     * Returns the cached partition, or opens and caches one on first use.
     */
    private SQLBasedOpenOutputPartition getOrOpenPartition() throws Exception {
        SQLBasedOpenOutputPartition oop = openPartition;
        if (oop != null) {
            return oop;
        }
        oop = new SQLBasedOpenOutputPartition();
        oop.setupNewOpenOutputPartition("NP");
        openPartition = oop;
        return oop;
    }

    @Override
    public void append(Row row) throws Exception {
        SQLBasedOpenOutputPartition oop = getOrOpenPartition();
        oop.writer.emitRow(row);
    }

    @Override
    protected void closeOpenPartitions() throws Exception {
        if (openPartition != null) {
            openPartition.lastRowEmitted();
            openPartition = null;
        }
    }

    @Override
    protected void cancelOpenPartitions() throws Exception {
        if (openPartition != null) {
            openPartition.cancel();
            openPartition = null;
        }
    }

    private static Logger logger = Logger.getLogger("dip.stream.unpartitioned.sql.writer");

}

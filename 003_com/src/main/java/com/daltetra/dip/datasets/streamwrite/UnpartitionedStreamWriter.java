/*
 * Sends every appended row to one output partition labelled "NP", which is opened lazily on the
 * first append. The same partition is then reused until the base class asks to close or cancel
 * open partitions. Both paths drop the reference afterwards, so a later append opens a fresh
 * partition.
 */
package com.daltetra.dip.datasets.streamwrite;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.security.AuthCtx;

import org.apache.log4j.Logger;

/** Writes in a single go*/
public class UnpartitionedStreamWriter extends StreamWriter {

	public UnpartitionedStreamWriter(AuthCtx authCtx,
			DatasetHandler outputDH, String sourceId, int splitId) throws Exception {
		super(authCtx, outputDH, sourceId, splitId);
	}
	
    private OpenOutputPartition openPartition = null;

    /**
     * The null check on the cached field means setup runs at most once per open cycle.
     */
    private OpenOutputPartition getOrOpenPartition() throws Exception {
        OpenOutputPartition oop = openPartition;
        if (oop != null) return oop;

        oop = new OpenOutputPartition();
        oop.setupNewOpenOutputPartition("NP");
        this.openPartition = oop;
        return oop;
    }

    @Override
	public void append(Row row) throws Exception {
    	OpenOutputPartition oop = getOrOpenPartition();
        oop.writer.emitRow(row);		
	}

    @Override
	protected void closeOpenPartitions() throws Exception {
        // When no row was ever appended, no partition exists and closing does nothing.
        if (this.openPartition != null) {
            this.openPartition.lastRowEmitted();
            this.openPartition = null;
        }		
	}

    @Override
    protected void cancelOpenPartitions() throws Exception {
        // Cancelling discards the partition instead of finishing it with lastRowEmitted.
        if (this.openPartition != null) {
            this.openPartition.cancel();
            this.openPartition = null;
        }
    }

    private static Logger logger = Logger.getLogger("dip.stream.unpartitioned.writer");
}

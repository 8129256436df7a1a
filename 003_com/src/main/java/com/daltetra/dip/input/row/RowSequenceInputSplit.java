/*
 * Chains several row splits into one: push runs each child split in list order against the same
 * output and sums the row counts they return. With a positive maxRecords, one limit object is
 * handed to every child and rewritten after each to the rows still allowed.
 */
package com.daltetra.dip.input.row;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.input.InputSplitProgressListener;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.warnings.WarningsContext;

import java.util.List;

import org.jspecify.annotations.Nullable;

public class RowSequenceInputSplit extends RowsInputSplit {

    List<? extends RowsInputSplit> splits;

    public RowSequenceInputSplit(List<? extends RowsInputSplit> splits) {
        super();
        this.splits = splits;
    }

    @Override
    public long push(ProcessorOutput out, ColumnFactory cf, RowFactory rf, @Nullable ExtractionLimit limit, InputSplitProgressListener listener, WarningsContext warningsContext) throws Exception {
        long totalRowsPushed = 0;
        // A null limit gives -1 here; any value of zero or less skips the bookkeeping below, and
        // each child receives the limit unchanged.
        long initialRowsToPush = (limit == null) ? -1 : limit.maxRecords;
        for (RowsInputSplit split : splits) {
        	logger.info("Starting to push split " + split + " with limit= " + ((limit == null) ? -1 : limit.maxRecords));
            totalRowsPushed += split.push(out, cf, rf, limit, listener, warningsContext);

            if (initialRowsToPush > 0) {
            	assert(limit != null);
                // Example: maxRecords 100 and the first split pushes 60, so the limit becomes 40
                // for the next split; if that one pushes 40, the remainder is 0 and push returns
                // 100 without running later splits.
                limit.maxRecords = initialRowsToPush - totalRowsPushed;
                
                if (limit.maxRecords > 0) {
                	logger.info("After split " + split + ", still have " + limit.maxRecords + " to push");
                } else if (limit.maxRecords == 0) {
                	logger.info("Limit done");
                	return totalRowsPushed;
                } else {
                	// Thrown when the children together report more rows than the initial limit
                	// allowed.
                	throw new Error("Unreachable initialRows=" + initialRowsToPush +" pushed=" + totalRowsPushed + " max=" + limit.maxRecords);
                }
            }
        }

        return totalRowsPushed;
    }

    @Override
    public String getDesc() {
        return "Multi Split";
    }

    protected static DKULogger logger = DKULogger.getLogger("dku.input.rows");
}

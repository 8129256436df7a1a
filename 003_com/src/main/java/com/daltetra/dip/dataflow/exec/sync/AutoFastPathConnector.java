/*
 * Contract for a fast-path copy between two datasets: initForAutoFastPath receives the auth
 * context, warnings, input dataset and partition, output dataset and write mode, and run then
 * performs the transfer.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.warnings.WarningsContext;

public interface AutoFastPathConnector {
    void initForAutoFastPath(AuthCtx authCtx, WarningsContext warnContext, Dataset inputDS, Partition inputPartition,
            Dataset outputDS, Output.WriteMode writeMode) throws Exception;
    
    void run() throws Exception;
}

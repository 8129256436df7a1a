/*
 * Loads a small dataset fully into an in-memory table. The dataset definition is fetched inside a
 * read transaction. Rows are then pushed in order from the start of the dataset into a new
 * MemTable, with an optional cap on the row count.
 */
package com.daltetra.dip.datasets.dynamic;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datasets.DatasetSelectionToMemTable;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.datasets.SingleThreadPusherToMemTable;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.PerfUtils;

/**
 * Use at your own risk!
 */
public class SmallDatasetEasyLoadHelper {
    /**
     * A maxRecords of zero or less means no cap, and the selection limit becomes -1. On success
     * the returned table holds at most maxRecords rows, and no truncated table is ever returned.
     */
    public static MemTable load_AutoTXN(AuthCtx authCtx, AnyLoc loc, int maxRecords) throws Exception {
        PerfUtils.markSlowCode();
        TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
        DatasetsDAO datasetsDAO = SpringUtils.getBean(DatasetsDAO.class);
        SerializedDataset sd;
        // The transaction covers only the definition lookup. It is closed by try-with-resources
        // before any rows are pushed.
        try(Transaction t = transactionService.retrieveOrBeginRead()) {
            sd = datasetsDAO.getMandatory(loc);
        }
        Dataset dataset = Dataset.fromSerialized(sd);
        MemTable mt = new MemTable();
        SingleThreadPusherToMemTable stmt = new SingleThreadPusherToMemTable(authCtx, dataset, mt, true);
        DatasetSelectionToMemTable dsmt = new DatasetSelectionToMemTable();
        // Sequential reading from the head means the cap applies to the first rows of the dataset,
        // not to a random sample.
        dsmt.samplingMethod = SamplingParam.SamplingMethod.HEAD_SEQUENTIAL;
        // Read one extra row so that exceeding the limit can be detected
        dsmt.maxRecords = maxRecords > 0 ? maxRecords + 1 : -1;
        stmt.setDatasetSelection(dsmt);
        stmt.push();
        // With maxRecords = 10000 the push reads up to 10001 rows. If 10001 rows are processed,
        // this check fails and an exception is thrown. If exactly 10000 rows are processed, the
        // table is returned.
        if (maxRecords > 0 && stmt.getProcessedRowCount() > maxRecords) {
            throw new IllegalArgumentException("The number of rows in the parameters dataset exceeds the limit of " + maxRecords);
        }
        return mt;
    }
}

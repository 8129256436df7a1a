/*
 * Runs a dataset consistency check in two phases and returns one summarized result. Inside a read
 * transaction it resolves the flow dataset to its dataset, builds the checker that the dataset's
 * handler metadata provides, runs that checker's cheap check and then a Hive CSV format check on
 * the same result. After the transaction closes, it runs the schema-to-data check, which may read
 * actual data. The result object is shared by every check, each one adding its findings.
 */
package com.daltetra.dip.datasets.consistency;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

public class ConsistencyCheckRunner {

    /**
     * Runs consistency checks from a flow dataset
     */
    public static DatasetConsistencyChecker.DatasetConsistencyCheckResult checkWithFlow_NT(final AuthCtx authCtx, FlowDataset fds, DatasetConsistencyChecker.DatasetConsistencyCheckRequest request) throws Exception {
        DatasetsDAO datasetsDAO = SpringUtils.getBean(DatasetsDAO.class);
        TransactionService ts = SpringUtils.getBean(TransactionService.class);

        // Step 1 : Check the easy / structural stuff with the actual dataset handler
        DatasetConsistencyChecker.DatasetConsistencyCheckResult result = new DatasetConsistencyChecker.DatasetConsistencyCheckResult();

        DatasetConsistencyChecker checker = null;
        Dataset dataset;
        // The dataset lookup, the handler metadata and both cheap checks run under this one read
        // transaction; the dataset is kept so the schema check below can use it after the
        // transaction closes.
        try (Transaction t = ts.beginRead()) {
            dataset = fds.getMandatory(datasetsDAO);
            DatasetHandler.DatasetMeta<?,?> meta = DatasetHandlerFactory.getMeta(dataset);
            checker = meta.buildConsistencyChecker(dataset);
            checker.cheapCheck(request, result);

            new HiveCSVFormatChecker(null, fds).cheapCheck(result);
        }

        // Step 2 : Check the schema of the data
        new SchemaToDataConsistencyChecker(authCtx, dataset).expensiveCheck(request, result);

        // Summarizing comes last, once every check has added its fatal errors or warnings to the
        // result.
        result.summarize();
        return result;
    }
}

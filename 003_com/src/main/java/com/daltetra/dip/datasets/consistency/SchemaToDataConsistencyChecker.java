/*
 * Compares a dataset's declared schema with its actual data and records any mismatch on the shared
 * check result. The cheap phase adds nothing, so all the work is in expensiveCheck, and only when
 * the request sets consistencyWithData. It builds a test handler for the dataset, runs its schema
 * consistency test and maps the reported warning level to a fatal entry or a warning entry. The
 * constructor autowires the transaction service, so instances need the Spring context at hand.
 */
package com.daltetra.dip.datasets.consistency;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implements a generic checker of schema consistency with the actual data
 */
public class SchemaToDataConsistencyChecker implements DatasetConsistencyChecker {

    @Autowired
    private TransactionService transactionService;

    protected final Dataset dataset;
    protected final SerializedDataset sds;
    protected final AuthCtx authCtx;

    public SchemaToDataConsistencyChecker(AuthCtx authCtx, Dataset dataset) {
        // Autowiring runs first so that transactionService is set before expensiveCheck uses it.
        SpringUtils.getInstance().autowire(this);
        this.authCtx = authCtx;
        this.dataset = dataset;
        this.sds = dataset.serialize();
    }

    @Override
    public void cheapCheck(DatasetConsistencyCheckRequest request, DatasetConsistencyCheckResult result) {
    }

    @Override
    public void expensiveCheck(DatasetConsistencyCheckRequest request, DatasetConsistencyCheckResult result) throws Exception {
        DatasetTestHandler handler = null;
        logger.info("Check with " + JSON.log(request));
        if (!request.consistencyWithData) {
            return;
        }

        // The read transaction covers only building the test handler; the schema test itself runs
        // after it has closed.
        try (Transaction t = transactionService.beginRead()) {
            handler = DatasetHandlerFactory.buildTestHandlerAs(authCtx, dataset, DatasetTestHandler.class);
        }

        DatasetTestHandler.SchemaConsistencyResult res;
        try {
            res = handler.testSchemaConsistency();
        } finally {
            handler.close();
        }
        logger.infoV("Consistency check on %s : %s", dataset.getFullName(), JSON.log(res));
        // An empty result adds nothing to the check result; a non-empty result with no inner
        // result is an error.
        if (!res.empty) {
            if (res.result == null) {
                throw ErrorContext.iae("Schema-to-data consistency checked did not return anything");
            } else if (res.result.warningLevel != null) {
                // FATAL goes to withFatal, while INFO and WARN both go to withWarning, all under
                // the same code; a null level adds nothing. The reasons are joined by newlines, so
                // ["a", "b"] becomes "a\nb".
                switch (res.result.warningLevel) {
                case FATAL:
                    result.withFatal(DatasetCodes.ERR_DATASET_SCHEMA_TO_DATA_MISMATCH, StringUtils.join(res.result.textReasons, "\n"));
                    break;
                case INFO:
                case WARN:
                    result.withWarning(DatasetCodes.ERR_DATASET_SCHEMA_TO_DATA_MISMATCH, StringUtils.join(res.result.textReasons, "\n"));
                    break;
                }
            }
        }
    }


    private static DKULogger logger = DKULogger.getLogger("dku.datasets.consistency");
}

/*
 * Builds the schema a model should read when scoring prepared data. The current preparation output
 * is first checked against the training setup, then each of its columns is replaced by the
 * training column of the same name where one exists. A second helper infers a preparation script's
 * output schema through the analysis data service.
 */
package com.daltetra.dip.analysis.ml;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.coreservices.AnalysisDataService;
import com.daltetra.dip.analysis.ml.prediction.MLSchemaComparator;
import com.daltetra.dip.analysis.model.core.ResolvedPreprocessingParams;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.warnings.WarningsContext;

import java.util.List;

public class ScoringSchemaUtils {
    public static Schema getSchemaToUseForPreparedScoringInput(
            ResolvedPreprocessingParams trainParams, Schema schemaUsedForTrain, Schema currentPreparationOutput,
            boolean skipInputChecks, boolean mustContainTarget, JobActivity activity /* can be null */) {
        // Fatal findings abort with the first fatal message. With an activity present,
        // WARNING-level findings become input-data warnings and other severities are dropped; with
        // no activity, no warning is reported.
        if (!skipInputChecks) {
            List<InfoMessage> checkRet = MLSchemaComparator.checkForScore(trainParams, currentPreparationOutput, schemaUsedForTrain, mustContainTarget);
            if (InfoMessage.anyFatal(checkRet)) {
                throw ErrorContext.iae("Cannot apply the model with the output of preparation on this input (" + InfoMessage.firstFatal(checkRet).message + ")");
            } else if (activity != null) {
                for (InfoMessage infoMessage : checkRet) {
                    if (infoMessage.severity == InfoMessage.Severity.WARNING) {
                        activity.warnContext.addWarning(WarningsContext.WarningType.INPUT_DATA_BAD_DATA, infoMessage.toString(), logger);
                    }
                }
            }
        } else {
            logger.info("Skipping the checks for the output schema of the recipe.");
        }

        // Just override schema types with schema types used for train
        Schema outputSchema = new Schema();
        // Column order and membership follow the preparation output, so columns found only in
        // training are not added, and a null preparation output gives an empty schema. Example:
        // preparation [a:string, b:int] against training [a:double] gives [a as the training
        // column (double), b:int].
        if (currentPreparationOutput != null) {
            for (SchemaColumn preparedColInScor : currentPreparationOutput.columns) { // For each column in the preparation output
                // schemaUsedForTrain must be non-null whenever the preparation output has columns.
                SchemaColumn preparedColInTrain = schemaUsedForTrain.getColumn(preparedColInScor.getName()); // Try to find the same column in the training input schema ...
                if (preparedColInTrain != null) { // ... if found, add the training schema column, otherwise just add the original preparation output schema column
                    outputSchema.columns.add(preparedColInTrain);
                } else {
                    outputSchema.columns.add(preparedColInScor);
                }
            }
        }

        return outputSchema;
    }

    public static Schema getSchemaToUseForPreparedScoringInput(
            ResolvedPreprocessingParams trainParams, Schema schemaUsedForTrain, Schema currentPreparationOutput) {
        // Runs with checks on, the target not required, and no activity to receive warnings.
        return getSchemaToUseForPreparedScoringInput(trainParams, schemaUsedForTrain, currentPreparationOutput, false, false, null);
    }

    public static Schema getInferredPreparationOutputSchema_NT(String contextProjectKey, Dataset inputDataset, SerializedShakerScript script, String outputDatasetType, AuthCtx user) throws Exception {
	    TransactionContext.assertNoAttachedTransaction();
        // Requires no attached transaction; the last argument tells the service whether this runs
        // in a JEK process.
        return SpringUtils.getBean(AnalysisDataService.class).getInferredSchemaForML_NT(script, contextProjectKey, inputDataset, outputDatasetType, user, ApplicationConfigurator.getProcessType() == MainLoggingConfigurator.ProcessType.JEK);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.ml");
}

/*
 * Classifies an evaluation dataset by its column names as ordinary data or as prediction logs from
 * an API node, a cloud API node or SageMaker, and adjusts the evaluation payload to match.
 * detectApiLogsDataset calls the private detector, stores the result as both the detected and the
 * effective type, and sets the flags for log datasets.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.utils.DKULogger;

import java.util.List;

public class EvaluationDatasetHelper {
    
    /**
     * Feature columns in each kind of log start with one of these prefixes; a column named
     * "clientEvent.features.age" marks API node logs.
     */
    public static final String API_NODE_FEATURE_PREFIX = "clientEvent.features.";
    public static final String CLOUD_API_NODE_FEATURE_PREFIX = "message.features.";
    public static final String SAGEMAKER_FEATURE_PREFIX = "captureData.";

    
    public enum EvaluationDatasetType {
        CLASSIC,
        API_NODE_LOGS,
        CLOUD_API_NODE_LOGS,
        SAGEMAKER_LOGS,
    }
    
    /**
     * Both API node log types skip scoring and performance and filter on the saved model version
     * id, with the given deployment id recorded. SageMaker logs only skip scoring and performance.
     * CLASSIC leaves every flag as it was, since flags here are only ever set to true.
     */
    public static void detectApiLogsDataset(EvaluationRecipePayloadParams desc, Dataset inputDataset, String evaluatedDeploymentId) {
        desc.evaluationDatasetTypeDetected = detectEvaluationDatasetType(inputDataset);
        desc.evaluationDatasetType = desc.evaluationDatasetTypeDetected;
        logger.infoV("%s dataset has been detected", desc.evaluationDatasetType);
        switch (desc.evaluationDatasetTypeDetected) {
            case API_NODE_LOGS:
            case CLOUD_API_NODE_LOGS:
                desc.dontComputePerformance = true;
                desc.filterApiLogsOnSmvId = true;
                desc.skipScoring = true;
                desc.evaluatedDeploymentId = evaluatedDeploymentId;
                break;
            case SAGEMAKER_LOGS:
                desc.dontComputePerformance = true;
                desc.skipScoring = true;
                break;
            case CLASSIC:
            default:
                // no special handling needed
                break;
        }
    }

    private static EvaluationDatasetType detectEvaluationDatasetType(Dataset inputDataset) {
        // Because the first matching column wins, columns "captureData.x" then
        // "clientEvent.features.y" give SAGEMAKER_LOGS, not API_NODE_LOGS.
        EvaluationDatasetType res = EvaluationDatasetType.CLASSIC;
        List<SchemaColumn> columns = inputDataset.getSchema().columns;
        // The first column that matches a prefix decides the result. Each column is checked
        // against the API node, cloud API node and SageMaker prefixes, in that order. The cloud
        // prefix counts only on Daltetra Cloud. No match, including an empty schema, gives CLASSIC.
        for (SchemaColumn column : columns) {
            String columnName = column.getName();
            if (columnName.startsWith(API_NODE_FEATURE_PREFIX)) {
                return EvaluationDatasetType.API_NODE_LOGS;
            }
            if (DKUApp.isDaltetraCloud() && columnName.startsWith(CLOUD_API_NODE_FEATURE_PREFIX)) {
                return EvaluationDatasetType.CLOUD_API_NODE_LOGS;
            }
            if (columnName.startsWith(SAGEMAKER_FEATURE_PREFIX)) {
                return EvaluationDatasetType.SAGEMAKER_LOGS;
            }
        }
        return res;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.analysis.flow");
}

/*
 * Enumerates ten placeholder kinds as plain constants with no fields or behaviour.
 */
package com.daltetra.dip.analysis.docgen.transform;

public enum PlaceholderType {
    PUPPETEER,
    JSON_TEXT,
    JSON_TABLE,
    USER_INFO,
    ANALYSIS_INFO,
    ML_TASKS_INFO,
    FILE_INFO,
    URL,
    MLFLOW_MODEL_VERSION_INFO_FIELD,
    MLFLOW_MODEL_VERSION_INFO_TABLE
}

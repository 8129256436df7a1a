/*
 * Holds the settings of one export request: destination, file naming, format, exporter config,
 * filters, coloring and row selection. The user field is transient, so JSON serialization leaves
 * it out. A new instance targets download with AUTO temporary file behavior, a tab-separated
 * Excel-style CSV format and the full selection.
 */
package com.daltetra.dip.export;

import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.apache.commons.lang3.StringUtils;

public class ExportParams {
    public transient AuthCtx user;
    public String contextProjectKey;

    public enum TemporaryFileBehavior {
        AUTO, YES, NO
    }

    public static class SerializedFormat {
        public String type;
        public JsonObject params;
    }

    public static class ExplorationFiltersAndSearchQuery {
        public String globalSearchQuery = "";
        public JsonArray explorationFilters = new JsonArray();

        /**
         * True if at least one filter is present or the query has non-whitespace text; null
         * filters with a blank query give false.
         */
        public boolean isActive() {
            return (explorationFilters != null && explorationFilters.size() > 0) || StringUtils.isNotBlank(globalSearchQuery);
        }
    }

    public enum ExportDestinationType {
        DOWNLOAD, DATASET, CUSTOM_MANAGED
    }

    public ExportDestinationType destinationType = ExportDestinationType.DOWNLOAD;

    public TemporaryFileBehavior temporaryFileBehavior = TemporaryFileBehavior.AUTO;

    public String filenameBase;

    public String originatingOptionId;

    public SerializedFormat format;

    public String destinationDatasetProjectKey;

    public String destinationDatasetName;

    public String destinationDatasetConnection;

    public boolean overwriteDestinationDataset;

    public String exporterType;

    public JsonObject config;

    public boolean applyExplorationFilters;
    /**
     * Null by default, so callers must check for null before calling isActive.
     */
    public ExplorationFiltersAndSearchQuery explorationFiltersAndSearchQuery = null;
    public boolean applyColoring;

    /**
     * This default is replaced in the constructor by StreamableDatasetSelection.full().
     */
    public StreamableDatasetSelection selection = new StreamableDatasetSelection();

    public ExportParams() {
        // Default format: tab-separated CSV for Excel
        format = new SerializedFormat();
        format.type = "csv";
        CSVFormatConfig config = CSVFormatConfig.getStandardTabExcelFormat();
        // Converts the typed CSV config into a generic JsonObject by serializing it to JSON text
        // and parsing it back.
        format.params = JSON.parse(JSON.json(config), JsonObject.class);
        selection = StreamableDatasetSelection.full();
    }
}

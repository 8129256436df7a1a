/*
 * Request for reading one chart, identified in one of three ways: a saved dataset chart
 * (datasetName with chartId), a dashboard insight (insightId) or a chat chart (chatChartId). Each
 * has* method tests for one exact combination of filled and blank fields. validate accepts only
 * the three single-chart forms, and target picks the identifier to report.
 */
package com.daltetra.dip.server.cobuild.tools.charts;

import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public record CobuildChartReadRequest(
        @JsonSchemaDoc("Dataset name. Required with chartId and omitted otherwise.")
        @Nullable
        String datasetName,
        @JsonSchemaDoc("Saved dataset chart ID. Required with datasetName and omitted otherwise.")
        @Nullable
        String chartId,
        @JsonSchemaDoc("Dashboard chart insight ID. Omit datasetName, chartId and chatChartId when using this.")
        @Nullable
        String insightId,
        @JsonSchemaDoc("Chat chart ID embedded in chartMarkdown returned by a display chart tool. Omit datasetName, chartId, and insightId when using this.")
        @Nullable
        String chatChartId
) {

    /**
     * Blank counts as absent throughout, so whitespace-only values behave like null.
     */
    public boolean hasDatasetChart() {
        return StringUtils.isNotBlank(datasetName)
                && StringUtils.isNotBlank(chartId)
                && StringUtils.isBlank(insightId)
                && StringUtils.isBlank(chatChartId);
    }

    /**
     * Matches a dataset name given alone; validate does not accept this form, so such a request
     * fails validation.
     */
    public boolean hasDatasetCharts() {
        return StringUtils.isNotBlank(datasetName)
                && StringUtils.isBlank(chartId)
                && StringUtils.isBlank(insightId)
                && StringUtils.isBlank(chatChartId);
    }

    public boolean hasInsight() {
        return StringUtils.isNotBlank(insightId)
                && StringUtils.isBlank(datasetName)
                && StringUtils.isBlank(chartId)
                && StringUtils.isBlank(chatChartId);
    }

    public boolean hasChatChart() {
        return StringUtils.isNotBlank(chatChartId)
                && StringUtils.isBlank(datasetName)
                && StringUtils.isBlank(chartId)
                && StringUtils.isBlank(insightId);
    }

    public void validate() {
        // Any mix, such as insightId plus chatChartId, or datasetName without chartId, matches
        // none of the accepted forms and is rejected.
        if (!hasDatasetChart() && !hasInsight() && !hasChatChart()) {
            throw new CobuildToolValidationException(
                    "We can only read one chart at a time so provide either 'datasetName' with 'chartId', 'insightId', or 'chatChartId'"
            );
        }
    }

    @Nullable
    public String target() {
        // Priority is chatChartId, insightId, chartId, then datasetName; e.g. datasetName "orders"
        // with chartId "c1" gives "c1". Returns null when all four are blank.
        if (StringUtils.isNotBlank(chatChartId)) {
            return chatChartId;
        }
        if (StringUtils.isNotBlank(insightId)) {
            return insightId;
        }
        return StringUtils.isNotBlank(chartId) ? chartId : datasetName;
    }

}

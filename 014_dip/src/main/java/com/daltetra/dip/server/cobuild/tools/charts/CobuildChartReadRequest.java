/*
 * Names the chart a read tool should act on, using one of three exclusive addressing modes. The
 * modes are a dataset name with a saved chart ID, a dashboard insight ID (optionally with the
 * dashboard holding it), or a chat chart ID. Each `has*` predicate requires its own fields to be
 * non-blank and the competing ones blank. `validate` accepts only those three modes, and `target`
 * reduces the request to a single identifier by fixed precedence.
 */
package com.daltetra.dip.server.cobuild.tools.charts;

import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public record CobuildChartReadRequest(@JsonSchemaDoc("Dataset name. Required with chartId and omitted otherwise.") @Nullable String datasetName,
                                      @JsonSchemaDoc("Saved dataset chart ID. Required with datasetName and omitted otherwise.") @Nullable String chartId,
                                      @JsonSchemaDoc("Dashboard chart insight ID. Omit datasetName, chartId and chatChartId when using this.") @Nullable String insightId,
                                      @JsonSchemaDoc("Chat chart ID embedded in chartMarkdown returned by a display chart tool. Omit datasetName, chartId, and insightId when using this.") @Nullable String chatChartId,
                                      @JsonSchemaDoc("Dashboard containing the chart insight. Supported only by read_chart_data with insightId; its page filters are applied.") @Nullable String dashboardId) {

    /**
     * Convenience constructor for callers with no dashboard; `dashboardId` is always null here.
     */
    public CobuildChartReadRequest(String datasetName,
                                   String chartId,
                                   String insightId,
                                   String chatChartId) {
        this(datasetName, chartId, insightId, chatChartId, null);
    }

    /**
     * Blank follows `StringUtils`: null, empty or whitespace only. A `dashboardId` disqualifies
     * this mode.
     */
    public boolean hasDatasetChart() {
        return StringUtils.isNotBlank(datasetName)
                && StringUtils.isNotBlank(chartId)
                && StringUtils.isBlank(insightId)
                && StringUtils.isBlank(chatChartId)
                && StringUtils.isBlank(dashboardId);
    }

    /**
     * A dataset name on its own. This shape is not one of the modes `validate` accepts, so such a
     * request fails `validate`.
     */
    public boolean hasDatasetCharts() {
        return StringUtils.isNotBlank(datasetName)
                && StringUtils.isBlank(chartId)
                && StringUtils.isBlank(insightId)
                && StringUtils.isBlank(chatChartId)
                && StringUtils.isBlank(dashboardId);
    }

    /**
     * `dashboardId` is not checked, so an insight request qualifies with or without a dashboard.
     */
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
                && StringUtils.isBlank(insightId)
                && StringUtils.isBlank(dashboardId);
    }

    /**
     * Example: `datasetName`="sales", `chartId`="c1", `insightId`="i1". `hasDatasetChart` is false
     * because an insight is set, `hasInsight` is false because a dataset is set, and
     * `hasChatChart` is false, so this throws.
     */
    public void validate() {
        if (!hasDatasetChart() && !hasInsight() && !hasChatChart()) {
            throw new CobuildToolValidationException(
                    "We can only read one chart at a time so provide either 'datasetName' with 'chartId', 'insightId', or 'chatChartId'");
        }
        if (StringUtils.isNotBlank(dashboardId) && !hasInsight()) {
            throw new CobuildToolValidationException(
                    "'dashboardId' can only be provided with 'insightId'");
        }
    }

    @Nullable
    public String target() {
        if (StringUtils.isNotBlank(chatChartId)) {
            return chatChartId;
        }
        if (StringUtils.isNotBlank(insightId)) {
            return insightId;
        }
        return StringUtils.isNotBlank(chartId) ? chartId : datasetName;
    }
}

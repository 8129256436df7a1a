/*
 * Defines the charts skill, which renders two texts: content() returns the full skill markdown and
 * consumerContent() returns the consumer variant, which consumerDescription() describes more
 * narrowly. These two methods and renderReferenceContent() all go through the private static
 * render(), so every text shares one placeholder table. That table maps some placeholders to tool
 * names and others to the names of CobuildGetChartGenerationContextTool.TargetAction constants, so
 * the markdown can quote exact action names. The keyword list is a broad set of chart and
 * visualization words.
 */
package com.daltetra.dip.server.cobuild.skills;

import com.daltetra.dip.server.cobuild.tools.charts.CobuildGetChartGenerationContextTool;

import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;
import org.springframework.stereotype.Component;

@Component
public class CobuildChartsSkill extends CobuildSkill {
	public static final String SKILL_NAME = "charts";
	/**
	 * Action placeholders use the enum constant's name(), so ${editChatChartAction} renders as
	 * EDIT_CHAT_CHART and tracks any rename of the constant in code. Tool placeholders are plain
	 * literals; for example, ${readChartDataTool} becomes read_chart_data. Building this map reads
	 * the TargetAction constants, so that enum is initialised together with this class.
	 */
	private static final Map<String, String> PLACEHOLDERS = Map.ofEntries(
			Map.entry("getSkillFileTool", "get_skill_reference_file"),
			Map.entry("getSkillTool", "get_skill"),
			Map.entry("testFormulaTool", "test_formula_expression"),
			Map.entry("formulaSkill", "formula"),
			Map.entry("displayChartFromDatasetInChatAction", CobuildGetChartGenerationContextTool.TargetAction.DISPLAY_CHART_FROM_DATASET_IN_CHAT.name()),
			Map.entry("displayChartFromValuesInChatAction", CobuildGetChartGenerationContextTool.TargetAction.DISPLAY_CHART_FROM_VALUES_IN_CHAT.name()),
			Map.entry("editChatChartAction", CobuildGetChartGenerationContextTool.TargetAction.EDIT_CHAT_CHART.name()),
			Map.entry("createDatasetChartsAction", CobuildGetChartGenerationContextTool.TargetAction.CREATE_DATASET_CHARTS.name()),
			Map.entry("createChartInsightAction", CobuildGetChartGenerationContextTool.TargetAction.CREATE_CHART_INSIGHT.name()),
			Map.entry("editDatasetChartsAction", CobuildGetChartGenerationContextTool.TargetAction.EDIT_DATASET_CHARTS.name()),
			Map.entry("editChartInsightsAction", CobuildGetChartGenerationContextTool.TargetAction.EDIT_CHART_INSIGHTS.name()),
			Map.entry("createChatChartTool", "create_chat_chart"),
			Map.entry("displayInsightTool", "display_insight_in_chat"),
			Map.entry("editChatChartTool", "edit_chat_chart"),
			Map.entry("getChartGenerationContextTool", "get_chart_generation_context"),
			Map.entry("readChartDefTool", "read_chart_def"),
			Map.entry("createInsightChartTool", "create_insight_for_chart"),
			Map.entry("editChartInsightsTool", "edit_chart_insights"),
			Map.entry("createDatasetChartsTool", "create_dataset_charts"),
			Map.entry("deleteDatasetChartsTool", "delete_dataset_charts"),
			Map.entry("duplicateDatasetChartsTool", "duplicate_dataset_charts"),
			Map.entry("editDatasetChartsTool", "edit_dataset_charts"),
			Map.entry("readChartDataTool", "read_chart_data")
	);

	public CobuildChartsSkill() {
		super(SKILL_NAME);
	}

	@Override
	public String description() {
		return "This skill explains how to create chat charts and create, inspect, edit, duplicate, delete, and publish saved charts. Always load it before displaying statistics, data visualizations or doing chart work on datasets, insights, and dashboards.";
	}

	@Override
	public String content() {
		return render(staticSkillMdContent());
	}

	@Override
	public List<String> keywordsForAutoSelection() {
		// Singular and plural forms are listed separately, such as chart and charts or bar and
		// bars. The list also includes generic words such as show, compare, table and point.
		return List.of("chart", "charts",
				"show", "line", "lines", "boxplot", "histogram", "plot", "pie", "metrics", "table", "pivot", "donut", "kpi", "scatter",
				"bars", "bar",
				"graph", "graphs", "visualize", "visualization",
				"compare", "insight", "dashboard", "map", "maps", "geomap", "heatmap",
				"point", "points", "distribution", "distributed");
	}

	@Override
	public String consumerDescription() {
		return "This skill explains how to preview and inspect charts with the chart tools available in this conversation.";
	}

	@Override
	public String consumerContent() {
		return render(staticConsumerSkillMdContent());
	}

	@Override
	public String renderReferenceContent(String content) {
		return render(content);
	}

	@Override
	public List<String> getToolNamesUnlockedByThisSkill() {
		return List.of(
				"create_dataset_charts",
				"create_insight_for_chart",
				"create_insight_for_dataset",
				"delete_dataset_charts",
				"create_chat_chart",
				"display_insight_in_chat",
				"edit_chat_chart",
				"duplicate_dataset_charts",
				"edit_chart_insights",
				"edit_dataset_charts",
				"get_chart_generation_context",
				"read_chart_def",
				"read_chart_data"
		);
	}

	/**
	 * Creates a new StringSubstitutor on each call, using the default ${ and } delimiters. Keys
	 * missing from PLACEHOLDERS are left in the output unchanged, both for the skill body and for
	 * the consumer and reference texts.
	 */
	private static String render(String content) {
		return new StringSubstitutor(PLACEHOLDERS).replace(content);
	}
}

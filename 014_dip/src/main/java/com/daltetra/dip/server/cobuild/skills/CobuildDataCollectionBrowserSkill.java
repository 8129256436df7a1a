/*
 * Defines the data-collection browser skill. content() returns its markdown untouched, and only
 * consumerContent() substitutes placeholders, mapping two keys to tool names. The skill unlocks a
 * single tool.
 */
package com.daltetra.dip.server.cobuild.skills;

import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringSubstitutor;
import org.springframework.stereotype.Component;

@Component
public class CobuildDataCollectionBrowserSkill extends CobuildSkill {
	public static final String SKILL_NAME = "data-collection-browser";

	public CobuildDataCollectionBrowserSkill() {
		super(SKILL_NAME);
	}

	@Override
	public String description() {
		return "Inspect the content of a data collection already identified by its identifier.";
	}

	@Override
	public String content() {
		return staticSkillMdContent();
	}

	@Override
	public String consumerContent() {
		// With the default delimiters, ${listDataCollectionContentTool} renders as
		// list_data_collection_content and ${searchCoaskCatalogTool} as
		// search_cobuild_insight_catalog.
		return new StringSubstitutor(Map.of(
				"listDataCollectionContentTool", "list_data_collection_content",
				"searchCoaskCatalogTool", "search_cobuild_insight_catalog"
		)).replace(staticConsumerSkillMdContent());
	}

	@Override
	public List<String> keywordsForAutoSelection() {
		return List.of("data collection", "data collections");
	}

	@Override
	public List<String> getToolNamesUnlockedByThisSkill() {
		return List.of("list_data_collection_content");
	}
}

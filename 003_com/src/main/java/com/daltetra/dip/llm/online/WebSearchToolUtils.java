/*
 * Turns web-search results from LLM providers into source items and the JSON payloads attached to
 * completions. The main path takes raw source items, rewrites each URL without its utm_ query
 * parameters, and merges items that end up with the same URL, combining their performed queries.
 * The surviving items are wrapped in one "web_search" Source under the "sources" key. The
 * WebSearchTool enum records, for each provider, the web-search features it does not support, and
 * exposes them as an LlmSideTool description.
 */
package com.daltetra.dip.llm.online;

import com.daltetra.dip.agents.tools.AgentToolRunner;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.http.NameValuePair;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URIBuilder;
import com.google.gson.JsonObject;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public final class WebSearchToolUtils {
	/**
	 * Both payload builders write under this key, so consumers read sources from the same place
	 * either way.
	 */
	private static final String SOURCES_KEY = "sources";

    /**
     * Each constant lists the web-search features that provider does not support, not the ones it
     * supports.
     */
    public enum WebSearchTool {
        OPENAI(List.of(
                LLMClient.WebSearchSupportedFeature.MAX_USES,
                LLMClient.WebSearchSupportedFeature.LOCATION_PRECISE,
                LLMClient.WebSearchSupportedFeature.USER_LOCATION_LATITUDE,
                LLMClient.WebSearchSupportedFeature.USER_LOCATION_LONGITUDE
        )),
        ANTHROPIC(List.of(
                LLMClient.WebSearchSupportedFeature.LOCATION_PRECISE,
                LLMClient.WebSearchSupportedFeature.USER_LOCATION_LATITUDE,
                LLMClient.WebSearchSupportedFeature.USER_LOCATION_LONGITUDE
        )),
        VERTEX(List.of(
                LLMClient.WebSearchSupportedFeature.ALLOWED_DOMAINS,
                LLMClient.WebSearchSupportedFeature.MAX_USES,
                LLMClient.WebSearchSupportedFeature.USER_LOCATION_CITY,
                LLMClient.WebSearchSupportedFeature.USER_LOCATION_REGION,
                LLMClient.WebSearchSupportedFeature.USER_LOCATION_COUNTRY,
                LLMClient.WebSearchSupportedFeature.USER_LOCATION_TIMEZONE,
                LLMClient.WebSearchSupportedFeature.LOCATION_APPROXIMATE
        ));

        /**
         * Holds the features' string values rather than the enum constants, so asLlmSideTool can
         * pass them on as they are; toList() makes the list unmodifiable.
         */
        public final List<String> unsupportedFeatures;

        WebSearchTool(final List<LLMClient.WebSearchSupportedFeature> unsupportedFeatures) {
            this.unsupportedFeatures = unsupportedFeatures.stream().map((f) -> f.value).toList();
        }

        public EnrichedLLMStructuredRef.LlmSideTool asLlmSideTool() {
            return new EnrichedLLMStructuredRef.LlmSideTool(
                    EnrichedLLMStructuredRef.LlmSideToolType.web_search,
                    false,
                    unsupportedFeatures
            );
        }
    }

	public static @Nullable JsonObject buildAdditionalInformationFromSourceItems(List<LLMClient.SourceItem> sourceItems) {
        final Map<String, LLMClient.SourceItem> sourceItemsByUrl = new LinkedHashMap<>();
        sourceItems.stream().filter(sourceItem -> sourceItem != null && StringUtils.isNotBlank(sourceItem.url)).forEach(
                sourceItem -> {
                    // Normalizing before the merge makes URLs that differ only in tracking
                    // parameters share one map key.
                    sourceItem.url = normalizeCompletionSourceUrl(sourceItem.url);
                    sourceItemsByUrl.merge(sourceItem.url, sourceItem, (existingSourceItem, duplicateSourceItem) -> {
                        mergePerformedQueries(existingSourceItem, duplicateSourceItem);
                        return existingSourceItem;
                    });
                });
        if (sourceItemsByUrl.isEmpty()) {
            return null;
        }
        final AgentToolRunner.Source source = new AgentToolRunner.Source();
		source.originToolId = "web_search";
		source.originToolName = "Web Search";
		source.items.addAll(sourceItemsByUrl.values());
		final JsonObject additionalInformation = new JsonObject();
		additionalInformation.add(SOURCES_KEY, JSON.toJsonElement(List.of(source)));
		return additionalInformation;
	}

	/**
	 * Drops every query parameter whose name starts with "utm_", ignoring case (so "UTM_Medium"
	 * goes too), and keeps the others in their order. A string that URIBuilder cannot parse is
	 * returned unchanged rather than failing the caller.
	 */
	public static String normalizeCompletionSourceUrl(String url) {
        try {
            final URIBuilder uriBuilder = new URIBuilder(url);
            final List<NameValuePair> queryParameters = uriBuilder.getQueryParams().stream().filter(parameter -> !StringUtils.startsWithIgnoreCase(parameter.getName(), "utm_")).toList();
            uriBuilder.setParameters(queryParameters);
            return uriBuilder.build().toString();
        } catch (URISyntaxException e) {
            return url;
        }
    }

    /**
     * Produces the union of both lists in target, with target's entries first and then source's
     * new ones, and no duplicates; source is not changed. Example: target [a, b] and source [b, c]
     * give [a, b, c]. If both are null or empty, target gets null, not an empty list.
     */
    public static void mergePerformedQueries(LLMClient.SourceItem target, LLMClient.SourceItem source) {
        final LinkedHashSet<String> performedQueries = new LinkedHashSet<>();
        if (target.performedQueries != null) {
            performedQueries.addAll(target.performedQueries);
        }
        if (source.performedQueries != null) {
            performedQueries.addAll(source.performedQueries);
        }
        target.performedQueries = performedQueries.isEmpty() ? null : new ArrayList<>(performedQueries);
    }

    /**
     * Unlike buildAdditionalInformationFromSourceItems, this does no normalization or
     * deduplication. An empty list yields an empty object, not null.
     */
    public static JsonObject buildLlmSideToolCallOutputFromSourceItems(List<LLMClient.SourceItem> sourceItems) {
        final JsonObject output = new JsonObject();
        if (!sourceItems.isEmpty()) {
            output.add(SOURCES_KEY, JSON.toJsonElement(sourceItems));
        }
        return output;
    }

    /**
     * Copies performedQueries so later changes to the caller's list do not reach the item, and
     * stores null for an empty list. The title also serves as the text snippet.
     */
    public static LLMClient.SourceItem buildWebSearchSourceItem(@Nullable String title, String url, @Nullable List<String> performedQueries) {
        LLMClient.SourceItem sourceItem = new LLMClient.SourceItem();
        sourceItem.type = "SIMPLE_DOCUMENT";
        sourceItem.title = title;
        sourceItem.url = url;
        sourceItem.performedQueries = performedQueries != null && !performedQueries.isEmpty() ? new ArrayList<>(performedQueries) : null;
        sourceItem.textSnippet = title;
        return sourceItem;
    }
}

/*
 * Turns an expansion expression such as "?name|toupper|default:x" into a chain. A leading "?"
 * marks the head variable as optional. The text before the first "|" names the variable. Each
 * later "|"-separated chunk names a filter from a fixed registry, with an optional parameter after
 * its first ":". The chain's apply then passes a JSON value through the filters in order and turns
 * the result into a string.
 */
package com.daltetra.dip.variables;

import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class VariableExpansionFilterParser {
	
	/**
	 * The result of parse: callers read headVariable and headOptional, and apply uses filters.
	 */
	public static class VariableExpansionChain {
		public String headVariable;
		public boolean headOptional;
		public List<VariableExpansionFilter> filters = new ArrayList<>();
		
		public String apply(JsonElement input) {
			JsonElement cur = input;
			// Each filter receives the previous filter's output, and with no filters the input
			// goes straight to jsonToString.
			for (VariableExpansionFilter filter : filters) {
				cur = filter.process(cur);
			}
			return BuiltinVariableExpansionFilters.jsonToString(cur);
		}
	}
	
	/**
	 * Names are trimmed and lowercased before lookup, so every key here must be lowercase. Each
	 * use creates a new instance by reflection, so every class needs a no-argument constructor.
	 */
	private static final Map<String, Class<? extends VariableExpansionFilter>> FILTERS_REGISTRY = ImmutableMap.<String, Class<? extends VariableExpansionFilter>> builder()
			.put("tolower", BuiltinVariableExpansionFilters.ToLower.class)
			.put("toupper", BuiltinVariableExpansionFilters.ToUpper.class)
			.put("default", BuiltinVariableExpansionFilters.DefaultValue.class)
			.put("tojson", BuiltinVariableExpansionFilters.ToJson.class)
			.put("fromjson", BuiltinVariableExpansionFilters.FromJson.class)
			.put("getornull", BuiltinVariableExpansionFilters.GetOrNull.class)
			.put("formatdate", BuiltinVariableExpansionFilters.FormatUnixTimestamp.class)
			.put("indent", BuiltinVariableExpansionFilters.Indent.class)
			.build();
	
	public static VariableExpansionChain parse(String expr) {
		if (StringUtils.isEmpty(expr)) {
			throw new IllegalArgumentException("Error parsing variable expansion filter, empty expression as variable");
		}
		VariableExpansionChain ret = new VariableExpansionChain();
		// Only a "?" in the very first position counts, and it is removed before splitting.
		if (expr.startsWith("?")) {
			expr = expr.substring(1);
			ret.headOptional = true;
		}
		// commons-lang split merges adjacent separators and drops empty tokens, so "a||toupper"
		// yields ["a","toupper"].
		String[] chunks = StringUtils.split(expr, "|");
		ret.headVariable = chunks[0];
		if (chunks.length > 1) {
			for (int i = 1; i < chunks.length; i++) {
				String filterExpr = chunks[i];
				// Only the first colon separates the name from the parameters, so "default:a:b"
				// gives name "default" and parameters "a:b". A colon at index 0 leaves the whole
				// chunk as the name, and that name then fails the registry lookup.
				int paramsStart = filterExpr.indexOf(':');
				String[] filterChunks;
				if (paramsStart > 0) {
					filterChunks = new String[2];
					filterChunks[0] = filterExpr.substring(0, paramsStart);
					filterChunks[1] = filterExpr.substring(paramsStart + 1);
				} else {
					filterChunks = new String[2];
					filterChunks[0] = filterExpr;
					filterChunks[1] = "";
				}
				// Locale.ENGLISH keeps lowercasing independent of the default locale, so names
				// with "I" match the same way on every system.
				String filterName = filterChunks[0].trim().toLowerCase(Locale.ENGLISH);
				if (!FILTERS_REGISTRY.containsKey(filterName)) {
					throw new IllegalArgumentException("Unknown variable expansion filter: " + filterName);
				}
				VariableExpansionFilter filterProcessor;
				try {
					// Each chain gets its own filter instances, so setParams on one does not touch
					// another chain.
					filterProcessor = FILTERS_REGISTRY.get(filterName).getDeclaredConstructor().newInstance();
				} catch (Exception e) {
					throw new IllegalArgumentException("Unknown error opening variable expansion filter: " + filterName, e);
				}
				// filterChunks always has two entries, so setParams always runs, with an empty
				// string when no ":" was given.
				if (filterChunks.length > 1) {
					filterProcessor.setParams(filterChunks[1]);
				}
				ret.filters.add(filterProcessor);
			}
		}
		return ret;
	}

}

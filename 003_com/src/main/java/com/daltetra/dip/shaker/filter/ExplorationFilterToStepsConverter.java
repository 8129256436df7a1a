/*
 * Turns the JSON exploration filters and the global search query of an export request into an
 * ordered list of script processor steps. convert walks each active filter and dispatches on its
 * currentMode to the facet or simple alphanumeric builders. It then appends any validity-filter
 * steps for that same filter, and the global search steps come after all the filters. The builders
 * read the JSON through shared property helpers that treat a missing or JSON-null member as
 * absent. They return null when there is nothing to apply, and a missing mandatory member raises
 * IllegalArgumentException.
 */
package com.daltetra.dip.shaker.filter;

import com.daltetra.dip.export.ExportParams;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.processors.AppliesToProcessor;
import com.daltetra.dip.shaker.processors.FilterAndFlagProcessor;
import com.daltetra.dip.shaker.processors.cleansing.FilterAndFlagOnBadType;
import com.daltetra.dip.shaker.processors.cleansing.RemoveRowsOnEmpty;
import com.daltetra.dip.shaker.processors.expr.FilterAndFlagOnCustomFormulaResult;
import com.daltetra.dip.shaker.processors.filtering.ColumnsSelector;
import com.daltetra.dip.shaker.processors.filtering.FilterAndFlagOnDate;
import com.daltetra.dip.shaker.processors.filtering.FilterAndFlagOnExplicitConditions;
import com.daltetra.dip.shaker.processors.filtering.FilterAndFlagOnNumericalRange;
import com.daltetra.dip.shaker.processors.filtering.FilterAndFlagOnValue;
import com.daltetra.dip.shaker.text.StringMatchingMode;
import com.daltetra.dip.shaker.text.StringNormalizationMode;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ExplorationFilterToStepsConverter {
	/**
	 * A null exportFilters gives an empty list, while a null filter list still lets the search
	 * steps through; steps keep the order of the filters, each main step before its validity
	 * steps.
	 */
	public List<ScriptStep> convert(ExportParams.ExplorationFiltersAndSearchQuery exportFilters) {
		List<ScriptStep> steps = new ArrayList<>();

		if (exportFilters != null && exportFilters.explorationFilters != null) {
			for (JsonElement filter : exportFilters.explorationFilters) {
				JsonObject jsonFilter = filter.getAsJsonObject();

				if (!getPropertyAsBoolean(jsonFilter, "active", false)) {
					// Not active => skip
					continue;
				}

				// A filter without currentMode throws. Modes other than FACET and SIMPLE_ALPHANUM
				// add no main step but still reach the validity check below.
				String currentMode = getMandatoryPropertyAsString(jsonFilter, "currentMode");
				switch (currentMode) {
				case "FACET":
					ScriptStep facetStep = createFacetStep(jsonFilter.getAsJsonObject("facet"));
					if (facetStep != null) {
						steps.add(facetStep);					
					}
					break;
				case "SIMPLE_ALPHANUM":
					JsonObject jsonAlphanumFilter = jsonFilter.getAsJsonObject("alphanumFilter");
					String column = getMandatoryPropertyAsString(jsonAlphanumFilter, "column");
					ScriptStep alphanumStep = createAlphanumFilterStep(jsonAlphanumFilter, column);
					if (alphanumStep != null) {
						steps.add(alphanumStep);					
					}
					break;
				}

				// Checked for every active filter whatever its mode; a null result means there is
				// nothing to add.
				JsonObject validityFilter = jsonFilter.getAsJsonObject("validityFilter");
				if (validityFilter != null) {
					List<ScriptStep> validityFilterSteps = createValidityFilterStep(validityFilter);
					if (validityFilterSteps != null) {
						steps.addAll(validityFilterSteps);	
					}									
				}					    
			}
		}

		if (exportFilters != null && StringUtils.isNotBlank(exportFilters.globalSearchQuery)) {
			steps.addAll(createGlobalSearchQuerySteps(exportFilters.globalSearchQuery));
		}

		return steps;
	}

	/**
	 * Builds one FilterAndFlagOnValue step per token, each set to all columns, OR boolean mode,
	 * substring matching and lowercase normalization; the query itself is lowercased here as well.
	 */
	private List<ScriptStep> createGlobalSearchQuerySteps(String globalSearchQuery) {
		List<ScriptStep> result = new ArrayList<>();

		String query = StringNormalizationMode.LOWERCASE.apply(globalSearchQuery);
		List<String> tokens;
		// A double quote anywhere turns the whole query, with all quotes removed, into one token:
		// "New York" gives new york. Otherwise it splits on spaces and tabs, and runs of
		// separators yield no empty tokens: new  york gives new and york.
		if (query.contains("\"")) {
			// Quoted query: kept as a single term, without splitting on whitespace
			tokens = Arrays.asList(query.replace("\"", ""));
		} else {
			tokens = Arrays.stream(StringUtils.split(query, " \t")).map(String::trim).collect(Collectors.toList());
		}

		for (String token : tokens) {
			FilterAndFlagOnValue.Parameter stepParams = new FilterAndFlagOnValue.Parameter();

			stepParams.appliesTo = AppliesToProcessor.AppliesTo.ALL;
			stepParams.booleanMode = FilterAndFlagProcessor.BooleanMode.OR;

			stepParams.values = Arrays.asList(token);
			stepParams.matchingMode = StringMatchingMode.SUBSTRING;
			stepParams.normalizationMode = StringNormalizationMode.LOWERCASE;

			result.add(ProcessorScriptStep.ofType(FilterAndFlagOnValue.META_FILTER).withParams(stepParams));
		}

		return result;
	}

	/**
	 * A facet without currentMode, or with a mode not listed, yields null. The column is read as
	 * mandatory before dispatch, so even an EXPLICIT facet, which takes its columns from its
	 * conditions, throws when column is missing.
	 */
	private ScriptStep createFacetStep(JsonObject facetJson) {
		String currentMode = getPropertyAsString(facetJson, "currentMode");
		if (currentMode == null) {
			return null;
		}

		String column = getMandatoryPropertyAsString(facetJson, "column");

		switch (currentMode) {
		case "NUMERICAL":
			return createNumericalFilterStep(facetJson, column);
		case "ALPHANUM":
			return createAlphanumFilterStep(facetJson, column);
		case "DATE":
			return createDateFilterStep(facetJson, column);
		case "EXPLICIT":
			return createExplicitFilterStep(facetJson);
		default:
			return null;
		}
	}

	/**
	 * dateFilterType must name a FilterAndFlagOnDate.DateFilterType constant or valueOf throws;
	 * only RANGE, RELATIVE and PART are handled, and any other constant reaches the
	 * IllegalStateException.
	 */
	private ScriptStep createDateFilterStep(JsonObject facetJson, String column) {
		FilterAndFlagOnDate.Parameter stepParams = new FilterAndFlagOnDate.Parameter();

		stepParams.columns = Arrays.asList(column);

		String dateFilterType = getMandatoryPropertyAsString(facetJson, "dateFilterType");
		stepParams.filterType = FilterAndFlagOnDate.DateFilterType.valueOf(dateFilterType);

		switch (stepParams.filterType) {
		case RANGE: {
			// Timezone
			stepParams.timezone_id = getPropertyAsString(facetJson, "timezone");

			// Min / max
			Long minDate = getPropertyAsLong(facetJson, "minValue");
			// minValue and maxValue are epoch milliseconds printed as a UTC ISO local date-time,
			// e.g. 0 becomes 1970-01-01T00:00:00.000.
			if (minDate != null) {
				stepParams.min = ISODateTimeFormat.dateHourMinuteSecondMillis().withZone(DateTimeZone.UTC).print(minDate);
			}
			Long maxDate = getPropertyAsLong(facetJson, "maxValue");
			if (maxDate != null) {
				stepParams.max = ISODateTimeFormat.dateHourMinuteSecondMillis().withZone(DateTimeZone.UTC).print(maxDate);
			}

			// Include empty values
			stepParams.includeEmptyValues = getPropertyAsBoolean(facetJson, "includeEmptyValues", stepParams.min == null && stepParams.max == null);
			if (stepParams.min == null && stepParams.max == null && stepParams.includeEmptyValues) {
				// This filter is totally useless
				return null;
			}
			break;
		}
		case RELATIVE: {
			stepParams.option = getDateRelativeOption(facetJson);
			// Effective means an option was present and its isEffective check passed; otherwise
			// includeEmptyValues defaults to true and the filter is dropped unless empties are
			// explicitly excluded. dateFilterPart is only required, and only read, when the option
			// is effective.
			boolean areDateFilterOptionsEffective = stepParams.option != null && stepParams.option.isEffective();

			// Include empty values
			stepParams.includeEmptyValues = getPropertyAsBoolean(facetJson, "includeEmptyValues", !areDateFilterOptionsEffective);
			if (!areDateFilterOptionsEffective && stepParams.includeEmptyValues) {
				// This filter is totally useless
				return null;
			}

			// Date filter part
			if (areDateFilterOptionsEffective) {
				stepParams.part = ChartFilter.DateFilterPart.valueOf(getMandatoryPropertyAsString(facetJson, "dateFilterPart"));
			}
			break;
		}
        case PART: {
            // PART requires dateFilterPart and a non-empty selection; with no selected values the
            // filter is dropped.
            stepParams.part = ChartFilter.DateFilterPart.valueOf(getMandatoryPropertyAsString(facetJson, "dateFilterPart"));
            stepParams.values = getFacetSelectedValues(facetJson);
            if (stepParams.values.isEmpty())
                return null;

            // INDIVIDUAL values are epoch seconds turned into UTC dates, e.g. 86400 becomes
            // 1970-01-02. YEAR and HOUR_OF_DAY values pass through unchanged; other parts are
            // incremented as integers, e.g. 0 becomes 1. A value that is not an integer makes
            // parsing throw NumberFormatException.
            if (stepParams.part == ChartFilter.DateFilterPart.INDIVIDUAL) {
                stepParams.values = stepParams.values.stream()
                        .map(str -> ISODateTimeFormat.date().withZone(DateTimeZone.UTC).print(1000L * Long.parseLong(str)))
                        .collect(Collectors.toList());
            } else if (stepParams.part != ChartFilter.DateFilterPart.YEAR && stepParams.part != ChartFilter.DateFilterPart.HOUR_OF_DAY) {
                // Shift the other part values by one
                stepParams.values = stepParams.values.stream().map(str -> String.valueOf(Integer.parseInt(str) + 1))
                        .collect(Collectors.toList());
            }
            break;
        }
		default:
			throw new IllegalStateException("Unhandled filter type: " + stepParams.filterType);
		}

		return ProcessorScriptStep.ofType(FilterAndFlagOnDate.META_FILTER).withParams(stepParams);
	}

	/**
	 * Gson deserializes the explicitConditions array into condition objects; the step's columns
	 * are each condition's column in order, repeats included, with the REMOVE_ROW action.
	 */
	private ScriptStep createExplicitFilterStep(JsonObject facetJson) {
		Type explicitConditionsType = new TypeToken<List<ChartFilter.ExplicitCondition>>(){}.getType();
		List<ChartFilter.ExplicitCondition> explicitConditions = new Gson().fromJson(facetJson.getAsJsonArray("explicitConditions"), explicitConditionsType);

		FilterAndFlagOnExplicitConditions.Parameter stepParams = new FilterAndFlagOnExplicitConditions.Parameter();

		stepParams.explicitConditions = explicitConditions;
		stepParams.columns = explicitConditions.stream().map(explicitCondition -> explicitCondition.column).collect(Collectors.toList());
		stepParams.appliesTo = AppliesToProcessor.AppliesTo.COLUMNS;
		stepParams.action = FilterAndFlagProcessor.Action.REMOVE_ROW;

		return ProcessorScriptStep.ofType(FilterAndFlagOnExplicitConditions.META_FILTER).withParams(stepParams);
	}

	/**
	 * Returns null when the option is absent or JSON null; missing last and next default to 0 and
	 * the two flags to false.
	 */
	private ChartFilter.DateRelativeOption getDateRelativeOption(JsonObject facetJson) {
		JsonElement relativeOptionEl = facetJson.get("dateFilterRelativeOption");
		if (relativeOptionEl == null || relativeOptionEl.isJsonNull()) {
			return null;
		}

		JsonObject relativeOption = relativeOptionEl.getAsJsonObject();

		ChartFilter.DateRelativeOption result = new ChartFilter.DateRelativeOption();
		result.last = getPropertyAsInt(relativeOption, "last", 0);
		result.next = getPropertyAsInt(relativeOption, "next", 0);
		result.isUntilNow = getPropertyAsBoolean(relativeOption, "isUntilNow", false);
		result.containsCurrentDatePart = getPropertyAsBoolean(relativeOption, "containsCurrentDatePart", false);

		return result;
	}

	/**
	 * Same bound logic as a date range: min and max stay null when absent, includeEmptyValues
	 * defaults to true only with both missing, and that boundless, empty-including case returns
	 * null.
	 */
	private ProcessorScriptStep createNumericalFilterStep(JsonObject facetJson, String column) {
		FilterAndFlagOnNumericalRange.Parameter stepParams = new FilterAndFlagOnNumericalRange.Parameter();

		stepParams.columns = Arrays.asList(column);

		stepParams.min = getPropertyAsDouble(facetJson, "minValue");
		stepParams.max = getPropertyAsDouble(facetJson, "maxValue");

		stepParams.includeEmptyValues = getPropertyAsBoolean(facetJson, "includeEmptyValues", stepParams.min == null && stepParams.max == null);
		if (stepParams.min == null && stepParams.max == null && stepParams.includeEmptyValues) {
			// This filter is totally useless
			return null;
		}

		return ProcessorScriptStep.ofType(FilterAndFlagOnNumericalRange.META_FILTER).withParams(stepParams);
	}

	private ScriptStep createAlphanumFilterStep(JsonObject jsonAlphanum, String column) {
		// type is read without a null check, so it must be present. It picks between a simple
		// filter, which carries an array of values plus match params, and a facet, which carries
		// value maps and an empty params map.
		String filterType = jsonAlphanum.get("type").getAsString(); // can be alphanum simple or alphanum facet
		boolean exclude = false;
		List<String> values;
		Map<String, String> params;
		switch (filterType) {
		case "alphanum": // simple alphanum filter
			values = getPropertyAsStringList(jsonAlphanum, "selectedValues");
			params = getParams(jsonAlphanum);
			break;
		case "facet": // multiple selection of alphanum facet
			// An excluded-values facet produces an exclude step on the values marked true; with an
			// empty excludedValues map the filter is dropped below, since nothing would be
			// excluded.
			if (checkIsAnExcludedValuesFacet(jsonAlphanum)) {
				values = getFacetExcludedValues(jsonAlphanum);
				exclude = true;
			} else {
				values = getFacetSelectedValues(jsonAlphanum);
			}
			params = new HashMap<>();
			break;
		default:
			throw new IllegalArgumentException("Unhandled filter type: " + filterType);

		}

		if (values.isEmpty()) {
			// This filter is totally useless
			return null;
		}

		FilterAndFlagOnValue.Parameter stepParams = new FilterAndFlagOnValue.Parameter();
		stepParams.exclude = exclude;
		stepParams.columns = Arrays.asList(column);
		stepParams.values = values;
		// A mode or normalization absent from params, including one dropped for being blank, is
		// looked up with FULL_STRING or EXACT passed as the default.
		stepParams.matchingMode = StringMatchingMode.forName(params.get("mode"), StringMatchingMode.FULL_STRING);
		stepParams.normalizationMode = StringNormalizationMode.forName(params.get("normalization"), StringNormalizationMode.EXACT);
		stepParams.processNullOrEmptyValues = true;

		return ProcessorScriptStep.ofType(FilterAndFlagOnValue.META_FILTER).withParams(stepParams);
	}

	/**
	 * @returns the steps to apply the validity filter.
	 *          It can be null if there is no validity filter to apply or if all types are OK.
	 *          It can contain multiple steps if needed.
	 */
	private List<ScriptStep> createValidityFilterStep(JsonObject validityFilterJson) {
		// Data validity filter

		String type = getPropertyAsString(validityFilterJson, "type");
		// Anything other than a filter of type validity with a params object is ignored; ok, nok
		// and empty each default to false.
		if (!"validity".equals(type)) {
			return null;
		}

		JsonObject params = validityFilterJson.getAsJsonObject("params");
		if (params == null || params.isJsonNull()) {
			return null;
		}
		boolean ok = getPropertyAsBoolean(params, "ok", false);
		boolean nok = getPropertyAsBoolean(params, "nok", false);
		boolean empty = getPropertyAsBoolean(params, "empty", false);

		if (ok && nok && empty) {
			// All three types are OK => filter is useless
			return null;
		}

		if (!ok && !nok && !empty) {
			throw new IllegalArgumentException("All validity types excluded - not allowed");
		}

		String column = getPropertyAsString(validityFilterJson, "column");
		if (StringUtils.isBlank(column)) {
			throw new IllegalArgumentException("Missing column in validity filter");
		}

		// Explicit OK and/or Empty types
		if (ok) {
			// Since the all-true case returned earlier, nok or empty is false here, so this list
			// gets one or two steps: the bad-type removal when NOK is not wanted, then the
			// empty-row removal when Empty is not wanted. With ok and nok both set, only the
			// RemoveRowsOnEmpty step with keep false is produced.
			List<ScriptStep> steps = new ArrayList<>();
			if (!nok) {
				FilterAndFlagOnBadType.Parameter stepParams = new FilterAndFlagOnBadType.Parameter();
				stepParams.type = getPropertyAsString(params, "type");
				stepParams.action = FilterAndFlagProcessor.Action.REMOVE_ROW;
				stepParams.columns = Arrays.asList(column);

				steps.add(ProcessorScriptStep.ofType(FilterAndFlagOnBadType.META_FILTER).withParams(stepParams));
			}
			if (!empty) {
				RemoveRowsOnEmpty.Parameter stepParams = new RemoveRowsOnEmpty.Parameter();
				stepParams.keep = false;
				stepParams.columns = Arrays.asList(column);

				steps.add(ProcessorScriptStep.ofType(RemoveRowsOnEmpty.META).withParams(stepParams));
			}

			return steps;
		}

		// Explicit NOK and/or Empty types
		if (!empty) {
			// Only NOK selected: a single bad-type step with the KEEP_ROW action.
			FilterAndFlagOnBadType.Parameter stepParams = new FilterAndFlagOnBadType.Parameter();
			stepParams.type = getPropertyAsString(params, "type");
			stepParams.action = FilterAndFlagProcessor.Action.KEEP_ROW;
			stepParams.columns = Arrays.asList(column);

			ScriptStep filterStep = ProcessorScriptStep.ofType(FilterAndFlagOnBadType.META_FILTER).withParams(stepParams);

			return Arrays.asList(filterStep);
		} else if (!nok) {
			// Only Empty selected: a single RemoveRowsOnEmpty step with keep set to true.
			RemoveRowsOnEmpty.Parameter stepParams = new RemoveRowsOnEmpty.Parameter();
			stepParams.keep = true;
			stepParams.columns = Arrays.asList(column);

			ScriptStep filterStep = ProcessorScriptStep.ofType(RemoveRowsOnEmpty.META).withParams(stepParams);

			return Arrays.asList(filterStep);
		} else {
			// NOK and Empty: flag bad-typed rows in a temporary column, keep rows that are
			// empty or flagged, then remove the temporary column

			FilterAndFlagOnBadType.Parameter flagStepParams = new FilterAndFlagOnBadType.Parameter();
			flagStepParams.type = getPropertyAsString(params, "type");
			flagStepParams.action = FilterAndFlagProcessor.Action.FLAG;
			flagStepParams.columns = Arrays.asList(column);
			// The temporary flag column gets a fresh random name, so it is unlikely to match an
			// existing column. It is dropped again by the third step, and the three steps must
			// stay in this order.
			flagStepParams.flagColumn = newFlagColumnName();
			ScriptStep flagStep = ProcessorScriptStep.ofType(FilterAndFlagOnBadType.META_FILTER).withParams(flagStepParams);

			FilterAndFlagOnCustomFormulaResult.Parameter stepParams = new FilterAndFlagOnCustomFormulaResult.Parameter();
			// Backslashes are escaped before quotes so the backslashes added for quotes are not
			// doubled: column a"b appears as a\"b inside the formula. The flag column needs no
			// escaping as it holds only hex digits.
			String escapedColumnName = column.replace("\\", "\\\\").replace("\"", "\\\"");
			stepParams.expression = String.format("or(strval(\"%s\") == \"\", strval(\"%s\") == \"1\")", escapedColumnName, flagStepParams.flagColumn);
			ScriptStep filterStep = ProcessorScriptStep.ofType(FilterAndFlagOnCustomFormulaResult.META_FILTER).withParams(stepParams);

			ColumnsSelector.Parameter colRmStepParams = new ColumnsSelector.Parameter();
			colRmStepParams.keep = false;
			colRmStepParams.columns = Arrays.asList(flagStepParams.flagColumn);
			ScriptStep removeTempColumnStep = ProcessorScriptStep.ofType(ColumnsSelector.META).withParams(colRmStepParams);

			return Arrays.asList(flagStep, filterStep, removeTempColumnStep);
		}
	}

	/**
	 * Collects params as strings, dropping blank values; a missing params object gives an empty
	 * map, and a value Gson cannot read as a string makes getAsString throw.
	 */
	private Map<String, String> getParams(JsonObject jsonFacet) {
		Map<String, String> params = new HashMap<>();
		JsonObject jsonParams = jsonFacet.getAsJsonObject("params");
		if (jsonParams != null) {
			for (Map.Entry<String, JsonElement> entry : jsonParams.entrySet()) {
				String value = entry.getValue().getAsString();
				if (StringUtils.isNotBlank(value)) {
					params.put(entry.getKey(), value);
				}
			}
		}
		return params;
	}


	private static boolean checkIsAnExcludedValuesFacet(JsonObject jsonFacet) {
		// If the selectedValues property is present, it's
		// not an excluded values facet (mode "NOT IN" for excluded values)
		if (jsonFacet.has("selectedValues")) {
			return false;
		}
		// If the excludedValues property is present, even if it's empty, it is
		// a "NOT IN" case
		return jsonFacet.has("excludedValues");
	}

	private static List<String> getFacetSelectedValues(JsonObject jsonFacet) {
		return getFacetValues(jsonFacet, "selectedValues");
	}

	private static List<String> getFacetExcludedValues(JsonObject jsonFacet) {
		return getFacetValues(jsonFacet, "excludedValues");
	}

	/**
	 * Reads a map of value to boolean and keeps the keys marked true, in object order, with the
	 * no-value marker key replaced by the empty string. For example, a true, b false and the
	 * marker true give a and the empty string. A missing member gives an empty list.
	 */
	private static List<String> getFacetValues(JsonObject jsonFacet, String valuesMemberName) {
		List<String> selectedValues;
		JsonElement jsonExcludedValues = jsonFacet.get(valuesMemberName);
		if (jsonExcludedValues != null) {
			selectedValues = jsonExcludedValues.getAsJsonObject().entrySet().stream()
					.filter(entry -> entry.getValue().getAsBoolean())
					.map(entry -> entry.getKey().replace("___dku_no_value___", ""))
					.collect(Collectors.toList());
		} else {
			selectedValues = new ArrayList<>();
		}
		return selectedValues;
	}


    /**
     * Like the other getters, treats a missing or JSON-null member as absent and returns the
     * default; any other value is converted by Gson, which throws if it cannot.
     */
    private static int getPropertyAsInt(JsonObject facetJson, String propertyName, int defaultValue) {
        JsonElement value = facetJson.get(propertyName);
        if (value == null || value.isJsonNull()) {
            return defaultValue;
        } else {
            return value.getAsInt();
        }
    }
	/**
	 * Used for members without which no step can be built; the exception names the missing
	 * property.
	 */
	private String getMandatoryPropertyAsString(JsonObject facetJson, String propertyName) {
		String part = getPropertyAsString(facetJson, propertyName);
		if (part == null) {
			throw new IllegalArgumentException(String.format("Missing '%s' mandatory property", propertyName));
		}
		return part;
	}

	/**
	 * Returns null for a missing or JSON-null member, otherwise the member's string form as Gson
	 * gives it.
	 */
	private String getPropertyAsString(JsonObject facetJson, String propertyName) {
		JsonElement value = facetJson.get(propertyName);
		if (value == null || value.isJsonNull()) {
			return null;
		}
		return value.getAsString();
	}

	private boolean getPropertyAsBoolean(JsonObject facetJson, String propertyName, boolean defaultValue) {
		JsonElement value = facetJson.get(propertyName);
		if (value == null || value.isJsonNull()) {
			return defaultValue;
		}
		return value.getAsBoolean();
	}

	private Long getPropertyAsLong(JsonObject facetJson, String propertyName) {
		JsonElement value = facetJson.get(propertyName);
		if (value == null || value.isJsonNull()) {
			return null;
		}
		return value.getAsLong();
	}
	/**
	 * Wraps the nullable reader, returning the default when the member is missing or JSON null.
	 */
	private long getPropertyAsLong(JsonObject facetJson, String propertyName, long defaultValue) {
		Long result = getPropertyAsLong(facetJson, propertyName);
		return result == null ? defaultValue : result;
	}


	private Double getPropertyAsDouble(JsonObject facetJson, String propertyName) {
		JsonElement value = facetJson.get(propertyName);
		if (value == null || value.isJsonNull()) {
			return null;
		}
		return value.getAsDouble();
	}

	/**
	 * A missing array gives an empty list; each element is read with getAsString.
	 */
	private List<String> getPropertyAsStringList(JsonObject jsonAlphanumFilter, String propertyName) {
		List<String> result = new ArrayList<>();
		JsonArray jsonSelectedValues = jsonAlphanumFilter.getAsJsonArray(propertyName);
		if (jsonSelectedValues != null) {
			jsonSelectedValues.forEach(v -> result.add(v.getAsString()));
		}
		return result;
	}


	/**
	 * The 32 hex digits of a random UUID without hyphens, used as a temporary column name.
	 */
	private static String newFlagColumnName() {
		return UUID.randomUUID().toString().replaceAll("-", "");
	}

}

/*
 * Converts filter descriptions between their stored forms and executable ones: free-text formula
 * expressions, raw SQL, ElasticSearch query strings, or a tree of UI conditions combined with "&&"
 * or "||". Variable expansion runs first, either on a typed FilterDesc or on its raw JSON, and
 * records the VariablesContext on the filter so later formula and SQL translation can reuse it.
 * The get*Expression entry points dispatch on enabled state, uiData presence and uiData.mode. They
 * then return the stored text, translate a formula through GrelToQueryTranslator, or walk the
 * condition tree with translateAstToGrel or translateAstToSql. Sub-conditions are whole nested
 * FilterDescs, so every tree walk recurses through the public overloads.
 */
package com.daltetra.dip.dataflow.exec.filter;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc.ExpressionLanguage;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc.FilterUiCondition;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc.FilterUiData;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc.FilterUiListConditionValue;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc.FilterUiOperator;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchDialect;
import com.daltetra.dip.expressions.Expression;
import com.daltetra.dip.expressions.GrelToQueryMapping;
import com.daltetra.dip.expressions.GrelToQueryTranslator;
import com.daltetra.dip.expressions.GrelTranslator;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionBuilder.ExpressionBuilderFactory;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.unifiedmonitoring.UnifiedMonitoringStatus;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.daltetra.dss.shadelib.org.joda.time.format.ISODateTimeFormat;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.refine.expr.functions.date.DateTrunc;
import com.google.refine.expr.functions.date.Inc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class FilterDescUtils {

	/**
	 * Suffixes appended to a status column name to address its current and previous value columns;
	 * only the STATUS_* branches of the formula translation use them, e.g. input "health" reads
	 * val('health_cur') and val('health_prev').
	 */
	public static final String CURRENT_VALUE_SUFFIX = "_cur";
	public static final String PREVIOUS_VALUE_SUFFIX = "_prev";
	
	/**
	 * Wraps a free-text formula into an enabled filter in CUSTOM mode, so getGrelExpression
	 * returns the text as is and getSQLExpression sends it through the formula-to-SQL translator.
	 */
	public static FilterDesc makeFilterOfExpression(String expression) {
		FilterDesc ret = new FilterDesc();
		ret.expression = expression;
		ret.enabled = true;
		ret.uiData = new FilterUiData();
		ret.uiData.mode = "CUSTOM";
		return ret;
	}

	/**
	 * Expands variables in the free-text expression only; when the expression is null the context
	 * is not recorded either, unlike expand(FilterDesc, ...), which records it unconditionally and
	 * also walks the conditions.
	 */
	public static void expandExpressionIfNeeded(FilterDesc filter, VariablesContext vc) {
		if (filter.expression != null) {
			filter.expression = vc.expand(filter.expression);
			filter.expressionVariablesContext = vc;
		}
	}

	/**
	 * Gives a readable form of a filter: null for no filter, the literal "disabled" for a disabled
	 * one, and the stored text for text modes or filters without uiData. For condition trees it
	 * returns the translated formula, and any translation error is swallowed and replaced by a
	 * fixed placeholder string.
	 */
	public static String getFilterRepr(FilterDesc filter) {
		if (filter == null) {
			return null;
		} else if (!filter.enabled) {
			return "disabled";
		} else {
			if (filter.uiData != null) {
				switch(filter.uiData.mode) {
					case "CUSTOM":
					case "SQL":
					case "ES_QUERY_STRING":
						return filter.expression;
					default:
						try {
							return getGrelExpression(filter);
						} catch (Exception e) {
							return "untranslatable expression";
						}
				}
			} else {
				return filter.expression;
			}
		}
	}
	
	/**
	 * Tells whether the filter restricts anything: text modes and filters without uiData need a
	 * non-blank expression, while every other mode counts as filtering as soon as it has one
	 * condition, whatever that condition holds; the conditions list is expected to be non-null
	 * there.
	 */
	public static boolean willFilter(FilterDesc filter) {
		if (filter == null || !filter.enabled) {
			return false;
		}
		if (filter.uiData != null) {
			switch(filter.uiData.mode) {
			case "SQL":
			case "CUSTOM":
			case "ES_QUERY_STRING":
				return StringUtils.isNotBlank(filter.expression);
			default: 
				return filter.uiData.conditions.size() > 0;
			}
		} else {
			return StringUtils.isNotBlank(filter.expression);
		}
	}
	
	/**
	 * Records the context on the filter even when nothing gets expanded, then expands the
	 * expression and each condition's text fields; list items and numeric fields are left to the
	 * raw JSON path below.
	 */
	public static void expand(FilterDesc filter, VariablesContext vc) {
		if (filter != null) {
			filter.expressionVariablesContext = vc;
			if (StringUtils.isNotBlank(filter.expression)) {
				filter.expression = vc.expand(filter.expression);
			}
			if (filter.uiData != null && filter.uiData.conditions != null) {
				for (FilterUiCondition condition : filter.uiData.conditions) {
					expandCondition(condition, vc);
				}
			}
		}
	}
	
	/**
	 * Expands the date, time, column and string fields of one condition in place; a sub-condition
	 * is a full FilterDesc, so it goes back through expand, which also stores the same context on
	 * it.
	 */
	private static void expandCondition(FilterUiCondition condition, VariablesContext vc) {
		condition.date = vc.expand(condition.date);
		condition.time = vc.expand(condition.time);
		condition.date2 = vc.expand(condition.date2);
		condition.time2 = vc.expand(condition.time2);
		condition.col = vc.expand(condition.col);
		condition.input = vc.expand(condition.input);
		condition.string = vc.expand(condition.string);
		if (condition.subCondition != null) {
			expand(condition.subCondition, vc);
		}
	}
	
	/**
	 * Expands each computed column's non-blank expression and records the context only on the
	 * columns that were expanded.
	 */
	public static void expand(List<ComputedColumn> computedColumns, VariablesContext vc) {
		if (computedColumns != null) {
			for (ComputedColumn cc : computedColumns) {
				if (StringUtils.isNotBlank(cc.expr)) {
					cc.expr = vc.expand(cc.expr);
					cc.exprVariablesContext = vc;
				}
			}	
		}
	}
	
	/**
	 * Works on the raw JSON before it is bound to FilterDesc, mutating it in place and returning
	 * the same object; it expects uiData.conditions to be present as an array, and sub-conditions
	 * recurse through this method, so they need the same shape.
	 */
	public static JsonObject expandRawFilterDescValueFields(JsonObject filter, VariablesContext vc) {
		expandRawFilterDescConditions(filter.get("uiData").getAsJsonObject().get("conditions").getAsJsonArray(), vc);
		return filter;
	}

	/**
	 * Entries that are JSON null or not objects are skipped.
	 */
	private static void expandRawFilterDescConditions(JsonArray conditions, VariablesContext vc) {
		for (JsonElement condition : conditions) {
			if (condition != null && condition.isJsonObject()) {
				expandRawFilterDescCondition(condition.getAsJsonObject(), vc);
			}
		}
	}

	/**
	 * Only the string and num fields of the condition and of its list items are expanded here;
	 * date, time and column fields are handled by the typed expand path instead.
	 */
	private static void expandRawFilterDescCondition(JsonObject condition, VariablesContext vc) {
		expandRawFilterDescStringField(condition, "string", vc);
		expandRawFilterDescNumberField(condition, "num", vc);
		
		// Recurse for sub condition and check for UI items
		JsonElement subCondition = condition.get("subCondition");
		if (subCondition != null && subCondition.isJsonObject()) {
			expandRawFilterDescValueFields(subCondition.getAsJsonObject(), vc);
		}
		JsonElement items = condition.get("items");
		if (items != null && items.isJsonArray()) {
			for (JsonElement item : items.getAsJsonArray()) {
				if (item != null && item.isJsonObject()) {
					JsonObject itemJson = item.getAsJsonObject();
					expandRawFilterDescStringField(itemJson, "string", vc);
					expandRawFilterDescNumberField(itemJson, "num", vc);
				}
			}
		}
	}

	/**
	 * Only string primitives are rewritten; numbers, booleans and nested values stay as they are.
	 */
	private static void expandRawFilterDescStringField(JsonObject json, String field, VariablesContext vc) {
		JsonElement value = json.get(field);
		if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
			json.addProperty(field, vc.expandAllowUnresolved(value.getAsString()));
		}
	}

	/**
	 * Numeric values stored as strings are expanded and then parsed, so the JSON ends up holding a
	 * real number, e.g. " 42 " after expansion and trimming becomes the number 42. Values already
	 * stored as numbers are untouched. A result that is empty or not numeric makes BigDecimal
	 * throw, which is rethrown with the unexpanded text and field name in the message.
	 */
	private static void expandRawFilterDescNumberField(JsonObject json, String field, VariablesContext vc) {
		JsonElement value = json.get(field);
		if (value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
			String rawValue = value.getAsString();
			String expandedValue = vc.expandAllowUnresolved(rawValue);
			try {
				// trimToEmpty strips surrounding blanks before parsing; an all-blank expansion
				// becomes "", which BigDecimal rejects like any other non-number.
				json.add(field, new JsonPrimitive(new java.math.BigDecimal(StringUtils.trimToEmpty(expandedValue))));
			} catch (NumberFormatException e) {
				throw new IllegalArgumentException(String.format("Invalid numeric filter value '%s' for field '%s'. Numeric filter values must resolve to a number.", rawValue, field), e);
			}
		}
	}

	/**
	 * Validates column references only for condition-tree modes; text modes pass without checks.
	 * Each leaf must name an existing input column, and the column-comparison operators must also
	 * name an existing second column.
	 */
	public static void checkAstWrtSchema(FilterDesc filter, Schema schema) {
		if(filter.uiData != null && FilterDesc.isAstMode(filter.uiData.mode)) {
			for (FilterUiCondition condition : filter.uiData.conditions) {
				checkAstWrtSchema(condition, schema);
			}
		}
	}

	/**
	 * A condition with a sub-condition is validated only through the nested filter, skipping the
	 * leaf checks. Operators outside both lists below, for instance the STATUS_* ones, reach the
	 * default branch and throw NotImplementedException.
	 */
	private static void checkAstWrtSchema(FilterUiCondition condition, Schema schema) {
		if (condition.subCondition != null) {
			checkAstWrtSchema(condition.subCondition, schema);
		} else {
			if (StringUtils.isBlank(condition.input)) {
				throw new IllegalArgumentException("Filtered column left blank");
			}
			if (!schema.hasColumn(condition.input)) {
				throw new IllegalArgumentException(
						String.format("Column '%s' is referenced in filter, but doesn't exist", condition.input));
			}
			FilterUiOperator operator = FilterUiOperator.fromRepr(condition.operator);
			switch (operator) {
				case EMPTY_ARRAY:
				case NOT_EMPTY_ARRAY:
				case CONTAINS_ARRAY:
				case NOT_CONTAINS_ARRAY:
				case NOT_EMPTY:
				case EMPTY:
				case NOT_EMPTY_STRING:
				case EMPTY_STRING:
				case IS_TRUE:
				case IS_FALSE:
				case EQUALS_STRING:
				case EQUALS_CASE_INSENSITIVE_STRING:
				case NOT_EQUALS_STRING:
				case EQUALS_NUMBER:
				case NOT_EQUALS_NUMBER:
				case GREATER_NUMBER:
				case LESS_NUMBER:
				case GREATER_OR_EQUAL_NUMBER:
				case LESS_OR_EQUAL_NUMBER:
				case BETWEEN_NUMBER:
				case NOT_BETWEEN_NUMBER:
				case EQUALS_DATE:
				case GREATER_OR_EQUAL_DATE:
				case GREATER_DATE:
				case LESS_DATE:
				case LESS_OR_EQUAL_DATE:
				case BETWEEN_DATE:
				case CONTAINS_STRING:
				case CONTAINS_CASE_INSENSITIVE_STRING:
				case NOT_CONTAINS_STRING:
				case NOT_CONTAINS_CASE_INSENSITIVE_STRING:
				case REGEX:
				case GEO_WITHIN:
				case GEO_CONTAINS:
				case IN_ANY_OF_STRING:
				case IN_NONE_OF_STRING:
				case IN_ANY_OF_NUMBER:
				case IN_NONE_OF_NUMBER:
				case IN_ANY_OF_DATE:
				case IN_NONE_OF_DATE:
				case IN_ANY_OF_ENUM:
				case IN_NONE_OF_ENUM:
				case ARRAY_CONTAINS_ANY_ENUM:
				case ARRAY_CONTAINS_NONE_ENUM:
				case ARRAY_CONTAINS_ALL_ENUM:
					// The value operands of these operators, such as strings, numbers, dates and
					// items, are not checked here.
					return;
				case SAME:
				case DIFFERENT:
				case EQUALS_COL:
				case NOT_EQUALS_COL:
				case GREATER_COL:
				case LESS_COL:
				case GREATER_OR_EQUAL_COL:
				case LESS_OR_EQUAL_COL:
					if (StringUtils.isBlank(condition.col)) {
						throw new IllegalArgumentException("Condition column left blank");
					}
					if (!schema.hasColumn(condition.col)) {
						throw new IllegalArgumentException(String.format("Column '%s' is referenced in filter condition, but doesn't exist", condition.col));
					}
					return;
				default:
					throw new NotImplementedException();
			}
		}
	}


	/**
	 * Convenience overload that passes a new Schema as the current schema, which is what the
	 * numeric and column operators consult to decide whether a column must be cast to double.
	 */
	public static ExpressionBuilder translateAstToSql(FilterDesc filter, Dataset inputDataset, boolean translateFully, SQLDialect dialect) {
		return translateAstToSql(filter, inputDataset, translateFully, new Schema(), dialect);
	}
	/**
	 * Maps the mode to AND or OR before touching any condition, so an unknown mode fails even for
	 * a one-condition filter, unlike translateAstToGrel. Every failure while translating a
	 * condition, including NotImplementedException, is rethrown as IllegalArgumentException with
	 * the cause kept. An empty list is rejected after the loop, and a single condition is returned
	 * as is without an AND/OR wrapper.
	 */
	public static ExpressionBuilder translateAstToSql(FilterDesc filter, Dataset inputDataset, boolean translateFully, Schema currentSchema, SQLDialect dialect) {
		final boolean and;
		if (filter.uiData.mode.equals("&&"))
			and = true;
		else if (filter.uiData.mode.equals("||"))
			and = false;
		else throw new IllegalArgumentException("Invalid mode for combining conditions : " + filter.uiData.mode);
		ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();
		List<ExpressionBuilder> conditions = Lists.newArrayList();
		try {
			for (FilterUiCondition condition : filter.uiData.conditions) {
				conditions.add(translateConditionToExpression(condition, ef, inputDataset, translateFully, currentSchema, dialect));
			}
		} catch (Throwable e) {
			throw new IllegalArgumentException("Cannot translate filter to SQL : " + e.getMessage(), e);
		}
		if (conditions.size() == 0) {
			throw new IllegalArgumentException("A Filter must have at least one condition");
		}
		if (conditions.size() == 1) {
			return conditions.get(0);
		}
		return and ? ef.and(conditions.toArray(new ExpressionBuilder[0])) : ef.or(conditions.toArray(new ExpressionBuilder[0]));
	}
	
	public static String translateAstToGrel(FilterDesc filter) throws Exception {
		return translateAstToGrel(filter, false);
	}
	
	/**
	 * The checks run in order: an empty condition list fails first, then an unknown mode fails
	 * only when there are several conditions to combine. Joined conditions are each wrapped in
	 * parentheses, e.g. a and b under "&&" give "( a ) && ( b )", while a single condition is
	 * returned bare. Sorting reorders whole condition strings at the top level only, because
	 * nested sub-conditions are translated without it.
	 */
	public static String translateAstToGrel(FilterDesc filter, boolean sortConditionsAlphabetically) throws Exception {
		if (filter.uiData.conditions.size() == 0) {
			throw new Exception("A filter must have at least one condition");
		}
		// Stays false for a single condition under an unknown mode, where it has no effect.
		boolean and = false;
		if (filter.uiData.mode.equals("&&")) {
			and = true;
		} else if (filter.uiData.mode.equals("||")) {
			and = false;
		} else if (filter.uiData.conditions.size() > 1) {
			throw new Exception("Invalid filter mode for combining conditions : " + filter.uiData.mode);
		}
		List<String> conditions = Lists.newArrayList(); 
		try {
			for (FilterUiCondition condition : filter.uiData.conditions) {
				conditions.add(translateConditionToGrel(condition));
			}
		} catch (Throwable e) {
			throw new Exception("Cannot translate filter to DSS formula : " + e.getMessage(), e);
		}
		if (conditions.size() == 1) {
			return conditions.get(0);	
		}
		if (sortConditionsAlphabetically) {
			Collections.sort(conditions);
		}
		return "( " + Joiner.on(and ? " ) && ( " : " ) || ( ").join(conditions) + " )";
	}
	
	/**
	 * Builds a single-quoted literal for the formula language. Backslashes are doubled before
	 * quotes are escaped, so the backslash added in front of each quote is not doubled again: a\b
	 * becomes 'a\\b' and it's becomes 'it\'s'. Null, empty and whitespace-only strings all give
	 * the empty literal ''.
	 */
	public static String getGrelQuotedString(String str) {
		if (StringUtils.isBlank(str)) return "''";
		return "'" + str
				.replaceAll("\\\\", "\\\\\\\\") // replace \ with \\ (double backslash)
				.replaceAll("'", "\\\\'") // replace ' with \'
				+ "'";
	}
	
	/**
	 * Produces the formula for one leaf, or for a whole nested filter when a sub-condition is
	 * present. Most branches read the column through val('...') or strval('...'), whereas the geo
	 * and enum-array operators insert condition.input directly into the formula.
	 */
	private static String translateConditionToGrel(FilterUiCondition condition) throws Exception {
		if (condition.subCondition != null) {
			return translateAstToGrel(condition.subCondition);
		}
		if (StringUtils.isBlank(condition.input)) {
			throw new Exception("Filtered column is not defined");
		}
		
		switch(FilterDesc.FilterUiOperator.fromRepr(condition.operator)) {
		case EMPTY_ARRAY:
			return "arrayLen(val('" + condition.input + "')) == 0";
		case NOT_EMPTY_ARRAY:
			return "arrayLen(val('" + condition.input + "')) > 0";
		case CONTAINS_ARRAY:
			return "arrayContains(val('" + condition.input + "'), " + getGrelQuotedString(condition.string) + ")";	
		case NOT_CONTAINS_ARRAY:
			// An empty array also counts as not containing the value.
			return "arrayLen(val('" + condition.input + "')) == 0 || not(arrayContains(val('" + condition.input + "'), " + getGrelQuotedString(condition.string) + "))";
		case NOT_EMPTY:
			// Both the empty string and null count as empty, so NOT_EMPTY needs both tests to pass
			// while EMPTY needs either.
			return "val('" + condition.input + "') != '' && isNotNull(val('" + condition.input + "'))";
		case EMPTY:
			return "val('" + condition.input + "') == '' || isNull(val('" + condition.input + "'))";
		case NOT_EMPTY_STRING:
			return "isNotNull(strval('" + condition.input + "'))";
		case EMPTY_STRING:
			return "isNull(strval('" + condition.input + "'))";
		case IS_TRUE:
			return "isTrue(asBool(val('" + condition.input + "')))";
		case IS_FALSE:
			return "not(isTrue(asBool(val('" + condition.input + "'))))";
		case EQUALS_STRING:
			return "strval('" + condition.input + "') == " + getGrelQuotedString(condition.string);
		case EQUALS_CASE_INSENSITIVE_STRING:
			return "toLowercase(strval('" + condition.input + "')) == toLowercase(" + getGrelQuotedString(condition.string) + ")";
		case NOT_EQUALS_STRING:
			return "strval('" + condition.input + "') != " + getGrelQuotedString(condition.string);
		case EQUALS_NUMBER:
			return "val('" + condition.input + "') == " + getNumGrel(condition);
		case NOT_EQUALS_NUMBER:
			return "val('" + condition.input + "') != " + getNumGrel(condition);
		case GREATER_NUMBER:
			return "val('" + condition.input + "') > " + getNumGrel(condition);
		case LESS_NUMBER:
			return "val('" + condition.input + "') < " + getNumGrel(condition);
		case GREATER_OR_EQUAL_NUMBER:
			return "val('" + condition.input + "') >= " + getNumGrel(condition);
		case LESS_OR_EQUAL_NUMBER:
			return "val('" + condition.input + "') <= " + getNumGrel(condition);
		case BETWEEN_NUMBER:
			// Both bounds are inclusive; NOT_BETWEEN_NUMBER below uses strict comparisons, so it
			// is the exact complement.
			return "val('" + condition.input + "') >= " + getNumGrel(condition.num) + " && val('" + condition.input + "') <= " + getNumGrel(condition.num2);
		case NOT_BETWEEN_NUMBER:
			return "val('" + condition.input + "') < " + getNumGrel(condition.num) + " || val('" + condition.input + "') > " + getNumGrel(condition.num2);
		case EQUALS_DATE:
			// Both sides are truncated to the condition's unit before a zero-second difference is
			// required, so any value in the same unit period as the constant matches. The constant
			// is the date and time joined by a space, parsed with the pattern yyyy-MM-dd HH:mm.
			return "diff(trunc(val('" + condition.input + "'),'" + condition.unit + "'), trunc(asDate('" + condition.date + " " + condition.time + "', 'yyyy-MM-dd HH:mm'), '" + condition.unit + "'), 'seconds') == 0";
		case GREATER_OR_EQUAL_DATE:
			return "diff(val('" + condition.input + "'), asDate('" + condition.date + " " + condition.time + "', 'yyyy-MM-dd HH:mm'), 'seconds') >= 0";
		case GREATER_DATE:
			return "diff(val('" + condition.input + "'), asDate('" + condition.date + " " + condition.time + "', 'yyyy-MM-dd HH:mm'), 'seconds') > 0";
		case LESS_DATE:
			return "diff(val('" + condition.input + "'), asDate('" + condition.date + " " + condition.time + "', 'yyyy-MM-dd HH:mm'), 'seconds') < 0";
		case LESS_OR_EQUAL_DATE:
			return "diff(val('" + condition.input + "'), asDate('" + condition.date + " " + condition.time + "', 'yyyy-MM-dd HH:mm'), 'seconds') <= 0";
		case BETWEEN_DATE:
			// Lower bound inclusive and upper bound exclusive, matching the half-open range the
			// SQL translation builds.
			return "diff(val('" + condition.input + "'), asDate('" + condition.date + " " + condition.time + "', 'yyyy-MM-dd HH:mm'), 'seconds') >= 0"
					+ " && diff(val('" + condition.input + "'), asDate('" + condition.date2 + " " + condition.time2 + "', 'yyyy-MM-dd HH:mm'), 'seconds') < 0";
		case CONTAINS_STRING:
			return "contains(strval('" + condition.input + "'), " + getGrelQuotedString(condition.string) + ")";	
		case CONTAINS_CASE_INSENSITIVE_STRING:
			return "contains(toLowercase(strval('" + condition.input + "')), toLowercase(" + getGrelQuotedString(condition.string) + "))";	
		case NOT_CONTAINS_STRING:
			return "not(contains(strval('" + condition.input + "'), " + getGrelQuotedString(condition.string) + "))";	
		case NOT_CONTAINS_CASE_INSENSITIVE_STRING:
			return "not(contains(toLowercase(strval('" + condition.input + "')), toLowercase(" + getGrelQuotedString(condition.string) + ")))";	
		case REGEX:
			// The regex counts as matching when match() returns a non-empty array.
			return "arrayLen(match(strval('" + condition.input + "'), " + getGrelQuotedString(condition.string) + ")) > 0";	
		case GEO_WITHIN:
			// GEO_WITHIN tests whether the constant shape contains the column value, and
			// GEO_CONTAINS swaps the two arguments.
			return "geoContains(" + getGrelQuotedString(condition.string) + "," + condition.input + ")";
		case GEO_CONTAINS:
			return "geoContains(" + condition.input + "," + getGrelQuotedString(condition.string) + ")";
		case IN_ANY_OF_STRING:
		case IN_ANY_OF_ENUM:
			// Null items produce an empty array literal [] instead of failing.
			return "arrayContains([" + 
					(condition.items != null ? 
					condition.items.stream()
						.map(item -> getGrelQuotedString(item.string))
						.collect(Collectors.joining(","))
					: "") + 
					"], strval('" + condition.input + "'))";
		case IN_NONE_OF_STRING:
		case IN_NONE_OF_ENUM:
			return "not(arrayContains([" + 
					(condition.items != null ? 
					condition.items.stream()
						.map(item -> getGrelQuotedString(item.string))
						.collect(Collectors.joining(","))
					: "") + 
					"], strval('" + condition.input + "')))";
		case IN_ANY_OF_NUMBER:
			return "arrayContains([" +
					(condition.items != null ?
					condition.items.stream()
						.map(item -> getNumGrel(item))
						.collect(Collectors.joining(","))
					: "") +
					"], val('" + condition.input + "'))";
		case IN_NONE_OF_NUMBER:
			return "not(arrayContains([" +
					(condition.items != null ?
					condition.items.stream()
						.map(item -> getNumGrel(item))
						.collect(Collectors.joining(","))
					: "") +
					"], val('" + condition.input + "')))";
		// Each item becomes its own truncated equality on the item's own unit, and the equalities
		// are joined with ||; with null items the whole condition is an empty string.
		case IN_ANY_OF_DATE:
			return condition.items != null ?
						condition.items.stream()
							.map(item -> "diff(trunc(val('" + condition.input + "'),'" + item.unit + "'), trunc(asDate('" + item.date + " " + item.time + "', 'yyyy-MM-dd HH:mm'), '" + item.unit + "'), 'seconds') == 0")
							.collect(Collectors.joining(" || ")) : "";
		case IN_NONE_OF_DATE:
			return condition.items != null ? "not(" + 
							condition.items.stream()
								.map(item -> "diff(trunc(val('" + condition.input + "'),'" + item.unit + "'), trunc(asDate('" + item.date + " " + item.time + "', 'yyyy-MM-dd HH:mm'), '" + item.unit + "'), 'seconds') == 0")
								.collect(Collectors.joining(" || "))	+ ")" : "";
		case ARRAY_CONTAINS_ANY_ENUM:
			// Keeps the column's array elements that appear in the item list and counts what
			// remains: ANY needs at least one, NONE needs zero.
			return "filter(" + condition.input + ", v, arrayContains([" +
					(condition.items != null ? 
					condition.items.stream()
						.map(item -> getGrelQuotedString(item.string))
						.collect(Collectors.joining(","))
					: "") +
					"], v)).length() > 0";
		case ARRAY_CONTAINS_NONE_ENUM:
			return "filter(" + condition.input + ", v, arrayContains([" +
					(condition.items != null ? 
					condition.items.stream()
						.map(item -> getGrelQuotedString(item.string))
						.collect(Collectors.joining(","))
					: "") +
					"], v)).length() == 0";
		case ARRAY_CONTAINS_ALL_ENUM:
			// Keeps the listed items missing from the column's array and requires none to remain,
			// so every listed value must be present.
			return "filter([" +
					(condition.items != null ? 
					condition.items.stream()
						.map(item -> getGrelQuotedString(item.string))
						.collect(Collectors.joining(","))
					: "") +
					"], v, not(arrayContains(" + condition.input + ", v))).length() == 0";
		// SAME and DIFFERENT compare string forms, while the *_COL operators below compare raw
		// values.
		case SAME:
			return "strval('" + condition.input + "') == strval('" + condition.col + "')";
		case DIFFERENT:
			return "strval('" + condition.input + "') != strval('" + condition.col + "')";
		case EQUALS_COL:
			return "val('" + condition.input + "') == val('" + condition.col + "')";
		case NOT_EQUALS_COL:
			return "val('" + condition.input + "') != val('" + condition.col + "')";
		case GREATER_COL:
			return "val('" + condition.input + "') > val('" + condition.col + "')";
		case LESS_COL:
			return "val('" + condition.input + "') < val('" + condition.col + "')";
		case GREATER_OR_EQUAL_COL:
			return "val('" + condition.input + "') >= val('" + condition.col + "')";
		case LESS_OR_EQUAL_COL:
			return "val('" + condition.input + "') <= val('" + condition.col + "')";
		case STATUS_NO_LONGER_HEALTHY:
			// True when the current status is anything other than HEALTHY while the previous one
			// was HEALTHY.
			return "val('" + condition.input + CURRENT_VALUE_SUFFIX + "') != '" + UnifiedMonitoringStatus.HEALTHY + "' && val('" + condition.input + PREVIOUS_VALUE_SUFFIX + "') == '" + UnifiedMonitoringStatus.HEALTHY + "'";
		case STATUS_CHANGES:
			// Requires a non-null previous value, so a row with no previous value never matches.
			return "val('" + condition.input + CURRENT_VALUE_SUFFIX + "') != val('" + condition.input + PREVIOUS_VALUE_SUFFIX + "') && isNotNull(val('" + condition.input +  PREVIOUS_VALUE_SUFFIX + "'))";
		case STATUS_BECOMES_ANY_OF:
			// The item list is rendered twice: the current value must be in it and the previous
			// value must not, so a status that stays within the listed values does not match.
			return "arrayContains([" + 
					(condition.items != null ? 
					condition.items.stream()
						.map(item -> getGrelQuotedString(item.string))
						.collect(Collectors.joining(","))
					: "") +
					"], strval('" + condition.input + CURRENT_VALUE_SUFFIX + "')) && not(arrayContains([" +
					(condition.items != null ? 
					condition.items.stream()
						.map(item -> getGrelQuotedString(item.string))
						.collect(Collectors.joining(","))
					: "") +
					"], strval('" + condition.input + PREVIOUS_VALUE_SUFFIX + "')))";	
		default:
			throw new NotImplementedException();
		}
		
	}

	private static String getNumGrel(FilterUiCondition condition) {
		return getNumGrel(condition.num);
	}
	
	private static String getNumGrel(FilterUiListConditionValue value) {
		return getNumGrel(value.num);
	}
	
	/**
	 * Renders a number for the formula language: integral values inside the long range print
	 * without a decimal point (3.0 gives "3"), others go through BigDecimal with trailing zeros
	 * stripped (2.50 gives "2.5"). Values too large for a long fail the round-trip test, so 1e20
	 * prints as "100000000000000000000". NaN and infinities also take the BigDecimal path, where
	 * BigDecimal.valueOf throws NumberFormatException.
	 */
	private static String getNumGrel(double num) {
		if (Double.isNaN(num) || Double.isInfinite(num) || num != (long)num)  {
			return java.math.BigDecimal.valueOf(num).stripTrailingZeros().toPlainString();
		} else {
			return Long.toString((long)num);
		}
	}

	/**
	 * False when the schema lacks the column, so unknown columns are never cast.
	 */
	private static boolean columnIsTypeString(Schema schema, String colName) {
		return schema.hasColumn(colName) && Objects.equals(schema.getColumn(colName).getType(), Type.STRING);
	}

	/**
	 * Translates one leaf into an SQL expression builder. The input column is first adjusted with
	 * ExpressionUtils.getAdjustedColumn when the input dataset's schema knows it, and that same
	 * schema column decides how date constants are typed. The separate currentSchema only decides
	 * whether string columns are cast to double. translateFully chooses between failing and
	 * emitting the always-true "1 = 1" for operators with no SQL form and for empty value lists.
	 */
	private static ExpressionBuilder translateConditionToExpression(FilterUiCondition condition, ExpressionBuilderFactory ef, Dataset inputDataset, boolean translateFully, Schema currentSchema, SQLDialect dialect)
			throws Exception {
		if (condition.subCondition != null) {
			return translateAstToSql(condition.subCondition, inputDataset, translateFully, currentSchema, dialect);
		}
		if (StringUtils.isBlank(condition.input)) {
			throw new Exception("Filtered column is not defined");
		}
		ExpressionBuilder inputCol = ef.col(condition.input);
		SchemaColumn schemaColumn = inputDataset == null || inputDataset.getSchema() == null ? null  : inputDataset.getSchema().getColumn(condition.input);
		if (schemaColumn != null) {
			inputCol = ExpressionUtils.getAdjustedColumn(inputCol, schemaColumn, inputDataset, dialect);
		}
		switch(FilterDesc.FilterUiOperator.fromRepr(condition.operator)) {
			case EMPTY_ARRAY:
			case NOT_EMPTY_ARRAY:
			case CONTAINS_ARRAY:
			case NOT_CONTAINS_ARRAY:
				// Array operators have no SQL form here: with translateFully the translation
				// fails, otherwise the condition becomes "1 = 1" and keeps every row.
				if (translateFully) {
					throw new Exception("Cannot translate an expression using \"Array contains value\" operator to SQL");
				} else return ef.expr("1 = 1");
			case NOT_EMPTY:
				// The column is cast to a string of length 100 so it can be compared with the
				// empty string whatever its type.
				return inputCol.castToString(100).ne("").and(inputCol.isnotnull());
			case EMPTY:
				return inputCol.castToString(100).eq("").or(inputCol.isnull());
			case NOT_EMPTY_STRING:
				return inputCol.isnotnull();
			case EMPTY_STRING:
				return inputCol.isnull();
			case IS_TRUE:
				return inputCol.castToBoolean().isTrue();
			case IS_FALSE:
				return inputCol.castToBoolean().isFalse();
			case EQUALS_STRING:
				return inputCol.eq(ef.cst(condition.string, Type.STRING));
			case EQUALS_CASE_INSENSITIVE_STRING:
				return inputCol.lower().eq(ef.cst(condition.string, Type.STRING).lower());
			case NOT_EQUALS_STRING:
				return inputCol.ne(ef.cst(condition.string, Type.STRING));
			case EQUALS_NUMBER:
					// A column typed STRING in currentSchema is cast to double so the comparison
					// is numeric; getNumCst emits a long constant for integral values and a double
					// otherwise.
					if (columnIsTypeString(currentSchema, condition.input)) inputCol = inputCol.castToDouble();
					return inputCol.eq(getNumCst(condition, ef));
			case NOT_EQUALS_NUMBER:
					if (columnIsTypeString(currentSchema, condition.input)) inputCol = inputCol.castToDouble();
					return inputCol.ne(getNumCst(condition, ef));
			case GREATER_NUMBER:
					if (columnIsTypeString(currentSchema, condition.input)) inputCol = inputCol.castToDouble();
					return inputCol.gt(getNumCst(condition, ef));
			case LESS_NUMBER:
					if (columnIsTypeString(currentSchema, condition.input)) inputCol = inputCol.castToDouble();
					return inputCol.lt(getNumCst(condition, ef));
			case GREATER_OR_EQUAL_NUMBER:
					if (columnIsTypeString(currentSchema, condition.input)) inputCol = inputCol.castToDouble();
					return inputCol.gte(getNumCst(condition, ef));
			case LESS_OR_EQUAL_NUMBER:
					if (columnIsTypeString(currentSchema, condition.input)) inputCol = inputCol.castToDouble();
					return inputCol.lte(getNumCst(condition, ef));
			case BETWEEN_NUMBER:
					if (columnIsTypeString(currentSchema, condition.input)) inputCol = inputCol.castToDouble();
					// The same possibly cast column is used on both sides, and both bounds are
					// inclusive; NOT_BETWEEN_NUMBER uses strict comparisons on the outside.
					return inputCol.gte(getNumCst(condition.num, ef)).and(inputCol.lte(getNumCst(condition.num2, ef)));
			case NOT_BETWEEN_NUMBER:
					if (columnIsTypeString(currentSchema, condition.input)) inputCol = inputCol.castToDouble();
					return inputCol.lt(getNumCst(condition.num, ef)).or(inputCol.gt(getNumCst(condition.num2, ef)));
			case EQUALS_DATE:
				
				// The constant is truncated to the unit and the upper bound is one unit later,
				// giving a half-open range [lower, upper) that matches every value in that period.
				// When the increment yields a value equal to the lower bound, a plain equality is
				// emitted instead.
				Object eqDate = makeTemporalConstant(schemaColumn, condition.date, condition.time);
				Object eqDateLower = truncate(eqDate, condition.unit);
				Object eqDateUpper = increment(eqDateLower, condition.unit, 1);
				
				if (eqDateLower.equals(eqDateUpper))
					return inputCol.eq(ef.cst(eqDateLower));
				else
					return inputCol.gte(ef.cst(eqDateLower)).and(inputCol.lt(ef.cst(eqDateUpper)));
			case GREATER_OR_EQUAL_DATE:

				Object gteDate = makeTemporalConstant(schemaColumn, condition.date, condition.time);
				// Truncating to seconds drops any sub-second part of the parsed constant before
				// comparing.
				Object gteDateLower = truncate(gteDate, "seconds");

				return inputCol.gte(ef.cst(gteDateLower));
			case GREATER_DATE:

				Object gtDate = makeTemporalConstant(schemaColumn, condition.date, condition.time);
				Object gtDateLower = truncate(gtDate, "seconds");

				return inputCol.gt(ef.cst(gtDateLower));
			case LESS_DATE:

				Object ltDate = makeTemporalConstant(schemaColumn, condition.date, condition.time);
				Object ltDateUpper = truncate(ltDate, "seconds");
				
				return inputCol.lt(ef.cst(ltDateUpper));
			case LESS_OR_EQUAL_DATE:

				Object lteDate = makeTemporalConstant(schemaColumn, condition.date, condition.time);
				Object lteDateUpper = truncate(lteDate, "seconds");
				
				return inputCol.lte(ef.cst(lteDateUpper));
			case BETWEEN_DATE:

				Object betweenGteDate = makeTemporalConstant(schemaColumn, condition.date, condition.time);
				Object betweenGteDateLower = truncate(betweenGteDate, "seconds");
				Object betweenLtDate = makeTemporalConstant(schemaColumn, condition.date2, condition.time2);
				Object betweenLtDateUpper = truncate(betweenLtDate, "seconds");
				
				// Logs the classes and values of both bounds at info level on every translation of
				// this operator.
				DKULogger.getLogger("dku.filter").info("between " + betweenGteDate.getClass() + " and " + betweenLtDate.getClass());
				DKULogger.getLogger("dku.filter").info("      > " + betweenGteDateLower.getClass() + " and " + betweenLtDateUpper.getClass());
				DKULogger.getLogger("dku.filter").info("      = " + betweenGteDateLower.toString() + " and " + betweenLtDateUpper.toString());
				
				// Lower bound inclusive, upper bound exclusive, as in the formula translation.
				return inputCol.gte(ef.cst(betweenGteDateLower)).and(inputCol.lt(ef.cst(betweenLtDateUpper)));
			case CONTAINS_STRING:
				// Unlike the equality branches, these constants are created without an explicit
				// STRING type.
				return inputCol.contains(ef.cst(condition.string));
			case CONTAINS_CASE_INSENSITIVE_STRING:
				return inputCol.lower().contains(ef.cst(condition.string).lower());
			case NOT_CONTAINS_STRING:
				return inputCol.contains(ef.cst(condition.string)).not();
			case NOT_CONTAINS_CASE_INSENSITIVE_STRING:
				return inputCol.lower().contains(ef.cst(condition.string).lower()).not();
			case REGEX:
				if (translateFully) {
					throw new Exception("Cannot translate an expression using \"Matches the regex\" operator to SQL");
				} else return ef.expr("1 = 1");
			case GEO_WITHIN:
				return inputCol.stWithin(ef.cst(condition.string));
			case GEO_CONTAINS:
				return inputCol.stContains(ef.cst(condition.string));
			case IN_ANY_OF_STRING:
			case IN_ANY_OF_ENUM:
				// With translateFully off, an empty or missing item list gives "1 = 1"; with it
				// on, getRequiredConditionItemsForSql throws and translateAstToSql rewraps the
				// error.
				if (!translateFully && hasNoConditionItems(condition)) {
					return ef.expr("1 = 1");
				} else return inputCol.inList(getRequiredConditionItemsForSql(condition).stream().map(item -> ef.cst(item.string)).collect(Collectors.toList()));
			case IN_NONE_OF_STRING:
			case IN_NONE_OF_ENUM:
				// Same empty-list handling as above, so an empty IN_NONE list also excludes no
				// row; otherwise the IN list is negated as a whole.
				if (!translateFully && hasNoConditionItems(condition)) {
					return ef.expr("1 = 1");
				} else return inputCol.inList(getRequiredConditionItemsForSql(condition).stream().map(item -> ef.cst(item.string)).collect(Collectors.toList())).not();
			case IN_ANY_OF_NUMBER:
				if (!translateFully && hasNoConditionItems(condition)) {
					return ef.expr("1 = 1");
				} else {
					if (columnIsTypeString(currentSchema, condition.input)) {
						inputCol = inputCol.castToDouble();
					}
					// Item constants follow the same long-or-double rule as single numeric values.
					return inputCol.inList(getRequiredConditionItemsForSql(condition).stream().map(item -> getNumCst(item, ef)).collect(Collectors.toList()));
				}
			case IN_NONE_OF_NUMBER:
				if (!translateFully && hasNoConditionItems(condition)) {
					return ef.expr("1 = 1");
				} else {
					if (columnIsTypeString(currentSchema, condition.input)) {
						inputCol = inputCol.castToDouble();
					}
					return inputCol.inList(getRequiredConditionItemsForSql(condition).stream().map(item -> getNumCst(item, ef)).collect(Collectors.toList())).not();
				}
			case IN_ANY_OF_DATE:
				if (!translateFully && hasNoConditionItems(condition)) {
					return ef.expr("1 = 1");
				} else return ef.or(getConditionDateValues(schemaColumn, inputCol, getRequiredConditionItemsForSql(condition), ef));
			case IN_NONE_OF_DATE:
				if (!translateFully && hasNoConditionItems(condition)) {
					return ef.expr("1 = 1");
				} else return ef.or(getConditionDateValues(schemaColumn, inputCol, getRequiredConditionItemsForSql(condition), ef)).not();
				
			case SAME:
				if (StringUtils.isBlank(condition.col)) {
					throw new Exception("Comparison column is not defined");
				}
				// SAME and DIFFERENT compare the two columns without casts, and the second column
				// is taken as a plain ef.col with no dataset adjustment.
				return inputCol.eq(ef.col(condition.col));
			case DIFFERENT:
				if (StringUtils.isBlank(condition.col)) {
					throw new Exception("Comparison column is not defined");
				}
				return inputCol.ne(ef.col(condition.col));
			case EQUALS_COL: {
				if (StringUtils.isBlank(condition.col)) {
					throw new Exception("Comparison column is not defined");
				}
				// Each side is cast to double on its own when currentSchema types it as STRING, so
				// a string column can be compared numerically with a numeric one.
				if (columnIsTypeString(currentSchema, condition.input)) inputCol = inputCol.castToDouble();
				if (columnIsTypeString(currentSchema, condition.col)) {
					return inputCol.eq(ef.col(condition.col).castToDouble());
				} else {
					return inputCol.eq(ef.col(condition.col));
				}
			}
			case NOT_EQUALS_COL: {
				if (StringUtils.isBlank(condition.col)) {
					throw new Exception("Comparison column is not defined");
				}
				if (columnIsTypeString(currentSchema, condition.input)) inputCol = inputCol.castToDouble();
				if (columnIsTypeString(currentSchema, condition.col)) {
					return inputCol.ne(ef.col(condition.col).castToDouble());
				} else {
					return inputCol.ne(ef.col(condition.col));
				}
			}
			case GREATER_COL: {
				if (StringUtils.isBlank(condition.col)) {
					throw new Exception("Comparison column is not defined");
				}
				if (columnIsTypeString(currentSchema, condition.input)) inputCol = inputCol.castToDouble();
				if (columnIsTypeString(currentSchema, condition.col)) {
					return inputCol.gt(ef.col(condition.col).castToDouble());
				} else {
					return inputCol.gt(ef.col(condition.col));
				}
			}
			case LESS_COL: {
				if (StringUtils.isBlank(condition.col)) {
					throw new Exception("Comparison column is not defined");
				}
				if (columnIsTypeString(currentSchema, condition.input)) inputCol = inputCol.castToDouble();
				if (columnIsTypeString(currentSchema, condition.col)) {
					return inputCol.lt(ef.col(condition.col).castToDouble());
				} else {
					return inputCol.lt(ef.col(condition.col));
				}
			}
			case GREATER_OR_EQUAL_COL: {
				if (StringUtils.isBlank(condition.col)) {
					throw new Exception("Comparison column is not defined");
				}
				if (columnIsTypeString(currentSchema, condition.input)) inputCol = inputCol.castToDouble();
				if (columnIsTypeString(currentSchema, condition.col)) {
					return inputCol.gte(ef.col(condition.col).castToDouble());
				} else {
					return inputCol.gte(ef.col(condition.col));
				}
			}
			case LESS_OR_EQUAL_COL: {
				if (StringUtils.isBlank(condition.col)) {
					throw new Exception("Comparison column is not defined");
				}
				if (columnIsTypeString(currentSchema, condition.input)) inputCol = inputCol.castToDouble();
				if (columnIsTypeString(currentSchema, condition.col)) {
					return inputCol.lte(ef.col(condition.col).castToDouble());
				} else {
					return inputCol.lte(ef.col(condition.col));
				}
			}
			default:
				throw new NotImplementedException();
		}
	}

	/**
	 * Null and empty lists are treated alike.
	 */
	private static boolean hasNoConditionItems(FilterUiCondition condition) {
		return condition.items == null || condition.items.isEmpty();
	}
	/**
	 * Builds the constant as ISO text yyyy-MM-ddTHH:mm:00.00Z from the date and time parts, then
	 * types it by the column. No known column or a DATE column gives a Joda DateTime, and DATEONLY
	 * parses only the date part into a LocalDate, ignoring the time. DATETIMENOTZ takes the UTC
	 * wall-clock as a LocalDateTime, and any other type returns the ISO text itself. This choice
	 * decides what kind of constant ef.cst receives and what truncate and increment work on.
	 */
	private static Object makeTemporalConstant(SchemaColumn schemaColumn, String datePart, String timePart) {
		String s = datePart + "T" + timePart + ":00.00Z"; 
		
		if(schemaColumn == null) {
			return ISODateTimeFormat.dateTimeParser().parseDateTime(s);
		}
		else if(schemaColumn.getType() == Type.DATE) {
			return ISODateTimeFormat.dateTimeParser().parseDateTime(s);
		}
		else if (schemaColumn.getType() == Type.DATEONLY) {
			return DKUDateUtils.ymdDashOrSlash().parseLocalDate(datePart);
		}
		else if (schemaColumn.getType() == Type.DATETIMENOTZ){
			return ISODateTimeFormat.dateTimeParser()
				.parseDateTime(s).withZone(DateTimeZone.UTC).toLocalDateTime();
		}
		else { 
			return s;
		}
	}
	/**
	 * Guards the IN translations that need values: an empty or missing list fails with the column
	 * and operator named in the message.
	 */
	private static List<FilterUiListConditionValue> getRequiredConditionItemsForSql(FilterUiCondition condition) {
		if (hasNoConditionItems(condition)) {
			throw new IllegalArgumentException(String.format(
					"Filter condition on column '%s' with operator '%s' requires at least one value to be translated to SQL",
					condition.input,
					condition.operator));
		}
		return condition.items;
	}
	/**
	 * Every item gets the EQUALS_DATE half-open range without its equality shortcut; the returned
	 * array is never empty because both callers pass only lists that survived
	 * getRequiredConditionItemsForSql.
	 */
	private static ExpressionBuilder[] getConditionDateValues(SchemaColumn schemaColumn, ExpressionBuilder inputCol, List<FilterUiListConditionValue> items,
			ExpressionBuilderFactory ef) throws Exception {
		
		List<ExpressionBuilder> inAnyList = new ArrayList<ExpressionBuilder>();
		
		for (FilterUiListConditionValue item : items) {
			Object eqDate = makeTemporalConstant(schemaColumn, item.date, item.time);
			Object eqDateLower = truncate(eqDate, item.unit);
			Object eqDateUpper = increment(eqDateLower, item.unit, 1);
			inAnyList.add(inputCol.gte(ef.cst(eqDateLower)).and(inputCol.lt(ef.cst(eqDateUpper))));
		}
		return inAnyList.toArray(new ExpressionBuilder[0]);
	}

	private static ExpressionBuilder getNumCst(FilterUiCondition condition, ExpressionBuilderFactory ef) {
		return getNumCst(condition.num, ef);
	}
	
	private static ExpressionBuilder getNumCst(FilterUiListConditionValue value, ExpressionBuilderFactory ef) {
		return getNumCst(value.num, ef);
	}
	
	/**
	 * Integral values in the long range become Long constants and the rest Double constants, e.g.
	 * 5.0 gives 5 and 5.5 stays 5.5; NaN and infinities end up as Double constants.
	 */
	private static ExpressionBuilder getNumCst(double num, ExpressionBuilderFactory ef) {
		if (Double.isNaN(num) || Double.isInfinite(num) || num != (long)num)  {
			return ef.cst(Double.valueOf(num));
		} else {
			return ef.cst(Long.valueOf((long)num));
		}
	}

	// Truncates a date value to the given unit, using the formula date function
	private static Object truncate(Object dt, String unit) throws Exception {
		// The function receives an empty Properties and its arguments in date, unit order.
		return new DateTrunc().call(new Properties(), new Object[]{dt, unit});
	}

	// Shifts a date value by delta units, using the formula date function
	private static Object increment(Object dt, String unit, int delta) throws Exception {
		// Argument order here is date, delta, unit, unlike the truncate call.
		return new Inc().call(new Properties(), new Object[]{dt, delta, unit});
	}

	/**
	 * Returns the stored text without translation, and the empty string rather than null for a
	 * missing filter.
	 */
	public static String getRawExpression(FilterDesc filter) {
		return filter != null ? filter.expression : "";
	}
	
	public static String getGrelExpression(FilterDesc filter) throws Exception {
		return getGrelExpression(filter, false);
	}
	
	/**
	 * Null for absent or disabled filters; filters without uiData and the CUSTOM and
	 * ES_QUERY_STRING modes return their stored text. SQL mode cannot be turned into a formula and
	 * throws, and every other mode is treated as a condition tree.
	 */
	public static String getGrelExpression(FilterDesc filter, boolean sortConditionsAlphabetically) throws Exception {
		if (filter == null || !filter.enabled) { 
			return null;
		} else if (filter.uiData == null) {
			return filter.expression;
		} else {
			switch(filter.uiData.mode) {
			case "CUSTOM":
			case "ES_QUERY_STRING":
				return filter.expression;
			case "SQL":
				throw new IllegalArgumentException("Cannot translate SQL expression to DSS formula");
			default:
				return translateAstToGrel(filter, sortConditionsAlphabetically);
			}
		}
	}

	/**
	 * Pairs the formula with the context stored on the filter by expand or
	 * expandExpressionIfNeeded.
	 */
	public static GrelExpression getGrelFilterExpression(FilterDesc filter) throws Exception {
		String expr = getGrelExpression(filter);
		if (expr == null) return null;
		else return new GrelExpression(expr, filter.expressionVariablesContext);
	}

	/**
	 * Passes a null dialect and no dataset, so formula translation runs with a null schema.
	 */
	public static String getSQLExpression(FilterDesc filter) throws Exception {
		return getSQLExpression(filter, null, null, false);
	}

	/**
	 * Same dispatch as getGrelExpression but toward SQL: stored SQL passes through, and formulas
	 * go through the formula-to-SQL translator with the input dataset's schema. ES query strings
	 * throw, and condition trees are built with translateAstToSql and rendered with the given
	 * dialect.
	 */
	public static String getSQLExpression(FilterDesc filter, SQLDialect dialect, Dataset inputDataset, boolean translateFully) throws Exception {
		if (filter == null || !filter.enabled) {
			return null;
		} else if (filter.uiData == null) {
			if(filter.language == ExpressionLanguage.SQL) {
				return filter.expression;
			} else {
			  return getTranslatedSQLExpression(filter, dialect, inputDataset == null ? null : inputDataset.getSchema(), translateFully);
			}
		} else {
			switch(filter.uiData.mode) {
			case "SQL":
				return filter.expression;
			case "CUSTOM":
				return getTranslatedSQLExpression(filter, dialect, inputDataset == null ? null : inputDataset.getSchema(), translateFully);
			case "ES_QUERY_STRING":
				throw new IllegalArgumentException("ElasticSearch query string cannot be converted to SQL");
			default:
				return translateAstToSql(filter, inputDataset, translateFully, dialect).toSQL(dialect);
			}

		}
	}

	/**
	 * Only enabled ES_QUERY_STRING filters on the ES_7 dialect are accepted, and the stored query
	 * text is returned unchanged; filters without uiData yield null even if they hold an
	 * expression.
	 */
	public static String getElasticSearchQueryString(FilterDesc filter, ElasticSearchDialect dialect) {
		if (filter == null || !filter.enabled || filter.uiData == null) {
			return null;
		}
		if (!"ES_QUERY_STRING".equals(filter.uiData.mode)) {
			throw new IllegalArgumentException("Unsupported filter type: " + filter.uiData.mode);
		} else if (dialect != ElasticSearchDialect.ES_7) {
			throw new IllegalArgumentException("Only ES7 dialect is supported, found: " + dialect);
		}
		return filter.expression;

	}

	/**
	 * Builder counterpart of getSQLExpression: raw SQL is wrapped as an opaque expression,
	 * formulas go through getTranslatedSQLExpressionBuilder, and condition trees come back as
	 * builders without rendering.
	 */
	public static ExpressionBuilder getSQLExpressionBuilder(FilterDesc filter, SQLDialect dialect,
			Dataset inputDataset, boolean translateFully) {
		if (filter == null || !filter.enabled) {
			return null;
		} else if (filter.uiData == null) {
			if(filter.language == ExpressionLanguage.SQL) {
				return new ExpressionBuilderFactory().expr(
						filter.expression
						);
			} else {
				  return getTranslatedSQLExpressionBuilder(filter, dialect, inputDataset, translateFully);
			}
		} else {
			switch(filter.uiData.mode) {
			case "SQL":
				return new ExpressionBuilderFactory().expr(
						filter.expression
						);
			case "CUSTOM":
				return getTranslatedSQLExpressionBuilder(filter, dialect, inputDataset, translateFully);
			case "ES_QUERY_STRING":
				throw new IllegalArgumentException("ElasticSearch query string cannot be converted to SQL");
			default:
				return translateAstToSql(filter, inputDataset, translateFully, dialect);
			}

		}
	}

	/**
	 * Translates a formula to SQL text; untranslatable operators become IllegalArgumentException
	 * with the translator's message. Unlike the builder variant, no date-cast adjustment for the
	 * dataset is applied.
	 */
	private static String getTranslatedSQLExpression(FilterDesc filter, SQLDialect dialect, Schema schema, boolean translateFully) throws Exception {
		Expression expression = new Expression(filter.expression, schema);
		expression.setVariablesContext(filter.expressionVariablesContext);
		GrelToQueryTranslator translator = new GrelToQueryTranslator(new GrelToQueryMapping(dialect), schema);
		try {
			GrelTranslator.TranslationResult<String> res = translator.translateToString(expression, translateFully);
			return res.result;
		} catch (GrelTranslator.NonTranslatableOperatorException e) {
			throw new IllegalArgumentException("Operator cannot be translated to SQL: " + e.getMessage());
		}
	}

	/**
	 * Same translation but producing a builder. When a dataset is known, the mapping's date casts
	 * are first adjusted using the schema, whether the dataset is managed, and its timezone
	 * configuration.
	 */
	private static ExpressionBuilder getTranslatedSQLExpressionBuilder(FilterDesc filter, SQLDialect dialect,
																	   Dataset inputDataset, boolean translateFully) {
		Schema schema = inputDataset != null ? inputDataset.getSchema() : null;

		Expression expression = new Expression(filter.expression, schema);
		expression.setVariablesContext(filter.expressionVariablesContext);
		GrelToQueryMapping mapping = new GrelToQueryMapping(dialect);
		if (inputDataset != null) {
			boolean managedDS = inputDataset.isManaged();
			DatasetHandler.DatasetParams params = ExpressionUtils.getTimezoneConfig(inputDataset);
			mapping.adjustCastToDate(schema, managedDS, params);
		}
		GrelToQueryTranslator translator = new GrelToQueryTranslator(mapping, schema);
		try {
			GrelTranslator.TranslationResult<ExpressionBuilder> res = translator.translateToQuery(expression, translateFully);
			return res.result;
		} catch (GrelTranslator.NonTranslatableOperatorException e) {
			throw new IllegalArgumentException("Operator cannot be translated to SQL: " + e.getMessage());
		}
	}

	/**
	 * A filter is normalized when it is null, when willFilter says it filters, or when it is
	 * already in the cleared form: disabled, no uiData and a blank expression.
	 */
	public static boolean isNormalized(FilterDesc filter) {
		return 
			filter == null ||
			willFilter(filter) || 
			(!filter.enabled && 
			filter.uiData == null &&
			StringUtils.isBlank(filter.expression));
	}
	
	/**
	 * Replaces any other state with the cleared form. An enabled CUSTOM filter with a blank
	 * expression, or a disabled filter that still holds conditions, becomes disabled with null
	 * uiData and a null expression. A null filter is left alone because it counts as normalized.
	 */
	public static void normalize(FilterDesc filter) {
		if (!isNormalized(filter)) {
			filter.enabled = false;
			filter.uiData = null;
			filter.expression = null;
		}
	}

}

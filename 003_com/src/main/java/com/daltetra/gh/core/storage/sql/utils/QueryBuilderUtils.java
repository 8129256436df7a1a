package com.daltetra.gh.core.storage.sql.utils;

import com.daltetra.dip.utils.JSON;
import com.querydsl.core.QueryFlag;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.OrderSpecifier;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.SubQueryExpression;
import com.querydsl.core.types.dsl.ComparableExpressionBase;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.core.types.dsl.SimpleExpression;
import com.querydsl.core.types.dsl.SimpleTemplate;
import com.querydsl.core.types.dsl.StringOperation;
import com.querydsl.core.types.dsl.StringTemplate;
import com.querydsl.sql.ColumnMetadata;
import com.querydsl.sql.SQLOps;
import com.querydsl.sql.SQLQuery;
import com.querydsl.sql.dml.SQLInsertClause;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Static helpers that build Querydsl expressions for PostgreSQL SQL, mostly jsonb operators and
 * functions rendered through templates.
 */
public class QueryBuilderUtils {

	public static final Expression<String> TEXT_EXPRESSION = Expressions.constant("TEXT");
	public static final Expression<Object> JSONB_EXPRESSION = Expressions.constant("JSONB");
	/**
	 * This must stay below JSONB_EXPRESSION: castToJsonb reads that field during static
	 * initialisation and would see null if the order were swapped.
	 */
	public static final Expression<Object> JSONB_NULL = castToJsonb("null");

	public static final int PARTITION_CHUNK_SIZE = 250;
	private static final String QUOTE = "\"";

	/**
	 * ==========================================================
	 * 				 Json document querying methods
	 * ==========================================================
	 */

	/**
	 * This method queries a JSON document at a certain path and return its value as a JSON object.
	 * If the path doesn't exist, it will return a JSON null object.
	 * The generated SQL will be `COALESCE(jsondoc_column_name #> path, 'null'::jsonb)`.
	 * The operator for some types of paths in a JSON document may return an SQL NULL
	 * cf for example `SELECT ('{"a":[1,2,null]}'::jsonb) -> 'a' -> 3`.
	 * This is why when dealing with possibly null values, you'll get an SQL NULL instead of a JSON null.
	 * We enforce it here to always return it as JSON Object so we can handle it easily Java-side with Jackson
	 * @param json json document expression
	 * @param path search path key to access on the json document
	 * @return Json document value at a certain path as a json object
	 */
	public static SimpleTemplate<Object> jsonObject(Expression<Object> json, String ... path) {
		// Each path key is quoted separately and joined into a text-array literal written straight
		// into the SQL. For example, ("a", "b") gives {0} #> '{"a","b"}'.
		return coalesceToJsonbNull(Expressions.template(Object.class, "{0} #> '{" + Arrays.stream(path).map(QueryBuilderUtils::quoteJsonPath).collect(Collectors.joining(",")) + "}'", json));
	}

	/**
	 * This method queries a JSON document at a certain path and return its value as a String type.
	 * For it to work, the object at the path is supposed to be a terminal object ( aka not an array or object )
	 * If the path doesn't exist, it will return an SQL Null.
	 * The generated SQL will be `jsondoc_column_name #>> path`
	 * @param json json document expression
	 * @param path search path key to access on the json document
	 * @return Json document value at a certain path as a string
	 */
	public static StringTemplate jsonString(Expression<Object> json, String ... path) {
		// Unlike jsonObject, there is no COALESCE here, so a missing path stays SQL NULL.
		return Expressions.stringTemplate("{0} #>> '{" + Arrays.stream(path).map(QueryBuilderUtils::quoteJsonPath).collect(Collectors.joining(",")) + "}'", json);
	}

	/**
	 * ==========================================================
	 * 				     Sql Building Methods
	 * ==========================================================
	 */

	public static <T extends Comparable<T>> OrderSpecifier<T> order(ComparableExpressionBase<T> expression, boolean isAsc) {
		return isAsc ? expression.asc() : expression.desc();
	}

	/**
	 * Appends a RETURNING clause with the given expressions at the end of the insert clause
	 */
	public static SQLInsertClause withReturning(SQLInsertClause sqlQuery, Expression<?> ... returningExpr) {
		// The END flag places the clause after the generated INSERT SQL.
		return sqlQuery.addFlag(QueryFlag.Position.END, Expressions.stringTemplate(" RETURNING {0}", prepareReturningCols(returningExpr)));
	}

	private static Expression<String> prepareReturningCols(Expression<?> ... returningExpr) {
		// There is one placeholder per expression; three expressions give "{0}, {1}, {2}". With no
		// expressions the column list is empty.
		String template = IntStream.range(0, returningExpr.length).mapToObj(i -> "{" + i + "}").collect(Collectors.joining(", "));
		List<Expression<?>> expressions = Arrays.stream(returningExpr).map(expr -> {
			if (expr instanceof Path) {
				// A path is rendered as its bare double-quoted column name with no table
				// qualifier. For example, column x becomes "x".
				return Expressions.stringTemplate(quoteJsonPath(ColumnMetadata.getName((Path<?>) expr)));
			} else if (expr instanceof SubQueryExpression) {
				// A subquery is wrapped in parentheses so it can stand as a single column value.
				return Expressions.stringTemplate("({0})", expr);
			} else {
				return expr;
			}
		}).collect(Collectors.toList());
		return Expressions.stringTemplate(template, expressions);
	}

	/**
	 * Cast the varchar expression to jsonb
	 *   expr::jsonb
	 * @param jsonString the json in the form of a string
	 * @return Transformed jsonb expressions to json
	 */
	private static Expression<Object> castToJsonb(String jsonString) {
		return Expressions.operation(Object.class, SQLOps.CAST, Expressions.constant(jsonString), JSONB_EXPRESSION);
	}

	/**
	 * Cast the given object to a JSONB element
	 * @param obj to cast in jsonb, serialized to json first
	 * @return json & able object
	 */
	public static Object toJsonb(Object obj) {
		// This is the same expression typed as Object, for setters that take plain values.
		return toJsonbAsExpression(obj);
	}

	/**
	 * Cast the given object to a JSONB element
	 * @param obj to cast in jsonb, serialized to json first
	 * @return json & able object
	 */
	public static Expression<Object> toJsonbAsExpression(Object obj) {
		// The object is serialized to a JSON string first, then cast to jsonb in SQL.
		return castToJsonb(JSON.json(obj));
	}

	/**
	 * When a JSON path doesn't exist, it will return an SQL Null,
	 * Coalesce to json Null allow us to make sure we don't deal with SQL Nulls but Json Nulls instead
	 * Generate `COALESCE(expression, 'null'::jsonb)`
	 */
	/**
	 * The JSON document `target` with the field `key` copied from the stored JSON document
	 * `source` when the source has it, else `target` unchanged.
	 */
	public static SimpleTemplate<Object> copyJsonFieldIfExists(Expression<Object> source, Expression<String> key, Expression<Object> target) {
		return Expressions.template(Object.class, "CASE WHEN ({0} -> {1}::text) IS NOT NULL THEN jsonb_set({2}, ARRAY[{1}::text], {0} -> {1}::text) ELSE {2} END", source, key, target);
	}

	/**
	 * The JSON document `json` with the field `key` set to `value` (turned into JSON).
	 */
	public static SimpleTemplate<Object> jsonAddBuiltField(Expression<?> value, Expression<?> json, String key) {
		return Expressions.template(Object.class, "jsonb_set({1}, ARRAY[{2}::text], to_jsonb({0}))", value, json, Expressions.constant(key));
	}

	/**
	 * The JSON document `json` with the value at `path` set to `value` (as JSON), the last key
	 * created when missing. Typed as Object, like toJsonb, for setters that take plain values.
	 */
	public static Object jsonSetField(Object value, Expression<Object> json, String... path) {
		List<Object> args = new ArrayList<>();
		args.add(json);
		args.add(toJsonbAsExpression(value));
		List<String> pathParts = new ArrayList<>();
		for (String part : path) {
			pathParts.add("{" + args.size() + "}::text");
			args.add(Expressions.constant(part));
		}
		return Expressions.template(Object.class, "jsonb_set({0}, ARRAY[" + String.join(", ", pathParts) + "], {1}, true)", args.toArray());
	}

	public static SimpleTemplate<Object> coalesceToJsonbNull(SimpleTemplate<?> expression) {
		return Expressions.template(Object.class, "COALESCE({0}, {1})", expression, JSONB_NULL);
	}

	public static StringOperation castColumnToString(SimpleExpression<?> path) {
		return Expressions.stringOperation(SQLOps.CAST, path, TEXT_EXPRESSION);
	}

	/**
	 * Escape the String so it can be used in a regex matching a JSON path
	 * Regex special characters are double escaped, other special characters are escaped as in quoteJsonPath
	 * @param s String to escape
	 * @return Escaped string, without surrounding quotes
	 */
	public static String escapeJsonPathForRegex(String s){
		StringBuilder builder = new StringBuilder(s.length());

		Set<Character> charToDoubleEscape = "{}()[]*+?.|^$".chars().mapToObj(codePoint -> (char) codePoint).collect(Collectors.toSet());
		for(int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			if (charToDoubleEscape.contains(c)) {
				// Regex metacharacters get two backslashes before them, so a.b becomes a\\.b.
				builder.append("\\\\");
				builder.append(c);
			} else {
				escapeSpecialCharacter(builder, c);
			}
		}
		return builder.toString();
	}

	/**
	 * Escape the String so it can be used as a search path in a JSON document
	 * Escape characters that does not require double escaping and put quotes around the string
	 * eg. hello" to "hello\""
	 * @param s String to escape / quote
	 * @return Quoted string ready to be place in the json path key 
	 */
	public static String quoteJsonPath(String s) {
		// The capacity allows for the two surrounding quotes. An empty string yields "" (two quote
		// characters).
		StringBuilder builder = new StringBuilder(s.length() + 2).append(QUOTE);
		for(int i = 0; i < s.length(); i++){
			char c = s.charAt(i);
			escapeSpecialCharacter(builder, c);
		}
		builder.append(QUOTE);
		return builder.toString();
	}

	/**
	 * A double quote gets one backslash before it. A backslash becomes four backslashes. A single
	 * quote is doubled so it stays inside the SQL string literal: it's becomes it''s.
	 */
	private static void escapeSpecialCharacter(StringBuilder builder, Character c) {
		if ('"' == c){
			builder.append('\\');
		} else if ('\\' == c){
			builder.append("\\\\\\");
		} else if ('\'' == c){
			builder.append("'");
		}
		builder.append(c);
	}

	/**
	 * Adds .* after the given path, selecting all its columns
	 */
	public static SimpleTemplate<Object> all(Path<?> path) {
		return Expressions.template(Object.class, "{0}.*", path);
	}

	public static SimpleExpression<Object> jsonBuildObject(Pair<String, Expression<?>> ... keyValues) {
		// Keys and values alternate, so n pairs need 2n placeholders. Two pairs give
		// jsonb_build_object({0}, {1}, {2}, {3}). Keys are emitted verbatim between single quotes.
		String keysValuesTemplate = IntStream.range(0, keyValues.length * 2).mapToObj(i -> "{" + i + "}").collect(Collectors.joining(", "));
		List<Expression<?>> expressions =
				Arrays.stream(keyValues)
						.flatMap(p -> Stream.of(Expressions.stringTemplate("'" + p.getKey() + "'"), p.getValue()))
						.collect(Collectors.toList());
		return Expressions.template(Object.class, "jsonb_build_object(" + keysValuesTemplate + ")", expressions);
	}

	public static SimpleExpression<Object> jsonAgg(SimpleExpression<Object> expression, OrderSpecifier<?> orderBy) {
		// The {0s} and {1s} forms serialise both arguments inline, so the ORDER BY sits inside the
		// aggregate call.
		return Expressions.template(Object.class, "jsonb_agg({0s} ORDER BY {1s})", expression, orderBy);
	}

	/**
	 * Appends a named WINDOW clause at the end of the query
	 */
	public static void withCommonWindowFunction(SQLQuery<?> query, String windowName, OrderSpecifier<?> orderBy, Expression<?> ... pathIds) {
		StringTemplate window = windowFunction(windowName, orderBy, pathIds);
		// The window text is appended after the query, preceded by a newline.
		query.addFlag(QueryFlag.Position.END, "\n" + window);
	}

	public static StringTemplate lagOverCommonWindowFunction(String windowName, Expression<?> column) {
		// The window name is written inline and must match the name passed to
		// withCommonWindowFunction.
		return Expressions.stringTemplate("LAG({0s}) OVER {1s}", column, windowName);
	}

	private static StringTemplate windowFunction(String windowName, OrderSpecifier<?> orderBy, Expression<?> ... pathIds) {
		// Partition columns reuse prepareReturningCols, so paths appear as bare quoted column
		// names.
		return Expressions.stringTemplate(" WINDOW {0s} AS (PARTITION BY {1s} ORDER BY {2s})", windowName, prepareReturningCols(pathIds), orderBy);
	}

	public static SimpleTemplate<Object> toArrayIfNeeded(Expression<Object> jsonbExpression) {
		// The result is always an array: a scalar or object becomes a one-element array, and SQL
		// NULL or JSON null becomes [null].
		return Expressions.template(Object.class, "CASE WHEN jsonb_typeof({0}) = 'array' THEN {0} ELSE jsonb_build_array({0}) END", jsonbExpression);
	}

	/**
	 * Cast the array of json elements as a set of string
	 * @param jsonbExpression expression returning an array of json, get elements of the array as string elements
	 * @return Set of elements contained in the array
	 */
	public static SimpleTemplate<Object> jsonArrayElementsText(Expression<Object> jsonbExpression) {
		// This returns one row per element and only accepts a jsonb array, so non-array input
		// should pass through toArrayIfNeeded first.
		return Expressions.template(Object.class, "jsonb_array_elements_text({0})", jsonbExpression);
	}

}

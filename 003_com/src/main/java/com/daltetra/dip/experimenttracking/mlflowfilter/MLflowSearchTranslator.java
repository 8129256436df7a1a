/*
 * Turns an MLflow-style search filter and a list of sort expressions into one SQL SELECT over a
 * main table plus metric, param and tag tables, limited to one project key. parseTree and
 * SEARCH_REGEXP must hold a parsed filter and a sort pattern before translate runs. translate
 * first runs MLflowEvaluationVisitor over the tree. The visitor returns the WHERE condition as a
 * string and records, in its counters and queryParamsMap, each metric, param and tag alias it
 * used. The sort expressions are then resolved against that record, and the FROM list, join
 * predicates, condition, ORDER BY and LIMIT are appended in that order.
 */
package com.daltetra.dip.experimenttracking.mlflowfilter;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.antlrgrammars.MLflowFilterBaseVisitor;
import com.daltetra.dip.antlrgrammars.MLflowFilterLexer;
import com.daltetra.dip.antlrgrammars.MLflowFilterParser;
import com.daltetra.dip.experimenttracking.ExperimentTrackingInternalDBNoCreate;
import com.daltetra.dip.experimenttracking.ViewType;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.utils.DKULogger;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonToken;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.misc.IntervalSet;
import org.antlr.v4.runtime.tree.ParseTree;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;

public abstract class MLflowSearchTranslator {

	private final ExperimentTrackingInternalDBNoCreate mlflowInternalDBNoCreate;
	protected final SQLDialect sqlDialect;
	private final String projectKey;
	/**
	 * Maximum row count; values above MLFLOW_MAX_RESULTS are rejected by the constructor, and 0 or
	 * less means translate adds no LIMIT clause.
	 */
	private final long limit;
	private final ViewType viewType;
	/**
	 * Raw sort strings, matched one by one against SEARCH_REGEXP; null or blank entries are
	 * ignored by processOrder.
	 */
	private final List<String> orderExpressions;
	/**
	 * Root of the parsed filter; translate visits it, so it must be set before translate is
	 * called.
	 */
	protected ParserRuleContext parseTree;
	/**
	 * Pattern for one sort expression: processOrder reads group 1 as the type (attributes,
	 * metrics, tags or params), group 2 as the name and an optional group 3 as the direction.
	 */
	protected Pattern SEARCH_REGEXP;

	public final static long MLFLOW_MAX_RESULTS = 100000L;
	
	/**
	 * Error payload carried by MLflowFilterParsingException: a message and, for an unexpected end
	 * of input, the display names of the tokens the parser expected, in sorted order; the error
	 * field is not filled here.
	 */
	public static class ParsingError {
		public String message;
		public Set<String> expectedTokens;
		public SerializedError error;
		public ParsingError(String message, Set<String> expectedTokens) {
			this.message = message;
			this.expectedTokens = expectedTokens;
		}
		public ParsingError(String message) {
			this.message = message;
		}
	}
		
	/**
	 * Stores the settings and takes the SQL dialect from the database. The limit check runs after
	 * the fields are set, so a limit of 100001 throws IllegalArgumentException while 0 is accepted
	 * and later means no LIMIT.
	 */
	public MLflowSearchTranslator(ExperimentTrackingInternalDBNoCreate experimentTrackingInternalDBNoCreate, String projectKey, List<String> orderExpressions, long limit, ViewType viewType) {
		this.mlflowInternalDBNoCreate = experimentTrackingInternalDBNoCreate;
		this.sqlDialect = mlflowInternalDBNoCreate.getDialect();
		this.projectKey = projectKey;
		this.orderExpressions = orderExpressions;
		this.limit = limit;
		this.viewType = viewType;
		if (limit > MLFLOW_MAX_RESULTS)
			throw new IllegalArgumentException("Requested limit " + limit + " > " + MLFLOW_MAX_RESULTS);
	}

	/**
	 * Labels and hooks supplied by a concrete translator: the table and column names that are
	 * quoted into the SQL, the attribute-to-column mapping, which attribute names are read through
	 * the tag table, the list of valid names shown in error messages, and the logger.
	 */
	protected abstract String getAliasLabel();
	protected abstract String getTableLabel();
	protected abstract String getTagTableLabel();
	protected abstract String getParamTableLabel();
	protected abstract String getMetricTableLabel();
	protected abstract String getIdFieldLabel();
	protected abstract String getProjectKeyLabel();
	protected abstract String getLifeCycleStageFieldLabel();
	protected abstract String getTagIdFieldLabel();
	protected abstract String getParamIdFieldLabel();
	protected abstract String getMetricIdFieldLabel();
	protected abstract String getDefaultOrderingLabel();
	protected abstract String attributeNameToColumnName(String attributeName);
	protected abstract Boolean isTagDisguisedAttribute(String attributeName);
	protected abstract String getAllowedAttributeValues();
	protected abstract DKULogger getLogger();
	
	/**
	 * Builds a lexer and parser for the filter text, treating null as an empty expression. It
	 * attaches a listener that turns the first syntax error into an MLflowFilterParsingException,
	 * so parsing stops at that error instead of recovering.
	 */
	protected MLflowFilterParser initializeParser(final String filterExpression) {
		getLogger().trace("Initialize MLflow filtering expression parser for `" + filterExpression +"'");
		
        MLflowFilterLexer lexer = new MLflowFilterLexer(CharStreams.fromString(filterExpression == null ? "" : filterExpression));
        MLflowFilterParser parser = new MLflowFilterParser(new CommonTokenStream(lexer));
                
        BaseErrorListener errorListener = new BaseErrorListener() {
            @Override
            public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol,
                    int line, int charPositionInLine, String msg, RecognitionException e) {
                // The cast holds because this listener is added to the parser, not the lexer; the
                // expected set is read before choosing which message to build.
                IntervalSet expectedTokens = ((MLflowFilterParser) recognizer).getExpectedTokens();
                ParsingError parsingError;
                // At end of input the message lists what could come next, for example the token
                // names allowed after a dangling operator; the TreeSet keeps them sorted and
                // without duplicates.
                if (((CommonToken) offendingSymbol).getType() == Token.EOF) {
                    Set<String> expectedTokensNames = new TreeSet<>();
                    for (Integer expectedToken: expectedTokens.toSet()) {
                        expectedTokensNames.add(recognizer.getVocabulary().getDisplayName(expectedToken));
                    }
                    parsingError = new ParsingError("Unexpected end of expression, expected : ", expectedTokensNames);
                } else {
                    // Any other bad token is reported by its text and position, without expected
                    // tokens.
                    String message = String.format("Did not recognize expression \"%s\" at %d:%d",
                            ((CommonToken) offendingSymbol).getText(), line, charPositionInLine);
                    parsingError = new ParsingError(message);
                }
                
                getLogger().warnV("MLflow filter parsing error : %s at %d:%d, original message:%s", parsingError.message, line, charPositionInLine, msg);
                // Throwing here unwinds out of the parse call to whoever started parsing.
                throw new MLflowFilterParsingException(parsingError);
            }
        };
        parser.addErrorListener(errorListener);
        return parser;
	}
		
	/**
	 * One ORDER BY entry. For a joined ordering, table and alias add a FROM entry, the name, id
	 * and project key columns add join predicates, and valueColumn is what is sorted. Entries that
	 * reuse a filter or a main-table column leave the table and id fields null, so no join is
	 * added for them.
	 */
	static public class OrderingInfo {
		final public String table;
		final public String alias; 
		final public String projectKeyQuotedColumn;
		final public String idQuotedColumn;
		final public String nameColumn;
		final public String name;
		final public String valueColumn;
		final public boolean asc;

		public OrderingInfo(String table,
				String alias,
				String projectKeyQuotedColumn,
				String idQuotedColumn,
				String nameColumn,
				String name,
				String valueColumn,
				boolean asc) {
			super();
			this.table = table;
			this.alias = alias;
			this.projectKeyQuotedColumn = projectKeyQuotedColumn;
			this.idQuotedColumn = idQuotedColumn;
			this.nameColumn = nameColumn;
			this.name = name;
			this.valueColumn = valueColumn;
			this.asc = asc;
		}	

		/**
		 * For columns of the main table: with no table, alias or join columns, prepareSelectFrom
		 * and orderingJoins skip this entry.
		 */
		public OrderingInfo(String name,
				String valueColumn,
				boolean asc) {
			this(null, null, null, null, null, name, valueColumn, asc);
		}
	}
	
	/**
	 * Hook for extra WHERE text, placed after the lifecycle filter and before the join predicates;
	 * an override must start with its own " and " because the text is appended as is.
	 */
	protected String additionalFilters() {
		return "";
	}
	
	/**
	 * The visitor runs first because processOrder, prepareSelectFrom, conditionsJoins and
	 * applyJoinConditions all read the aliases and counters it records. For the filter metrics.acc
	 * > 0.5 with the default order, the SQL lists the main table and metric alias m0 after FROM.
	 * It then filters on project key, ties m0 by id and project key, adds m0 key = 'acc' and the
	 * m0 value > 0.5 condition, and orders by the default column DESC, then id ASC.
	 */
	public String translate() {
		MLflowEvaluationVisitor visitor = new MLflowEvaluationVisitor(
				mlflowInternalDBNoCreate,
				this::attributeNameToColumnName,
				this::isTagDisguisedAttribute,
				this::getAllowedAttributeValues);
		getLogger().trace("Visiting resulting AST...");
		String condition = (String)visitor.visit(parseTree);
		List<OrderingInfo> orderingInfos = processOrder(visitor);
		String select = prepareSelectFrom(visitor, orderingInfos);				
		// Each row is limited to the project key; every later piece starts with " and " so it can
		// follow this first predicate.
		select += " WHERE " + getAliasLabel() + "." + sqlDialect.quoteIdentifier(getProjectKeyLabel()) + "=" + sqlDialect.quoteString(projectKey);
		select += filterLifecycleStage();
		select += additionalFilters();
		select += conditionsJoins(visitor);
		select += applyJoinConditions(visitor);
		select += orderingJoins(orderingInfos);
		// An empty condition, when no comparison produced SQL, adds no clause and leaves only the
		// project, lifecycle and join predicates.
		if (StringUtils.isNotEmpty(condition))
			select += " and (" + condition + ") ";
		select += applyOrdering(orderingInfos);
		// A limit of 0 or less adds no LIMIT.
		if (limit > 0)
			select += " LIMIT " + limit;
		getLogger().trace("MLflow search request translated to `" + select + "'");
		return select;
	}

	/**
	 * Resolves each sort expression into an OrderingInfo, keeping the given order. curAlias
	 * numbers only the joined orderings, so a metric then a tag get o0 and o1, while a plain
	 * attribute between them takes no alias.
	 */
	private List<OrderingInfo> processOrder(MLflowEvaluationVisitor visitor) {
		getLogger().trace("Process order by...");
		// Blank entries are dropped; if none remain, or the list is null, the default order is
		// used.
		List<String> validExpressions = orderExpressions != null ? 
				orderExpressions.stream().filter(StringUtils::isNotBlank).toList()
				: Collections.<String>emptyList();
		if (validExpressions.isEmpty()) {
			getLogger().trace("Using default sort order");
			// Default ordering column descending, then id ascending as a tie-breaker
			return List.of(
					new OrderingInfo(null, getAliasLabel() + "." + sqlDialect.quoteIdentifier(getDefaultOrderingLabel()), false),
					new OrderingInfo(null, getAliasLabel() + "." + sqlDialect.quoteIdentifier(getIdFieldLabel()), true)
					);
		}
		List<OrderingInfo> results = new ArrayList<>();
		long curAlias = 0;
		for (String curOrder: validExpressions) {
			getLogger().trace("Processing " + curOrder);
			Matcher matcher = SEARCH_REGEXP.matcher(curOrder);
			if (! matcher.matches())
				throw new InvalidParameterException("Error analysing sort order `" + curOrder + "'");
			String type = matcher.group(1);
			String name = matcher.group(2);
			// With fewer than three groups the sort is ascending. With a third group, only a
			// case-insensitive "asc" gives ascending, so an absent or any other direction gives
			// descending.
			boolean asc = matcher.groupCount() < 3 || StringUtils.equalsIgnoreCase(matcher.group(3), "asc");
			
			// Check if this name is on a query filtered one
			String qualifiedName = type + "." + name;
			// Reusing the filter's alias sorts on the value already joined for the WHERE clause;
			// the entry has no table or id column, so no second join is made.
			if (visitor.queryParamsMap.containsKey(qualifiedName)) {
				MLflowEvaluationVisitor.ParamInfo paramInfo = visitor.queryParamsMap.get(qualifiedName);
				results.add(new OrderingInfo(null, null, null, null,
						paramInfo.nameColumn, name, paramInfo.valueColumn, asc));
				continue;
			}
			
			// Not in the query, need a new joins for this specific ordering
			final OrderingInfo orderingInfo = switch (type) {
			case "attributes" -> {
				Boolean isTagDisguisedAttribute = isTagDisguisedAttribute(name);
				String attributeColumn = attributeNameToColumnName(name);
				if (isTagDisguisedAttribute) {
					// Tag-disguised attributes are sorted through the tag table, joined on the
					// mlflow.runName tag key, as the filter does.
					OrderingInfo info = createJoinedOrdering(getTagTableLabel(),
							"TAG_PROJECT_KEY", getTagIdFieldLabel(), 
							"TAG_VALUE", "TAG_KEY",						
							curAlias, "mlflow.runName", asc);
					curAlias++;
					yield info;	
				} else if (StringUtils.isNotBlank(attributeColumn)) {
					yield new OrderingInfo(name,
							getAliasLabel() + "." + sqlDialect.quoteIdentifier(attributeNameToColumnName(name)),
							asc);
				} else {
					// An unknown attribute name is reported as a parsing error listing the valid
					// names.
					ParsingError parsingError = new ParsingError("Attribute name `" + name + "' is not valid. Valid names are " + getAllowedAttributeValues() + ".");
					throw new MLflowFilterParsingException(parsingError);
				}}
			// Metrics, tags and params not used by the filter each get a fresh alias joined on the
			// given key, even when the same name appears twice in the sort list.
			case "metrics" -> {
				OrderingInfo info = createJoinedOrdering(getMetricTableLabel(), 
						"METRIC_PROJECT_KEY", getMetricIdFieldLabel(), 
						"METRIC_VALUE", "METRIC_KEY",						
						curAlias, name, asc);
				curAlias++;
				yield info;
			}
			case "tags" -> {
				OrderingInfo info = createJoinedOrdering(getTagTableLabel(), 
						"TAG_PROJECT_KEY", getTagIdFieldLabel(), 
						"TAG_VALUE", "TAG_KEY",						
						curAlias, name, asc);
				curAlias++;
				yield info;				
			}
			case "params" -> {
				OrderingInfo info = createJoinedOrdering(getParamTableLabel(), 
						"PARAM_PROJECT_KEY", getParamIdFieldLabel(), 
						"PARAM_VALUE", "PARAM_KEY",	
						curAlias, name, asc);
				curAlias++;
				yield info;				
			}
			default -> {
				// Any other type fails with IllegalStateException rather than a parsing error.
				throw new IllegalStateException("Ordering type `" + type + "' is not valid. Valid types are attributes, metrics, tags, params.");
			}
			};
			results.add(orderingInfo);
		}		
		return results;
	}

	/**
	 * Qualifies every column with the alias o<n>; for example baseAliasId 2 on the tag table gives
	 * o2."TAG_VALUE" as the sort column and o2."TAG_KEY" matched against the name.
	 */
	private OrderingInfo createJoinedOrdering(String tableName, String projectKeyField, String idField, String valueField, String keyField, long baseAliasId, String name, boolean asc) {
		String aliasStr = "o" + baseAliasId;
		String fullTableName = mlflowInternalDBNoCreate.getQuotedFullResolvedTableName(tableName);
		return new OrderingInfo(
				fullTableName,
				aliasStr,
				aliasStr + "." + sqlDialect.quoteIdentifier(projectKeyField),
				aliasStr + "." + sqlDialect.quoteIdentifier(idField),
				aliasStr + "." + sqlDialect.quoteIdentifier(keyField),
				name,
				aliasStr + "." + sqlDialect.quoteIdentifier(valueField),
				asc);
	}
	
	/**
	 * Adds a key predicate for each metric, param and tag alias the filter used, such as and m0
	 * key = 'acc'. Attribute entries have no name column and are skipped. name is already a quoted
	 * literal. HashMap order is unspecified, but each term is an independent conjunct.
	 */
	private String applyJoinConditions(MLflowEvaluationVisitor visitor) {
		getLogger().trace("Compute join conditions...");
		String ret = "";
		if (! visitor.queryParamsMap.isEmpty()) {
			for (MLflowEvaluationVisitor.ParamInfo paramInfo: visitor.queryParamsMap.values()) {
				if (null != paramInfo.nameColumn)
					ret +=" and " + paramInfo.nameColumn + " = " + paramInfo.name;
			}
		}
		getLogger().trace("..." + ret);
		return ret;
	}
	
	/**
	 * Joins the entries in list order, so the first sort expression is the primary sort key; an
	 * empty list adds nothing.
	 */
	private String applyOrdering(List<OrderingInfo> orderingInfos) {
		getLogger().trace("Compute order by clause...");
		
		String ret = "";
		if (CollectionUtils.isNotEmpty(orderingInfos)) {
			ret += " order by ";
			List<String> orderClauses = new ArrayList<>();
			for (OrderingInfo cur: orderingInfos) {
				orderClauses.add(cur.valueColumn + " " + (cur.asc ? "ASC" : "DESC"));
			}
			ret += StringUtils.join(orderClauses, ", ");
		}
		getLogger().trace("..." + ret);
		return ret;
	}

	/**
	 * Name predicates come first, then id and project key predicates for entries with their own
	 * join. Entries reused from a filter carry a name column but no id column, so only the first
	 * pass touches them.
	 */
	private String orderingJoins(List<OrderingInfo> orderingInfos) {
		getLogger().trace("Adding joins for ordering...");		
		String ret = "";
		// First pass : col name
		for (OrderingInfo cur: orderingInfos) {
			if (StringUtils.isEmpty(cur.nameColumn))
				continue;
			// Here name is the raw name, so it is quoted as a string literal.
			ret += " and " + cur.nameColumn + "=" + sqlDialect.quoteString(cur.name);
		}		
		// Second pass : ids
		for (OrderingInfo cur: orderingInfos) {
			if (StringUtils.isEmpty(cur.idQuotedColumn))
				continue;
			ret += " and "
					+ cur.idQuotedColumn + "=" + getAliasLabel() + '.' + sqlDialect.quoteIdentifier(getIdFieldLabel())
					+ " and "
					+ cur.projectKeyQuotedColumn + "=" + getAliasLabel() + '.' + sqlDialect.quoteIdentifier(getProjectKeyLabel());
		}
		getLogger().trace("... " + ret);
		return ret;
	}

	/**
	 * Ties each filter alias m0..m(n-1), p0.. and t0.. to the main row by id and project key. It
	 * relies on the visitor numbering aliases from 0 without gaps, which its counters do.
	 */
	private String conditionsJoins(MLflowEvaluationVisitor visitor) {
		getLogger().trace("Adding joins for conditions...");
		String ret = "";
		for (long cur = 0; cur < visitor.filterOnMetrics; cur++) {
			ret += " and" + " m" + cur + "." + sqlDialect.quoteIdentifier(getMetricIdFieldLabel()) + "=" + getAliasLabel() + '.' + sqlDialect.quoteIdentifier(getIdFieldLabel())
			+ " and" + " m" + cur  + "." + sqlDialect.quoteIdentifier("METRIC_PROJECT_KEY") + "=" + getAliasLabel() + '.' + sqlDialect.quoteIdentifier(getProjectKeyLabel());
		}
		for (long cur = 0; cur < visitor.filterOnParams; cur++) {
			ret += " and" + " p" + cur + "." + sqlDialect.quoteIdentifier(getParamIdFieldLabel()) + "=" + getAliasLabel() + '.' + sqlDialect.quoteIdentifier(getIdFieldLabel())
			+ " and" + " p" + cur + "." + sqlDialect.quoteIdentifier("PARAM_PROJECT_KEY") + "=" + getAliasLabel() + '.' + sqlDialect.quoteIdentifier(getProjectKeyLabel());
		}
		for (long cur = 0; cur < visitor.filterOnTags; cur++) {
			ret += " and" + " t" + cur + "." + sqlDialect.quoteIdentifier(getTagIdFieldLabel()) + "=" + getAliasLabel() + '.' + sqlDialect.quoteIdentifier(getIdFieldLabel())
			+ " and" + " t" + cur + "." + sqlDialect.quoteIdentifier("TAG_PROJECT_KEY") + "=" + getAliasLabel() + '.' + sqlDialect.quoteIdentifier(getProjectKeyLabel());
		}
		getLogger().trace("... " + ret);
		return ret;
	}

	/**
	 * ACTIVE_ONLY and DELETED_ONLY compare the lifecycle column with a quoted literal, ALL adds
	 * nothing, and any other value, including null, throws IllegalArgumentException.
	 */
	private String filterLifecycleStage() {
		String ret = "";
		if (viewType == ViewType.ACTIVE_ONLY) {
			ret += " and " + getAliasLabel() + "." + sqlDialect.quoteIdentifier(getLifeCycleStageFieldLabel()) + "=" + sqlDialect.quoteString("active");
		} else if (viewType == ViewType.DELETED_ONLY) {
			ret += " and " + getAliasLabel() + "." + sqlDialect.quoteIdentifier(getLifeCycleStageFieldLabel()) + "=" + sqlDialect.quoteString("deleted");
		} else if (viewType == ViewType.ALL) {
			// No additional filtering
		} else {
			throw new IllegalArgumentException("Invalid lifecycle stage `" + viewType + "'");
		}		
		return ret;
	}

	/**
	 * Lists the main table, one entry per filter alias and one per joined ordering, separated by
	 * commas. The tables are combined only by the predicates the other methods add to the WHERE
	 * clause, so each alias listed here needs its id and project key predicates to avoid a cross
	 * product.
	 */
	private String prepareSelectFrom(MLflowEvaluationVisitor visitor, List<OrderingInfo> orderingInfos) {
		getLogger().trace("Prepare 'select ... from ...' query part...");
		
		String select = "SELECT " + getAliasLabel() + ".* FROM " + mlflowInternalDBNoCreate.getQuotedFullResolvedTableName(getTableLabel()) + " " + getAliasLabel() + " ";
		for (long cur = 0; cur < visitor.filterOnMetrics; cur ++) {
			select += ", " + mlflowInternalDBNoCreate.getQuotedFullResolvedTableName(getMetricTableLabel()) + " m" + cur;
		}
		for (long cur = 0; cur < visitor.filterOnParams; cur ++) {
			select += ", " + mlflowInternalDBNoCreate.getQuotedFullResolvedTableName(getParamTableLabel()) + " p" + cur;
		}
		for (long cur = 0; cur < visitor.filterOnTags; cur ++) {
			select += ", " + mlflowInternalDBNoCreate.getQuotedFullResolvedTableName(getTagTableLabel()) + " t" + cur;
		}
		
		for (OrderingInfo cur: orderingInfos) {
			if (StringUtils.isEmpty(cur.table))
				continue;
			select += ", " + cur.table + " " + cur.alias;
		}
		getLogger().trace("... " + select);
		return select;
	}
	
	/**
	 * Walks the filter tree and returns its SQL condition as a String. Along the way it records in
	 * queryParamsMap the alias, key column and value column used for each name, and counts the
	 * aliases per table. This state builds up over one visit, and translate creates a new visitor
	 * for each call.
	 */
	static public class MLflowEvaluationVisitor extends MLflowFilterBaseVisitor<Object> {
		final public ExperimentTrackingInternalDBNoCreate experimentTrackingInternalDBNoCreate;
		final public SQLDialect sqlDialect;
		
		/**
		 * What one filtered name maps to: the table alias, the qualified key column (null for
		 * attributes), the key as a quoted literal, the qualified value column and the unquoted
		 * value.
		 */
		static public class ParamInfo {
			public final String tableAlias;
			public final String nameColumn;
			public final String name;
			public final String valueColumn;
			public final String value;

			public ParamInfo(String tableAlias,
					String nameColumn,
					String name,
					String valueColumn,
					String value
					) {
				super();
				this.tableAlias = tableAlias;
				this.nameColumn = nameColumn;
				this.name = name;
				this.valueColumn = valueColumn;
				this.value = value;
			}
		}
		
		/**
		 * Counts of distinct metric, param and tag names; each count is also the index of the next
		 * alias, so after metrics a and b filterOnMetrics is 2 and aliases m0 and m1 exist.
		 */
		public long filterOnMetrics = 0L;
		public long filterOnParams = 0L;
		public long filterOnTags = 0L;
		
		/**
		 * Keyed by type and name, such as metrics.acc; a repeated name finds its entry and reuses
		 * the alias instead of adding another join.
		 */
		public Map<String, ParamInfo> queryParamsMap = new HashMap<String, ParamInfo>();
		
		private final Function<String, String> attributeNameToAttributeColumn;
		private final Function<String, Boolean> isTagDisguisedAttribute;
		private final Supplier<String> allowedAttributeValues;
		
		MLflowEvaluationVisitor(
				ExperimentTrackingInternalDBNoCreate mlflowInternalDBNoCreate,
				Function<String, String> attributeNameToAttributeColumn,
				Function<String, Boolean> isTagDisguisedAttribute,
				Supplier<String> allowedAttributeValues
		) {
			this.experimentTrackingInternalDBNoCreate = mlflowInternalDBNoCreate;
			this.sqlDialect = experimentTrackingInternalDBNoCreate.getDialect();
			this.attributeNameToAttributeColumn = attributeNameToAttributeColumn;
			this.isTagDisguisedAttribute = isTagDisguisedAttribute;
			this.allowedAttributeValues = allowedAttributeValues;
		}		

		/**
		 * Concatenates child results, with null counted as empty, so nodes without an override
		 * return their children's SQL joined together; terminal nodes yield ANTLR's default null
		 * and add nothing.
		 */
		protected Object aggregateResult(Object aggregate, Object nextResult) {
			return (null == aggregate ? "" : (String)aggregate) + (null == nextResult ? "" : (String)nextResult);
		}
			
		/**
		 * Removes at most one leading and one trailing quote of each kind, in the order double,
		 * back, single, then turns \" into a plain double quote. For example "'a'" becomes a; a
		 * value with no quotes is returned unchanged.
		 */
		private String stripEscaping(String param) {
			return param
					.replaceFirst("^\"", "")
					.replaceFirst("^`", "")
					.replaceFirst("^'", "")
					.replaceFirst("\"$", "")
					.replaceFirst("`$", "")
					.replaceFirst("'$", "")
					.replace("\\\"", "\"");
		}
		
		/**
		 * Keeps the operand order the user wrote, so a reversed form like 0.5 < metrics.acc
		 * becomes 0.5 < m0 value and the operator never needs flipping.
		 */
		private String applyOperator(String op, String value, String valueColumn, boolean colFirst) {
			if (colFirst)
				return  valueColumn + " " + op + " " + value;
			else
				return  value + " " + op + " " + valueColumn;
		}
		
		/**
		 * Each side is wrapped in parentheses so that an OR nested inside a side keeps its
		 * grouping.
		 */
		private String processAnd(ParseTree left, ParseTree right) {
			String leftSql = (String)super.visit(left);
			String rightSql = (String)super.visit(right);
			return "(" + leftSql + ") AND (" + rightSql + ")";
		}

		private String processOr(ParseTree left, ParseTree right) {
			String leftSql = (String)super.visit(left);
			String rightSql = (String)super.visit(right);
			return "(" + leftSql + ") OR (" + rightSql + ")";
		}

		private String processNot(ParseTree expr) {
			return "NOT (" + super.visit(expr) + ")";
		}

		private String processParen(ParseTree expr) {
			return "(" + super.visit(expr) + ")";
		}
		
		// Attribute
		private @NonNull String handleAttributeComparison(String attributeColumn, String op, String value, boolean colFirst, String alias) {
			// MLflow actually allow strings without enclosing quotes
			// we need to check that we do have an actual number
			if (! StringUtils.containsAny(value, "'\"`"))
				try {
					// Only unquoted values reach this check: 42 or 1e3 pass, while abc throws a
					// parsing error.
					Double.parseDouble(value);
				} catch (NumberFormatException nfe) {
					ParsingError parsingError = new ParsingError("Value `" + value + "' is not a valid number");
					throw new MLflowFilterParsingException(parsingError);					
				}
				// Quoted values are accepted as they are
				
			value = stripEscaping(value);
			// The value column uses the alias passed by the caller. The entry has no key column,
			// so applyJoinConditions skips it, while processOrder can still reuse its valueColumn.
			String valueColumn = alias + "." + sqlDialect.quoteIdentifier(attributeColumn);			
			queryParamsMap.put("attributes." + attributeColumn, new ParamInfo(alias, null, null, valueColumn, value));
			// The value is sent as a quoted string literal, even when it was checked as a number.
			return applyOperator(op, sqlDialect.quoteString(value),	valueColumn, colFirst);
		}
		
		// Attribute
		private String handleAttributeNameComparison(String attributeName, String op, String value, boolean colFirst, String alias) {
			// Prefixes are removed before unquoting, so attributes.`start_time` loses its prefix
			// and then its back quotes, giving start_time.
			attributeName = attributeName.replaceFirst("^attributes.", "");
			attributeName = attributeName.replaceFirst("^attribute.", "");
			attributeName = stripEscaping(attributeName);
			Boolean isTagDisguisedAttribute = this.isTagDisguisedAttribute.apply(attributeName);
			String attributeColumn = attributeNameToAttributeColumn.apply(attributeName);
			if (isTagDisguisedAttribute) {
				// this is a tag comparison
				return handleTagComparison("mlflow.runName", op, value, colFirst);
			} else if (StringUtils.isNotBlank(attributeColumn)) {
				// this is a real attribute comparison
				return handleAttributeComparison(attributeColumn, op, value, colFirst, alias);
			} else {
				ParsingError parsingError = new ParsingError("Attribute name `" + attributeName + "' is not valid. Valid names are " + allowedAttributeValues.get() + ".");
				throw new MLflowFilterParsingException(parsingError);
			}
		}
		
		// Param attribute

		@Override
		public Object visitParamComparison(MLflowFilterParser.ParamComparisonContext ctx) {
			// Forward form: left is the param name and right the value; the Rev variant swaps them
			// and passes colFirst false.
			return handleParamComparison(
					ctx.left.getText(),
					ctx.op.getText(),
					ctx.right.getText(),
					true);
		}

		@Override
		public Object visitRevParamComparison(MLflowFilterParser.RevParamComparisonContext ctx) {
			return handleParamComparison(
				ctx.right.getText(),
				ctx.op.getText(),
				ctx.left.getText(),
				false);
		}	
			
		/**
		 * Name and value are both unquoted, and the value is re-quoted as a string literal. The
		 * first use of a name takes alias p<filterOnParams> and increments the count; a repeat
		 * reuses the stored alias, so params.lr = '0.1' or params.lr = '0.2' both use p0.
		 */
		private Object handleParamComparison(String paramName, String op, String value, boolean colFirst) {
			paramName = paramName.replaceFirst("^params.", "");
			paramName = stripEscaping(paramName);
			// Value is dangerous as it's user value
			value = stripEscaping(value);
			
			String paramsMapKey = "params." + paramName;
			String tableAlias;
			if (! queryParamsMap.containsKey(paramsMapKey))
				tableAlias = "p" + filterOnParams;
			else
				tableAlias = queryParamsMap.get(paramsMapKey).tableAlias;
			String valueColumn = tableAlias + "." + sqlDialect.quoteIdentifier("PARAM_VALUE");
			String nameColumn = tableAlias + "." + sqlDialect.quoteIdentifier("PARAM_KEY");
			String name = sqlDialect.quoteString(paramName);

			String ret = applyOperator(op, sqlDialect.quoteString(value), valueColumn, colFirst);
			if (! queryParamsMap.containsKey(paramsMapKey)) {
				queryParamsMap.put(paramsMapKey, new ParamInfo(tableAlias, nameColumn, name, valueColumn, value));
				filterOnParams++;
			}
			return ret;
		}

		// Tag attributes

		@Override
		public Object visitTagComparison(MLflowFilterParser.TagComparisonContext ctx) {
			String tagName = ctx.left.getText();
			String op = ctx.op.getText();
			String value = ctx.right.getText();
			return handleTagComparison(tagName, op, value, true);
		}

		@Override
		public Object visitRevTagComparison(MLflowFilterParser.RevTagComparisonContext ctx) {
			String tagName = ctx.right.getText();
			String op = ctx.op.getText();
			String value = ctx.left.getText();
			return handleTagComparison(tagName, op, value, false);
		}
		
		/**
		 * Follows the same scheme as params with t aliases; the value is compared as a quoted
		 * string.
		 */
		private String handleTagComparison(String tagName, String op, String value, boolean colFirst) {
			tagName = tagName.replaceFirst("^tags.", "");
			tagName = stripEscaping(tagName);
			// Value is dangerous as it's user value
			value = stripEscaping(value);
			
			String paramsMapKey = "tags." + tagName;
			String tableAlias;
			if (! queryParamsMap.containsKey(paramsMapKey))
				tableAlias = "t" + filterOnTags;
			else
				tableAlias = queryParamsMap.get(paramsMapKey).tableAlias;			
			String valueColumn = tableAlias + "." + sqlDialect.quoteIdentifier("TAG_VALUE");
			String nameColumn = tableAlias + "." + sqlDialect.quoteIdentifier("TAG_KEY");
			String name = sqlDialect.quoteString(tagName);
			
			if (! queryParamsMap.containsKey(paramsMapKey)) {
				queryParamsMap.put(paramsMapKey, new ParamInfo(tableAlias, nameColumn, name, valueColumn, value));
				filterOnTags++;
			}
			return applyOperator(op, sqlDialect.quoteString(value), valueColumn, colFirst);
		}

		// Run attributes
		
		@Override
		public Object visitRunAttributeComparison(MLflowFilterParser.RunAttributeComparisonContext ctx) {
			String attributeName = ctx.left.getText();
			String op = ctx.op.getText();
			String value = ctx.right.getText();
			// Run attributes are qualified with r here, while experiment and logged model
			// comparisons pass e and l.
			return handleAttributeNameComparison(attributeName, op, value, true, "r");
		}

		@Override
		public Object visitRevRunAttributeComparison(MLflowFilterParser.RevRunAttributeComparisonContext ctx) {
			String attributeName = ctx.right.getText();
			String op = ctx.op.getText();
			String value = ctx.left.getText();
			return handleAttributeNameComparison(attributeName, op, value, false, "r");
		}
		
		/**
		 * And, Or, Not and Paren for runs, experiments and logged models all use the same process
		 * helpers, so the three expression kinds build SQL the same way.
		 */
		@Override
		public String visitRunAnd(MLflowFilterParser.RunAndContext ctx) {
			return processAnd(ctx.left, ctx.right);
		}
		
		@Override
		public String visitRunOr(MLflowFilterParser.RunOrContext ctx) {
			return processOr(ctx.left, ctx.right);
		}
		
		@Override
		public String visitRunNot(MLflowFilterParser.RunNotContext ctx) {
			return processNot(ctx.expr);
		}

		@Override
		public String visitRunParen(MLflowFilterParser.RunParenContext ctx) {
			return processParen(ctx.runExpression());
		}

		// Metric attributes
		
		@Override
		public Object visitMetricComparison(MLflowFilterParser.MetricComparisonContext ctx) {
			String metricName = ctx.left.getText();
			String op = ctx.op.getText();
			String value = ctx.right.getText();
			return handleMetricComparison(metricName, op, value, true);
		}

		@Override
		public Object visitRevMetricComparison(MLflowFilterParser.RevMetricComparisonContext ctx) {
			String metricName = ctx.right.getText();
			String op = ctx.op.getText();
			String value = ctx.left.getText();
			return handleMetricComparison(metricName, op, value, false);
		}

		/**
		 * The value must parse as a double and is inserted without quotes as numeric text, while
		 * the name is quoted. Quotes are not stripped before the check, so a value such as high or
		 * '0.5' raises a parsing error before any alias is assigned.
		 */
		private String handleMetricComparison(String metricName, String op, String value, boolean colFirst) {
			metricName = metricName.replaceFirst("^metrics.", "");
			metricName = stripEscaping(metricName);
			// Value is dangerous as it's user value
			try {
				Double.parseDouble(value);
			} catch (NumberFormatException nfe) {
				ParsingError parsingError = new ParsingError("Value `" + value + "' is not a valid number");
				throw new MLflowFilterParsingException(parsingError);					
			}
			String paramsMapKey = "metrics." + metricName;
			String tableAlias;
			if (! queryParamsMap.containsKey(paramsMapKey))
				tableAlias = "m" + filterOnMetrics;
			else
				tableAlias = queryParamsMap.get(paramsMapKey).tableAlias;
			String valueColumn = tableAlias + "." + sqlDialect.quoteIdentifier("METRIC_VALUE");
			String nameColumn = tableAlias + "." + sqlDialect.quoteIdentifier("METRIC_KEY");
			String name = sqlDialect.quoteString(metricName);
			
			if (! queryParamsMap.containsKey(paramsMapKey)) {
				queryParamsMap.put(paramsMapKey, new ParamInfo(tableAlias, nameColumn, name, valueColumn, value));
				filterOnMetrics++;
			}
			return applyOperator(op, value, valueColumn, colFirst);
		}	

		// Experiment
		@Override
		public Object visitExperimentAttributeComparison(MLflowFilterParser.ExperimentAttributeComparisonContext ctx) {
			String attributeName = ctx.left.getText();
			String op = ctx.op.getText();
			String value = ctx.right.getText();
			return handleAttributeNameComparison(attributeName, op, value, true, "e");
		}

		@Override
		public Object visitRevExperimentAttributeComparison(MLflowFilterParser.RevExperimentAttributeComparisonContext ctx) {
			String attributeName = ctx.right.getText();
			String op = ctx.op.getText();
			String value = ctx.left.getText();
			return handleAttributeNameComparison(attributeName, op, value, false, "e");
		}
		
		@Override
		public String visitExpAnd(MLflowFilterParser.ExpAndContext ctx) {
			return processAnd(ctx.left, ctx.right);
		}
		
		@Override
		public String visitExpOr(MLflowFilterParser.ExpOrContext ctx) {
			return processOr(ctx.left, ctx.right);
		}
		
		@Override
		public String visitExpNot(MLflowFilterParser.ExpNotContext ctx) {
			return processNot(ctx.expr);
		}
		
		@Override
		public String visitExpParen(MLflowFilterParser.ExpParenContext ctx) {
			return processParen(ctx.experimentExpression());
		}

		// Logged model
		@Override
		public Object visitLoggedModelAttributeComparison(MLflowFilterParser.LoggedModelAttributeComparisonContext ctx) {
			String attributeName = ctx.left.getText();
			String op = ctx.op.getText();
			String value = ctx.right.getText();
			return handleAttributeNameComparison(attributeName, op, value, true, "l");
		}

		@Override
		public Object visitRevLoggedModelAttributeComparison(MLflowFilterParser.RevLoggedModelAttributeComparisonContext ctx) {
			String attributeName = ctx.right.getText();
			String op = ctx.op.getText();
			String value = ctx.left.getText();
			return handleAttributeNameComparison(attributeName, op, value, false, "l");
		}
		
		@Override
		public String visitModelAnd(MLflowFilterParser.ModelAndContext ctx) {
			return processAnd(ctx.left, ctx.right);
		}
		
		@Override
		public String visitModelOr(MLflowFilterParser.ModelOrContext ctx) {
			return processOr(ctx.left, ctx.right);
		}
		
		@Override
		public String visitModelNot(MLflowFilterParser.ModelNotContext ctx) {
			return processNot(ctx.expr);
		}

		@Override
		public String visitModelParen(MLflowFilterParser.ModelParenContext ctx) {
			return processParen(ctx.loggedModelExpression());
		}
	}
}

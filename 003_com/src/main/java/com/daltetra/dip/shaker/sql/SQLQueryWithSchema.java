/*
 * Wraps a SelectQueryBuilder together with two schemas, the input schema of what the query reads
 * and the current schema of what its SELECT produces, and keeps them in step as columns are added,
 * replaced, renamed or deleted. Column names pass through makeAcceptable, which rewrites them for
 * the dialect and caches the result so a given raw name always maps to the same identifier inside
 * one instance. Three sets record which translated names the current query created, modified or
 * removed; isCreatedOrModifiedByCurrentQuery reads them and makeSubquery starts a fresh layer
 * whose input schema is this layer's current schema. setDialect should run before names are
 * translated, since cached translations are never recomputed, and initWithSchema seeds both
 * schemas and marks the input names as already acceptable.
 */
package com.daltetra.dip.shaker.sql;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dataflow.exec.QueryGenerationUtils;
import com.daltetra.dip.datasets.SchemaUtils;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.shaker.processors.AppliesToProcessor;
import com.daltetra.dip.shaker.text.StringNormalizer;
import com.daltetra.dip.sql.BigQuerySQLDialect;
import com.daltetra.dip.sql.HiveSQLDialect;
import com.daltetra.dip.sql.ImpalaSQLDialect;
import com.daltetra.dip.sql.RedshiftSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.SparkSQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * A wrapper class for a select query builder.
 * It manages a SELECT query along with its schema and makes
 * it easier to apply transformations from the Shaker SQL engine back to SQL.
 */
public class SQLQueryWithSchema {
    
    /**
     * The wrapped builder; applyInsertIntoCasts swaps it for the builder it returns, and the
     * subquery and copy factories give the new instance its own builder.
     */
    private SelectQueryBuilder sqb_;    
    /**
     * Columns the SELECT yields, always stored under translated names; deep-copied rather than
     * shared when a subquery or copy is made.
     */
    private Schema currentSchema = new Schema();
    /**
     * Columns available from the FROM side; initWithSchema and makeSubquery start the current
     * schema as a deep copy of it.
     */
    private Schema inputSchema = new Schema();
    /**
     * These three sets hold translated names; makeEmptySubquery leaves them empty in the new layer
     * while getCopy copies them.
     */
    private Set<String> columnsRemovedByCurrentQuery = new HashSet<String>();
    private Set<String> columnsCreatedByCurrentQuery = new HashSet<String>();
    private Set<String> columnsModifiedByCurrentQuery = new HashSet<String>();

	/**
	 * Also drives shouldLowercase and shouldSlugify, so a null dialect disables both rewrites.
	 */
	private SQLDialect dialect;
	private ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();

	/**
	 * Cache from raw name to translated name; copied into subqueries and copies so the same raw
	 * name resolves to the same identifier across layers.
	 */
	private Map<String, String> columnNameToAcceptableColumnName = Maps.newHashMap();
	/**
	 * Names returned by makeAcceptable unchanged, checked before the cache; filled by
	 * addKnownAcceptable and initWithSchema.
	 */
	private Set<String> acceptableColumnNames = Sets.newHashSet();
	/**
	 * Stays null until setDialect; while null, makeAcceptable skips normalization and suffixing
	 * entirely.
	 */
	private SchemaUtils.SafeColumnIdentifierSuffixer safeSuffixer = null;
    
    /**
     * Builds the suffixer from the dialect's identifier max length (null length when the dialect
     * is null); entries already in the name cache keep their old translation.
     */
    public void setDialect(SQLDialect dialect) {
    	this.dialect = dialect;
    	this.safeSuffixer = new SchemaUtils.SafeColumnIdentifierSuffixer(dialect == null ? null : dialect.getIdentifiersMaxLength(), null);
    }
    
    public SQLDialect getDialect() {
    	return dialect;
    }

	public SQLQueryWithSchema() {        
        this.sqb_ = new SelectQueryBuilder();        
    }
    
    public void from(SQLUtils.SQLTable inputTable, String alias) {
    	
    	sqb_.from(inputTable, alias);
    }
    
    public void from(SelectQueryBuilder from, String alias) {
    	
    	sqb_.from(from, alias);
    }
    
    public void withInlineQuery(String query, String alias) {
        sqb_.withInlineQuery(query, alias);
    }

    /**
     * Renders with the dialect passed in, not the one stored by setDialect.
     */
    public String toSQL(SQLDialect dialect) {
        return sqb_.toSQL(dialect);
    }
    
    /**
     * Only the builder changes; schemas and change sets are left as they were.
     */
    public SQLQueryWithSchema applyInsertIntoCasts(Dataset outputDataset) {
        sqb_ = QueryGenerationUtils.applyInsertIntoCasts(sqb_, this.dialect, outputDataset);
        return this;
    }    
    
    /**
     * Besides lowercasing names, this also makes PATTERN matching in getAppliesToColumns
     * case-insensitive.
     */
    private boolean shouldLowercase() {
    		return dialect instanceof HiveSQLDialect || dialect instanceof ImpalaSQLDialect || dialect instanceof SparkSQLDialect || dialect instanceof RedshiftSQLDialect;
    }
    
    private boolean shouldSlugify() {
    	return dialect instanceof BigQuerySQLDialect;
    }
    
    /**
     * Lets a name bypass translation; used for input columns so they keep their exact spelling.
     */
    public void addKnownAcceptable(String name) {
    	    	
    	this.acceptableColumnNames.add(name);

    }

    /**
     * Known names win, then the cache, then translation: on Hive "Price" becomes "price", on
     * BigQuery "a-b.c" becomes "a_b_c"; lowercasing runs before the character replacement when
     * both apply, and normalizing plus suffixing only happen once setDialect has created the
     * suffixer.
     */
    public String makeAcceptable(String name) {
    	
    	if (acceptableColumnNames.contains(name)) {
    		return name;
    	}
    	
    	if (columnNameToAcceptableColumnName.containsKey(name)) {
    		return columnNameToAcceptableColumnName.get(name);
    	}
    	
    	String acceptable = name;
    	
    	
    	if (shouldLowercase()) {
    		acceptable = acceptable.toLowerCase();
    	}
    	if (shouldSlugify()) {
    		acceptable = acceptable.replaceAll("[^a-zA-Z0-9_]", "_");
    	}
    	
    	if (this.safeSuffixer != null) {
    		acceptable = StringNormalizer.normalize(acceptable);
        	// Empty suffix argument; the suffixer was built with the dialect's identifier max
        	// length.
        	acceptable = safeSuffixer.addSuffix(acceptable, "");
    	}
    	
    	
    	// Caching makes the suffixer run at most once per raw name in this instance, so repeated
    	// lookups stay stable.
    	columnNameToAcceptableColumnName.put(name, acceptable);
    	
    	if (logger.isTraceEnabled()) {
    		logger.trace("Column '" + name + "' >>>> translate to '" + acceptable + "'");
    	}
    	return acceptable;
    	
    }
        
    /**
     * Works on a deep copy so the caller's schema keeps its original names.
     */
    private Schema makeAcceptable(Schema schema) {
    	Schema ret = JSON.deepCopy(schema);
    	
    	for(SchemaColumn column: ret.columns) {
    		column.setName(makeAcceptable(column.getName()));
    	}
    	
    	return ret;
    }
    
    private List<String> makeAcceptable(Iterable<String> names) {
    	List<String> ret = Lists.newArrayList();
    	for(String name: names) {
    		ret.add(makeAcceptable(name));
    	}
    	return ret;
    }

    /**
     * Copy so the caller's column object is not renamed in place.
     */
    private SchemaColumn makeAcceptable(SchemaColumn column) {
    	SchemaColumn lowercasedIfNeeded = JSON.deepCopy(column);
		lowercasedIfNeeded.setName(makeAcceptable(column.getName()));
		return lowercasedIfNeeded;
    }
    
    // This handles internal and user names
    public boolean isCreatedOrModifiedByCurrentQuery(String columnName) {
    	// The change sets store translated names, so the argument is translated before lookup.
    	columnName = makeAcceptable(columnName);
    	
    	return columnsCreatedByCurrentQuery.contains(columnName) || columnsModifiedByCurrentQuery.contains(columnName);
    }
    
    // This handles internal and user names
    public boolean isAnyCreatedOrModifiedByCurrentQuery(Iterable<String> columnNames) {
    	
    	// Stops at the first match; an empty iterable gives false.
    	for(String cn: columnNames) {
    		if (isCreatedOrModifiedByCurrentQuery(cn)) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Looks in the input schema, not the current one; a missing column yields an absent Optional.
     */
    public Optional<SchemaColumn> getInputColumn(String columnName) {
    	columnName = makeAcceptable(columnName);
    	return Optional.fromNullable(this.inputSchema.getColumn(columnName));
    }    
            
    public Schema getCurrentSchema() {
        return currentSchema;
    }
        
    /**
     * Appended at the end and recorded as created under its translated name.
     */
    public void addColumn(SchemaColumn column) {
    	column = makeAcceptable(column);
    	
        currentSchema.getColumns().add(column);
        columnsCreatedByCurrentQuery.add(column.getName());
    }
    
    /**
     * ListIterator.add inserts right after the element last returned by next, so with [a, b, c]
     * and after "a" the schema becomes [a, x, b, c]; if "after" is absent an Error is thrown and
     * neither the schema nor the created set changes.
     */
    public void addColumnAfter(String after, SchemaColumn column) {
    	column = makeAcceptable(column);
    	after = makeAcceptable(after);
    	
        ListIterator<SchemaColumn> it = currentSchema.getColumns().listIterator();
        boolean done = false;
        while(it.hasNext()) {
        	SchemaColumn sc = it.next();
        	if (sc.getName().equals(after)) {
        		it.add(column);
        		done = true;
        		break;
        	}
        }
        if (!done) {
        	throw new Error("failed to add " + column.getName() + " after " + after + " (not found) ");
        }
        columnsCreatedByCurrentQuery.add(column.getName());
    }

    public void deleteColumn(String name) {
    	
    	// The name is recorded as removed whether or not the schema held it.
    	name = makeAcceptable(name);
        currentSchema.removeColumn(name);
        columnsRemovedByCurrentQuery.add(name);
    }    
    
    /**
     * The assertion only runs with assertions enabled; the column is matched by its translated
     * name.
     */
    public void replaceColumn(SchemaColumn column) {
    	column = makeAcceptable(column);
    	assert (currentSchema.getColumn(column.getName()) != null) : "Current schema does not contain "
    	+ column.getName();

        currentSchema.updateOrAddColumn(column);
        columnsModifiedByCurrentQuery.add(column.getName());
    }
    
    /**
     * Renames in place: the column at oldName takes the new column's name and position, and the
     * new name, not the old one, is recorded as modified.
     */
    public void replaceColumn(String oldName, SchemaColumn column) {
    	oldName = makeAcceptable(oldName);
    	column = makeAcceptable(column);
    	assert (currentSchema.getColumn(oldName) != null) : "Current schema does not contain "
        + column.getName();

        currentSchema.updateColumn(oldName, column);
        columnsModifiedByCurrentQuery.add(column.getName());
    }
    
    /**
     * Records a modification without touching the schema or the select list.
     */
    public void markColumnModified(String name) {
    	name = makeAcceptable(name);
    	assert currentSchema.getColumn(name) != null;
    	columnsModifiedByCurrentQuery.add(name);
    }
    
    /**
     * Resolves a processor's target columns to translated names; SINGLE_COLUMN uses only the first
     * entry, PATTERN and ALL read the current schema in its column order.
     */
    public List<String> getAppliesToColumns(AppliesToProcessor.AppliesToParams params) {
        switch (params.appliesTo) {
        case SINGLE_COLUMN:
            return Lists.newArrayList(makeAcceptable(params.columns.get(0)));
        case COLUMNS:
            return makeAcceptable(params.columns);
        case PATTERN:
            // Names are already lowercased on these dialects, so a pattern such as "Col_.*" still
            // matches "col_a" only thanks to CASE_INSENSITIVE.
            Pattern p = shouldLowercase() ? 
            		Pattern.compile(params.appliesToPattern, Pattern.CASE_INSENSITIVE) : Pattern.compile(params.appliesToPattern);
            List<String> ret = new ArrayList<String>();
            for (SchemaColumn inputColumn : currentSchema.columns) {
                // matches() requires the whole name to match, not a substring.
                if (p.matcher(inputColumn.getName()).matches()) {
                    ret.add(inputColumn.getName());
                }
            }
            
            return ret;
            
        case ALL:
            List<String> ret2 = new ArrayList<String>();

            for (SchemaColumn col : currentSchema.columns) {
                ret2.add(col.getName());
            }

            return ret2;
        }
        // Reached only for an appliesTo value not handled by the cases above.
        throw new Error("unreachable");
    }

	/**
	 * Returns current columns not listed, keeping schema order; the list is translated first so
	 * raw names match.
	 */
	public Iterable<String> getCurrentColumsBut(Iterable<String> columnsToKeep) {
		columnsToKeep = makeAcceptable(columnsToKeep);
		
		List<String> ret = new ArrayList<>();
		
		Set<String> toKeep = Sets.newHashSet(columnsToKeep);
		
		for(SchemaColumn currentColumn: currentSchema.getColumns()) {
			if (!toKeep.contains(currentColumn.getName())) {
				ret.add(currentColumn.getName());
			}
		}
		
		return ret;
	}

    
    public SQLQueryWithSchema makeSubquery() {
    	return makeSubquery(null);
    }
    
    public SQLQueryWithSchema makeEmptySubquery() {
    	return makeEmptySubquery(null);
    }
    
    /**
     * Selecting every name the inner query selected makes the outer layer pass the same columns
     * through, e.g. inner selects a, b and the outer becomes a SELECT of a, b over the inner
     * query; the current schema mirrors that as a copy of the inner current schema.
     */
    public SQLQueryWithSchema makeSubquery(String alias) {
    	
    	SQLQueryWithSchema chain = makeEmptySubquery(alias);

        chain.currentSchema = JSON.deepCopy(chain.inputSchema);
        for(String selectedName: sqb_.getSelectedNames()) {
        	chain.sqb_.select(selectedName);
        }
        
        return chain;
    }
    
    /**
     * Starts a layer reading from this query with nothing selected yet and empty change sets; the
     * name cache and known names are copied so translations agree across layers.
     */
    public SQLQueryWithSchema makeEmptySubquery(String alias) {
    	
    	SQLQueryWithSchema chain = new SQLQueryWithSchema();
        chain.setDialect(getDialect());
        chain.inputSchema = JSON.deepCopy(getCurrentSchema());
        chain.columnNameToAcceptableColumnName.putAll(this.columnNameToAcceptableColumnName);
        chain.acceptableColumnNames.addAll(this.acceptableColumnNames);
        
        chain.currentSchema = new Schema();
        
        chain.sqb_ = new SelectQueryBuilder();
        chain.sqb_.from(
        		sqb_, 
        		StringUtils.defaultIfBlank(alias, "__dku_before_xxx"));
        
        if (logger.isTraceEnabled()) {
        	// toSQL can throw for a query that cannot be rendered; the catch keeps trace logging
        	// from breaking subquery creation.
        	try {
        		logger.trace("making subquery from:\n" + sqb_.toSQL(getDialect()));
                logger.trace(" -> which had : " + JSON.log(sqb_.getSelectedNames()));
        	} catch(Exception e) {
        		logger.trace("making subquery from untranslatable to SQL query");
        		 logger.trace(" -> which had : " + JSON.log(sqb_.getSelectedNames()));
        	}
        }
        
        return chain;
   }
    
    /**
     * The recipe status compute context gets the compact single-line schema form; other contexts
     * get the indented form.
     */
    public String prettyPrint(SQLDialect dialect, ShakerSQLTranslator.ShakerSQLTranslatorContext context) {
        String s = "";
        s += "Query:\n" + sqb_.toSQL(dialect) + "\n";
        
        if (context == ShakerSQLTranslator.ShakerSQLTranslatorContext.RECIPE_STATUS_COMPUTE) {
        	
            s += "Schema: " + getCurrentSchema().compactPrettyPrint() + "\n";
            s += "Input Schema: " + inputSchema.compactPrettyPrint() + "\n";
        } else {
            s += "Schema:\n" + getCurrentSchema().prettyPrint(2);
            s += "Input Schema:\n" + inputSchema.prettyPrint(2);
        }
        // Change sets are printed as JSON after the schemas.
        s += "Changes: cr=" + JSON.json(columnsCreatedByCurrentQuery) + 
               " mod=" + JSON.json(columnsModifiedByCurrentQuery) + 
               " del=" + JSON.json(columnsRemovedByCurrentQuery);
        return s;
    }

	public void coalesceSelect(String name, ExpressionBuilder expr, String as) {
		// markColumnModified translates the name itself and asserts the column exists in the
		// current schema.
		markColumnModified(as);
		name = makeAcceptable(name);
    	as = makeAcceptable(as);
    	
		// The selected column is replaced by expr coalesced with the column's current value, under
		// the alias as.
		sqb_.replaceSelect(name, expr.coalesce(col(name)), as);
	}
	
	public void coalesceAndCastSelect(String name, ExpressionBuilder expr, String as, Type asType, int maxLength) {
		markColumnModified(as);
		name = makeAcceptable(name);
    	as = makeAcceptable(as);
    	
		// Same as coalesceSelect, but the existing value is cast to asType and maxLength before
		// coalescing.
		sqb_.replaceSelect(name, expr.coalesce(col(name).cast(asType, maxLength)), as);
	}


	
	/**
	 * Only the select list changes; schema and change sets are untouched.
	 */
	public void replaceSelect(String name, ExpressionBuilder expr, String as) {

		name = makeAcceptable(name);
    	as = makeAcceptable(as);
    	
		sqb_.replaceSelect(name, expr, as);
	}
	
	
    public void deleteSelect(String name) {
    	name = makeAcceptable(name);

		sqb_.deleteSelect(name);
	}
    
    public void select(String name) {
    	
    	// "*" must not be translated: on BigQuery it would become "_" and be cached as a column
    	// name.
    	if (!"*".equals(name)) {
    		name = makeAcceptable(name);
    	}

		sqb_.select(name);
	}

	public void select(ExpressionBuilder expr, String alias) {        
		alias = makeAcceptable(alias);
        sqb_.select(expr, alias);
    }	
	
	
	public void clearSelected() {
		sqb_.clearSelected();
	}
	
    public String getCurrentMainAlias() {
        return sqb_.getCurrentMainAlias();
    }

    /**
     * The returned builder copies only the FROM part; the select list, schemas and change sets are
     * not carried over.
     */
    public SelectQueryBuilder subQuery() {
        return subQuery(null);
    }
    
    public SelectQueryBuilder subQuery(String alias) {

    	SelectQueryBuilder sqb = new SelectQueryBuilder();
    	sqb.from(sqb_.getFromCopy(alias));
    	return sqb;
    }
    
    public SQLQueryWithSchema getCopy() {
        return getCopy(null);
    }
    
    /**
     * Full copy: dialect, name cache, change sets and both schemas, with a builder rebuilt from a
     * copied FROM under the given alias.
     */
    public SQLQueryWithSchema getCopy(String alias) {
    	
    	SQLQueryWithSchema chain = new SQLQueryWithSchema();
        chain.setDialect(getDialect());
        chain.columnNameToAcceptableColumnName.putAll(this.columnNameToAcceptableColumnName);
        chain.acceptableColumnNames.addAll(this.acceptableColumnNames);
        
        chain.columnsCreatedByCurrentQuery = Sets.newHashSet(columnsCreatedByCurrentQuery);
        chain.columnsModifiedByCurrentQuery = Sets.newHashSet(columnsModifiedByCurrentQuery);
        chain.columnsRemovedByCurrentQuery = Sets.newHashSet(columnsRemovedByCurrentQuery);
        
        chain.inputSchema = JSON.deepCopy(inputSchema);
        chain.currentSchema = JSON.deepCopy(currentSchema);
        chain.sqb_ = sqb_.getQuery(sqb_.getFromCopy(alias));
        
        return chain;
        
    }
    
    public SelectQueryBuilder.JoinClauseBuilder join(SelectQueryBuilder subQuery, QueryAst.JoinType joinType, String subQueryName) {
        return sqb_.join(subQuery, joinType, subQueryName);
    }
    
    /**
     * Position in the builder's select list, looked up by translated name.
     */
    public int getSelectedIndex(String column) {
    	column = makeAcceptable(column);
    	
        return sqb_.getSelectedIndex(column);
    }
    
    public void where(ExpressionBuilder... ebs) {
    	sqb_.where(ebs);
    }

	/**
	 * Registering the input names first keeps them verbatim even on a lowercasing dialect, so
	 * makeAcceptable(schema) returns the same names; the change sets are not cleared here.
	 */
	public void initWithSchema(Schema schema) {
		
		for(SchemaColumn sc: schema.getColumns()) {
			addKnownAcceptable(sc.getName());
		}
		
		inputSchema = makeAcceptable(schema);
		currentSchema = JSON.deepCopy(inputSchema);
	}
	

	public SchemaColumn getCurrentColumn(String name) {
		return currentSchema.getColumn(makeAcceptable(name));
	}
	
	/**
	 * The exception message cites the raw name the caller passed.
	 */
	public SchemaColumn getMandatoryCurrentColumn(String name) {
		
		SchemaColumn sc = currentSchema.getColumn(makeAcceptable(name));
		if(sc == null) throw new IllegalArgumentException("There is no column name or alias with the name '" + name+ "'");
		return sc;
	}
	
	/**
	 * Unknown names are skipped silently; the result follows the order of names.
	 */
	public List<SchemaColumn> getCurrentColumns(Collection<String> names) {
		List<SchemaColumn> ret = Lists.newArrayList();
		for(String name: names) {
			SchemaColumn c = currentSchema.getColumn(makeAcceptable(name));
			if (c != null) {
				ret.add(c);
			}
		}
		return ret;
		
	}

	public ExpressionBuilder col(String name) {
		return ebf.col(makeAcceptable(name));
	}
	
	/**
	 * A typed reference is built only when the stored type can be trusted: every non-STRING type,
	 * a STRING in an unmanaged dataset whose original type the dialect guarantees is text, or a
	 * STRING in a managed dataset with type system V2; a managed STRING column under another
	 * version gets an untyped reference.
	 */
	public ExpressionBuilder col(SchemaColumn column, SerializedDataset.@NonNull TypeSystemVersion typeSystemVersion, boolean isDatasetManaged) {

		boolean trustColumnType = false;
		if (column.getType() != Type.STRING) {
			trustColumnType = true;
		} else {
			if (!isDatasetManaged) {
				// Requires a dialect to have been set.
				trustColumnType = dialect.isGuaranteedTextType(column.originalType);
			} else {
				if (typeSystemVersion == SerializedDataset.TypeSystemVersion.V2) {
					trustColumnType = true;
				}
			}
		}
		
		return trustColumnType ? 
				ebf.col(makeAcceptable(column.getName()), column.getType()) :
				ebf.col(makeAcceptable(column.getName()));
	}
	
	public ExpressionBuilder col(String tableName, String name) {
		return ebf.col(tableName, makeAcceptable(name));
	}
	
	/**
	 * Adds a new column computed from an expression, or replaces the existing column
	 * with the same output name. A new column is placed right after the input column
	 * when there is one, last otherwise.
	 *
	 * @param inputSchemaColumn The column whose name and position are used when no
	 * output column name is given; may be null.
	 * @param expressionBuilderToApply The expression that you want to apply
	 * @param outputType The type of the resulting column
	 * @param originalOutputColumnName The name of the resulting column; if blank, the
	 * name of the input column is used
	 * @param coalesceWhenReplace Whether to coalesce the expression with the existing
	 * column value when replacing a column
	 * @param outputColumnLength The max length of the resulting column
	 */
	public void addAfterOrReplaceColumn(SchemaColumn inputSchemaColumn, ExpressionBuilder expressionBuilderToApply, Type outputType, String originalOutputColumnName, boolean coalesceWhenReplace, int outputColumnLength) {
		// not interested in a return value
		new AddOrReplaceHelper(false, coalesceWhenReplace, inputSchemaColumn, expressionBuilderToApply, outputType, originalOutputColumnName, outputColumnLength);
	}
	
	/**
	 * Max length defaults to the input column's, or -1 when there is no input column.
	 */
	public void addAfterOrReplaceColumn(SchemaColumn inputSchemaColumn, ExpressionBuilder expressionBuilderToApply, Type outputType, String originalOutputColumnName, boolean coalesceWhenReplace) {
		addAfterOrReplaceColumn(inputSchemaColumn, expressionBuilderToApply, outputType, originalOutputColumnName, coalesceWhenReplace, null != inputSchemaColumn ? inputSchemaColumn.maxLength : -1);
	}

	/**
	 * <p>
	 * Same as {@link #addAfterOrReplaceColumn(SchemaColumn, ExpressionBuilder, Type, String, boolean, int)}
	 * except that a new column is always added last and a replaced column is never
	 * coalesced with its previous value.
	 * </p>
	 */
	public void addLastOrReplaceColumn(SchemaColumn inputSchemaColumn, ExpressionBuilder expressionBuilderToApply, Type outputType, String originalOutputColumnName, int outputColumnLength) {
		
		// New columns always go last and replacements are never coalesced.
		new AddOrReplaceHelper(true, false, inputSchemaColumn, expressionBuilderToApply, outputType, originalOutputColumnName, outputColumnLength);
	}
	
	/**
	 * Max length defaults to the input column's, or -1 when there is no input column.
	 */
	public void addLastOrReplaceColumn(SchemaColumn inputSchemaColumn, ExpressionBuilder expressionBuilderToApply, Type outputType, String originalOutputColumnName) {
		addLastOrReplaceColumn(inputSchemaColumn, expressionBuilderToApply, outputType, originalOutputColumnName, null != inputSchemaColumn ? inputSchemaColumn.maxLength : -1);
	}
	
	/**
	 * Do all the complex job of either adding the new column or replacing the existing one.
	 */
    private class AddOrReplaceHelper {
		/**
		 * All work happens in the constructor: if the output name exists in the current schema the
		 * column is replaced in place, otherwise it is added and selected; e.g. input "price" with
		 * a blank output name replaces "price", while output "price_eur" is added after "price"
		 * unless addLastIfNew.
		 */
		private AddOrReplaceHelper(boolean addLastIfNew, boolean coalesceWhenReplace, @Nullable SchemaColumn inputSchemaColumn, ExpressionBuilder expressionBuilderToApply,
				Type outputType, @Nullable String originalOutputColumnName, int outputColumnLength) {
	    	// On only one of those two cases case the column is put in last place
	    	// If originalOutputColumnName is specified it does not care,
	    	// it gets placed exactly where the previous column with the same name was
	    	// If inputSchemaColumn is not specified, *and* originalOutputColumnName
	    	// is not specified, then there are no parameters to determine where to put
	    	// the new column
	    	// If inputSchemaColumn is not specified and originalOutputColumnName
	    	// is not null, then the new column must be put last column
	    	String columnNameToAddAfterIfNew = null;
	    	// Without an input column there is no anchor, so a new column can only go last.
	    	boolean addNewColumnInLastPosition;
	    	if (inputSchemaColumn == null) {
	    		addNewColumnInLastPosition = true;
	    	} else {
	    		columnNameToAddAfterIfNew = inputSchemaColumn.getName();
	    		addNewColumnInLastPosition = addLastIfNew;
	    	}
	    	
	    	// Two cases: first this is the case where we replace a specific column
	    	// and then we have to replace exactly the same column (with the same name)
	    	// second, if inputSchemaColumn is blank, then it is totally ok
	        // to put the resulting column anywhere, and since we replace nothing
	    	// it's always obvious.
			String outputColumnName = StringUtils.isBlank(originalOutputColumnName) ? columnNameToAddAfterIfNew
	    			: originalOutputColumnName;
	   
			// However, if we neither know what column to put changes into !
	    	if (inputSchemaColumn == null && outputColumnName == null) {
	    		// Raised when both the input column and the output name are missing.
	    		throw new IllegalArgumentException("There is no column defined to put the resulting column");
	    	}
	    	
	        // getCurrentColumn translates the name, so the existence check matches translated
	        // schema names.
	        SchemaColumn outputColumnFromExistingSchema = getCurrentColumn(outputColumnName);
	        boolean replaceExistingColumn = outputColumnFromExistingSchema != null;
	        // When replacing, all other attributes of the existing column are kept; only name,
	        // type and max length are overwritten.
	        SchemaColumn outputSchemaColumn = buildNewSchemaColumn(outputColumnFromExistingSchema, outputColumnName, outputType, outputColumnLength);
	        
	        if (replaceExistingColumn) {
	        	ExpressionBuilder updatedExpressionBuilder = expressionBuilderToApply;
	        	// Coalesce with the existing column value
        		if (coalesceWhenReplace)
        			updatedExpressionBuilder = expressionBuilderToApply.coalesce(col(outputSchemaColumn.getName()).cast(outputType, outputSchemaColumn.getMaxLength()));
	            // The schema is updated before the select list; replaceColumn's assertion holds
	            // because the column was found just above.
	            replaceColumn(outputSchemaColumn);
	            replaceSelect(outputColumnName, updatedExpressionBuilder, outputColumnName);
	        } else {
	        	if (addNewColumnInLastPosition) {
	        		addColumn(outputSchemaColumn);
	        	}
	        	else {
	        		addColumnAfter(columnNameToAddAfterIfNew, outputSchemaColumn);
	        	}
	            // The new column is selected as the expression under the output name, matching the
	            // schema entry just added.
	            select(expressionBuilderToApply, outputColumnName);
	        }
		}

	    /**
	     * With no existing column a fresh one is built from name, type and length; otherwise a
	     * deep copy is renamed, resized and retyped.
	     */
	    private SchemaColumn buildNewSchemaColumn(SchemaColumn original, String newName, Type newType, int maxLength) {
	        if (original == null) {
	            return new SchemaColumn(newName, newType, maxLength);
	        }
	        SchemaColumn result = JSON.deepCopy(original);
	        // Guards a copy that came back null, reporting the source column's name.
	        if (result == null) {
	            throw new IllegalArgumentException(String.format("Could not copy schema of column %s", original.getName()));
	        }
	        result.setName(newName);
	        result.maxLength = maxLength;
	        return result.withType(newType);
	    }
	}


	/**
	 * Shared by all instances; makeAcceptable and makeEmptySubquery only log when trace is
	 * enabled.
	 */
	private static Logger logger = Logger.getLogger("dku.shaker.querywithschema");
}

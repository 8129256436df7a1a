/*
 * Builds one QueryAst.SelectQuery through chained calls and hands it to QuerySQLWriter in toSQL to
 * get SQL text for a dialect. from, join and with set the sources and return handles (TableLike,
 * JoinClauseBuilder) for later references. select, where, group, having, order and limit fill the
 * clauses, and most of these return this. Selected items carry 1-based positions, so group and
 * order can target a result column by number. Several methods attach another builder's query node
 * by reference instead of copying it (from(qb), join(qb), table(qb), getQuery, wrappedFrom), so
 * later changes made through either builder reach the same tree.
 */
package com.daltetra.dip.sql.queries;

import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.QueryAst.Column;
import com.daltetra.dip.sql.queries.QueryAst.Comment;
import com.daltetra.dip.sql.queries.QueryAst.OrderClause;
import com.daltetra.dip.sql.queries.QueryAst.OrderType;
import com.daltetra.dip.sql.queries.QueryAst.SampleClause;
import com.daltetra.dip.sql.queries.QueryAst.SelectRef;
import com.daltetra.dip.sql.queries.QueryAst.TableLike;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/** A SelectQueryBuilder is used to build a SelectQuery. */
public class SelectQueryBuilder{
	/**
	 * Wraps the SelectRef made by select or replaceSelect so callers can pass it to group or
	 * order, which emit its 1-based index as a constant rather than repeating the expression.
	 */
	public class SelectRefBuilder {
		public QueryAst.SelectRef selectRef;
		SelectRefBuilder(QueryAst.SelectRef selectRef){
			this.selectRef  = selectRef;
		}
		
		public int getIndex(){
			return selectRef.index;
		}
	}
	
	/**
	 * Shared factory used by the String forms of select and group; the String and int forms of
	 * order build their own factory instead.
	 */
	private static ExpressionBuilder.ExpressionBuilderFactory ef = new ExpressionBuilder.ExpressionBuilderFactory();
	/**
	 * The tree under construction; getQuery and wrappedFrom replace it wholesale on a new builder
	 * rather than filling a fresh one.
	 */
	QueryAst.SelectQuery query = new QueryAst.SelectQuery();
	private static DKULogger logger = DKULogger.getLogger("dku.sql.querybuilder");
	
	public SelectQueryBuilder() {
		
	}
	
	public String getCurrentMainAlias() {
		return query.from.getAlias();
	}

	/**
	 * Sets the alias on the object returned by shallowCopy, not on this query, so this builder's
	 * own alias is untouched.
	 */
	public TableLike getFromCopy(String alias) {
		QueryAst.SelectQuery ret = query.shallowCopy();
		ret.alias = alias;
		return ret;
	}

	/**
	 * Null builders are skipped, so optional conditions can be passed directly; each non-null
	 * condition is appended in argument order.
	 */
	public SelectQueryBuilder where(ExpressionBuilder... builders){
		for (ExpressionBuilder eb: builders){
			if (eb != null){
				query.where.add(eb.expr);
			}
		}
		return this;
	}
	
	public SelectQueryBuilder having(ExpressionBuilder... builders){
		// Unlike where, a null builder is not skipped here and eb.expr throws
		// NullPointerException.
		for (ExpressionBuilder eb: builders){
			query.having.add(eb.expr);
		}
		return this;
	}
	
	public SelectQueryBuilder group(String column){
		this.group(SelectQueryBuilder.ef.col(column));
		return this;
	}
	
	public SelectQueryBuilder group(ExpressionBuilder eb){
		QueryAst.GroupClause grp = new QueryAst.GroupClause();
		grp.expr = eb.expr;
		this.query.groupBy.add(grp);
		return this;
	}
	
	/**
	 * Groups by result position: for the third selected item the clause holds the constant 3.
	 */
	public SelectQueryBuilder group(SelectQueryBuilder.SelectRefBuilder srb){
		QueryAst.GroupClause grp = new QueryAst.GroupClause();
		grp.expr = new QueryAst.ConstExpr(srb.selectRef.index);
		this.query.groupBy.add(grp);
		return this;
	}
	
	public SelectQueryBuilder order(int index){
		// Orders by output position with no explicit direction or nulls order.
		this.order(new ExpressionBuilder.ExpressionBuilderFactory().cst(index), null);
		return this;
	}

	public SelectQueryBuilder order(String column){
		this.order(column, null);
		return this;
	}
	
	public SelectQueryBuilder order(String column, OrderType order){
		this.order(new ExpressionBuilder.ExpressionBuilderFactory().col(column), order);
		return this;
	}
	
	public SelectQueryBuilder order(ExpressionBuilder eb){
		return this.order(eb, null);
	}
	
	public SelectQueryBuilder order(ExpressionBuilder eb, OrderType order){
		// The same value is used for direction and nulls order, so DESC also asks for the DESC
		// placement of nulls; null leaves both unset.
		return this.order(eb, order, order);
	}
	
	/** Add an order clause on expression eb with direction order (ASC/DESC) and the corresponding NULL sort direction nulls (NULLS FIRST/LAST) */
	public SelectQueryBuilder order(ExpressionBuilder eb, OrderType order, OrderType nulls){
		QueryAst.OrderClause ord = new QueryAst.OrderClause();
		ord.expr = eb.expr;
		ord.orderType = order;
		ord.nullOrder = nulls;
		
		return this.order(ord);
		
	}
	
	public SelectQueryBuilder order(QueryAst.OrderClause ord) {
		this.query.orderBy.add(ord);
		return this;
	}
	
	public SelectQueryBuilder order(SelectRefBuilder srb){
		this.order(srb, null);
		return this;
	}
	
	public SelectQueryBuilder order(SelectRefBuilder srb, OrderType order){
		return this.order(srb, order, order);
	}
	
	/** Add an order clause on result column index ref with direction order (ASC/DESC) and the corresponding NULL order (NULLS FIRST/LAST) */
	public SelectQueryBuilder order(SelectRefBuilder srb, OrderType order, OrderType nulls){
		QueryAst.OrderClause ord = new QueryAst.OrderClause();
		// As in group(SelectRefBuilder), the ORDER BY holds the column's 1-based position rather
		// than its expression.
		ord.expr = new QueryAst.ConstExpr(srb.selectRef.index);
		ord.orderType = order;
		ord.nullOrder = nulls;
		this.query.orderBy.add(ord);
		
		return this;
	}
	
	public List<OrderClause> getOrderBy() {
		// Returns the query's own list, so adding to or removing from it changes the ORDER BY of
		// this query.
		return this.query.orderBy ;
	}
	
	public SelectQueryBuilder limit(Long maxNbRecords){
		// A null Long is stored as is, clearing any limit set earlier.
		this.query.limit = maxNbRecords;
		return this;
	}

	public SelectQueryBuilder limit(int maxNbRecords){
		return limit((long) maxNbRecords);
	}
	
	public SelectQueryBuilder comment(String com1){
		this.query.comment = com1;
		return this;
	}
	
	public TableLike from(String tableName) {
		return from(null, null, tableName, null);
	}
	
	public TableLike from(String tableName, String as) {
		return from(null, null, tableName, as);
	}

	public TableLike from(SQLUtils.SQLTable table, String as) {
		return from(table.getCatalog(), table.getSchemaNullIfBlank() , table.getTable(), as);
	}
	
	public TableLike from(SQLUtils.SQLTable table, String as, SampleClause sample) {
		return from(table.getCatalog(), table.getSchemaNullIfBlank() , table.getTable(), as, sample);
	}
	
	public TableLike from(String catalog, String schema, String tableName, String as) {
		return from(catalog, schema, tableName, as, null);
	}

	public TableLike from(String catalog, String schema, String tableName, String as, SampleClause sample) {
		// The blank check runs before query.from is assigned, so a rejected call leaves the
		// current FROM in place.
		if (StringUtils.isBlank(tableName)) {
			throw new QueryUtils.SQLGenerationException("Empty table name");
		}
		
		this.query.from = new QueryAst.Table(catalog, schema, tableName, as, sample);
		
		// return a new table
		if (as != null) {
			return new QueryAst.Table(null, null, as, null, sample); 
		}else{
			return new QueryAst.Table(catalog, schema, tableName, null, sample);
		}
	}
	
	public TableLike from(SelectQueryBuilder qb, String as) {
		assert(qb != null);
		assert(as != null);
		// The alias is written onto qb's own query, which then becomes this query's FROM by
		// reference, so qb and this builder share one node.
		qb.query.alias = as;
		this.query.from = qb.query;
		return new QueryAst.Table(null, null, as, null);
	}
	
	public TableLike from(TableLike table){
		assert(table != null);
		this.query.from = table;
		
		// return a new table
		return new QueryAst.Table(null, null, table.getAlias(), null);
	}
	
	public TableLike from(CombinedSelectQueryBuilder c, String as) {
		// The alias is stored on the combined query itself before it becomes the FROM source.
		c.combinedTables.alias = as;
		return from(c.combinedTables);
	}
	
	public TableLike from(){
		return this.query.from;
	}
	
	/**
	 * Does not read this builder: a SelectQuery becomes the new builder's query by reference, and
	 * any other source is wrapped as its FROM.
	 */
	public SelectQueryBuilder getQuery(TableLike tableLike) {
		SelectQueryBuilder qb = new SelectQueryBuilder();
		if (tableLike instanceof QueryAst.SelectQuery) {
			qb.query = (QueryAst.SelectQuery) tableLike;
		} else {
			qb.from(tableLike);
		}
		return qb;
	}
	

	public TableLike with(SelectQueryBuilder qb, String as) {
		qb.query.alias = as;
		this.query.with.add(qb.query);
		// Both name and alias of the returned handle are the CTE alias, so later references go
		// through the WITH name.
		return new QueryAst.Table(null, null, as, as);
	}
	
	public TableLike withInlineQuery(String inlineQuery, String as) {
		QueryAst.InlineQuery table = new QueryAst.InlineQuery(inlineQuery, as);
		// The inline SQL text is stored without parsing; it is emitted as a WITH entry named by
		// as.
		this.query.with.add(table);
		return new QueryAst.Table(null, null, as, as);
	}
	
	public TableLike withInlineQuery(String inlineQuery, List<String> columnNames, String as) {
		QueryAst.InlineQuery table = new QueryAst.InlineQuery(inlineQuery, columnNames, as);
		this.query.with.add(table);
		return new QueryAst.Table(null, null, as, as);
	}
	
	public SelectRefBuilder select(String column){
		return select(ef.col(column), null);
	}
	
	public SelectRefBuilder select(String column, String alias){
		return select(ef.col(column), alias);
	}
	
	public SelectRefBuilder select(ExpressionBuilder eb){
		return select(eb, null);
	}
	
	public SelectRefBuilder select(ExpressionBuilder eb, String as){
		QueryAst.SelectRef ref = new QueryAst.SelectRef();
		ref.expr = eb.expr;
		ref.alias = as;
		this.query.selectList.add(ref);
		// The index is taken after adding, so it equals the new list size: the first selected item
		// gets 1, the second 2.
		ref.index = this.query.selectList.size();
		return new SelectRefBuilder(ref);
	}
	
	public SelectRefBuilder selectUniqueId(String as) {
		return select(ef.uniqueId(), as);
	}
	
	/**
	 * Returns the index of the selected column whose alias (or, failing that, column name) is the given input.
	 * Returns -1 if no such column is selected 
	 */
	public int getSelectedIndex(String name) {
		int i = -1;
		for (SelectRef sr : query.selectList) {
			i++;
			if (name.equals(sr.alias)) {
				return i;
			}
		}
		
		i = -1;
		for (SelectRef sr : query.selectList) {
			i++;
			
			// Only plain Column expressions can match by name; computed expressions without an
			// alias are found only through an alias.
			if (sr.expr == null || !(sr.expr instanceof Column)) continue;
			
			if (name.equals(((Column) sr.expr).name)) {
				return i;
			}
		}
		
		return -1;
	}

	/**
	 * If aliases for select are set, returns them.
	 * Then falls back to actual column selected value if no alias is set.
	 * Finally throws if no alias can be retrieved. Typically a ConstExpr.
	 */
	public List<String> getSelectedNames() {
		List<String> ret = new ArrayList<>();
		for (SelectRef sr : query.selectList) {
			// Comments produce no output column, so they are left out instead of causing the
			// exception below.
			if (sr.expr instanceof Comment) {
				continue;
			} else if (sr.alias != null) {
				ret.add(sr.alias);
			} else if (sr.expr != null && sr.expr instanceof Column) {
				ret.add(((Column) sr.expr).name);
			} else {
				throw new NotImplementedException("Can't get selected name from " + JSON.log(sr));
			}
		}
		return ret;
	}
	
	public SelectRefBuilder replaceSelect(String name, ExpressionBuilder eb, String as) {
		int selectedIndex = getSelectedIndex(name);
		if (selectedIndex < 0) {
			throw new IllegalArgumentException("There is no column name or alias with the name '" + name + "'");
		}

		QueryAst.SelectRef ref = new QueryAst.SelectRef();
		ref.expr = eb.expr;
		ref.alias = as;
		// The replacement keeps the old slot, so the positions of the other items do not change.
		this.query.selectList.set(selectedIndex, ref);
		// select references are 1-based, like in select()
		ref.index = selectedIndex + 1;
		return new SelectRefBuilder(ref);
	}

	/** Removes the name (or column name if no alias set) from the select list */
	public void deleteSelect(String name) {
		int selectedIndex = getSelectedIndex(name);
		// The check is an assert only; with assertions disabled a missing name gives -1 and
		// remove(-1) throws IndexOutOfBoundsException.
		assert(selectedIndex >= 0);
		this.query.selectList.remove(selectedIndex);
	}
	
	public void clearSelected() {
		// A new list is assigned, so a list obtained earlier from the query keeps its old items.
		this.query.selectList = new ArrayList<>();
	}
	
	public boolean hasSelectedItems() {
		return ! this.query.selectList.isEmpty();
	}
	
	public boolean hasFilters() {
		return ! this.query.where.isEmpty();
	}
	
	public int getSelectedItemsCount() {
		// Falls back to the subquery's select list when this query selects nothing, giving 0 for a
		// plain table source.
		List<SelectRef> selectList = getEffectiveSelectRef(this.query);
		if (selectList != null) {
			return selectList.size();
		}
		return 0;
	}
	
	public List<String> getSelectedItemsAliases(){
		List<String> aliases = Lists.newArrayList();
		List<SelectRef> selectList = getEffectiveSelectRef(this.query);
		if (selectList != null) {
			for (SelectRef e : selectList) {
				// Don't give an alias to comments
				if (e.expr instanceof Comment) {
					continue;
				}
				// Items without an alias add null, so the result lines up with the non-comment
				// select items.
				aliases.add(e.alias);
			}
		}
		return aliases;
	}

	/**
	 * An empty select list means the query selects through to its FROM; only a SelectQuery source
	 * has a list to report, and other sources give null.
	 */
	private List<SelectRef> getEffectiveSelectRef(QueryAst.SelectQuery query) {
		if (query.selectList != null && !query.selectList.isEmpty()) {
			return query.selectList;
		} else if (query.from instanceof QueryAst.SelectQuery) {
			return ((QueryAst.SelectQuery)query.from).selectList;
		} else {
			return null;
		}
	}
	
	/**
	 * Reads qb, not this builder. Aliased items whose alias starts with "dku_tmp_" are dropped,
	 * unaliased plain columns give their name, and any other unaliased item throws.
	 */
	public List<String> getSubRequestedColumnsExceptTemp(SelectQueryBuilder qb) {
		List<String> selectedColumns = new ArrayList<String>();

		for (SelectRef ref: qb.query.selectList) {
			if (ref.alias != null) {
				if (!ref.alias.startsWith("dku_tmp_")) {
					selectedColumns.add(ref.alias);
				}
			} else if (ref.expr instanceof Column) {
				Column col = (Column) ref.expr;
				selectedColumns.add(col.getName());
			} else {
				throw new QueryUtils.SQLGenerationException("No alias defined in the subquery column");
			}
		}
		return selectedColumns;
	}

	public void selectDistinct() {
		this.query.distinct = true;
	}
	
	public class JoinClauseBuilder {
		protected QueryAst.JoinClause join;
		public JoinClauseBuilder(QueryAst.JoinClause join) {
			this.join = join;
		}
		
		public JoinClauseBuilder on(ExpressionBuilder... builders) {
			for (ExpressionBuilder eb: builders){
				// Conditions are appended without a null check; how they are combined is set by
				// withOperator.
				this.join.on.add(eb.expr);
			}
			return this;
		}
		
		/** Set the operator between conditions */
		public void withOperator(String operator) {
			// The operator string is stored as given and is used between the join's ON conditions.
			this.join.operatorBetweenConditions = operator;
		}
		
	}
	
	public JoinClauseBuilder join(QueryAst.TableLike tableLike, QueryAst.JoinType type) {
		QueryAst.JoinClause join = new QueryAst.JoinClause();
		join.tableLike = tableLike;
		join.type = type;
		// Joins are appended, so they appear in call order after the FROM source.
		this.query.join.add(join);

		return new JoinClauseBuilder(join);
	}
	

	public JoinClauseBuilder join(SelectQueryBuilder qb, QueryAst.JoinType type, String as) {
		qb.query.alias = as;
		return join(qb.query, type);
	}
	
	public JoinClauseBuilder join(String table, QueryAst.JoinType type) {		
		return join(table, type, null);
	}
	
	public JoinClauseBuilder join(String table, QueryAst.JoinType type, String as) {		
		QueryAst.TableLike tableLike = new QueryAst.Table(null, null, table, as);
		return join(tableLike, type);
	}
	
	public JoinClauseBuilder join(SQLUtils.SQLTable table, QueryAst.JoinType type) {		
		return join(table, type, null);
	}
	
	public JoinClauseBuilder join(SQLUtils.SQLTable table, QueryAst.JoinType type, String as) {		
		QueryAst.TableLike tableLike = new QueryAst.Table(table.getCatalog(), table.getSchemaNullIfBlank(), table.getTable(), as);
		return join(tableLike, type);
	}
	
	public static QueryAst.TableLike table(String tableName) {
		// With only a name, the alias defaults to the table name itself.
		return table(null, null, tableName, tableName);
	}
	
	public static QueryAst.TableLike table(String tableName, String alias) {
		return table(null, null, tableName, alias);
	}
	
	public static QueryAst.TableLike table(String catalog, String schema, String tableName, String as) {
		return new QueryAst.Table(catalog, schema, tableName, as); 
	}
	
	
	public static QueryAst.TableLike table(SQLUtils.SQLTable table, String as) {
		return table(table.getCatalog(), table.getSchemaNullIfBlank(), table.getTable(), as);
	}
	
	public static QueryAst.TableLike table(SelectQueryBuilder qb, String as) {
		// Sets the alias on qb's own query and returns that node, not a copy.
		qb.query.alias = as;
		return  qb.query;
	}
	
	/**
	 * Order types line up with order expressions by position, and missing entries stay null: three
	 * expressions with orders [ASC] give [ASC, null, null]. A null list leaves that part of the
	 * window unset.
	 */
	public static QueryAst.Window window(List<ExpressionBuilder> partitionColumns, List<ExpressionBuilder> orderExpressions, List<QueryAst.OrderType> orders) {
		QueryAst.Window window = new QueryAst.Window();
		if (partitionColumns != null) {
			window.partitionExpressions = new ArrayList<>(partitionColumns.size());
			for (ExpressionBuilder eb : partitionColumns) {
				window.partitionExpressions.add(eb.expr);
			}
		}
		if (orderExpressions != null) {
			window.orderExpressions = new ArrayList<>(orderExpressions.size());
			window.orderTypes = new ArrayList<>(orderExpressions.size());
			
			for (int i = 0; i < orderExpressions.size(); i++) {
				ExpressionBuilder eb = orderExpressions.get(i);
				window.orderExpressions.add(eb.expr);
				window.orderTypes.add(orders != null && orders.size() > i ? orders.get(i) : null);
			}
		}
		return window;
	}
	
	
	/**
	 * With no frame mode the same instance is returned; otherwise a new Window shares the
	 * partition and order lists but drops the frame settings and any other fields.
	 */
	public static QueryAst.Window unboundedWindow(QueryAst.Window window) {
		if (window.frameMode == null) {
			return window;
		}
		QueryAst.Window ret = new QueryAst.Window();
		ret.partitionExpressions = window.partitionExpressions;
		ret.orderExpressions = window.orderExpressions;
		ret.orderTypes = window.orderTypes;
		return ret;
	}

	/* If the from is a table, just return a new SelectQueryBuilder from the table name,
	 * otherwise it is a subquery, which is used as the query of the new builder. */
	public static SelectQueryBuilder wrappedFrom(SelectQueryBuilder queryBuilder) {
		SelectQueryBuilder qb = new SelectQueryBuilder();
		// A Table source is rebuilt from its coordinates through the four-argument from, so any
		// sample clause is not carried over.
		if (queryBuilder.query.from instanceof QueryAst.Table) {
			QueryAst.Table table = (QueryAst.Table) queryBuilder.query.from;
			qb.from(table.catalog, table.schema, table.name, table.alias);
		} else {
			// Any source that is not a Table is cast to SelectQuery and reused by reference; other
			// TableLike kinds throw ClassCastException here.
			QueryAst.SelectQuery sq = (QueryAst.SelectQuery) queryBuilder.query.from;
			qb.query = sq;
			
		}
		return qb;
	}
	
	/**
	 * Gives every non-comment item a unique alias of at most maxLength characters. A blank alias
	 * becomes col_N, where N is the count of aliases assigned so far.
	 */
	public void ensureAliasesMaxLength(int maxLength) {
		Set<String> aliases = Sets.newHashSet();
		for (SelectRef e : query.selectList) {
			if (e.expr instanceof Comment) {
				continue;
			}
			String alias = e.alias;
			if (StringUtils.isBlank(alias)) {
				alias = "col_" + aliases.size();
			}
			if (alias.length() > maxLength) {
				alias = alias.substring(0, maxLength);
			}
			if (aliases.contains(alias)) {
				// On a clash, up to five characters are left for the suffix: with maxLength 10, a
				// second "customer_n" becomes base "custo" and then "custo_0" if that is free.
				String base = alias.substring(0, Math.min(maxLength - 5, alias.length()));
				for (int i = 0; i < 10000; i++) {
					alias = base + "_" + i;
					if (!aliases.contains(alias)) break;
				}
			}
			e.alias = alias;
			aliases.add(alias);
		}
	}
	

	public String toSQL(SQLDialect dialect) {
		// The SQL is produced from the current tree each time, so later builder calls change the
		// next result.
		return QuerySQLWriter.generateSafeSQL(dialect, this.query);
	}

}

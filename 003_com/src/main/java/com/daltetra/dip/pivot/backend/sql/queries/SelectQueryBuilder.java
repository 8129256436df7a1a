/*
 * Collects the parts of a single SELECT statement in lists and renders them as dialect-specific
 * SQL text. Callers set the source with fromTable and may add select items, joins, filters,
 * groups, having clauses, orders, CTEs and a row limit in any order before calling toSQL. toSQL
 * emits WITH, SELECT, FROM, JOINs, WHERE, GROUP BY, HAVING and ORDER BY in that fixed sequence,
 * writes the row limit in each dialect's form, and appends the dialect's outer-join settings.
 * SelectRef objects returned by select can be passed back to group and orderBy.
 */
package com.daltetra.dip.pivot.backend.sql.queries;

import com.daltetra.dip.sql.BigQuerySQLDialect;
import com.daltetra.dip.sql.ImpalaSQLDialect;
import com.daltetra.dip.sql.OracleSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLServerSQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.TeradataSQLDialect;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.utils.Pair;
import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SelectQueryBuilder {
	private static class Expr {
		public String expr;
	}
	
	public static class OrderExpr extends Expr {
		public boolean asc = true;
	}

	private static class NamedExpr extends Expr {
		public String name;
	}
	
	/**
	 * index is the 1-based position in the select list, read from the list size right after
	 * insertion; for example, the third select call gets index 3.
	 */
	public static class SelectRef extends NamedExpr {
		public int index;
		public boolean countOfPrevious = false;
	}

	public static class JoinExpr extends NamedExpr {
		public enum JoinType {LEFT, RIGHT, INNER};
		public JoinType type;
		public String on;
		/**
		 * join stores exactly one entry here; toSQL collects these only for LEFT and RIGHT joins.
		 */
		public List<QueryAst.Expr> onExpressions = new ArrayList<>();
	}
	
	private List<Pair<String, String>> withs = new ArrayList<>();

	private List<SelectRef> select = new ArrayList<>();
	private List<Expr> filters = new ArrayList<>();
	private List<Expr> negatedFilters = new ArrayList<>();
	private List<Expr>having = new ArrayList<>();
	private List<OrderExpr> orders = new ArrayList<>();
	private List<Expr> groups = new ArrayList<>();
	private List<JoinExpr> joins = new ArrayList<>();
	/**
	 * Set by fromTable and dereferenced unconditionally in toSQL, so fromTable must be called
	 * before rendering; a later fromTable call replaces the earlier source.
	 */
	private NamedExpr tables;

	private boolean strictTop;

	private Long maxNbRecords;
	
	private SQLDialect dialect;

	public SelectQueryBuilder(SQLDialect dialect) {
		this.dialect = dialect;
	}

	public void fromTable(String table) {
		fromTable(table, null);
	}
	public void fromTable(String table, String alias) {
		tables = new NamedExpr();
		tables.expr = dialect.quoteIdentifier(table);
		tables.name = alias;
	}
	
	public void fromTable(SQLUtils.SQLTable table) {
		fromTable(table, null);
	}
	
	public void fromTable(SQLUtils.SQLTable table, String alias) {
		tables = new NamedExpr();
		tables.expr = dialect.getQuotedTableFullName(table);
		tables.name = alias;
	}
	
	public SelectRef select(String expr, String as) {
		SelectRef ref = new SelectRef();
		ref.expr = expr;
		ref.name = as;
		select.add(ref);
		ref.index = select.size();
		return ref;
	}

	/**
	 * RIGHT JOIN exclude the records in the first (left) table that do not match, and returns all records from the second (right) table.
	 * LEFT JOIN exclude the records in the second (right) table that do not match, and returns all records from the first (left) table.
	 * INNER JOIN Returns only those records that exist in both tables (most consistent records).
	 * */
	
	public void join(SelectQueryBuilder subquery, String alias, String on, JoinExpr.JoinType type) {
		// The subquery is rendered to text now and wrapped in parentheses, so changes made to that
		// builder afterwards do not reach this query.
		join("(" + subquery.toSQL() + ")", alias, on, type);
	}

	public void join(String subquery, String alias, String on, JoinExpr.JoinType type) {
		join(subquery, alias, on, type, new QueryAst.InlineExpr(on));
	}

	public void join(String subquery, String alias, String on, JoinExpr.JoinType type, QueryAst.Expr onExpression) {
		JoinExpr expr = new JoinExpr();
		expr.expr = subquery;
		expr.name = alias;
		expr.type = type;
		expr.on = on;
		expr.onExpressions.add(onExpression);
		joins.add(expr);
	}
	
	public void joinOnEquality(String subquery, String alias, String leftExpression, String rightExpression, JoinExpr.JoinType type) {
		// Example: leftExpression "a.id" and rightExpression "b.id" give the ON text "a.id=b.id",
		// which is also carried as an equi-join expression.
		join(subquery, alias, leftExpression + "=" + rightExpression, type, new QueryAst.InlineEquiJoinExpr(leftExpression + "=" + rightExpression));
	}

	public SelectRef select(String expr) {
		return select(expr, null);
	}
	
	/**
	 * 
	 * @param partitionColumns
	 * @param orderColumn
	 * @param order "ASC" or "DESC"
	 * @return e.g. PARTITION BY a,b ORDER BY c ASC
	 */
	public String getOrderedPartitionClause(List<String> partitionColumns, String orderColumn, String order) {
		// Example: partitionColumns [a, b], orderColumn c and order "DESC" give PARTITION BY a,b
		// ORDER BY c DESC, with each name quoted by the dialect; order is appended verbatim.
		String ret ="PARTITION BY ";
		ret += StringUtils.join(FluentIterable.from(partitionColumns).transform(new Function<String, String>(){
			@Override
			public String apply(String in) {
				return dialect.quoteIdentifier(in);
			}
		}).toList(), ",");
		ret += " ORDER BY " + dialect.quoteIdentifier(orderColumn) + " " + order;
		return ret;
	}

	public void where(String expr) {
		Expr where = new Expr();
		where.expr = expr;
		filters.add(where);
	}
	
	public void whereNot(String expr) {
		Expr whereNot = new Expr();
		whereNot.expr = expr;
		negatedFilters.add(whereNot);
	}

	/**
	 * null disables the row cap; strictTop changes only how Teradata writes the cap.
	 */
	public void limit(Long maxNbRecords) {
		this.maxNbRecords = maxNbRecords;
	}

	public SelectQueryBuilder withStrictTop() {
		strictTop = true;
		return this;
	}

	public void group(String expr) {
		Expr grp = new Expr();
		grp.expr = "(" + expr + ")";
		groups.add(grp);
	}
	
	public void group(SelectRef ref) {
		Expr grp = new Expr();

		// On BigQuery and Impala the group key is the quoted select alias when the item has a
		// non-blank name, falling back to the raw expression; other dialects always repeat the
		// expression.
		if (dialect instanceof BigQuerySQLDialect || dialect instanceof ImpalaSQLDialect) {
			grp.expr = StringUtils.isNotBlank(ref.name) ? dialect.quoteIdentifier(ref.name) : ("" + ref.expr); // group by the select alias when there is one
		} else {
			grp.expr = ref.expr;
		}
		
		groups.add(grp);
	}

	public void having(String expr) {
		Expr where = new Expr();
		where.expr = "(" + expr + ")";
		having.add(where);
	}

	public SQLDialect getDialect() {
		return dialect;
	}

	public void orderBy(String expr, boolean asc) {
		OrderExpr e = new OrderExpr();
		e.expr = "(" + expr + ")";
		e.asc = asc;
		orders.add(e);
	}
	
	public void orderBy(OrderExpr e) {
		orders.add(e);
	}
	
	public void orderBy(SelectRef ref, boolean asc) {
		OrderExpr e = new OrderExpr();
		// Unlike group(SelectRef), ordering by the quoted alias applies to every dialect whenever
		// the reference has a non-blank name.
		e.expr = StringUtils.isNotBlank(ref.name) ? dialect.quoteIdentifier(ref.name) : ("" + ref.expr);
		e.asc = asc;
		orders.add(e);
	}

	public void with(Pair<String, String> withClause) {
		withs.add(withClause);
	}
	
	public String toSQL() {
		StringBuilder sb = new StringBuilder();
		
		if (!withs.isEmpty()) {
			// A dialect without CTE support makes any WITH entry fail with SQLGenerationException
			// instead of emitting it.
			if (!dialect.supportsCTEs())
				throw new QueryUtils.SQLGenerationException("SQL database does not support CTEs (WITH clause): " + dialect.getClass().getName());

			sb.append("WITH ");
			
			boolean firstWith = true;
			for (Pair<String, String> with : withs) {

				if (!firstWith)
					sb.append(",\n");
				
				String alias = with.first;
				String subquery = with.second;
				sb.append(dialect.quoteIdentifier(alias)).append(" AS (").append(subquery).append(")");
				
				firstWith = false;
			}
			sb.append("\n");
		}
		
		sb.append("SELECT ");
		// TOP must be written before the select list. Teradata uses TOP n only in strict mode,
		// while SQL Server uses TOP(n) whenever a limit is set, so it gets no LIMIT suffix later.
		if (dialect instanceof TeradataSQLDialect && strictTop && maxNbRecords != null) {
			sb.append("TOP " + maxNbRecords + " ");
		}

		if (dialect instanceof SQLServerSQLDialect && maxNbRecords != null) {
			sb.append("TOP(" + maxNbRecords + ") ");
		}
		
		boolean first = true;
		for (NamedExpr expr : select) {
			if (!first)
				sb.append(",\n");
			// A "*" item is copied without parentheses or alias; named items become "(expr) as
			// alias" and the rest "(expr)".
			if ("*".equals(expr.expr))
				sb.append("*");
			else if (expr.name != null)
				sb.append("(" + expr.expr + ") as " + dialect.quoteIdentifier(expr.name));
			else
				sb.append("(" + expr.expr + ")");
			first = false;
		}
		if (select.size() == 0) 
			sb.append(" * ");

		if (tables.name == null)
			sb.append(" \nFROM ").append(tables.expr);
		else
			sb.append(" \nFROM ").append(tables.expr).append(" ").append(dialect.quoteIdentifier(tables.name));
		
		for (JoinExpr join : joins) {
			switch(join.type) {
				case LEFT:
					sb.append(" \nLEFT JOIN");
					break;
				case RIGHT:
					sb.append(" \nRIGHT JOIN");
					break;
				case INNER:
					sb.append(" \nINNER JOIN");
					break;
				default:
					throw new RuntimeException("Unreachable");
			}
			sb.append(" " + join.expr);
			if (join.name != null)
				sb.append(" AS " + dialect.quoteIdentifier(join.name));
			sb.append(" \nON (" + join.on + ")");
		}

		if (filters.size() > 0) { 
			sb.append(" \nWHERE ");
			first = true; 
			for (Expr filter : filters) {
				if (!first)
					sb.append(" \nAND");
				// A lone filter with no negated filters is written as is. Otherwise each is
				// parenthesised and joined with AND, for example "WHERE (a=1) AND (b=2)".
				if (filters.size() == 1 && negatedFilters.isEmpty())
					sb.append(filter.expr);
				else
					sb.append(" (" + filter.expr + ")");
				first = false;
			}
			sb.append("");
		}
		
		// Negated filters continue the WHERE clause with AND when plain filters exist, and
		// otherwise open it; for example, filters [a=1] and negated [b=2] give WHERE (a=1) AND NOT
		// (b=2).
		if (negatedFilters.size() > 0) { 
			sb.append(filters.size() > 0 ? " \nAND" : " \nWHERE");
			first = true; 
			for (Expr negatedFilter : negatedFilters) {
				if (!first)
					sb.append(" \nAND");
				sb.append(" NOT (" + negatedFilter.expr + ")");
				first = false;
			}
			sb.append("");
		}
		
		if (groups.size() > 0) {
			sb.append(" \nGROUP BY");
			first = true; 
			for (Expr group : groups) {
				if (!first)
					sb.append(", ");
				sb.append(" " + group.expr);
				first = false;
			}
		}
		
		if (having.size() > 0) {
			sb.append(" \nHAVING (");
			first = true; 
			for (Expr groupFilter : having) {
				if (!first)
					sb.append(" \nAND");
				sb.append(" (" + groupFilter.expr + ")");
				first = false;
			}
			sb.append(")");
		}
		
		if (orders.size() > 0) {
			sb.append(" \nORDER BY");
			first = true; 
			for (OrderExpr order : orders) {
				if (!first)
					sb.append(", ");
				// For Oracle each entry is preceded by an extra CASE key, built from TO_CHAR of
				// the same expression and sorted in the same direction, so the clause holds two
				// keys per order entry.
				if (dialect instanceof OracleSQLDialect) {
					sb.append(" (CASE WHEN TO_CHAR(" + order.expr + ") = '___dku_no_value___' THEN 0 ELSE 1 END) "
							+ (order.asc ? "ASC," : "DESC,") );
				}
				sb.append(" " + order.expr + " " + (order.asc ? "ASC" : "DESC"));
				// NULLS LAST is appended after each key only where the dialect supports null
				// ordering.
				if (dialect.supportsNullsOrdering())
					sb.append(" NULLS LAST");
				first = false;
			}
		}
		
		if (maxNbRecords != null) {
			// Oracle gets no LIMIT: the whole statement built so far, ORDER BY included, is
			// wrapped and filtered on ROWNUM, so the cap applies after sorting; limit 10 gives
			// SELECT * FROM (...) WHERE ROWNUM <= 10.
			if (dialect instanceof OracleSQLDialect) {
				sb.insert(0, "SELECT * FROM (\n");
				sb.append("\n) WHERE ROWNUM <= " + maxNbRecords);
			} else if (dialect instanceof SQLServerSQLDialect) {
				// top was set before
			} else if (dialect instanceof TeradataSQLDialect) {
				 // Non-strict Teradata caps rows with SAMPLE n, while strict mode has already
				 // written TOP n.
				 if (!strictTop) {
					 sb.append(" \nSAMPLE " + maxNbRecords);
				 }
			} else {
				 sb.append(" \nLIMIT " + maxNbRecords);
			}
		} else {
			// Without an explicit limit, an ordered Impala query still gets the dialect's default
			// LIMIT.
			if (dialect instanceof ImpalaSQLDialect) {
				if (orders.size() > 0) {
					sb.append(" \nLIMIT " + ((ImpalaSQLDialect) dialect).getDefaultLimit());
				}
			}
		}
		
		// ON expressions of the outer joins
		List<QueryAst.Expr> outerJoinExprs = joins.stream().filter(j -> j.type == JoinExpr.JoinType.LEFT || j.type == JoinExpr.JoinType.RIGHT).flatMap(j -> j.onExpressions.stream()).toList();
		// The outer-join settings come last, after any limit, and receive the ON expressions of
		// LEFT and RIGHT joins only; INNER joins contribute nothing.
		sb.append(dialect.getOuterJoinSelectSettings(outerJoinExprs));
		return sb.toString();
	}
}

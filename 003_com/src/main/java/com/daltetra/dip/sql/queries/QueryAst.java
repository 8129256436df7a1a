/*
 * Models SQL queries as a tree of nodes: expressions, tables, windows, clauses, whole SELECT
 * queries and set operations. Each Node has two methods. check() validates its own fields and then
 * calls check() on the children it owns, throwing NullPointerException or IllegalArgumentException
 * through Preconditions. visit() passes the node itself to a NodeVisitor before its children, so
 * traversal is pre-order. TableLike is the common type for anything a query can select from, join
 * with or declare in WITH, and not every TableLike is a Node. Most fields are public or
 * package-private and are assigned directly, and the fluent helpers return the same instance.
 */
package com.daltetra.dip.sql.queries;

import com.daltetra.dip.dataflow.exec.window.WindowRecipePayloadParams;
import com.daltetra.dip.datasets.DatasetSelection;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.input.formats.ExtractionLimit;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class QueryAst {
	/**
	 * requiresOnClause is true for joins written with an ON condition; CROSS and the NATURAL
	 * variants are false because they take no explicit condition.
	 */
	public enum JoinType {
		INNER(true),
		LEFT(true),
		LEFT_ANTI(true),
		RIGHT(true),
		RIGHT_ANTI(true),
		FULL(true),
		CROSS(false),
		NATURAL_INNER(false),
		NATURAL_LEFT(false),
		NATURAL_RIGHT(false),
		NATURAL_FULL(false),
		;
		public final boolean requiresOnClause;
		JoinType(boolean requiresOnClause) {
			this.requiresOnClause = requiresOnClause;
		}
	}

	public enum OrderType {
		ASC, DESC
	}

	public enum BaseType {
		STRING, DATE, NUMBER, BOOL, UNKNOWN
	}

	/**
	 * Receives each node reached by Node.visit; each node's visit decides which children are
	 * reached and in what order.
	 */
	static interface NodeVisitor {
		void handle(Node node);
	}

	/**
	 * check() throws on a malformed node, and visit() hands this node and then its children to the
	 * visitor.
	 */
	static abstract class Node {
		public abstract void check();

		public abstract void visit(NodeVisitor visitor);
	}

	/**
	 * Both fields start at their defaults (null and false) until the fluent setters on Expr assign
	 * them.
	 */
	public static class ExprType {
		/**
		 * Expected output type for the expression, normally always available when creating it programmatically
		 */
		public Type dssType;
		public boolean useCurrentTZForQuoteDate;
	}

	public static abstract class Expr extends Node {
		/** Expected output type for the expression, normally always available when creating it programmatically */
		public ExprType outputType = new ExprType();

		/**
		 * Default for leaf expressions: only this node is handled. Subclasses with children call
		 * super first, so a parent always reaches the visitor before its arguments.
		 */
		@Override
		public void visit(NodeVisitor visitor) {
			visitor.handle(this);
		}

		/**
		 * Returns this typed as Expr, so callers that chain this call lose the subclass type.
		 */
		public Expr withExprType(Type dssType) {
			this.outputType.dssType = dssType;
			return this;
		}

		public Expr useCurrentTZForQuoteDate(boolean b) {
			this.outputType.useCurrentTZForQuoteDate = b;
			return this;
		}
	}

	/**
	 * An operator applied to an argument list; window stays null unless assigned directly or
	 * copied from another expression.
	 */
	public static class OperatorExpr extends Expr {
		public QueryUtils.OperatorType op;
		public List<Expr> args;
		public Window window;

		public OperatorExpr() {}

		/** Copy with a new argument list holding the same arguments */
		public OperatorExpr(OperatorExpr expr) {
			this.op = expr.op;
			// The argument list is a new list, so adding or removing arguments on the copy leaves
			// the source list untouched; the argument Expr objects themselves are shared.
			this.args = Lists.newArrayList(expr.args);
			this.window = expr.window;
		}

		public OperatorExpr(QueryUtils.OperatorType op, Expr... args) {
			this.op = op;
			// The varargs array is wrapped in a mutable ArrayList so arguments can be appended
			// later; window is left null.
			this.args = Lists.newArrayList(args);
		}

		@Override
		public void check() {
			// Only the operator is validated; the arguments are neither null-checked nor checked
			// recursively here.
			Preconditions.checkNotNull(op, "Operator type not specified");
		}

		@Override
		public void visit(NodeVisitor visitor) {
			super.visit(visitor);
			// args must be non-null here, as the two argument-taking constructors ensure; window
			// is not visited.
			for (Expr arg : args) {
				arg.visit(visitor);
			}
		}
	}

	public static class ConstExpr extends Expr {
		public Object value;

		public ConstExpr() {}

		public ConstExpr(Object value) {
			this.value = value;
		}

		/**
		 * Hash is based on value alone, matching equals; a null value hashes to 31 * 1 + 0 = 31.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((value == null) ? 0 : value.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// The exact class must match, so a ConstExpr never equals an instance of a subclass
			// even when the values are equal. Two plain ConstExpr(0) are equal, including one
			// compared with Window.CURRENT.
			if (getClass() != obj.getClass())
				return false;
			ConstExpr other = (ConstExpr) obj;
			if (value == null) {
				if (other.value != null)
					return false;
			} else if (!value.equals(other.value))
				return false;
			return true;
		}

		@Override
		public void check() {
		}
	}

	/**
	 * items holds the WHEN/THEN pairs in order, and elseValue is null when there is no ELSE.
	 */
	public static class CaseExpr extends Expr {
		List<WhenItem> items = new ArrayList<>();
		Expr elseValue;

		public CaseExpr() {}

		/** Copy with additional when/then items */
		public CaseExpr(CaseExpr other, List<Expr> vargs) {
			// The inherited pairs come first and the new pairs are appended after them. An odd
			// trailing argument replaces the inherited ELSE; otherwise the inherited ELSE is kept.
			items.addAll(other.items);
			elseValue = other.elseValue;
			for (int i = 0; i < vargs.size()/2; i++) {
				items.add(new WhenItem(vargs.get(2*i), vargs.get(2*i + 1)));
			}

			if (vargs.size() % 2 == 1) {
				this.elseValue = vargs.get(vargs.size() - 1);
			}
		}

		public CaseExpr(List<Expr> vargs) {
			// vargs is read as [when1, then1, when2, then2, ..., else?]. For example, 5 elements
			// give the pairs (0,1) and (2,3) plus element 4 as the ELSE, while 4 elements give two
			// pairs and leave elseValue null.
			for (int i = 0; i < vargs.size()/2; i++) {
				items.add(new WhenItem(vargs.get(2*i), vargs.get(2*i + 1)));
			}

			if (vargs.size() % 2 == 1) {
				this.elseValue = vargs.get(vargs.size() - 1);
			}
		}

		@Override
		public void check() {
			// Each item needs a non-null WHEN, while a null THEN is allowed; elseValue is not
			// checked.
			Preconditions.checkNotNull(items, "No items in the CASE WHEN clause.");
			for (WhenItem item : items) {
				if (item == null) {
					throw new IllegalArgumentException("Empty item in CASE WHEN clause");
				}
				if (item.when == null) {
					throw new IllegalArgumentException("NULL condition in item from CASE WHEN clause");
				}
				item.when.check();
				if (item.then != null) {
					item.then.check();
				}
			}
		}

		@Override
		public void visit(NodeVisitor visitor) {
			// Walks each WHEN and then its THEN, skipping nulls; elseValue is not visited.
			super.visit(visitor);
			for (WhenItem item : items) {
				if (item.when != null) {
					item.when.visit(visitor);
				}
				if (item.then != null) {
					item.then.visit(visitor);
				}
			}
		}

		static class WhenItem {
			final Expr when;
			final Expr then;

			WhenItem(Expr when, Expr then) {
				this.when = when;
				this.then = then;
			}
		}
	}

	/** List/tuple appearing in expressions, for example: x IN (1,2,3) or x = (1,2,3) */
	public static class ListExpr extends Expr {
		List<Expr> items;

		public ListExpr() {}

		public ListExpr(List<Expr> items) {
			this.items = items;
		}

		/**
		 * Null entries are tolerated here and skipped.
		 */
		@Override
		public void check() {
			Preconditions.checkNotNull(items, "List items are not specified");
			for (Expr item : items) {
				if (item != null) {
					item.check();
				}
			}
		}

		@Override
		public void visit(NodeVisitor visitor) {
			super.visit(visitor);
			// Unlike check, this calls visit on every entry, so it needs a non-null list and
			// non-null entries.
			for (Expr item : items) {
				item.visit(visitor);
			}
		}

		public List<Expr> getItems() {
			return items;
		}
	}

	/**
	 * Holds raw SQL text; windows maps the alias used in that text to its window definition and
	 * stays null until withWindow is first called.
	 */
	public static class InlineExpr extends Expr {
		public String expr;
		/** Mapping from window alias to window */
		public Map<String, Window> windows;

		public InlineExpr() {}

		public InlineExpr(String expr) {
			this.expr = expr;
		}

		public InlineExpr withWindow(String windowId, Window window) {
			// The map is created on first use; a repeated windowId replaces the earlier window.
			if (windows == null) {
				windows = new HashMap<>();
			}
			windows.put(windowId, window);
			return this;
		}

		@Override
		public void check() {
			Preconditions.checkNotNull(expr, "Inline SQL expression not specified");
			if (windows != null) {
				for (Window window : windows.values()) {
					Preconditions.checkNotNull(window, "Window not specified");
					window.check();
				}
			}
		}
	}

	/**
	 * Adds no fields or behaviour; only its runtime type sets it apart from InlineExpr for type
	 * checks.
	 */
	public static class InlineEquiJoinExpr extends InlineExpr {
		public InlineEquiJoinExpr() {}

		public InlineEquiJoinExpr(String expr) {
			super(expr);
		}
	}

	/**
	 * An expression node that carries only text; check accepts any value, including null.
	 */
	public static class Comment extends Expr {
		public String value;

		public Comment() {}

		public Comment(String comment) {
			this.value = comment;
		}

		@Override
		public void check() {
		}
	}

	static abstract class Identifier extends Expr {
	}

	/**
	 * table is an optional qualifier; with no table the column is referenced by name alone.
	 */
	public static class Column extends Identifier {
		TableLike table;
		String name;

		Column() {}

		Column(TableLike table, String name) {
			this.table = table;
			this.name = name;
		}

		Column(String column) {
			this.name = column;
		}

		Column(String column, Type dssType) {
			this.name = column;
			withExprType(dssType);
		}

		public String getName() {
			return name;
		}

		@Override
		public void check() {
			// isNotBlank rejects null, empty and whitespace-only names; the qualifier, if present,
			// is checked too.
			Preconditions.checkArgument(StringUtils.isNotBlank(name), "Column name is not specified");
			if (table != null) {
				table.check();
			}
		}
	}

	/**
	 * Only name is required. catalog and schema are optional, and sample adds an optional sampling
	 * clause that is checked when present.
	 */
	static class Table extends Identifier implements TableLike {
		String catalog;
		String schema;
		String name;
		String alias; // null if no alias explicitly specified
		SampleClause sample;

		public Table() {
		}

		public Table(String catalog, String schema, String name, String alias, SampleClause sample) {
			this.catalog = catalog;
			this.schema = schema;
			this.name = name;
			this.alias = alias;
			this.sample = sample;
		}

		public Table(String catalog, String schema, String name, String alias) {
			this(catalog, schema, name, alias, null);
		}

		@Override
		public String getAlias() {
			return alias;
		}

		@Override
		public void check() {
			Preconditions.checkArgument(StringUtils.isNotBlank(name), "Table name is not specified");
			if (sample != null) {
				sample.check();
			}
		}
	}

	/**
	 * A table referenced by variable name, with an optional comment and alias; it is not a Node,
	 * so it has no visit method.
	 */
	public static class TableVariableReference implements TableLike, WithComment {
		private final String name;
		private final String comment;
		private final String alias;

		public TableVariableReference(String name, String comment) {
			this(name, comment, null);
		}

		public TableVariableReference(String name, String comment, String alias) {
			this.name = name;
			this.comment = comment;
			this.alias = alias;
		}

		public String getVar() {
			return name;
		}

		public boolean hasExplicitAlias() {
			return StringUtils.isNotBlank(alias);
		}

		@Override
		public String getComment() {
			return comment;
		}

		@Override
		public String getAlias() {
			// For example, name "t1" with alias null or "  " gives "t1", while alias "x" gives
			// "x".
			return hasExplicitAlias() ? alias : name; // explicit alias if defined, otherwise the variable name
		}

		@Override
		public void check() {
			// Only the name is required; the comment and alias may be null.
			Preconditions.checkNotNull(name, "Table variable reference not specified");
		}

	}

	/**
	 * Inline subquery
	 */
	static class InlineQuery extends Expr implements TableLike {
		/**
		 * SQL of the subquery
		 */
		String sql;
		String alias;
		List<String> columnNames;

		public InlineQuery() {
		}

		public InlineQuery(String sql, String alias) {
			this.sql = sql;
			this.alias = alias;
		}

		public InlineQuery(String inlineQuery, List<String> columnNames, String alias) {
			// The assertion runs only when the JVM has assertions enabled; otherwise a null SQL
			// string is caught later by check.
			assert inlineQuery != null;
			this.sql = inlineQuery;
			this.alias = alias;
			this.columnNames = columnNames;
		}

		@Override
		public String getAlias() {
			return alias;
		}

		@Override
		public void check() {
			// The SQL must be non-blank; columnNames is optional, but each name it lists must be
			// non-blank.
			Preconditions.checkArgument(StringUtils.isNotBlank(sql), "Inline query is not specified");
			if (columnNames != null) {
				for (String cn : columnNames) {
					Preconditions.checkArgument(StringUtils.isNotBlank(cn), "Empty column names for inline query");
				}
			}
		}
	}

	public static enum WindowFrameMode {
		RANGE,
		ROWS,
	}

	public static enum WindowFrameDirection {
		PRECEDING,
		FOLLOWING
	}

	public static class Window extends Node {
		/**
		 * Shared static instances, so changing their outputType through the fluent setters affects
		 * every user. Because ConstExpr equality compares values, any ConstExpr(null) equals
		 * UNBOUNDED and any ConstExpr(0) equals CURRENT.
		 */
		public static final ConstExpr UNBOUNDED = new ConstExpr(null);
		public static final ConstExpr CURRENT = new ConstExpr(0);

		/**
		 * The three lists stay null until first use; orderBy(...) fills orderExpressions but never
		 * touches orderTypes.
		 */
		List<Expr> partitionExpressions;
		List<Expr> orderExpressions;
		List<OrderType> orderTypes;

		WindowFrameMode frameMode;

		/** null means UNBOUNDED */
		String frameStart;
		/** default to PRECEDING */
		private WindowFrameDirection frameStartDirection = WindowFrameDirection.PRECEDING;
		
		/** null means UNBOUNDED */
		String frameEnd;
		/** default to FOLLOWING */
		private WindowFrameDirection frameEndDirection = WindowFrameDirection.FOLLOWING;

		WindowRecipePayloadParams.DateDiffUnit dateDiffUnit;

		/**
		 * withFrame may store null directions, so both getters fall back to the documented
		 * defaults: a null start direction reads as PRECEDING and a null end direction as
		 * FOLLOWING.
		 */
		WindowFrameDirection getFrameStartDirection() {
			return this.frameStartDirection != null ? this.frameStartDirection : WindowFrameDirection.PRECEDING;
		}

		WindowFrameDirection getFrameEndDirection() {
			return this.frameEndDirection != null ? this.frameEndDirection : WindowFrameDirection.FOLLOWING;
		}

		/**
		 * The list is created lazily, and repeated calls append, so partitionBy(a).partitionBy(b)
		 * partitions by a and then b.
		 */
		public Window partitionBy(Expr... exprs) {
			if (partitionExpressions == null) {
				partitionExpressions = new ArrayList<>();
			}
			for (Expr expr : exprs) {
				partitionExpressions.add(expr);
			}
			return this;
		}

		public Window orderBy(Expr... exprs) {
			if (orderExpressions == null) {
				orderExpressions = new ArrayList<>();
			}
			for (Expr expr : exprs) {
				orderExpressions.add(expr);
			}
			return this;
		}

		/**
		 * Overwrites every frame field at once, so any argument passed as null clears the earlier
		 * setting.
		 */
		public Window withFrame(WindowFrameMode frameMode, String start, WindowFrameDirection startDirection, String end, WindowFrameDirection endDirection, WindowRecipePayloadParams.DateDiffUnit dateDiffUnit) {
			this.frameMode = frameMode;
			this.frameStart = start;
			this.frameStartDirection = startDirection;
			this.frameEnd = end;
			this.frameEndDirection = endDirection;
			this.dateDiffUnit = dateDiffUnit;
			return this;
		}

		public boolean isOrdered() {
			return orderExpressions != null && orderExpressions.size() > 0;
		}

		/**
		 * Only the partition and order expressions are validated; the frame fields are not
		 * checked.
		 */
		@Override
		public void check() {
			if (partitionExpressions != null) {
				for (Expr p : partitionExpressions) {
					Preconditions.checkNotNull(p, "Null partition expression");
					p.check();
				}
			}
			if (orderExpressions != null) {
				for (Expr p : orderExpressions) {
					Preconditions.checkNotNull(p, "Null order expression");
					p.check();
				}
			}
		}

		@Override
		public void visit(NodeVisitor visitor) {
			// Order of visits: the window itself, then the partition expressions, then the order
			// expressions.
			visitor.handle(this);
			if (partitionExpressions != null) {
				for (Expr item : partitionExpressions) {
					item.visit(visitor);
				}
			}
			if (orderExpressions != null) {
				for (Expr item : orderExpressions) {
					item.visit(visitor);
				}
			}
		}
	}

	/**
	 * The on list starts empty, and operatorBetweenConditions holds the connector text, "AND" by
	 * default. check does not compare the on list with type.requiresOnClause.
	 */
	static class JoinClause extends Node {
		JoinType type;
		TableLike tableLike;
		List<Expr> on = new ArrayList<>();
		String operatorBetweenConditions = "AND";

		@Override
		public void check() {
			Preconditions.checkNotNull(type, "Invalid join Type");
			Preconditions.checkNotNull(tableLike, "Table to join with not specified");
			tableLike.check();
			if (on != null) {
				for (Expr c : on) {
					c.check();
				}
			}
		}

		@Override
		public void visit(NodeVisitor visitor) {
			// The joined table is not visited, since TableLike is not a Node; only the join and
			// its ON expressions reach the visitor.
			visitor.handle(this);
			if (on != null) {
				for (Expr item : on) {
					item.visit(visitor);
				}
			}
		}
	}

	public static class OrderClause extends Node {
		Expr expr;
		/**
		 * Defaults to ascending; nullOrder stays null unless assigned.
		 */
		OrderType orderType = OrderType.ASC;
		OrderType nullOrder;

		@Override
		public void check() {
			Preconditions.checkNotNull(expr, "Order by clause not specified");
			expr.check();
		}

		@Override
		public void visit(NodeVisitor visitor) {
			visitor.handle(this);
			// expr must be non-null here, as check requires.
			expr.visit(visitor);
		}
	}

	static class GroupClause extends Node {
		Expr expr;

		@Override
		public void check() {
			Preconditions.checkNotNull(expr, "Group by clause not specified");
			expr.check();
		}

		@Override
		public void visit(NodeVisitor visitor) {
			visitor.handle(this);
			expr.visit(visitor);
		}
	}

	/**
	 * The static factories build a clause from a dataset selection or an extraction limit.
	 * Fixed-count sampling sets rows, and ratio sampling sets ratio.
	 */
	public static class SampleClause extends Node {
		public SamplingParam.SamplingMethod samplingMethod;
		public Double ratio;
		public Long rows;
		public Long seed;

		public static SampleClause sampleClause(DatasetSelection selection) {
			return sampleClause(selection.samplingMethod, selection.maxRecords, selection.targetRatio, selection.seed);
		}

		public static SampleClause sampleClause(ExtractionLimit limit) {
			return sampleClause(limit.samplingMethod, limit.maxRecords, limit.samplingRatio, limit.samplingSeed);
		}

		/**
		 * Maps both EXACT variants onto their non-exact forms, and any other method returns null,
		 * meaning no clause. A null samplingMethod throws NullPointerException at the switch. For
		 * example, RANDOM_FIXED_RATIO_EXACT with ratio 0.1 and seed 42 gives method
		 * RANDOM_FIXED_RATIO, ratio 0.1, seed 42 and rows null.
		 */
		private static SampleClause sampleClause(SamplingParam.SamplingMethod samplingMethod, long maxRecords, double ratio, Long seed) {
			switch (samplingMethod) {
			case RANDOM_FIXED_NB:
			case RANDOM_FIXED_NB_EXACT:
				return sampleOfRows(maxRecords, seed);
			case RANDOM_FIXED_RATIO:
			case RANDOM_FIXED_RATIO_EXACT:
				return sampleOfRatio(ratio, seed);
			default:
				return null;
			}
		}

		/**
		 * seed may be null; rows is left null.
		 */
		public static SampleClause sampleOfRatio(double ratio, Long seed) {
			SampleClause sample = new SampleClause();
			sample.samplingMethod = SamplingParam.SamplingMethod.RANDOM_FIXED_RATIO;
			sample.ratio = ratio;
			sample.seed = seed;
			return sample;
		}

		public static SampleClause sampleOfRows(long rows, Long seed) {
			SampleClause sample = new SampleClause();
			sample.samplingMethod = SamplingParam.SamplingMethod.RANDOM_FIXED_NB;
			sample.rows = rows;
			sample.seed = seed;
			return sample;
		}

		@Override
		public void check() {
			// The method must be one of the four random variants, and the matching rows or ratio
			// field must be non-null. A null method throws NullPointerException at the switch.
			switch (samplingMethod) {
			case RANDOM_FIXED_NB:
			case RANDOM_FIXED_NB_EXACT:
				Preconditions.checkNotNull(rows);
				break;
			case RANDOM_FIXED_RATIO:
			case RANDOM_FIXED_RATIO_EXACT:
				Preconditions.checkNotNull(ratio);
				break;
			default:
				throw new IllegalArgumentException("Unable to use sampling method " + samplingMethod);
			}
		}

		@Override
		public void visit(NodeVisitor visitor) {
			visitor.handle(this);
		}
	}

	/**
	 * expr is optional and is checked and visited only when present; index and alias are not
	 * validated.
	 */
	static class SelectRef extends Node {
		Expr expr;
		int index;
		String alias;

		@Override
		public void check() {
			if (expr != null) {
				expr.check();
			}
		}

		@Override
		public void visit(NodeVisitor visitor) {
			visitor.handle(this);
			if (expr != null) {
				expr.visit(visitor);
			}
		}
	}

	/**
	 * check() has the same signature as Node.check, so Node subclasses that implement TableLike
	 * satisfy it with their existing method.
	 */
	public static interface TableLike {
		String getAlias();

		void check();
	}

	public static interface WithComment {
		String getComment();
	}

	/**
	 * Every list field starts empty, so the null guards in check and visit only matter if a field
	 * is later set to null. alias and limit stay null unless assigned.
	 */
	public static class SelectQuery extends Expr implements TableLike {
		/** common table expressions (CTEs) defined in WITH clause */
		List<TableLike> with = new ArrayList<>(); // inline queries and variable references
		boolean distinct;
		List<SelectRef> selectList = new ArrayList<>();
		/**
		 * Table name, inline query or CTE variable to select from
		 */
		TableLike from;
		List<JoinClause> join = new ArrayList<>();
		List<Expr> where = new ArrayList<>();
		List<Expr> having = new ArrayList<>();
		List<OrderClause> orderBy = new ArrayList<>();
		List<GroupClause> groupBy = new ArrayList<>();
		Long limit;
		/** Arbitrary comment */
		String comment;

		String alias; // May be null

		/**
		 * Builds new lists that share the same elements. Adding a WHERE condition to the copy
		 * leaves the original unchanged, but mutating a shared clause object affects both queries.
		 */
		public SelectQuery shallowCopy() {
			SelectQuery ret = new SelectQuery();
			ret.with.addAll(with);
			ret.distinct = distinct;
			ret.selectList.addAll(selectList);
			ret.from = from;
			ret.join.addAll(join);
			ret.where.addAll(where);
			ret.having.addAll(having);
			ret.orderBy.addAll(orderBy);
			ret.groupBy.addAll(groupBy);
			ret.limit = limit;
			ret.comment = comment;
			ret.alias = alias;
			return ret;
		}

		@Override
		public String getAlias() {
			return alias;
		}

		@Override
		public void check() {
			// Null entries are skipped in selectList, orderBy and groupBy but rejected in with,
			// join, where and having. limit and comment are not validated.
			if (with != null) {
				for (TableLike cte : with) {
					Preconditions.checkNotNull(cte, "CTE (in WITH clause) not specified");
					cte.check();
				}
			}
			if (selectList != null) {
				for (SelectRef s : selectList) {
					if (s != null) {
						s.check();
					}
				}
			}
			if (from != null) {
				from.check();
			}
			if (join != null) {
				for (JoinClause j : join) {
					Preconditions.checkNotNull(j, "Null JOIN condition");
					j.check();
				}
			}
			if (where != null) {
				for (Expr w : where) {
					Preconditions.checkNotNull(w, "Null WHERE condition");
					w.check();
				}
			}
			if (having != null) {
				for (Expr w : having) {
					Preconditions.checkNotNull(w, "Null HAVING condition");
					w.check();
				}
			}
			if (orderBy != null) {
				for (OrderClause o : orderBy) {
					if (o != null) {
						o.check();
					}
				}
			}
			if (groupBy != null) {
				for (GroupClause o : groupBy) {
					if (o != null) {
						o.check();
					}
				}
			}
		}

		@Override
		public void visit(NodeVisitor visitor) {
			// Unlike check, this visits neither the WITH list nor from, and it calls visit on
			// every selectList entry, so those entries must be non-null.
			super.visit(visitor);
			if (selectList != null) {
				for (SelectRef item : selectList) {
					item.visit(visitor);
				}
			}
			if (join != null) {
				for (JoinClause item : join) {
					item.visit(visitor);
				}
			}
			if (where != null) {
				for (Expr item : where) {
					item.visit(visitor);
				}
			}
			if (having != null) {
				for (Expr item : having) {
					item.visit(visitor);
				}
			}
			if (orderBy != null) {
				for (OrderClause item : orderBy) {
					item.visit(visitor);
				}
			}
			if (groupBy != null) {
				for (GroupClause item : groupBy) {
					item.visit(visitor);
				}
			}
		}
	}

	public enum QuerySetOperator {
		UNION("UNION"),
		UNION_ALL("UNION ALL"),
		INTERSECT("INTERSECT"),
		MINUS("MINUS"),
		;

		private String name;

		private QuerySetOperator(String name) {
			this.name = name;
		}

		/**
		 * Returns the SQL keyword rather than the constant name, for example "UNION ALL" for
		 * UNION_ALL.
		 */
		@Override
		public String toString() {
			return this.name;
		}
	}

	/**
	 * Combines several table-likes with one set operator. visit is inherited from Expr, so only
	 * this node reaches the visitor, not its tables.
	 */
	public static class CombinedTableLikes extends Expr implements TableLike {
		QuerySetOperator operator;
		List<TableLike> tables = new ArrayList<>();
		String alias;

		@Override
		public String getAlias() {
			return alias;
		}

		@Override
		public void check() {
			// The operator and every table must be non-null; an empty table list passes.
			Preconditions.checkNotNull(operator, "Invalid operator to combine tables");
			Preconditions.checkNotNull(tables, "Tables not specified");
			for (TableLike t : tables) {
				Preconditions.checkNotNull(t, "Null table");
				t.check();
			}
		}
	}
}

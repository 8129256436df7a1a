/*
 * Builds immutable SQL expression trees (QueryAst nodes) through chained calls, to be rendered
 * later for a given SQLDialect. ExpressionBuilderFactory is the entry point: it wraps columns,
 * constants, inline SQL, comments and partition placeholders into a first builder, or starts from
 * an empty builder for operators that take no input. Each chained method goes through withOp,
 * which builds a new OperatorExpr whose first argument is the current expression, followed by the
 * call's arguments. makeExpressionsList turns those mixed arguments into Expr nodes. toSQL hands
 * the finished tree to QuerySQLWriter.
 */
package com.daltetra.dip.sql.queries;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.partitioning.TimeDimension.Period;
import com.daltetra.dip.shaker.processors.transform.StringTransformation;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.QueryAst.CaseExpr;
import com.daltetra.dip.sql.queries.QueryAst.Column;
import com.daltetra.dip.sql.queries.QueryAst.Comment;
import com.daltetra.dip.sql.queries.QueryAst.ConstExpr;
import com.daltetra.dip.sql.queries.QueryAst.Expr;
import com.daltetra.dip.sql.queries.QueryAst.InlineExpr;
import com.daltetra.dip.sql.queries.QueryAst.ListExpr;
import com.daltetra.dip.sql.queries.QueryAst.OperatorExpr;
import com.daltetra.dip.sql.queries.QueryAst.Table;
import com.daltetra.dip.sql.queries.QueryAst.TableLike;
import com.daltetra.dip.sql.queries.QueryAst.Window;
import com.daltetra.dip.sql.queries.QueryUtils.OperatorType;
import com.daltetra.dip.sql.queries.QueryUtils.SQLGenerationException;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ExpressionBuilder {
	private static final ExpressionBuilderFactory ebf = new ExpressionBuilderFactory();

	/**
	 * Creates the first builder of a chain; every method returns a new ExpressionBuilder and keeps
	 * no state between calls.
	 */
	public static class ExpressionBuilderFactory {
		/**
		 * Shared parser used by dstPartitionValue to turn a partition value string into the
		 * constant of a BOOLEAN column.
		 */
		private static final com.daltetra.dip.shaker.types.Boolean booleanMeaning = new com.daltetra.dip.shaker.types.Boolean();

		public ExpressionBuilder col(String column) {
			return new ExpressionBuilder(new Column(column));
		}

		public ExpressionBuilder col(String column, Type type) {
			return new ExpressionBuilder(new Column(column, type));
		}

		/**
		 * Builds a Table with only its name set (no catalog, schema or alias), so the column is
		 * qualified by the table name alone.
		 */
		public ExpressionBuilder col(String table, String column) {
			Table t = new Table(null, null, table, null);
			return col(t, column);
		}

		public ExpressionBuilder col(String catalog, String dbSchema, String table, String column) {
			Table t = new Table(catalog, dbSchema, table, null);
			return col(t, column);
		}

		public ExpressionBuilder col(TableLike table, String column) {
			return new ExpressionBuilder(new Column(table, column));
		}

		/**
		 * Only the table and name are carried into the new Column, so a type given through
		 * col(String, Type) is not kept. If assertions are disabled, a non-column expression fails
		 * at the cast with a ClassCastException instead.
		 */
		public ExpressionBuilder col(ExpressionBuilder eb) {
			assert (eb.expr instanceof Column);
			Column c = (Column) eb.expr;
			/* Copies the given column */
			return new ExpressionBuilder(new Column(c.table, c.name));
		}

		public ExpressionBuilder cst(Object value) {
			return new ExpressionBuilder(new ConstExpr(value));
		}

		/**
		 * When the flag is set, the constant is marked with useCurrentTZForQuoteDate(true), which
		 * changes how the writer quotes a date value; otherwise this is the same as cst(value).
		 */
		public ExpressionBuilder cst(Object value, boolean isDeltaPartitionValue) {
			return new ExpressionBuilder(isDeltaPartitionValue ? new ConstExpr(value).useCurrentTZForQuoteDate(true) : new ConstExpr(value));
		}

		/**
		 * Overrides the output type that ConstExpr assigned to the value, so the constant is
		 * written as forcedType no matter what Java type value has.
		 */
		public ExpressionBuilder cst(Object value, Type forcedType) {
			ConstExpr cst = new ConstExpr(value);
			cst.outputType.dssType = forcedType;
			return new ExpressionBuilder(cst);
		}

		/**
		 * Each argument goes through makeExpressionsList, so builders, raw Expr nodes, sub-queries
		 * and plain Java values can be mixed, e.g. list(col("a"), 3) gives a list of a column and
		 * a constant.
		 */
		public ExpressionBuilder list(Object... vargs) {
			List<Expr> items = makeExpressionsList(vargs);
			return new ExpressionBuilder(new ListExpr(items));
		}

		public ExpressionBuilder expr(String expr) {
			return new ExpressionBuilder(new InlineExpr(expr));
		}

		/**
		 * The inline SQL text is tied to the window through windowKey by InlineExpr.withWindow.
		 */
		public ExpressionBuilder expr(String expr, String windowKey, Window window) {
			return new ExpressionBuilder(new InlineExpr(expr).withWindow(windowKey, window));
		}

		public ExpressionBuilder expr(Expr expr) {
			return new ExpressionBuilder(expr);
		}

		/** Creates an empty expression. */
		public ExpressionBuilder expr() {
			// The null content is what lets withOp, caseWhen and the factory operators below treat
			// the builder as having no input expression.
			return expr((Expr) null);
		}

		public ExpressionBuilder cmt(String comment) {
			return new ExpressionBuilder(new Comment(comment));
		}

		public ExpressionBuilder count(String column) {
			return new ExpressionBuilder(new Column(column)).count();
		}

		/**
		 * Starts from a builder with null content so withOp adds no input argument; the result is
		 * RANK with an empty argument list, to be completed with over(window).
		 */
		public ExpressionBuilder rank() {
			return new ExpressionBuilder(null).rank();
		}

		public ExpressionBuilder denseRank() {
			return new ExpressionBuilder(null).denseRank();
		}

		public ExpressionBuilder rowNumber() {
			return new ExpressionBuilder(null).rowNumber();
		}

		public ExpressionBuilder cumeDist() {
			return new ExpressionBuilder(null).cumeDist();
		}

		/**
		 * The bucket count becomes the only argument, e.g. ntile(4) gives NTILE[4].
		 */
		public ExpressionBuilder ntile(int buckets) {
			return new ExpressionBuilder(null).ntile(buckets);
		}

		/**
		 * The cast makes the array itself the argument list; with no input expression, coalesce(a,
		 * b) gives COALESCE[a, b].
		 */
		public ExpressionBuilder coalesce(ExpressionBuilder... vargs) {
			return new ExpressionBuilder(null).withOp(OperatorType.COALESCE, (Object[]) vargs);
		}

		public ExpressionBuilder or(ExpressionBuilder... vargs) {
			return new ExpressionBuilder(null).or(vargs);
		}

		public ExpressionBuilder and(ExpressionBuilder... vargs) {
			return new ExpressionBuilder(null).and(vargs);
		}

		public ExpressionBuilder not() {
			return new ExpressionBuilder(null).withOp(OperatorType.NOT);
		}

		/**
		 * Generic escape hatch: the operator's arguments are exactly vargs, converted by
		 * makeExpressionsList, with no input expression in front.
		 */
		public ExpressionBuilder op(OperatorType opType, Object... vargs) {
			return new ExpressionBuilder(null).withOp(opType, vargs);
		}

		/**
		 * The end expression becomes the input, so the result is DATEDIFF[end, start, unit], with
		 * the unit as a string constant.
		 */
		public ExpressionBuilder dateDiff(Expr end, Expr start, String unit) {
			return new ExpressionBuilder(end).minusDate(start, unit);
		}

		public ExpressionBuilder uniqueId() {
			return new ExpressionBuilder(null).uniqueId();
		}

		/**
		 * Produces a string constant, not raw SQL: colName "region" gives the constant
		 * "$DKU_SRC_region".
		 */
		public ExpressionBuilder srcPartitionId(String colName) {
			return new ExpressionBuilder(new ConstExpr("$DKU_SRC_" + colName));
		}

		/**
		 * Returns a placeholder expression standing for the destination partition value of a
		 * column, chosen by the column type. For a time dimension on a temporal column it builds a
		 * date string template from the period and then converts it. Numeric columns get the token
		 * as unquoted inline SQL, and boolean and string columns get a cast constant. Any other
		 * type gets a plain constant. A null column type reaches that last branch only when dim is
		 * not a TimeDimension, because the first test calls isTemporal on it.
		 */
		public ExpressionBuilder dstPartitionId(SchemaColumn column, Dimension dim) {
			Type columnType = column.getType();
			String columnName = column.getName();
			if (dim instanceof TimeDimension && columnType.isTemporal()) {
				Period period = ((TimeDimension)dim).mappedPeriod;

				String variabilizedExpr;
				// Finer periods keep more tokens and pad the rest with fixed values, e.g. MONTH
				// gives "$DKU_DST_YEAR-$DKU_DST_MONTH-01 00:00:00". Any period other than these
				// four throws an Error.
				switch (period) {
					case YEAR:
						variabilizedExpr = "$DKU_DST_YEAR-01-01 00:00:00"; break;
					case MONTH:
						variabilizedExpr = "$DKU_DST_YEAR-$DKU_DST_MONTH-01 00:00:00"; break;
					case DAY:
						variabilizedExpr = "$DKU_DST_YEAR-$DKU_DST_MONTH-$DKU_DST_DAY 00:00:00"; break;
					case HOUR:
						variabilizedExpr = "$DKU_DST_YEAR-$DKU_DST_MONTH-$DKU_DST_DAY $DKU_DST_HOUR:00:00"; break;
					default:
						throw new Error("unreachable");
				}

				// DATE maps to the tz-aware timestamp conversion (STRING_TO_TIMESTAMPTZ), DATEONLY
				// to STRING_TO_DATE and any other temporal type to STRING_TO_TIMESTAMP.
				if (columnType == Type.DATE) {
					return new ExpressionBuilder(new ConstExpr(variabilizedExpr)).stringToDate();
				} else if (columnType == Type.DATEONLY) {
					// Every template ends with " 00:00:00" except HOUR, so for HOUR this replace
					// leaves the string unchanged and the time part stays.
					variabilizedExpr = variabilizedExpr.replace(" 00:00:00", ""); // Remove time portion
					return new ExpressionBuilder(new ConstExpr(variabilizedExpr)).stringToDateOnly();
				} else {
					return new ExpressionBuilder(new ConstExpr(variabilizedExpr)).stringToDatetimeNoTz();
				}
			} else if (columnType != null && columnType.isNumeric()) {
				// InlineExpr keeps the token unquoted so it sits in the SQL where a number is
				// expected; a ConstExpr here would be a string literal.
				return new ExpressionBuilder(new InlineExpr("$DKU_DST_" + columnName));
			} else if (columnType == Type.BOOLEAN) {
				return new ExpressionBuilder(new ConstExpr("$DKU_DST_" + columnName)).castToBoolean();
			} else if (columnType == Type.STRING) {
				// The length of the column is passed as is, even when zero; dstPartitionValue
				// substitutes the dialect default in that case but this branch does not.
				return new ExpressionBuilder(new ConstExpr("$DKU_DST_" + columnName)).castToString(column.getMaxLength());
			} else {
				return new ExpressionBuilder(new ConstExpr("$DKU_DST_" + columnName));
			}
		}

		/** Generate a constant expression to compute the value of a column for the given partition value. */
		public ExpressionBuilder dstPartitionValue(SchemaColumn column, DimensionValue dimensionValue, SQLDialect dialect) {
			Type valueType = column.getType();
			// The dimension value is first turned into a string for the column type, then parsed
			// back into a typed Java constant below. A value that does not parse as a number makes
			// Double.parseDouble or Long.parseLong throw NumberFormatException.
			String partitionValue = ExpressionUtils.getStringForDimensionValue(dimensionValue, valueType);

			if (valueType.isNumeric()) {
				if (valueType.isFloatingPoint()) {
					return new ExpressionBuilder(new ConstExpr(Double.parseDouble(partitionValue)));
				} else {
					return new ExpressionBuilder(new ConstExpr(Long.parseLong(partitionValue)));
				}
			} else if (valueType == Type.BOOLEAN) {
				return new ExpressionBuilder(new ConstExpr(booleanMeaning.parse(partitionValue)));
			} else if (valueType == Type.DATE) {
				// DATE values stay a bare string constant with no cast, unlike DATEONLY and
				// DATETIMENOTZ below.
				return new ExpressionBuilder(new ConstExpr(partitionValue));
			} else if (valueType == Type.DATEONLY) {
				return new ExpressionBuilder(new ConstExpr(partitionValue)).cast(Type.DATEONLY);
			} else if (valueType == Type.DATETIMENOTZ) {
				return new ExpressionBuilder(new ConstExpr(partitionValue)).cast(Type.DATETIMENOTZ);
			} else {
				// A non-positive max length falls back to the dialect default, e.g. a column
				// length of 0 casts to getDefaultVarcharLen() characters.
				int maxLength = column.getMaxLength() > 0 ? column.getMaxLength() : dialect.getDefaultVarcharLen();
				return new ExpressionBuilder(new ConstExpr((partitionValue))).castToString(maxLength);
			}
		}

		/**
		 * Builds NULL[type, maxLength] with no input expression, so the writer can emit a typed
		 * null.
		 */
		public ExpressionBuilder nullValue(Type type, int maxLength) {
			return new ExpressionBuilder(null).nullValue(type, maxLength);
		}

		/**
		 * Starts a new CaseExpr from the given arguments; later caseWhen calls on the result
		 * extend it.
		 */
		public ExpressionBuilder caseWhen(Object... vargs) {
			return new ExpressionBuilder(null).caseWhen(vargs);
		}
		
		/**
		 * Builds a comparison of the column against a "?" bind marker, meant for a prepared
		 * statement. Only GT and NULL_UNSAFE_EQ are accepted. EQ is rejected with a message
		 * pointing to NULL_UNSAFE_EQ, and every other operator throws NotImplementedException.
		 */
		public ExpressionBuilder parameterizedColumnOperation(String columnName, OperatorType operator) {
			ExpressionBuilder col = col(columnName);
			ExpressionBuilder parameter = expr("?");
			switch (operator) {
				case GT:
					return col.gt(parameter);
				case NULL_UNSAFE_EQ:
					return col.nullUnsafeEq(parameter);
				case EQ:
					throw new NotImplementedException(String.format("Unsupported operator type '%s'. "
							+ "You should consider using '%s' instead.", operator, OperatorType.NULL_UNSAFE_EQ));
				default:
					throw new NotImplementedException(String.format("Unsupported operator type '%s'.", operator));
			}
		}
	}

	/**
	 * Private, so instances come only from the factory or from chaining. The wrapped node is
	 * stored as is and can be shared by several later builders.
	 */
	private ExpressionBuilder(Expr expr) {
		this.expr = expr;
	}

	public String toSQL(SQLDialect dialect) {
		return QuerySQLWriter.generateSafeSQL(dialect, expr);
	}

	/**
	 * Converts mixed arguments into Expr nodes, in their original order. Expr nodes are used
	 * directly, builders give their expr, query builders give their query, and any other value,
	 * null included, becomes a ConstExpr. A null array gives an empty list. The result is always a
	 * mutable ArrayList, which withOp relies on when it inserts the input expression at index 0.
	 */
	private static List<Expr> makeExpressionsList(Object[] objects) {
		if (objects == null) return Lists.newArrayList();
		List<Expr> exprs = new ArrayList<Expr>(objects.length);
		for (Object o : objects) {
			if (o instanceof Expr) {
				exprs.add((Expr) o);
			} else if (o instanceof ExpressionBuilder) {
				ExpressionBuilder eb = (ExpressionBuilder) o;
				exprs.add(eb.expr);
			} else if (o instanceof SelectQueryBuilder) {
				SelectQueryBuilder qb = (SelectQueryBuilder) o;
				exprs.add(qb.query);
			} else {
				exprs.add(new ConstExpr(o));
			}
		}
		return exprs;
	}

	/**
	 * Source and target strings for removeAccents; translate maps them position by position, so
	 * the two must keep the same length and order.
	 */
	private static String accentuated = "\u00c0\u00c1\u00c2\u00c3\u00c4\u00c5\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u0100\u0101\u0102\u0103\u0104\u0105\u00c7\u00e7\u0106\u0107\u0108\u0109\u010a\u010b\u010c\u010d\u00d0\u00f0\u010e\u010f\u0110\u0111\u00c8\u00c9\u00ca\u00cb\u00e8\u00e9\u00ea\u00eb\u0112\u0113\u0114\u0115\u0116\u0117\u0118\u0119\u011a\u011b\u011c\u011d\u011e\u011f\u0120\u0121\u0122\u0123\u0124\u0125\u0126\u0127\u00cc\u00cd\u00ce\u00cf\u00ec\u00ed\u00ee\u00ef\u0128\u0129\u012a\u012b\u012c\u012d\u012e\u012f\u0130\u0131\u0134\u0135\u0136\u0137\u0138\u0139\u013a\u013b\u013c\u013d\u013e\u013f\u0140\u0141\u0142\u00d1\u00f1\u0143\u0144\u0145\u0146\u0147\u0148\u0149\u014a\u014b\u00d2\u00d3\u00d4\u00d5\u00d6\u00d8\u00f2\u00f3\u00f4\u00f5\u00f6\u00f8\u014c\u014d\u014e\u014f\u0150\u0151\u0154\u0155\u0156\u0157\u0158\u0159\u015a\u015b\u015c\u015d\u015e\u015f\u0160\u0161\u017f\u0162\u0163\u0164\u0165\u0166\u0167\u00d9\u00da\u00db\u00dc\u00f9\u00fa\u00fb\u00fc\u0168\u0169\u016a\u016b\u016c\u016d\u016e\u016f\u0170\u0171\u0172\u0173\u0174\u0175\u00dd\u00fd\u00ff\u0176\u0177\u0178\u0179\u017a\u017b\u017c\u017d\u017e";
	private static String unaccentuated = "AAAAAAaaaaaaAaAaAaCcCcCcCcCcDdDdDdEEEEeeeeEeEeEeEeEeGgGgGgGgHhHhIIIIiiiiIiIiIiIiIiJjKkkLlLlLlLlLlNnNnNnNnnNnOOOOOOooooooOoOoOoRrRrRrSsSsSsSssTtTtTtUUUUuuuuUuUuUuUuUuUuWwYyyYyYZzZzZz";

	public ExpressionBuilder removeAccents() {
		return this.translate(accentuated, unaccentuated);
	}

	public ExpressionBuilder normalizeText() {
		// Lowercasing comes first so the translate source only needs lowercase characters. Spaces
		// are then stripped by a REPLACE of " " with the empty string.
		return this.lower()
				.translate(
						"\u00e0\u00e1\u00e2\u00e3\u00e4\u00e5\u0101\u0103\u0105\u00e7\u0107\u0109\u010b\u010d\u00f0\u010f\u0111\u00e8\u00e9\u00ea\u00eb\u0113\u0115\u0117\u0119\u011b\u011d\u011f\u0121\u0123\u0125\u0127\u00ec\u00ed\u00ee\u00ef\u0129\u012b\u012d\u012f\u0131\u0135\u0137\u0138\u013a\u013c\u013e\u0140\u0142\u00f1\u0144\u0146\u0148\u0149\u014b\u00f2\u00f3\u00f4\u00f5\u00f6\u00f8\u014d\u014f\u0151\u0155\u0157\u0159\u015b\u015d\u015f\u0161\u017f\u0163\u0165\u0167\u00f9\u00fa\u00fb\u00fc\u0169\u016b\u016d\u016f\u0171\u0173\u0175\u00fd\u00ff\u0177\u017a\u017c\u017e-'\"\u00a0",
						StringTransformation.normalized).replace(" ", "");
	}

	/**
	 * Widens integer types that are not already BIGINT when the dialect reports that integer
	 * aggregates can overflow, e.g. an INT column under such a dialect becomes CAST[expr, BIGINT].
	 * Non-integer types and BIGINT return this unchanged.
	 */
	public ExpressionBuilder castForAggregateIfNeeded(SQLDialect dialect, Type t) {
		if (t.isInteger() && t != Type.BIGINT && dialect.integerAggregateCanOverflow()) {
			return this.castToBigint();
		}
		return this;
	}

	/** Expression content */
	public final Expr expr;

	/**
	 * The current expression, when present, becomes the first argument, so col("a").plus(1, 2)
	 * gives PLUS[a, 1, 2]. A single null argument arrives as a one-element array and becomes
	 * ConstExpr(null). The current node is not changed; a fresh OperatorExpr and builder are
	 * returned.
	 */
	private ExpressionBuilder withOp(OperatorType opType, Object... vargs) {
		OperatorExpr e = new OperatorExpr();
		e.op = opType;
		List<Expr> args = makeExpressionsList(vargs);
		if (expr != null) args.add(0, expr);  // Operators such as 'rank' have no input expression

		e.args = args;
		return new ExpressionBuilder(e);
	}

	/**
	 * The window is set on a new OperatorExpr built from the current one, not on the current node.
	 * Any other kind of expression, including an empty builder, raises SQLGenerationException.
	 */
	public ExpressionBuilder over(Window window) {
		if (expr instanceof OperatorExpr) {
			OperatorExpr e = new OperatorExpr((OperatorExpr) expr);
			e.window = window;
			return new ExpressionBuilder(e);
		} else {
			throw new SQLGenerationException("Cannot apply SQL OVER clause");
		}
	}

	/**
	 * Continuing a CaseExpr builds a new one from the previous one plus the new arguments.
	 * Starting from an empty builder creates a fresh one, and any other current expression is
	 * rejected.
	 */
	public ExpressionBuilder caseWhen(Object... vargs) {
		List<Expr> args = makeExpressionsList(vargs);
		CaseExpr e;
		if (expr instanceof CaseExpr) {
			e = new CaseExpr((CaseExpr) expr, args);
		} else if (expr == null) {
			e = new CaseExpr(args);
		} else {
			throw new SQLGenerationException("Case when can only be used with constants");
		}
		return new ExpressionBuilder(e);
	}

	/**
	 * The collection is wrapped in a single ListExpr, so col("c").inList(Arrays.asList(1, 2))
	 * gives IN[c, LIST[1, 2]]. An empty collection gives an empty list; a null collection fails at
	 * vargs.size().
	 */
	public ExpressionBuilder inList(Collection<?> vargs) {
		if (expr == null) {
			throw new SQLGenerationException("Cannot use Operator IN on an null expression");
		}
		Object[] vargs2 = vargs.toArray(new Object[vargs.size()]);
		ListExpr list = new ListExpr(makeExpressionsList(vargs2));
		return this.in(list);
	}

	// Boolean comparisons

	public ExpressionBuilder eq(Object arg) {
		return withOp(OperatorType.EQ, arg);
	}

	public ExpressionBuilder ne(Object arg) {
		return withOp(OperatorType.NE, arg);
	}
	
	public ExpressionBuilder nullSafeEq(Object arg) {
		return withOp(OperatorType.NULL_SAFE_EQ, arg);
	}

	public ExpressionBuilder gt(Object arg) {
		return withOp(OperatorType.GT, arg);
	}

	public ExpressionBuilder lt(Object arg) {
		return withOp(OperatorType.LT, arg);
	}

	public ExpressionBuilder gte(Object arg) {
		return withOp(OperatorType.GE, arg);
	}

	public ExpressionBuilder lte(Object arg) {
		return withOp(OperatorType.LE, arg);
	}

	public ExpressionBuilder like(Object arg) {
		return withOp(OperatorType.LIKE, arg);
	}

	public ExpressionBuilder rlike(Object arg) {
		return withOp(OperatorType.REGEX_LIKE, arg);
	}

	public ExpressionBuilder nullUnsafeEq(Object arg) {
		return withOp(OperatorType.NULL_UNSAFE_EQ, arg);
	}

	// Boolean operations

	public ExpressionBuilder and(ExpressionBuilder... vargs) {
		// The cast makes the array the argument list, so a.and(b, c) gives AND[a, b, c] rather
		// than one nested argument.
		return withOp(OperatorType.AND, (Object[]) vargs);
	}

	public ExpressionBuilder or(ExpressionBuilder... vargs) {
		return withOp(OperatorType.OR, (Object[]) vargs);
	}

	public ExpressionBuilder not() {
		return withOp(OperatorType.NOT);
	}

	// Test operations

	public ExpressionBuilder isnull() {
		return withOp(OperatorType.ISNULL);
	}

	public ExpressionBuilder isnotnull() {
		return withOp(OperatorType.ISNOTNULL);
	}

	public ExpressionBuilder in(Object e) {  // Could be a constant, an expression, a query or a list expression
		return withOp(OperatorType.IN, e);
	}

	public ExpressionBuilder isTrue() {
		return withOp(OperatorType.ISTRUE);
	}

	public ExpressionBuilder isFalse() {
		return withOp(OperatorType.ISFALSE);
	}

	// String operations

	public ExpressionBuilder contains(Object... varg) {
		return withOp(OperatorType.CONTAINS, varg);
	}

	public ExpressionBuilder startsWith(Object... varg) {
		return withOp(OperatorType.STARTS_WITH, varg);
	}

	public ExpressionBuilder endsWith(Object... varg) {
		return withOp(OperatorType.ENDS_WITH, varg);
	}

	public ExpressionBuilder indexOf(Object... varg) {
		return withOp(OperatorType.INDEX_OF, varg);
	}
	
	public ExpressionBuilder lastIndexOf(Object... varg) {
		return withOp(OperatorType.LAST_INDEX_OF, varg);
	}

	public ExpressionBuilder reverse() {
		return withOp(OperatorType.REVERSE_STR);
	}

	public ExpressionBuilder isBlank() {
		return withOp(OperatorType.IS_BLANK);
	}

	public ExpressionBuilder isNonBlank() {
		return withOp(OperatorType.IS_NON_BLANK);
	}

	// Spatial operations

	public ExpressionBuilder stEquals(Object... varg) {
		return withOp(OperatorType.ST_EQUALS, varg);
	}

	public ExpressionBuilder stDwithin(Object... varg) {
		return withOp(OperatorType.ST_DWITHIN, varg);
	}

	public ExpressionBuilder stBeyond(Object... varg) {
		return withOp(OperatorType.ST_BEYOND, varg);
	}

	public ExpressionBuilder stWithin(Object... varg) {
		return withOp(OperatorType.ST_WITHIN, varg);
	}

	public ExpressionBuilder stCrosses(Object... varg) {
		return withOp(OperatorType.ST_CROSSES, varg);
	}

	public ExpressionBuilder stTouches(Object... varg) {
		return withOp(OperatorType.ST_TOUCHES, varg);
	}

	public ExpressionBuilder stContains(Object... varg) {
		return withOp(OperatorType.ST_CONTAINS, varg);
	}

	public ExpressionBuilder stDisjoint(Object... varg) {
		return withOp(OperatorType.ST_DISJOINT, varg);
	}

	public ExpressionBuilder stOverlaps(Object... varg) {
		return withOp(OperatorType.ST_OVERLAPS, varg);
	}

	public ExpressionBuilder stIntersects(Object... varg) {
		return withOp(OperatorType.ST_INTERSECTS, varg);
	}

	public ExpressionBuilder stTransform(Object... varg) {
		return withOp(OperatorType.ST_TRANSFORM, varg);
	}

	public ExpressionBuilder stArea() {
		return withOp(OperatorType.ST_AREA);
	}

	public ExpressionBuilder stCentroid() {
		return withOp(OperatorType.ST_CENTROID);
	}

	public ExpressionBuilder stDistance(Object arg) {
		return withOp(OperatorType.ST_DISTANCE, arg);
	}

	public ExpressionBuilder stLength() {
		return withOp(OperatorType.ST_LENGTH);
	}

	public ExpressionBuilder stAsText() {
		return withOp(OperatorType.ST_ASTEXT);
	}

	// Arithmetic operations

	public ExpressionBuilder plus(Object... vargs) {
		return withOp(OperatorType.PLUS, vargs);
	}

	public ExpressionBuilder minus(Object... vargs) {
		return withOp(OperatorType.MINUS, vargs);
	}

	public ExpressionBuilder time(Object... vargs) {
		return withOp(OperatorType.TIMES, vargs);
	}

	public ExpressionBuilder div(Object arg) {
		return withOp(OperatorType.DIV, arg);
	}

	public ExpressionBuilder quotient(Object arg) {
		return withOp(OperatorType.QUOTIENT, arg);
	}

	public ExpressionBuilder mod(Object arg) {
		return withOp(OperatorType.MOD, arg);
	}

	public ExpressionBuilder distinct() {
		return withOp(OperatorType.DISTINCT);
	}

	// Mathematical functions

	public ExpressionBuilder abs() {
		return withOp(OperatorType.ABS);
	}

	public ExpressionBuilder sign() {
		return withOp(OperatorType.SIGN);
	}

	public ExpressionBuilder floor() {
		return withOp(OperatorType.FLOOR);
	}

	public ExpressionBuilder ceil() {
		return withOp(OperatorType.CEIL);
	}

	public ExpressionBuilder round() {
		return withOp(OperatorType.ROUND);
	}

	/**
	 * The number of decimal places is added as an integer constant, so this gives ROUND[expr, n]
	 * while round() gives ROUND[expr].
	 */
	public ExpressionBuilder round(int decimalPlaces) {
		return withOp(OperatorType.ROUND, decimalPlaces);
	}

	public ExpressionBuilder sqrt() {
		return withOp(OperatorType.SQRT);
	}

	public ExpressionBuilder exp() {
		return withOp(OperatorType.EXP);
	}

	public ExpressionBuilder sin() {
		return withOp(OperatorType.SIN);
	}

	public ExpressionBuilder cos() {
		return withOp(OperatorType.COS);
	}

	/**
	 * The exponent is boxed and becomes an integer constant argument.
	 */
	public ExpressionBuilder power(int n) {
		return withOp(OperatorType.POW, n);
	}

	public ExpressionBuilder ln() {
		return withOp(OperatorType.LN);
	}

	public ExpressionBuilder log() {
		return withOp(OperatorType.LOG);
	}

	public ExpressionBuilder fact() {
		return withOp(OperatorType.FACT);
	}

	public ExpressionBuilder hash() {
		return withOp(OperatorType.HASH);
	}

	// Aggregate functions

	public ExpressionBuilder avg() {
		return withOp(OperatorType.AVG);
	}

	public ExpressionBuilder median() {
		return withOp(OperatorType.MEDIAN);
	}

	public ExpressionBuilder mode() {
		return withOp(OperatorType.MODE);
	}

	public ExpressionBuilder min() {
		return withOp(OperatorType.MIN);
	}

	public ExpressionBuilder max() {
		return withOp(OperatorType.MAX);
	}

	public ExpressionBuilder sum() {
		return withOp(OperatorType.SUM);
	}

	public ExpressionBuilder stdDevSamp() {
		return withOp(OperatorType.STDDEV_SAMP);
	}

	public ExpressionBuilder aggConcat(String separator) {
		// An explicit false keeps the same argument shape as the two-argument overload:
		// AGG_CONCAT[expr, separator, distinct].
		return withOp(OperatorType.AGG_CONCAT, separator, false);
	}

	public ExpressionBuilder aggConcat(String separator, boolean distinct) {
		return withOp(OperatorType.AGG_CONCAT, separator, distinct);
	}

	public ExpressionBuilder collectStringList() {
		return withOp(OperatorType.COLLECT_STRING_LIST);
	}

	public ExpressionBuilder collectStringSet() {
		return withOp(OperatorType.COLLECT_STRING_SET);
	}
	
	public ExpressionBuilder arrayToString(String separator) {
		return withOp(OperatorType.ARRAY_TO_STRING, separator);
	}

	// Count functions

	public ExpressionBuilder count() {
		return withOp(OperatorType.COUNT);
	}

	public ExpressionBuilder countDistinct() {
		// Wraps DISTINCT first, then COUNT, giving COUNT[DISTINCT[expr]].
		return this.distinct().count();
	};

	// String functions

	public ExpressionBuilder length() {
		return withOp(OperatorType.LENGTH);
	}

	public ExpressionBuilder upper() {
		return withOp(OperatorType.UPPER);
	}

	public ExpressionBuilder lower() {
		return withOp(OperatorType.LOWER);
	}

	public ExpressionBuilder trim() {
		return withOp(OperatorType.TRIM);
	}

	public ExpressionBuilder substr(Object... varg) {
		return withOp(OperatorType.SUBSTR, varg);
	}

	public ExpressionBuilder concat(Object... varg) {
		return withOp(OperatorType.CONCAT, varg);
	}

	/**
	 * The flag becomes a boolean constant argument of SET_CASE_SENSITIVITY.
	 */
	public ExpressionBuilder caseSensitivity(boolean sensitive) {
		return withOp(OperatorType.SET_CASE_SENSITIVITY, sensitive);
	}

	// Window functions

	public ExpressionBuilder firstValue(boolean ignoreNulls) {
		// The flag is passed as a boolean constant, giving FIRST_VALUE[expr, ignoreNulls]; like
		// the other window functions it is normally followed by over(window).
		return withOp(OperatorType.FIRST_VALUE, ignoreNulls);
	}

	public ExpressionBuilder lastValue(boolean ignoreNulls) {
		return withOp(OperatorType.LAST_VALUE, ignoreNulls);
	}

	/** Row number of the row in the partition; starts from 1 */
	public ExpressionBuilder rowNumber() {
		return withOp(OperatorType.ROW_NUMBER);
	}

	/** Row number of the group in which the row belongs. Skips some values in case of ties */
	public ExpressionBuilder rank() {
		return withOp(OperatorType.RANK);
	}

	/** Row number of the group in which the row belongs. Return all values in case of ties */
	public ExpressionBuilder denseRank() {
		return withOp(OperatorType.DENSE_RANK);
	}

	/**
	 * The offset is an integer constant, e.g. lag(1) gives LAG[expr, 1].
	 */
	public ExpressionBuilder lag(int offset) {
		return withOp(OperatorType.LAG, offset);
	}

	public ExpressionBuilder lead(int offset) {
		return withOp(OperatorType.LEAD, offset);
	}

	public ExpressionBuilder cumeDist() {
		return withOp(OperatorType.CUME_DIST);
	}

	public ExpressionBuilder ntile(int buckets) {
		return withOp(OperatorType.NTILE, buckets);
	}

	/**
	 * Aggregate and window forms use separate operators, PERCENTILE_APPROX_AGG here and
	 * PERCENTILE_APPROX_WIN below, with the percent as a double constant.
	 */
	public ExpressionBuilder percentileApproxAgg(double percent) {
		return withOp(OperatorType.PERCENTILE_APPROX_AGG, percent);
	}

	public ExpressionBuilder percentileApproxWin(double percent) {
		return withOp(OperatorType.PERCENTILE_APPROX_WIN, percent);
	}

	// Misc functions

	public ExpressionBuilder coalesce(Object replacement) {
		// With an input expression this gives COALESCE[expr, replacement]; the factory form builds
		// the list without an input.
		return withOp(OperatorType.COALESCE, replacement);
	}

	public ExpressionBuilder replace(Object replaced, Object replacement) {
		return withOp(OperatorType.REPLACE, replaced, replacement);
	}

	public ExpressionBuilder regexpSubstr(Object replaced) {
		return withOp(OperatorType.REGEXP_SUBSTR, replaced);
	}

	/**
	 * The ignoreCase flag is added as a third argument only in this overload, so the writer sees
	 * two or three arguments depending on the call.
	 */
	public ExpressionBuilder regexpSubstr(Object replaced, boolean ignoreCase) {
		return withOp(OperatorType.REGEXP_SUBSTR, replaced, ignoreCase);
	}

	public ExpressionBuilder regexpReplace(Object replaced, Object replacement) {
		return withOp(OperatorType.REGEXP_REPLACE, replaced, replacement);
	}

	public ExpressionBuilder regexpReplace(Object replaced, Object replacement, boolean ignoreCase) {
		return withOp(OperatorType.REGEXP_REPLACE, replaced, replacement, ignoreCase);
	}

	/**
	 * Characters of replaced map one to one onto those of replacement, by position.
	 */
	public ExpressionBuilder translate(Object replaced, Object replacement) {
		return withOp(OperatorType.TRANSLATE, replaced, replacement);
	}

	public ExpressionBuilder greatest(Object... varg) {
		return withOp(OperatorType.GREATEST, varg);
	}

	public ExpressionBuilder least(Object... varg) {
		return withOp(OperatorType.LEAST, varg);
	}

	// Date functions

	public ExpressionBuilder dateTrunc(String unit) {
		return withOp(OperatorType.DATETRUNC, unit);
	}

	public ExpressionBuilder dateonlyTrunc(String unit) {
		return withOp(OperatorType.DATEONLYTRUNC, unit);
	}

	public ExpressionBuilder datetimenotzTrunc(String unit) {
		return withOp(OperatorType.DATETIMENOTZTRUNC, unit);
	}

	/**
	 * The receiver is the end of the interval, so end.minusDate(start, unit) gives DATEDIFF[end,
	 * start, unit].
	 */
	public ExpressionBuilder minusDate(Object start, String unit) {
		return withOp(OperatorType.DATEDIFF, start, unit);
	}

	public ExpressionBuilder datePart(String part) {
		return withOp(OperatorType.DATEPART, part);
	}

	public ExpressionBuilder dateonlyPart(String part) {
		return withOp(OperatorType.DATEONLYPART, part);
	}

	public ExpressionBuilder datetimenotzPart(String part) {
		return withOp(OperatorType.DATETIMENOTZPART, part);
	}

	public ExpressionBuilder extract(String part) {
		return withOp(OperatorType.EXTRACT_FROM_INTERVAL, part);
	}

	/**
	 * The amount can be a constant or an expression; the unit is always a string constant, giving
	 * DATE_ADD[expr, amount, unit].
	 */
	public ExpressionBuilder dateAdd(Object addIntLong, String unit) {
		return withOp(OperatorType.DATE_ADD, addIntLong, unit);
	}
	
	public ExpressionBuilder splitString(Object pattern) {
		return withOp(OperatorType.SPLIT, pattern);
	}

	/**
	 * The index is an integer constant following the pattern: SPLIT_PART[expr, pattern, idx].
	 */
	public ExpressionBuilder splitPartString(Object pattern, int idx) {
		return withOp(OperatorType.SPLIT_PART, pattern, idx);
	}
	
	public ExpressionBuilder getInArray(Object index) {
		return withOp(OperatorType.GET, index);
	}

	// Casting

	public ExpressionBuilder cast(Object... vargs) {
		return withOp(OperatorType.CAST, vargs);
	}

	public ExpressionBuilder parse(Object... vargs) {
		return withOp(OperatorType.PARSE, vargs);
	}
	
	public ExpressionBuilder tryParse(Object... vargs) {
		return withOp(OperatorType.TRY_PARSE, vargs);
	}

	public ExpressionBuilder format(Object... vargs) {
		return withOp(OperatorType.FORMAT, vargs);
	}
	
	public ExpressionBuilder uniqueId() {
		return withOp(OperatorType.UNIQUE_ID);
	}

	/**
	 * Builds the same tree as castToBoolean: CAST[expr, BOOLEAN].
	 */
	public ExpressionBuilder intToBool() {
		return cast(Type.BOOLEAN);
	}

	public ExpressionBuilder castToBigint() {
		return cast(Type.BIGINT);
	}

	public ExpressionBuilder castToBoolean() {
		return cast(Type.BOOLEAN);
	}

	public ExpressionBuilder castToInt() {
		return cast(Type.INT);
	}

	public ExpressionBuilder castToFloat() {
		return cast(Type.FLOAT);
	}

	public ExpressionBuilder castToDouble() {
		return cast(Type.DOUBLE);
	}

	/**
	 * The length is an integer constant after the type, e.g. castToString(255) gives CAST[expr,
	 * STRING, 255].
	 */
	public ExpressionBuilder castToString(int maxLength) {
		return cast(Type.STRING, maxLength);
	}

	public ExpressionBuilder castToDate() {
		return cast(Type.DATE);
	}

	public ExpressionBuilder castToDatetimeNoTz() {
		return cast(Type.DATETIMENOTZ);
	}

	// Internal operations

	public ExpressionBuilder nullValue(Type type, int maxLength) {
		return withOp(OperatorType.NULL, type, maxLength);
	}

	/**
	 * Argument order is input, condition, type, then length: NULL_WHEN[expr, cond, type,
	 * maxLength].
	 */
	public ExpressionBuilder nullWhen(Object cond, Type type, int maxLength) {
		return withOp(OperatorType.NULL_WHEN, cond, type, maxLength);
	}

	public ExpressionBuilder mssToEpoch() {
		return withOp(OperatorType.MSS_TO_EPOCH);
	}

	public ExpressionBuilder mssToDateOnlyEpoch() {
		return withOp(OperatorType.MSS_TO_DATEONLY_EPOCH);
	}

	public ExpressionBuilder mssToDatetimeNoTzEpoch() {
		return withOp(OperatorType.MSS_TO_DATETIMENOTZ_EPOCH);
	}

	/**
	 * Names and operators differ: stringToDate maps to STRING_TO_TIMESTAMPTZ, stringToDateOnly to
	 * STRING_TO_DATE and stringToDatetimeNoTz to STRING_TO_TIMESTAMP.
	 */
	public ExpressionBuilder stringToDate() {
		return withOp(OperatorType.STRING_TO_TIMESTAMPTZ);
	}

	public ExpressionBuilder stringToDateOnly() {
		return withOp(OperatorType.STRING_TO_DATE);
	}

	public ExpressionBuilder stringToDatetimeNoTz() {
		return withOp(OperatorType.STRING_TO_TIMESTAMP);
	}

	public ExpressionBuilder isNullOrEmptyString() {
		return withOp(OperatorType.ISNULLOREMPTY);
	}

	/**
	 * The replacement is a builder, so its expression is added as the second argument of
	 * DEFAULT_IF_NULL_OR_EMPTY.
	 */
	public ExpressionBuilder coalesceNullOrEmptyString(ExpressionBuilder replacement) {
		return withOp(OperatorType.DEFAULT_IF_NULL_OR_EMPTY, replacement);
	}

	// Dates/Timezones
	public ExpressionBuilder convertFromTz(String timezone) {
		return withOp(OperatorType.FROM_TIMEZONE, timezone);
	}
	
	public ExpressionBuilder convertFromTzWithNtz(String timezone) {
		return withOp(OperatorType.FROM_TIMEZONE_NTZ, timezone);
	}

	/**
	 * The target timezone is a third argument, so FROM_TIMEZONE gets two or three arguments
	 * depending on the overload.
	 */
	public ExpressionBuilder convertFromTz(String timezone, String toTimezone) {
		return withOp(OperatorType.FROM_TIMEZONE, timezone, toTimezone);
	}

	/**
	 * The source timezone can also be an expression, such as a column, instead of a string
	 * constant.
	 */
	public ExpressionBuilder convertFromTz(ExpressionBuilder timezone, String toTimezone) {
		return withOp(OperatorType.FROM_TIMEZONE, timezone, toTimezone);
	}

	public ExpressionBuilder geoBuffer(Object... varg) {
		return withOp(OperatorType.ST_BUFFER, varg);
	}

	/**
	 * The tolerance is boxed to a Float and added as a constant.
	 */
	public ExpressionBuilder geoSimplify(float toleranceDistance) {
		return withOp(OperatorType.ST_SIMPLIFY, toleranceDistance);
	}

	public ExpressionBuilder geoEnvelope() {
		return withOp(OperatorType.ST_ENVELOPE);
	}

	public ExpressionBuilder geoMakeValid() {
		return withOp(OperatorType.ST_MAKEVALID);
	}

	// Encoding/Decoding
	public ExpressionBuilder toBase64() {
		return withOp(OperatorType.TO_BASE64);
	}

	// JSON
	public ExpressionBuilder toJsonString()	{
		return withOp(OperatorType.TO_JSON_STRING);
	}

	public ExpressionBuilder jsonArraySum(Boolean isMultipleArgument)	{
		// The flag becomes raw inline SQL text rather than a boolean constant: true gives "true",
		// and a null Boolean gives "null" through String.valueOf.
		ExpressionBuilder eb =  (new ExpressionBuilderFactory()).expr(String.valueOf(isMultipleArgument));
		return withOp(OperatorType.JSON_ARRAY_SUM, eb);
	}

	public ExpressionBuilder jsonArrayCount(Boolean isMultipleArgument)	{
		// Same inline encoding of the flag as jsonArraySum, giving JSON_ARRAY_COUNT[expr, flag].
		ExpressionBuilder eb =  (new ExpressionBuilderFactory()).expr(String.valueOf(isMultipleArgument));
		return withOp(OperatorType.JSON_ARRAY_COUNT, eb);
	}
}

/*
 * Builds SQL text from expression trees. It sorts operator types into those that yield boolean
 * conditions and those whose output type is known in advance. Operator objects render their
 * operand expressions as infix text, prefix or postfix text, function calls, or sub-queries
 * separated by newlines. Each operator holds the dialect it renders for and calls
 * QuerySQLWriter.generateSafeSQL on every operand, so rendering recurses through the tree, and
 * Operator asks the dialect how child operator types map to decide on brackets from priorities.
 * Argument counts are checked against the declared arity before any text is produced, and errors
 * surface as SQLGenerationException.
 */
package com.daltetra.dip.sql.queries;

import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.QueryAst.ConstExpr;
import com.daltetra.dip.sql.queries.QueryAst.Expr;
import com.daltetra.dip.sql.queries.QueryAst.InlineExpr;
import com.daltetra.dip.sql.queries.QueryAst.OperatorExpr;
import com.google.common.base.Preconditions;

import java.util.Random;

public class QueryUtils {
	
	/**
	 * Only an OperatorExpr can count as a boolean condition; constants, inline fragments and any
	 * other node give false, even when they hold a boolean value.
	 */
	public static boolean isBooleanCondition(Expr e) {
		if (e instanceof OperatorExpr) {
			return isBooleanCondition(((OperatorExpr) e).op);
		} else {
			return false;
		}
	}
	/**
	 * This set matches the BOOLEAN group of getKnownOutputType except for ALL and ANY, which
	 * report BOOLEAN there but are not conditions here, so a BOOLEAN output type does not by
	 * itself imply a boolean condition.
	 */
	public static boolean isBooleanCondition(OperatorType op) {
		switch (op) {
		case IN:
		case IS_BLANK:
		case IS_NON_BLANK:
		case EQ: //= == ===
		case NE: //!= !== <>
		case NULL_SAFE_EQ: 
		case NULL_UNSAFE_EQ:
		case GT: //>
		case LT: //<
		case GE: //>=
		case LE: //<=
		case STARTS_WITH:
		case ENDS_WITH:
		case LIKE:
		case REGEX_LIKE:
		case CONTAINS:
		case ISNULL:
		case ISNOTNULL:
		case EXISTS:
		case ISNULLOREMPTY:
		case NOT:
		case OR:
		case AND:
		case ISTRUE:
		case ISFALSE:			
			return true;
		default: 
			return false;
		}
	}	
	
	/**
	 * Returns the result type when the operator alone decides it, or null when it depends on
	 * operands or is not known. For CAST the target is the second argument, which may be a Type, a
	 * type name that is lower-cased before lookup (so "Bigint" is looked up as "bigint"), or a
	 * constant whose value's string is used the same way.
	 */
	public static Type getKnownOutputType(OperatorType opType, Object[] args, ExpressionBuilder[] dssArgs) {
		switch (opType) {
		case CAST:
			// A short or null raw argument array, or a null second raw argument, falls back to the
			// expression of the second builder, and that is read only when there are at least two
			// builders.
			Object requestedTypeObj = args != null && args.length >= 2 ? args[1] : null;
			if (requestedTypeObj == null) {
				requestedTypeObj = dssArgs != null && dssArgs.length >= 2 ? dssArgs[1].expr : null;
			}
			if (requestedTypeObj instanceof Type) {
	            	return (Type) requestedTypeObj;
	        } else if (requestedTypeObj instanceof String) {
	            String requestedTypeName = ((String)requestedTypeObj).toLowerCase();
	            // An unknown name is an error here, while a target of any other kind, including
	            // none at all, gives null.
	            if (!Type.exists(requestedTypeName))
	                throw new SQLGenerationException("Invalid type for cast: " + requestedTypeName);
	
	            return Type.forName(requestedTypeName);
	        } else if (requestedTypeObj instanceof ConstExpr) {
	        		return Type.forName(((ConstExpr) requestedTypeObj).value.toString().toLowerCase());
	        	} else {
	            return null;
	        }
		case SUBSTR:
		case UPPER:
		case LOWER:
		case TRIM:
		case CONCAT:
		case REPLACE:
		case REGEXP_REPLACE:
		case REGEXP_SUBSTR:
		case TRANSLATE:
			return Type.STRING;
			
		// ALL, ANY and IN fall through into the comparison and logic group, so every case down to
		// ISFALSE reports BOOLEAN.
		case ALL:
		case ANY:
		case IN:

		case IS_BLANK:
		case IS_NON_BLANK:
		case EQ: //= == ===
		case NE: //!= !== <>
		case NULL_SAFE_EQ: 
		case NULL_UNSAFE_EQ:
		case GT: //>
		case LT: //<
		case GE: //>=
		case LE: //<=
		case STARTS_WITH:
		case ENDS_WITH:
		case LIKE:
		case REGEX_LIKE:
		case CONTAINS:
		case ISNULL:
		case ISNOTNULL:
		case EXISTS:
		case ISNULLOREMPTY:
		case NOT:
		case OR:
		case AND:
		case ISTRUE:
		case ISFALSE:			
			return Type.BOOLEAN;
		case TO_ARRAY:
			return Type.ARRAY;
			
		default: 
			return null;
		}
	}

	/**
	 * Per checkNumberOfParameters, NARY needs at least one argument and ANY accepts any count,
	 * including zero.
	 */
	public enum Arity {
		UNARY, BINARY, TERNARY, NO_ARG, NARY, ANY
	}

	/**
	 * Extends IllegalArgumentException, so callers that catch that type also catch SQL generation
	 * errors.
	 */
	public static class SQLGenerationException extends IllegalArgumentException {
		private static final long serialVersionUID = 1L;

		public SQLGenerationException(String msg) {
			super(msg);
		}
	}

	/**
	 * Subclasses set dialect, name, arity and type in their constructors; apply then turns operand
	 * expressions into SQL text for that dialect.
	 */
	public abstract static class AbstractOperator   {
		protected SQLDialect dialect;
		protected String name;
		public Arity arity;
		public OperatorType type;

		public abstract String apply(Expr... args);

		/**
		 * Hands the whole operand subtree to the writer with this operator's dialect, which is how
		 * rendering recurses into children.
		 */
		public String toSQLNoBrackets(Expr expr) { 
			return QuerySQLWriter.generateSafeSQL(dialect, expr);
		}

		public String toSQLWithBrackets(Expr expr) { 
			return "(" + toSQLNoBrackets(expr) + ")";
		}

		public <T> T getParamAs(Expr p, Class<T> clazz) {
			return getParamAs(p, clazz, false);
		}
		/**
		 * A non-constant always throws, and a constant holding null always returns null whatever
		 * class is asked for. A value of another class returns null only when nullIfBadType is set
		 * and throws otherwise. The check uses isAssignableFrom, so asking for Number accepts an
		 * Integer value.
		 */
		public <T> T getParamAs(Expr p, Class<T> clazz, boolean nullIfBadType) {
			Preconditions.checkNotNull(p);
			if (!(p instanceof ConstExpr)){
				//Only ConstExpr can contain arbib types
				throw new SQLGenerationException("Only ConstExpr can contain arbitraty typed field. Got type: " + p.getClass().getName());
			} else {
				ConstExpr ce = (ConstExpr) p;
				if (ce.value == null) {
					return null;
				} else if (clazz.isAssignableFrom(ce.value.getClass())){
					return (T) ce.value;
				} else {
					if (nullIfBadType) {
						return null;
					} else {
						throw new SQLGenerationException("Parameter of class " + ce.value.getClass().getName() + " requested as " + clazz.getName());
					}
				}
			}
		}

		/**
		 * The value is fetched as Object, so any constant passes the class check; unlike the CAST
		 * branch of getKnownOutputType, a missing target or a target that is neither Type nor
		 * String is an error here.
		 */
		protected Type getCastTargetType(Expr p) {
			Object requestedType = getParamAs(p, Object.class);
			if (requestedType instanceof Type) {
				return (Type) requestedType;
			} else if (requestedType instanceof String) {
				String requestedTypeName = ((String)requestedType).toLowerCase();
				if (!Type.exists(requestedTypeName))
					throw new SQLGenerationException("Invalid type for cast: " + requestedTypeName);

				return Type.forName(requestedTypeName);
			} else if (requestedType == null){
				throw new SQLGenerationException("Invalid cast: target type not specified");
			} else {
				throw new SQLGenerationException("Invalid cast: Type provided as " + requestedType.getClass().getCanonicalName());
			}
		}

		protected abstract String fullName();
		/**
		 * The count is taken as zero when params is null, so a NO_ARG or ANY operator accepts a
		 * null array.
		 */
		public void validateNumberOfParameters(Expr[] params) {
			int argsCount = safeArgCount(params);
			if (!checkNumberOfParameters(argsCount)){
				throw new SQLGenerationException(String.format("Wrong number of arguments given to %s: %d", fullName(), argsCount));
			}
		}

		/**
		 * Only an InlineExpr in the second slot is read, and its text goes through
		 * Boolean.parseBoolean, so "TRUE" in any case gives true and anything else, including null
		 * text, gives false. Unlike the validators, this method needs a non-null params array.
		 */
		public boolean hasMultipleArgument(Expr[] params) {
			if (params.length > 1 && params[1] instanceof InlineExpr) {
				String value = ((InlineExpr)params[1]).expr;
				return Boolean.parseBoolean(value);
			}
			
			return false;
		}

		protected void validateMinNumberOfParameters(Expr[] params, int minCount) {
			int argsCount = safeArgCount(params);
			if (argsCount < minCount){
				throw new SQLGenerationException(String.format("%s expects at least %d arguments but got %d", fullName(), minCount, argsCount));
			}
		}

		/**
		 * Both bounds are inclusive: with min 1 and max 3, counts 1 to 3 pass, while 0 and 4
		 * throw.
		 */
		protected void validateMinMaxNumberOfParameters(Expr[] params, int minCount, int maxCount) {
			int argsCount = safeArgCount(params);
			if (argsCount < minCount){
				throw new SQLGenerationException(String.format("%s expects at least %d arguments but got %d", fullName(), minCount, argsCount));
			}
			if (argsCount > maxCount){
				throw new SQLGenerationException(String.format("%s expects at most %d arguments but got %d", fullName(), maxCount, argsCount));
			}
		}

		/**
		 * Any arity not listed, which is ANY, accepts every count.
		 */
		protected boolean checkNumberOfParameters(int nArgs) {
			switch (arity) {
			case NO_ARG:
				return nArgs == 0;
			case UNARY:
				return nArgs == 1;
			case BINARY:
				return nArgs == 2;
			case TERNARY:
				return nArgs == 3;
			case NARY:
				return nArgs > 0;
			default:
				return true;
			}
		}
	}

	/**
	 * Renders infix operators by joining operands with the name, and unary operators with the name
	 * before or after the operand as position says. In requiresBrackets a larger ePriority is
	 * treated as binding less tightly.
	 */
	public static class Operator extends AbstractOperator  {
		public int ePriority;
		public boolean associative;
		public OperatorPosition position;

		public Operator(SQLDialect d, OperatorType type, String name, Arity arity, int priority) {
			this(d, type, name, arity, priority, false);
		}

		/**
		 * This constructor leaves position null, so a unary operator built with it prints its
		 * operand without the name.
		 */
		public Operator(SQLDialect d, OperatorType type, String name, Arity arity, int priority, boolean associative) {
			this.dialect = d;
			this.name = name;
			this.type = type;
			this.arity = arity;
			this.ePriority = priority;
			this.associative = associative;
		}

		/**
		 * This constructor leaves associative false, so the same operator nested inside itself is
		 * always bracketed.
		 */
		public Operator(SQLDialect d, OperatorType type, String name, Arity arity, int priority, OperatorPosition position) {
			this.dialect = d;
			this.name = name;
			this.type = type;
			this.arity = arity;
			this.ePriority = priority;
			this.position = position;
		}
		@Override
		protected String fullName() {
			// Used in argument-count errors; when name is null the enum type name is shown
			// instead.
			return "SQL operator " + ((name != null) ? name : String.valueOf(type));
		}


		protected String toSQLWithBracketsIfNeeded(Expr expr, int iPriority) {
			return requiresBrackets(expr, iPriority) ? toSQLWithBrackets(expr) : toSQLNoBrackets(expr);
		}

		@Override
		public String apply(Expr[] params) {
			validateNumberOfParameters(params);
			StringBuilder output = new StringBuilder();
			boolean first = true;
			if (arity == Arity.UNARY) {
				// Exactly one operand is present here because validateNumberOfParameters already
				// enforced the UNARY count.
				assert params != null;
				if (position == OperatorPosition.BEFORE){
					output.append(name + " ");
				}
				output.append(toSQLWithBracketsIfNeeded(params[0], ePriority));
				if (position == OperatorPosition.AFTER){
					output.append(" " + name );
				}
			} else {
				if (params != null) {
					for (Expr operand : params) {
						if (!first)
							output.append(" " + name + " ");
						output.append(toSQLWithBracketsIfNeeded(operand, ePriority));
						first = false;
					}
				}
			}
			return output.toString();
		}

		protected boolean requiresBrackets(Expr expr) {
			return requiresBrackets(expr, ePriority);
		}

		/**
		 * Inline SQL fragments are always bracketed. A child whose dialect operator is not an
		 * Operator, such as a Function, is never bracketed, and the very same instance is
		 * bracketed unless associative. Otherwise priorities decide: with parent priority 3, a
		 * child of 4 gets brackets, a child of 2 does not, and an equal 3 does. Any other node,
		 * such as a constant, is left bare.
		 */
		protected boolean requiresBrackets(Expr expr, int iPriority) {
			if (expr instanceof InlineExpr)
				return true;
			else if (expr instanceof OperatorExpr) {
				OperatorExpr opExp= (OperatorExpr) expr;
				AbstractOperator aOp = dialect.getOperator(opExp.op);
				if (!(aOp instanceof Operator)){
					return false;
				} else if (this == aOp){
					return !associative;
				} else {
					int childPrioriry = ((Operator)dialect.getOperator(opExp.op)).ePriority ;
					if (childPrioriry > iPriority)
						return true;
					else if (childPrioriry < iPriority)
						return false;
					else {
						//default order of evaluation is from left to right
						return true;
					}
				}
			} else {
				return false;
			}
		}


	}

	/**
	 * Renders name(arg1, arg2), leaving operands unbracketed because the parentheses and commas
	 * already delimit them.
	 */
	public static class Function extends AbstractOperator  {
		public Function(SQLDialect d, OperatorType type, String name, Arity arity) {
			this.dialect = d;
			this.name = name;
			this.arity = arity;
			this.type = type ;
		}

		public Function(SQLDialect d, OperatorType type, Arity arity) {
			this(d, type, null, arity);
		}


		@Override
		public String apply(Expr[] params) {
			validateNumberOfParameters(params);
			StringBuilder sb = new StringBuilder();
			sb.append(name);
			sb.append('(');

			boolean first = true;
			if (params != null) {
				for (Expr operand : params) {
					if (!first)
						sb.append(", ");

					sb.append(toSQLNoBrackets(operand));
					first = false;
				}
			}
			sb.append(')');
			return sb.toString();
		}

		@Override
		protected String fullName() {
			return "SQL function " + ((name != null) ? name : String.valueOf(type));
		}
	}

	/**
	 * Joins whole sub-queries with the name on its own line and never brackets them; operands q1
	 * and q2 with name UNION give "q1\nUNION\nq2". The unary check runs after the count check, so
	 * a unary instance throws on every call.
	 */
	public static class QueryOperator extends Operator  {
		public QueryOperator(SQLDialect d, OperatorType type, String name, Arity arity, int priority) {
			super(d, type, name, arity, priority);
		}

		@Override
		public String apply(Expr[] params) {
			validateNumberOfParameters(params);
			StringBuilder output = new StringBuilder();
			boolean first = true;
			if (arity == Arity.UNARY) {
				throw new SQLGenerationException("Unary operators on queries are not supported");
			} else {
				if (params != null) {
					for (Expr operand : params) {
						if (!first)
							output.append("\n" + name + "\n");
						output.append(toSQLNoBrackets(operand));
						first = false;
					}
				}
			}
			return output.toString();
		}


	}

	/**
	 * 36 characters: the 26 lowercase letters followed by the ten digits.
	 */
	private static final String chars = "azertyuiopqsdfghjklmwxcvbn0123456789";
	/**
	 * Appends ten characters, each drawn uniformly from chars through the shared Random, after the
	 * prefix as given, which gives 36^10 possible suffixes.
	 */
	public static String safeRandomIdentifier(String prefix) {
		StringBuilder sb = new StringBuilder();
		sb.append(prefix);
		for (int i = 0;  i < 10; i ++){
			sb.append(chars.charAt(rd.nextInt(chars.length())));
		}
		return sb.toString();
	}

	private static int safeArgCount(Expr[] params) {
		return (params != null ? params.length : 0);
	}

	/**
	 * Shared by all threads; java.util.Random tolerates concurrent use.
	 */
	private static final Random rd = new Random();

	/**
	 * Keys that dialects map to operators and that the classifiers above switch on; the constants
	 * are grouped by purpose.
	 */
	public enum OperatorType {
		//Arithmetic
		PLUS, MINUS,
		TIMES, DIV, MOD, QUOTIENT,
		//Multivalued
		ALL, ANY, IN, INTER, UNION, UNION_ALL,
		//General purpose Math functions
		ABS, SIGN,
		//Scalar Functions
		FLOOR, CEIL, ROUND, TRUNC,
		//Parity
		EVEN, ODD,
		SQRT, EXP, LN, LOG,
		POW, RAND,
		//Combinatorics
		FACT, COMBIN,
		//Magic nullety
		IS_BLANK, IS_NON_BLANK,
		// Hash
		HASH,
		// Aggregation functions
		COUNT, DISTINCT, AVG, MIN, MAX, SUM,
		STDDEV_SAMP, STDDEV_POP, VARIANCE_SAMP, VARIANCE_POP,
		MEDIAN, MODE, AGG_CONCAT,
		COLLECT_STRING_LIST, COLLECT_STRING_SET, ARRAY_TO_STRING,
		TO_ARRAY,
		//Trigo
		COS, SIN, TAN,
		ACOS, ASIN, ATAN, ATAN2,
		COSH, SINH, TANH,
		DEGREES, RADIANS,
		//Strings
		LENGTH, SUBSTR, UPPER, LOWER, TRIM, CONCAT, REPLACE, REGEXP_REPLACE, TRANSLATE,
		//Special
		COALESCE, GREATEST, LEAST,
		SET_CASE_SENSITIVITY,
		//Window
		RANK, DENSE_RANK, ROW_NUMBER,
		FIRST_VALUE, LAST_VALUE,
		LAG, LEAD,
		CUME_DIST, NTILE,
		PERCENTILE_APPROX_AGG, PERCENTILE_APPROX_WIN, PERCENTILE_CONT,
		UNIQUE_ID,
		// Type conversions
		CAST, TRY_PARSE, PARSE, FORMAT,
		//DATE functions
		DATEDIFF, DATETRUNC, DATEONLYTRUNC, DATETIMENOTZTRUNC, DATEPART, DATEONLYPART, DATETIMENOTZPART,
		EXTRACT_FROM_INTERVAL, FROM_TIMEZONE, FROM_TIMEZONE_NTZ,
		MSS_TO_EPOCH, MSS_TO_DATEONLY_EPOCH, MSS_TO_DATETIMENOTZ_EPOCH,
		STRING_TO_DATE, STRING_TO_TIMESTAMPTZ, STRING_TO_TIMESTAMP, DATE_ADD,
		NOW,
		//Reservedw words functions
		NULL, NULL_WHEN,
		DEC2HEX, INDEX_OF, LAST_INDEX_OF, REVERSE_STR,
		// Conditions
		CASE_WHEN, DEFAULT_IF_NULL_OR_EMPTY, SWITCH_WHEN,
		//Advanced string operations
		SPLIT, GET, SPLIT_PART,
		//Comparisons
		EQ, NE, NULL_SAFE_EQ /*IS NULL SAFE EQUAL TO*/, NULL_UNSAFE_EQ, GT, LT, GE, LE,
		STARTS_WITH, ENDS_WITH,
		LIKE, REGEX_LIKE, REGEXP_SUBSTR,
		CONTAINS, ISNULL, ISNOTNULL, EXISTS, ISNULLOREMPTY,
		//Boolean simpletics
		NOT, OR, AND,
		//Assertions
		ISTRUE, ISFALSE,
		//Hash-related
		MD5, SHA256, SHA512,
		//Misc
		ORD, CHAR, FLOAT_DIV,
		// Cast
		CAST_BOOL_TO_COLUMN,
		// Geographical
		ST_EQUALS, ST_DWITHIN, ST_BEYOND, ST_WITHIN, ST_CROSSES, ST_TOUCHES, ST_CONTAINS, ST_DISJOINT, ST_OVERLAPS,
		ST_INTERSECTS, ST_AREA, ST_LENGTH, ST_CENTROID, ST_BUFFER, ST_SIMPLIFY, ST_ENVELOPE, ST_TRANSFORM, ST_MAKEVALID, ST_ASTEXT, ST_DISTANCE,

		// Base64
		TO_BASE64,

		// JSON
		TO_JSON_STRING,
		JSON_ARRAY_SUM,
		JSON_ARRAY_COUNT,

		AVG_DIV,
		
		}
	/**
	 * Where a unary Operator prints its name relative to its operand; when position is null the
	 * name is not printed.
	 */
	public enum OperatorPosition {
		BEFORE, AFTER
	}

}

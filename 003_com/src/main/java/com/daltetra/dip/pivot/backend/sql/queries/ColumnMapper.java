/*
 * Keeps, for each column name, an ordered chain of ValueComputer steps that turn the column's
 * quoted identifier into a typed SQL expression. addColumn starts a chain with a TypedIdentity
 * carrying the declared type, and map appends casts or custom steps that later run in the order
 * they were added. get replays a chain from an UNKNOWN start, and getAs then casts the result to a
 * requested type. Column names are lowercased on both registration and lookup when the dialect has
 * case-insensitive columns. Public methods are synchronized on the instance because they share the
 * one chain map.
 */
package com.daltetra.dip.pivot.backend.sql.queries;

import com.daltetra.dip.sql.OracleSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.utils.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ColumnMapper {

    public enum BaseType {STRING, DATE, NUMBER, UNKNOWN};

    /**
     * Pairs a base type with a nullability flag; the NON_NULL_ variants ask for a value that is
     * never SQL NULL.
     */
    public enum ExprType {
        STRING(BaseType.STRING, true), DATE(BaseType.DATE, true), NUMBER(BaseType.NUMBER, true), UNKNOWN(BaseType.UNKNOWN, true),
        NON_NULL_STRING(BaseType.STRING, false), NON_NULL_DATE(BaseType.DATE, false), NON_NULL_NUMBER(BaseType.NUMBER, false), NON_NULL_UNKNOWN(BaseType.UNKNOWN, false);

        public final BaseType type;
        public final boolean canBeNull;

        private ExprType(BaseType type, boolean canBeNull) {
            this.type = type;
            this.canBeNull = canBeNull;
        }
    };

    /**
     * Mutable pair of SQL text and its type, passed from step to step through a chain.
     */
    public static class TypedExpr {
        public String expr;
        public ExprType type;

        public TypedExpr(String expr, ExprType type) {
            this.expr = expr;
            this.type = type;
        }
    }

    private final ExpressionBuilder.ExpressionBuilderFactory ef;
    /**
     * Insertion order is kept, so dump and dumpAsString list columns in registration order; keys
     * are names after lowerIfInsensitive.
     */
    private Map<String, List<ValueComputer>> map = new LinkedHashMap<>();
    private SQLDialect dialect;
    public ColumnMapper(SQLDialect dialect) {
        this.dialect = dialect;
        this.ef = new ExpressionBuilder.ExpressionBuilderFactory();
    }

    /**
     * One step of a chain: it gets the previous step's output and returns the next one.
     */
    public interface ValueComputer {
        public TypedExpr compute(TypedExpr tv);
    }

    /**
     * Casts first by base type and then by nullability, both against the target ExprType.
     */
    private class ValueCaster implements ValueComputer {
        private ExprType castTo;

        public ValueCaster(ExprType castTo) {
            this.castTo = castTo;
        }

        @Override
        public TypedExpr compute(TypedExpr value) {
            String expr = value.expr;
            ExprType outputType = castTo;
            // When base types already match, the SQL text is unchanged and only the type label
            // moves to the target.
            if (value.type.type != castTo.type) {
                switch (castTo.type) {
                    case NUMBER:
                        expr = dialect.convertStringToNumber(expr);
                        break;
                    case STRING:
                        expr = ef.expr(expr).castToString(512).toSQL(dialect);
                        break;
                    case DATE:
                        expr = "CAST(("+expr+") AS TIMESTAMP)";
                        break;
                    // An UNKNOWN target leaves the SQL text as it is.
                    case UNKNOWN:
                        // Unknown can be anything
                        break;
                    default: throw new RuntimeException("Unreachable");
                }
            }
            // Going from nullable to non-null only rewrites strings, wrapping them in NVL on
            // Oracle and COALESCE elsewhere with a placeholder literal; numbers, dates and
            // unknowns fall back to the nullable ExprType, so the result still reports canBeNull.
            if (value.type.canBeNull && !castTo.canBeNull) {
                switch (castTo.type) {
                    case NUMBER:
                        outputType = ExprType.NUMBER;
                        break;
                    case STRING:
                        if (dialect instanceof OracleSQLDialect) {
                            expr = "NVL("+expr+","+dialect.quoteString("___dku_no_value___")+")";
                        } else {
                            expr = "COALESCE("+expr+","+dialect.quoteString("___dku_no_value___")+")";
                        }
                        break;
                    case DATE:
                        outputType = ExprType.DATE;
                        break;
                    case UNKNOWN:
                        outputType = ExprType.UNKNOWN;
                        break;
                }
            }
            return new TypedExpr(expr, outputType);
        }
    }

    /**
     * Writes one line per column, naming every step that is not a TypedIdentity. The SQL is shown
     * only when it differs from the name in double quotes, followed by the final base type and
     * nullability.
     */
    public synchronized String dumpAsString() {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, List<ValueComputer>> entry : map.entrySet()) {
            out.append("  * name=\""+entry.getKey()+"\"");
            for (ValueComputer vc : entry.getValue()) {
                if (!(vc instanceof TypedIdentity)) {
                    out.append(" ("+vc.getClass().getSimpleName()+")");
                }
            }
            out.append(" ");
            TypedExpr expr = get(entry.getKey());
            if (expr.expr != null && !expr.expr.equals("\""+entry.getKey()+"\"")) {
                out.append("sql="+expr.expr+" ");
            }
            out.append("type="+expr.type.type.name()+" ("+(expr.type.canBeNull ?"nullable":"non-null") + ")");
            out.append("\n");
        }
        return out.toString();
    }

    /**
     * Null names pass through unchanged.
     */
    private String lowerIfInsensitive(String colName) {
        if (dialect.hasCaseInsensitiveColumns() && colName != null) {
            return colName.toLowerCase();
        }
        return colName;
    }

    /**
     * Returns each column's name with the type left after replaying its whole chain.
     */
    public synchronized List<Pair<String, ExprType>> dump() {
        List<Pair<String, ExprType>> out = new ArrayList<>();
        for (Map.Entry<String, List<ValueComputer>> entry : map.entrySet()) {
            TypedExpr expr = get(entry.getKey());
            Pair<String, ExprType> col = new Pair<String, ColumnMapper.ExprType>(entry.getKey(), expr.type);
            out.add(col);
        }
        return out;
    }

    /**
     * Keeps the SQL text and overwrites the type; addColumn puts it first so each chain starts
     * from the declared type.
     */
    private class TypedIdentity implements ValueComputer {
        private ExprType type;

        public TypedIdentity(ExprType type) {
            this.type = type;
        }

        @Override
        public TypedExpr compute(TypedExpr tv) {
            return new TypedExpr(tv.expr, type);
        }
    }

    /**
     * Lowercasing again in the delegate does no harm, since lowering is idempotent.
     */
    public synchronized TypedExpr getAs(String columnName, ExprType type) {
        columnName = lowerIfInsensitive(columnName);
        return getAs(columnName, type, null);
    }

    /**
     * sqlExpr lets a caller replay a column's chain over some other SQL, such as an alias; null
     * means the quoted identifier. Example: for a column declared STRING, asking for NUMBER runs
     * the chain to STRING, then wraps the text with dialect.convertStringToNumber. An unregistered
     * name throws a RuntimeException.
     */
    public synchronized TypedExpr getAs(String columnName, ExprType type, String sqlExpr) {
        columnName = lowerIfInsensitive(columnName);
        if (sqlExpr == null) {
            sqlExpr = dialect.quoteIdentifier(columnName);
        }

        List<ValueComputer> computers = map.get(columnName);
        if (computers == null) {
            throw new RuntimeException("Column \""+columnName+"\" doesn't exist !");
        }

        TypedExpr current = new TypedExpr(sqlExpr, ExprType.UNKNOWN);
        for (ValueComputer comp: computers) {
            current = comp.compute(current);
        }

        ValueCaster caster = new ValueCaster(type);
        current = caster.compute(current);

        return current;
    }

    /**
     * Same chain replay as getAs, but with no final cast.
     */
    public synchronized TypedExpr get(String columnName) {
        columnName = lowerIfInsensitive(columnName);
        TypedExpr current = new TypedExpr(dialect.quoteIdentifier(columnName), ExprType.UNKNOWN);

        List<ValueComputer> computers = map.get(columnName);
        if (computers == null) {
            throw new RuntimeException("Column \""+columnName+"\" doesn't exist !");
        }
        for (ValueComputer comp: computers) {
            current = comp.compute(current);
        }

        return current;
    }

    /**
     * Like get(String), but the chain starts from the given SQL instead of the quoted identifier.
     */
    public synchronized TypedExpr get(String columnName, String sqlExpr) {
        columnName = lowerIfInsensitive(columnName);
        TypedExpr current = new TypedExpr(sqlExpr, ExprType.UNKNOWN);

        List<ValueComputer> computers = map.get(columnName);
        if (computers == null) {
            throw new RuntimeException("Column \""+columnName+"\" doesn't exist !");
        }
        for (ValueComputer comp: computers) {
            current = comp.compute(current);
        }

        return current;
    }

    /**
     * Casts an expression that is already typed, without any column lookup or chain.
     */
    public synchronized TypedExpr getAs(TypedExpr tv, ExprType toType) {
        ValueCaster vc = new ValueCaster(toType);
        return vc.compute(tv);
    }

    /**
     * Uses isAssignableFrom, so steps that are subclasses of clazz also count as matches.
     */
    public synchronized boolean hasComputer(String columnName, Class<? extends ValueComputer> clazz) {
        columnName = lowerIfInsensitive(columnName);
        TypedExpr tv = new TypedExpr(dialect.quoteIdentifier(columnName), ExprType.UNKNOWN);

        List<ValueComputer> computers = map.get(columnName);
        if (computers == null) {
            throw new RuntimeException("Column \""+columnName+"\" doesn't exist !");
        }
        for (ValueComputer comp: computers) {
            if (clazz.isAssignableFrom(comp.getClass())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces any existing chain for the name, dropping its earlier mapping steps.
     */
    public synchronized void addColumn(String srcColumnName, ExprType type) {
        srcColumnName = lowerIfInsensitive(srcColumnName);
        List<ValueComputer> computers = new ArrayList<>();
        computers.add(new TypedIdentity(type));
        map.put(srcColumnName, computers);
    }

    /**
     * The column must already be registered through addColumn; each added step applies after all
     * earlier ones.
     */
    public synchronized void map(String srcColumnName, ExprType type) {
        srcColumnName = lowerIfInsensitive(srcColumnName);
        List<ValueComputer> computers = map.get(srcColumnName);
        if (computers == null) {
            throw new RuntimeException("Column \""+srcColumnName+"\" doesn't exist !");
        }
        computers.add(new ValueCaster(type));
    }

    /**
     * Custom steps get the running expression and may rewrite both its SQL and its type.
     */
    public synchronized void map(String srcColumnName, ValueComputer vc) {
        srcColumnName = lowerIfInsensitive(srcColumnName);
        List<ValueComputer> computers = map.get(srcColumnName);
        if (computers == null) {
            throw new RuntimeException("Column \""+srcColumnName+"\" doesn't exist !");
        }
        computers.add(vc);
    }

}

/*
 * Specializes the Postgres-like dialect for Yellowbrick through type mappings, limits and pieces
 * of query generation. getSQLType changes the types Yellowbrick names differently and delegates
 * the rest. setDefaultLengthForSchemaColumn hands schema sizing to a RowSizeLimiter built with a
 * 64000 limit. initOperators adds LIKE-based string matching, SPLIT_PART and regex functions, and
 * removes FACT, while cast special-cases string to boolean. The remaining overrides return fixed
 * answers about what the database supports.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.QueryUtils;

import java.sql.Types;
import java.util.List;
import java.util.Map;

public class YellowbrickSQLDialect extends PostgresLikeSQLDialect {

    public static final String ID = "Yellowbrick";

    @Override
    public int getMaxPossibleVarcharLen() {
        // The same 64000 is passed to the row size limiter in setDefaultLengthForSchemaColumn.
        return 64000;
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public boolean supportsIndexing() {
        return false;
    }

    @Override
    public boolean supportsIndexingOnTemporaryTables() {
        return false;
    }

    @Override
    public boolean needsAstTranslationChecking() {
        return true;
    }

    /**
     * For example, group 2 becomes the text \2.
     */
    @Override
    public String captureGroup(int group) {
        // Backreferences are written as '\N'
        return "\\" + group;
    }

    @Override
    public DSSTypeSQLMapping getSQLType(SchemaColumn schemaColumn, Dataset dataset) {
        switch (schemaColumn.getType()) {
            case TINYINT:
                return new DSSTypeSQLMapping(Type.TINYINT, Types.SMALLINT, "smallint"); // There is no tinyint in Yellowbrick
            case FLOAT:
                // FLOAT keeps its own DSS type but is declared as float4, while DOUBLE is declared
                // as float8.
                return new DSSTypeSQLMapping(Type.FLOAT, Types.REAL, "float4", 7, 2);
            case DOUBLE:
                return new DSSTypeSQLMapping(Type.DOUBLE, Types.DOUBLE, "float8", 7, 2);
            case DATE:
                return new DSSTypeSQLMapping(Type.DATE, Types.TIMESTAMP_WITH_TIMEZONE, "timestamptz", Types.DATE, Types.TIMESTAMP);
            case DATEONLY:
                return new DSSTypeSQLMapping(Type.DATEONLY, Types.DATE, "date", Types.TIMESTAMP, Types.TIMESTAMP_WITH_TIMEZONE);
            case DATETIMENOTZ:
                return new DSSTypeSQLMapping(Type.DATETIMENOTZ, Types.TIMESTAMP, "timestamp", Types.DATE, Types.TIMESTAMP_WITH_TIMEZONE);
            default:
                // Every other type, BOOLEAN and the integer widths above tinyint included, uses
                // the parent mapping.
                return super.getSQLType(schemaColumn, dataset);
        }
    }

    @Override
    public void setDefaultLengthForSchemaColumn(AbstractSQLConnection connection, Dataset dataset, Schema schema, List<SchemaColumn> indexColumns, InfoMessage.InfoMessages messages) {
        // A new limiter is built on each call. Only schema, indexColumns and messages reach it,
        // and the connection and dataset arguments are not used.
        final RowSizeLimiter limiter = new RowSizeLimiter(
                "Yellowbrick",
                DatasetCodes.WARN_DATASET_YELLOWBRICK_SCHEMA_TOO_LARGE,
                64000,  // 64 Kb
                4,
                false
        );
        limiter.setDefaultLengthForSchemaColumn(schema, indexColumns, messages);
    }

    @Override
    public Map<SQLAggregateType, SQLAggregateAbility> getAggregationAbilities() {
        // Starts from the parent's map and overwrites only the two CONCAT entries, so every other
        // ability stays as the parent defines it.
        Map<SQLAggregateType, SQLAggregateAbility> abilities = super.getAggregationAbilities();
        // CONCAT aggregates cannot be used as window functions
        abilities.put(SQLAggregateType.CONCAT, new SQLAggregateAbility(true, true, true, true).canWindow(false));
        abilities.put(SQLAggregateType.CONCAT_DISTINCT, new SQLAggregateAbility(true, true, true, true).canWindow(false));

        return abilities;
    }

    @Override
    protected void initOperators() {
        // The parent's operators are set up first, and the additions and the FACT removal below
        // are then applied to them.
        super.initOperators();
        // Contains, StartsWith, EndsWith are done with LIKE, using '\' as escape char
        addOperator(new YellowbrickLikeEscapeOperator(QueryUtils.OperatorType.CONTAINS, false, true));
        addOperator(new YellowbrickLikeEscapeOperator(QueryUtils.OperatorType.STARTS_WITH, false, true));
        addOperator(new YellowbrickLikeEscapeOperator(QueryUtils.OperatorType.ENDS_WITH, false, true));
        // Maps SPLIT_PART with three arguments directly onto the database's SPLIT_PART function.
        addOperator(new SimpleTernaryFunction(QueryUtils.OperatorType.SPLIT_PART, "SPLIT_PART(", ")", false));
        // Not supported:
        removeOperator(QueryUtils.OperatorType.FACT);
        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.REGEXP_REPLACE, "REGEXP_REPLACE", QueryUtils.Arity.TERNARY) {
            public String apply(QueryAst.Expr[] args) {
                return generateRegExpReplace(this, args);
            }
        });

        // Only the first form of REGEXP_EXTRACT is used
        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.REGEXP_SUBSTR, "REGEXP_SUBSTR", QueryUtils.Arity.NARY) {
            public String apply(QueryAst.Expr[] args) {
                return generateRegExpSubstr(this, args, "REGEXP_EXTRACT");
            }
        });
    }

    /**
     * Builds a LIKE pattern from a constant right operand, using a backslash as the escape
     * character.
     */
    private class YellowbrickLikeEscapeOperator extends LikeEscapeOperator {

        public YellowbrickLikeEscapeOperator(QueryUtils.OperatorType type, boolean forceBoolean, boolean specifyEscape) {
            super(type, forceBoolean, specifyEscape, "\\");
        }

        @Override
        public String apply(QueryAst.Expr[] args) {
            // The operator needs exactly two arguments with a constant pattern on the right.
            // Anything else, such as a column reference as the pattern, is rejected with the same
            // message.
            if (args.length != 2) {
                throw new QueryUtils.SQLGenerationException("Yellowbrick only supports constants in LIKE expressions");
            }
            if (!(args[1] instanceof QueryAst.ConstExpr)) {
                throw new QueryUtils.SQLGenerationException("Yellowbrick only supports constants in LIKE expressions");
            }
            String expr = ((QueryAst.ConstExpr) args[1]).value.toString();
            // The escape character is doubled first, so the backslashes added before % and _ are
            // not doubled again. For example, a_b%\ becomes a\_b\%\\.
            expr = expr.replace(escapeChar, escapeChar + escapeChar).replace("%", escapeChar + "%")
                    .replace("_", escapeChar + "_");
            // The wildcards are added after escaping, so they stay active. For example, CONTAINS
            // with the value a_b yields %a\_b%.
            switch (type) {
                case STARTS_WITH:
                    expr = expr + "%";
                    break;
                case ENDS_WITH:
                    expr = "%" + expr;
                    break;
                case CONTAINS:
                    expr = "%" + expr + "%";
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported operator implementation: " + type);
            }
            // The left side is bracketed only when its priority requires it, and the pattern goes
            // through quoteString.
            return toSQLWithBracketsIfNeeded(args[0], SQLPriority.LIKE.priority) + " LIKE " + quoteString(expr);
        }
    }

    @Override
    protected String cast(String expr, Type exprType, Type requestedType, int maxLength) {
        // The default cast(String, Boolean) is not enough for Yellowbrick because if 'expr' is an empty string, Yellowbrick is unable to perform the cast.
        // We want to return null in that case.
        if (requestedType == Type.BOOLEAN && exprType == Type.STRING) {
            // NULL or empty input gives NULL. Any other value, cast to VARCHAR(100), is matched
            // case-insensitively with ~* against booleanTrueValuesRegex, anchored at both ends, so
            // any text that does not match becomes false.
            return "CASE WHEN (" + expr + ") IS NULL OR CAST(" + expr + " AS VARCHAR(100)) = ''"
                    + " THEN NULL"
                    + " ELSE CAST(" + expr + " AS VARCHAR(100)) ~* '^" + booleanTrueValuesRegex + "$' END";
        }
        // Every other pair of types uses the parent's cast.
        return super.cast(expr, exprType, requestedType, maxLength);
    }

}

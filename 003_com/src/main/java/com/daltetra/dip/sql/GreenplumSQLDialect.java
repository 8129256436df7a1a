/*
 * Gives a Postgres-like SQL dialect the behaviour Greenplum needs. It maps column types to
 * Greenplum types, builds CREATE TABLE statements with an optional distribution clause, swaps in
 * Greenplum-specific operators, and chooses how random sampling is written. initOperators calls
 * the parent first and then adds, removes or replaces entries. getRandomSampleClauseLocation and
 * getRandomSampleClause cover the same sampling methods: the first says where a clause belongs,
 * and the second produces its text.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.datasets.sql.GreenplumDatasetConfig;
import com.daltetra.dip.sql.queries.QueryAst;
import com.daltetra.dip.sql.queries.QueryUtils;
import com.daltetra.dip.utils.DKULogger;

import java.sql.Types;
import java.text.MessageFormat;
import java.util.Map;

public class GreenplumSQLDialect extends PostgresLikeSQLDialect {
    private static final DKULogger logger = DKULogger.getLogger("dku.sql.greenplum");

    /**
     * Matches a bracketed run with no quotes, brackets, braces or commas that contains a letter or
     * underscore, such as "[abc]". The pattern is unanchored, so such a run anywhere in a value
     * makes the JSON sum/count operators skip that value's array elements.
     */
    protected final String invalidJSONtextRegex = "\\[(?:[^\"\\[\\]{},]*[a-zA-Z_][^\"\\[\\]{},]*)+\\]";

    @Override
    public boolean needsBackslashDoubling() {
        return true;
    }

    @Override
    public String cleanupColumnName(String name) {
        return super.cleanupColumnName(name);
    }

    @Override
    public DSSTypeSQLMapping getSQLType(SchemaColumn col, Dataset dataset) {
        // Greenplum gets smallint for tiny integers and timestamptz for dates. Floats map to
        // float4 and doubles to float8, and every other type falls back to the parent mapping.
        switch (col.getType()) {
            case TINYINT:
                return new DSSTypeSQLMapping(Type.TINYINT, Types.SMALLINT, "smallint");
            case FLOAT:
                return new DSSTypeSQLMapping(Type.FLOAT, Types.FLOAT, "float4", 7, 2);
            case DOUBLE:
                return new DSSTypeSQLMapping(Type.DOUBLE, Types.DOUBLE, "float8", 7, 2);
            case DATE:
                return new DSSTypeSQLMapping(Type.DATE, Types.TIMESTAMP, "timestamptz");
            default:
                return super.getSQLType(col, dataset);
        }
    }

    @Override
    protected String cast(String expr, Type fromType, Type toType, int size) {
        // A NULL or zero-length string becomes NULL. Any other string becomes the result of a
        // case-insensitive (~*) match against booleanTrueValuesRegex, anchored at both ends. The
        // expression text is repeated three times in the generated SQL.
        if (toType == Type.BOOLEAN && fromType == Type.STRING) {
            return "CASE WHEN (" + expr + ") IS NULL OR LENGTH(" + expr + ") = 0 THEN NULL ELSE (" + expr + ") ~* '^"
                    + booleanTrueValuesRegex + "$' END";
        } else {
            return super.cast(expr, fromType, toType, size);
        }
    }

    @Override
    public String getCreateTableStatementSQL(AbstractSQLConnection conn, Dataset dataset, InfoMessage.InfoMessages warnings, boolean checkCatalogDoesNotExists) {
        // Asking for a catalog-existence check throws instead of producing SQL, so no IF NOT
        // EXISTS statement leaves this method.
        if (checkCatalogDoesNotExists) {
            throw new QueryUtils.SQLGenerationException("Greenplum does not support IF EXISTS / IF NOT EXISTS");
        } else {
            return super.getCreateTableStatementSQL(conn, dataset, warnings, checkCatalogDoesNotExists);
        }
    }

    @Override
    public String generateTableStatementSQL(AbstractSQLConnection conn, Dataset dataset, InfoMessage.InfoMessages warnings, boolean checkCatalogDoesNotExists) {
        // Parameters are resolved against the project key so that the catalog, schema and table
        // names written into the DDL are final values.
        AbstractSQLDatasetHandler.AbstractSQLConfig resolvedParams = dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).getResolved(dataset.getProjectKey());
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE " + (checkCatalogDoesNotExists? "IF NOT EXISTS " : "")
                + getQuotedTableFullName(resolvedParams.catalog, resolvedParams.schema, resolvedParams.table)
                + " (\n");
        sb.append(getCreateTableFieldsSQL(conn, dataset));
        sb.append(")");

        // A distribution clause is added only when the dataset parameters are a
        // GreenplumDatasetConfig, and only for the two strategies handled below; any other
        // strategy adds nothing.
        if (dataset.getParams() instanceof GreenplumDatasetConfig) {
            GreenplumDatasetConfig datasetParams = dataset.getParamsAs(GreenplumDatasetConfig.class);
            switch (datasetParams.distributionStrategy) {
                case EXPLICIT_COLUMNS:
                    sb.append(" DISTRIBUTED BY (");
                    // The flag places commas only between columns, so ["id","region"] gives
                    // DISTRIBUTED BY (id,region) with each name quoted.
                    boolean first = true;
                    for (String column : datasetParams.distributionColumns) {
                        if (!first) {
                            sb.append(",");
                        }
                        first = false;
                        sb.append(quoteIdentifier(column));
                    }
                    sb.append(")");
                    break;
                case RANDOMLY:
                    sb.append(" DISTRIBUTED RANDOMLY");
                    break;
            }
        }
        sb.append(";");
        return sb.toString();
    }

    @Override
    protected String dateDiffMonth(String arg1, String arg2) {
        // AGE(arg2, arg1) gives the interval from arg1 to arg2. Whole years times 12 plus leftover
        // months gives the month count, and days are dropped: 1 year 2 months 20 days yields 14.
        return "EXTRACT(YEAR FROM AGE(" + arg2 + "," + arg1 + ")) * 12 + "
                + "EXTRACT(MONTH FROM AGE(" + arg2 + "," + arg1 + "))";
    }

    @Override
    public void initOperators() {
        // The parent operators are registered first so that the additions and removals below
        // override them.
        super.initOperators();
        addGenericOperator(QueryUtils.OperatorType.CONCAT, "||", QueryUtils.Arity.NARY, GenericSQLDialect.SQLPriority.CONCAT.priority, true);
        removeOperator(QueryUtils.OperatorType.REGEXP_SUBSTR);

        // The inherited sum is removed before the Greenplum version is registered in its place.
        removeOperator(QueryUtils.OperatorType.JSON_ARRAY_SUM);
        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.JSON_ARRAY_SUM, "SUM", QueryUtils.Arity.BINARY) {
            @Override
            public String apply(QueryAst.Expr[] args) {
                validateNumberOfParameters(args);
                String column = toSQLNoBrackets(args[0]);
                boolean isMultipleArgument = false;
                // The optional second argument is inline text read with Boolean.parseBoolean. Only
                // "true" in any case selects multiple-argument mode, which skips the array branch.
                if (args.length > 1 && args[1] instanceof QueryAst.InlineExpr) {
                    String value = ((QueryAst.InlineExpr)args[1]).expr;
                    isMultipleArgument = Boolean.parseBoolean(value);
                }

                // In MessageFormat patterns a doubled quote outputs one literal quote. {0} is the
                // column, {1} the numeric regex and {2} the invalid-array regex. Passing both
                // regexes as arguments keeps MessageFormat from parsing their braces.
                String query =
                      "CASE \n"
                    + "        WHEN {0}::text ~ ''{1}'' THEN\n"
                    + "            COALESCE(CAST({0} AS DOUBLE PRECISION), 0)\n";
                // Without multiple-argument mode, a value like [1, "2"] is summed per element
                // after stripping quotes, giving 3. Non-numeric elements add 0, and any value that
                // is neither numeric nor an array gives 0.
                if (!isMultipleArgument) {
                    query +=
                      "        WHEN TRIM(BOTH FROM {0}) LIKE ''[%]''\n"
                    + "        THEN (\n"
                    + "            SELECT COALESCE(SUM(\n"
                    + "                CASE\n"
                    + "                    WHEN TRIM(BOTH ''\"'' FROM value::text) ~ ''{1}''\n"
                    + "                        THEN TRIM(BOTH ''\"'' FROM value::text)::numeric\n"
                    + "                    ELSE 0\n"
                    + "                END\n"
                    + "            ), 0)\n"
                    + "            FROM (\n"
                    + "                SELECT * FROM json_array_elements({0}::json)\n"
                    + "                WHERE NOT {0} ~ ''{2}''\n"
                    + "            ) AS arr(value)\n"
                    + "        )";
                }
                query += "        ELSE 0\n"
                    + "    END";

                // The numeric regex accepts an optional minus sign, then digits with an optional
                // fraction or a bare leading-dot fraction, then an optional exponent. So "-1.",
                // ".5" and "2e3" match, while "+1" and "1,5" do not.
                return MessageFormat.format(query, column, "^-?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)([eE][-+]?[0-9]+)?$", invalidJSONtextRegex);
            }
        });

        // Counts instead of summing: a scalar numeric value counts as 1, and an array counts its
        // numeric elements. For example, [1, "a", "2"] gives 2.
        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.JSON_ARRAY_COUNT, "COUNT", QueryUtils.Arity.BINARY) {
            @Override
            public String apply(QueryAst.Expr[] args) {
                validateNumberOfParameters(args);
                String column = toSQLNoBrackets(args[0]);

                String query =
                      "CASE \n"
                    + "        WHEN {0}::text ~ ''{1}'' THEN\n"
                    + "            1\n";
                // As in the sum, the COALESCE turns an empty or filtered-out array into 0.
                if (!hasMultipleArgument(args)) {
                    query +=
                       "        WHEN TRIM(BOTH FROM {0}) LIKE ''[%]''\n"
                     + "        THEN (\n"
                     + "            SELECT COALESCE(SUM(\n"
                     + "                CASE\n"
                     + "                    WHEN TRIM(BOTH ''\"'' FROM value::text) ~ ''{1}''\n"
                     + "                        THEN 1\n"
                     + "                    ELSE 0\n"
                     + "                END\n"
                     + "            ), 0)\n"
                     + "            FROM (\n"
                     + "                SELECT * FROM json_array_elements({0}::json)\n"
                     + "                WHERE NOT {0} ~ ''{2}''\n"
                     + "            ) AS arr(value)\n"
                     + "        )";
                }
                query += "        ELSE 0\n"
                      + "    END";

                return MessageFormat.format(query, column, "^-?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)([eE][-+]?[0-9]+)?$", invalidJSONtextRegex);
            }
        });

        // Produces a typed NULL. With no argument it is bare NULL; otherwise it goes through this
        // dialect's cast with the given type and a size taken from the second argument, or -1 when
        // that argument is absent.
        addOperator(new QueryUtils.Function(this, QueryUtils.OperatorType.NULL, QueryUtils.Arity.NARY) {
            @Override
            public boolean checkNumberOfParameters(int nParams) {
                // Accepts zero, one or two parameters.
                return nParams < 3;
            }

            @Override
            public String apply(QueryAst.Expr[] args) {
                validateNumberOfParameters(args);
                if (args.length == 0) {
                    return "NULL";
                } else {
                    Type type = getParamAs(args[0], Type.class);
                    Integer precision = args.length > 1 ? getParamAs(args[1], Integer.class) : Integer.valueOf(-1);
                    return GreenplumSQLDialect.this.cast("NULL", null, type, precision);
                }
            }
        });
    }

    @Override
    public int getMaxPossibleVarcharLen() {
        return 32000;
    }

    @Override
    public boolean supportsNullsOrdering() {
        return false;
    }

    @Override
    public String captureGroup(int n) {
        // Capture groups are written as backslash references, so group 2 becomes \2.
        return "\\" + n;
    }

    @Override
    public boolean isValidIdentifier(String id) {
        // Lowercasing first makes the prefix check case-insensitive, so "PG_X" is rejected as
        // well.
        String lowerId = id.toLowerCase();
        // pg_ and gp_ prefixes are reserved for system objects
        if (lowerId.startsWith("pg_") || lowerId.startsWith("gp_")) {
            return false;
        }
        return super.isValidIdentifier(id);
    }

    @Override
    public Map<SQLAggregateType, SQLAggregateAbility> getAggregationAbilities() {
        Map<SQLAggregateType, SQLAggregateAbility> abilities = super.getAggregationAbilities();
        // not supported in windowing
        abilities.put(SQLAggregateType.CONCAT, new SQLAggregateAbility(true, true, true, true).canWindow(false));
        abilities.put(SQLAggregateType.CONCAT_DISTINCT, new SQLAggregateAbility(true, true, true, true).canWindow(false));
        return abilities;
    }


    @Override
    public SQLDialect.RandomSampleClauseLocation getRandomSampleClauseLocation(SamplingParam.SamplingMethod samplingMethod, Long seed) {
        // RANDOM() here takes no seed, so any seeded request is reported as unsupported before the
        // method is checked.
        if (seed != null) {
            return SQLDialect.RandomSampleClauseLocation.NOT_SUPPORTED;
        }
        // A fixed ratio filters rows in WHERE, while both fixed-count methods sort randomly and
        // cut with LIMIT.
        if (samplingMethod == SamplingParam.SamplingMethod.RANDOM_FIXED_RATIO) {
            return SQLDialect.RandomSampleClauseLocation.WHERE;
        } else if (samplingMethod == SamplingParam.SamplingMethod.RANDOM_FIXED_NB_EXACT ||
                samplingMethod == SamplingParam.SamplingMethod.RANDOM_FIXED_NB) {
            return SQLDialect.RandomSampleClauseLocation.ORDER_BY_AND_LIMIT;
        } else {
            return SQLDialect.RandomSampleClauseLocation.NOT_SUPPORTED;
        }
    }

    @Override
    public String getRandomSampleClause(QueryAst.SampleClause sample) {
        StringBuilder sb = new StringBuilder();
        // A ratio of 0.1 gives "RANDOM() < 0.1", which keeps each row with that probability. Fixed
        // counts get only "RANDOM()" to use as the sort key.
        if (sample.samplingMethod == SamplingParam.SamplingMethod.RANDOM_FIXED_RATIO) {
            sb.append("RANDOM() < ").append(sample.ratio);
        } else if (sample.samplingMethod == SamplingParam.SamplingMethod.RANDOM_FIXED_NB_EXACT ||
                sample.samplingMethod == SamplingParam.SamplingMethod.RANDOM_FIXED_NB) {
            sb.append("RANDOM()");
        } else {
            // These are the methods the location check reports as NOT_SUPPORTED.
            throw new UnsupportedOperationException(sample.samplingMethod + " sampling is not available for Greenplum");
        }
        return sb.toString();
    }

    @Override
    public String getId() {
        return "Greenplum";
    }
}

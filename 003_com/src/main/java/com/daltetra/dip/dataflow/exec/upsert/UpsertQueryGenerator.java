/*
 * Generates the SQL text for an upsert of a source table into a target table for a given SQL
 * dialect, matching rows on the configured key columns. A caller constructs the generator with the
 * datasets, recipe params and tables, optionally calls setPartitioning, and then asks for
 * statements. generateSourceSelect and generateTargetSelect produce the row sources, which are
 * used directly by the insert-unmatched and prepare-data builders. getUpsertSpec bundles those
 * selects with derived temp-table and index names for the dialect's writer objects. The
 * partitioning fields and the per-instance random suffix are shared state read by every generator,
 * so all statements from one instance agree on partition filters and on the temp table name.
 */
package com.daltetra.dip.dataflow.exec.upsert;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.QueryGenerationUtils;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.HiveSQLDialect;
import com.daltetra.dip.sql.OracleSQLDialect;
import com.daltetra.dip.sql.PrestoSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.ExpressionBuilder;
import com.daltetra.dip.sql.queries.ExpressionUtils;
import com.daltetra.dip.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;

public class UpsertQueryGenerator {
    /**
     * Builds column references and destination partition-id expressions for the subqueries built
     * in generateSourceSelect.
     */
    protected final ExpressionBuilder.ExpressionBuilderFactory ebf = new ExpressionBuilder.ExpressionBuilderFactory();

    protected final Dataset sourceDataset;
    protected final DatasetHandler.DatasetParams sourceParams;
    protected final SQLUtils.SQLTable sourceTable;

    protected final Dataset targetDataset;
    protected final DatasetHandler.DatasetParams targetParams;
    protected final SQLUtils.SQLTable targetTable;

    protected final UpsertRecipePayloadParams params;

    /**
     * These three fields stay null until setPartitioning is called, and every generator treats
     * null as "not partitioned".
     */
    protected PartitioningScheme sourcePartitionScheme;
    protected List<Partition> sourcePartitions;
    protected PartitioningScheme targetPartitionScheme;

    /**
     * Set once in the constructor and appended only to the temp table name, so create, fill, copy
     * and drop statements from one instance name the same temp table, while two instances get
     * different ones.
     */
    protected String randomness;

    public UpsertQueryGenerator(UpsertRecipePayloadParams params,
            Dataset sourceDataset, DatasetHandler.DatasetParams sourceParams, SQLUtils.SQLTable sourceTable,
            Dataset targetDataset, DatasetHandler.DatasetParams targetParams, SQLUtils.SQLTable targetTable) {

        // Only params, the source dataset and its schema are checked here, because
        // generateSourceSelect reads the source schema; target values are used unchecked later.
        Preconditions.checkNotNull(params);
        Preconditions.checkNotNull(sourceDataset);
        Preconditions.checkNotNull(sourceDataset.getSchema(), "Input dataset has no schema");

        this.sourceDataset = sourceDataset;
        this.targetDataset = targetDataset;

        this.sourceParams = sourceParams;
        this.targetParams = targetParams;

        this.sourceTable = sourceTable;
        this.targetTable = targetTable;

        this.params = params;
        this.randomness = SecretKeyGenerator.generate(6);
    }

    /**
     * Must be called before any generate method for partition filters to appear; sourcePartitions
     * is read only when the source scheme is partitioned.
     */
    public void setPartitioning(PartitioningScheme sourcePartitionScheme, List<Partition> sourcePartitions, PartitioningScheme targetPartitionScheme) {
        this.sourcePartitionScheme = sourcePartitionScheme;
        this.sourcePartitions = sourcePartitions;
        this.targetPartitionScheme = targetPartitionScheme;
    }

    public String generateSourceSelect(SQLDialect dialect) {
        String source = dialect.getQuotedTableFullName(sourceTable);
        // With no computed column, no pre-filter and an unpartitioned source and target, the bare quoted
        // table name is returned. Otherwise a parenthesised subquery is returned. Either form is
        // followed by an alias in the callers.
        if (params.computedColumns.isEmpty() && (!params.preFilter.enabled) && (sourcePartitionScheme == null || !sourcePartitionScheme.isPartitioned())
                && (targetPartitionScheme == null || !targetPartitionScheme.isPartitioned())) {
            return source;
        }

        // The subquery is built in layers: projection, optional pre-filter, source partition
        // filter, then an optional wrapping for the target partitioning.
        SelectQueryBuilder sqb = new SelectQueryBuilder();

        sqb.from(sourceTable, null);

        // Without computed columns, each source schema column is selected under its own name, so
        // the subquery exposes exactly the source schema.
        if (params.computedColumns.isEmpty()) {
            for (SchemaColumn sc : sourceDataset.getSchema().getColumns()) {
                sqb.select(ebf.col(sc.getName()), sc.getName());
            }
        } else {
            QueryGenerationUtils.selectColumnsAndComputedColumns(sqb, params.computedColumns, dialect, sourceDataset.getSchema(), false);
        }

        if (params.preFilter.enabled) {
            QueryGenerationUtils.preFilter(sqb, params.preFilter, dialect, sourceDataset, false);
        }

        // Restricts the source rows to the partitions given to setPartitioning.
        if (sourcePartitionScheme != null && sourcePartitionScheme.isPartitioned()) {
            ExpressionBuilder partitionFilterExpression = ExpressionUtils.getPartitionFilterClause(sourcePartitionScheme, sourceDataset, sourcePartitions, dialect);
            sqb.where(partitionFilterExpression);
        }

        // For a partitioned target, an outer select over the inner query (aliased "sub") projects
        // the target schema. Each partition dimension column is replaced by its destination
        // partition-id expression. Example: target columns [id, day] with dimension day gives
        // "sub.id AS id" and dstPartitionId(day) AS day.
        if (targetPartitionScheme != null && targetPartitionScheme.isPartitioned()) {
            SelectQueryBuilder wrapped = new SelectQueryBuilder();
            wrapped.from(sqb, "sub");
            for (SchemaColumn sc : targetDataset.getSchema().getColumns()) {
                if (targetPartitionScheme.getDimensionNames().contains(sc.getName())) {
                    wrapped.select(ebf.dstPartitionId(sc, targetPartitionScheme.getDimension(sc.getName())), sc.getName());
                } else {
                    wrapped.select(ebf.col(sc.getName()), sc.getName());
                }
            }
            sqb = wrapped;
        }

        // The parentheses and newlines let callers append an alias directly, e.g. "(\nSELECT
        // ...\n) src".
        return String.format("(\n%s\n)", sqb.toSQL(dialect));
    }

    /**
     * With a partitioned target, returns a subquery over the target filtered to the destination
     * partition, so only that partition's rows take part in matching; otherwise it returns the
     * bare quoted table name, as the source select does.
     */
    public String generateTargetSelect(SQLDialect dialect) {
        String target = dialect.getQuotedTableFullName(targetTable);
        if (targetPartitionScheme != null && targetPartitionScheme.isPartitioned()) {
            SelectQueryBuilder sqb = new SelectQueryBuilder();
            sqb.from(targetTable, null);

            ExpressionBuilder partitionFilterExpression = ExpressionUtils.getDstPartitionFilterClause(targetPartitionScheme, targetDataset, dialect);
            sqb.where(partitionFilterExpression);
            return String.format("(\n%s\n)", sqb.toSQL(dialect));
        } else {
            return target;
        }
    }

    /**
     * Recomputes both selects and both derived names on each call, so every spec-based generator
     * rebuilds them. Keys keep their param order and columns follow the target schema order.
     * Partition filter fields are left unset when the matching scheme is absent or unpartitioned.
     */
    private SQLDialect.UpsertSpec getUpsertSpec(SQLDialect dialect) {
        SQLDialect.UpsertSpec spec = new SQLDialect.UpsertSpec();
        spec.targetDataset = this.targetDataset;
        spec.target = this.targetTable;
        spec.scheme = this.targetPartitionScheme;
        spec.temp = getUpsertTempTableName(dialect);
        spec.index = getUpsertIndexName(dialect);
        spec.sourceSelect = generateSourceSelect(dialect);
        spec.targetSelect = generateTargetSelect(dialect);
        spec.keys = this.params.keys.stream().map(k -> k.column).collect(Collectors.toList());
        spec.columns = this.targetDataset.getSchema().getColumns().stream().map(sc -> sc.getName()).collect(Collectors.toList());
        if (this.sourcePartitionScheme != null && this.sourcePartitionScheme.isPartitioned()) {
            spec.sourcePartitionFilter = ExpressionUtils.getPartitionFilterClause(this.sourcePartitionScheme, this.sourceDataset, this.sourcePartitions, dialect);
        }
        if (this.targetPartitionScheme != null && this.targetPartitionScheme.isPartitioned()) {
            spec.targetPartitionFilter = ExpressionUtils.getDstPartitionFilterClause(this.targetPartitionScheme, this.targetDataset, dialect);
        }
        return spec;
    }

    /**
     * A null writer means the dialect has no UPDATE-from-SELECT form, which is reported by
     * throwing.
     */
    public String generateUpdateSQL(SQLDialect dialect) {
        SQLDialect.UpdateSelectWriter writer = dialect.getUpdateSelectWriter();
        if (writer != null) {
            return writer.generate(getUpsertSpec(dialect));
        }
        throw new NotImplementedException("Dialect cannot perform UPDATE from SELECT");
    }

    /**
     * Builds an INSERT of source rows whose key values have no match in the target. Each target
     * schema column is read from the source alias by name, so the source select must expose every
     * target column.
     */
    public String generateInsertUnmatchedSQL(SQLDialect dialect) {
        String sourceSelect = generateSourceSelect(dialect);
        String targetSelect = generateTargetSelect(dialect);

        String sourceAlias = dialect.quoteIdentifier("src");
        String targetAlias = dialect.quoteIdentifier("dst");
        String constant = dialect.quoteIdentifier("dku_join_cst");
        String targetWithConstantAlias = dialect.quoteIdentifier("dstc");

        List<String> joinExprs = new ArrayList<>();
        List<String> finalFields = new ArrayList<>();
        List<String> targetKeys = new ArrayList<>();

        for (UpsertRecipePayloadParams.UpsertKey key : params.keys) {
            targetKeys.add(String.format("%s.%s", targetAlias, dialect.quoteIdentifier(key.column)));
        }

        for (SchemaColumn sc : targetDataset.getSchema().getColumns()) {
            finalFields.add(String.format("%s.%s", sourceAlias, dialect.quoteIdentifier(sc.getName())));
        }

        // The Oracle branch uses a MERGE with only a WHEN NOT MATCHED clause, joining against the
        // target table itself rather than targetSelect.
        if (dialect instanceof OracleSQLDialect) {
            List<String> joinExprs2 = new ArrayList<>();
            for (UpsertRecipePayloadParams.UpsertKey key : params.keys) {
                joinExprs2.add(String.format("%s.%s = %s.%s", targetAlias, dialect.quoteIdentifier(key.column), sourceAlias, dialect.quoteIdentifier(key.column)));
           }

            if (targetPartitionScheme != null && targetPartitionScheme.isPartitioned()) {
                ExpressionBuilder partitionFilterExpression = ExpressionUtils.getDstPartitionFilterClause(targetPartitionScheme, targetDataset, dialect);
                // Prefixing the filter's columns with dst makes it refer to the MERGE target, so
                // only rows in the destination partition count as matches.
                ExpressionUtils.aliasColumns(partitionFilterExpression, "dst");
                joinExprs2.add(String.format("(%s)", partitionFilterExpression.toSQL(dialect)));
            }

            List<String> targetFields = new ArrayList<>();

           for (SchemaColumn sc : targetDataset.getSchema().getColumns()) {
                targetFields.add(String.format("%s", dialect.quoteIdentifier(sc.getName())));
           }

            String join2 = String.format(
                "MERGE INTO %s %s\n" +
                "USING %s %s\n" +
                 "ON ( %s )\n" +
                "WHEN NOT MATCHED THEN INSERT\n" +
                "  ( %s )\n" +
                "VALUES\n" +
                "  ( %s )",
                dialect.getQuotedTableFullName(targetTable),
                targetAlias,
                sourceSelect,
                sourceAlias,
                joinExprs2.stream().collect(Collectors.joining(" AND ")),
                targetFields.stream().collect(Collectors.joining(", ")),
                finalFields.stream().collect(Collectors.joining(", "))
                );
            return join2;
        }

        // Other dialects join the source to a projection of the target keys ("dstc") on equality
        // of every key column.
        for (UpsertRecipePayloadParams.UpsertKey key : params.keys) {
            joinExprs.add(String.format("%s.%s = %s.%s", targetWithConstantAlias, dialect.quoteIdentifier(key.column), sourceAlias, dialect.quoteIdentifier(key.column)));
        }

        // The constant 1 is present on every target row; after a LEFT JOIN it is NULL only where
        // no target row matched. Example: source keys {1,2} and target keys {1}: key 2 finds no
        // partner, its constant is NULL, so only row 2 is inserted.
        String nonMatchFilter = String.format("%s IS NULL", constant);
        String targetWithConstant = String.format("SELECT 1 AS %s, %s FROM %s %s", constant, targetKeys.stream().collect(Collectors.joining(", ")), targetSelect, targetAlias);

        // Dialects supporting LEFT ANTI JOIN get unmatched source rows directly, so no constant
        // check or WHERE clause is needed there.
        String join = dialect.useAntiKeywordForUnmatchedQueries() ?
                String.format(
                    "SELECT\n  %s\n" +
                    "FROM %s %s\n" +
                    "  LEFT ANTI JOIN (\n" +
                    "%s\n" +
                     "            ) %s \n" +
                    "    ON %s",
                   finalFields.stream().collect(Collectors.joining(", ")),
                   sourceSelect,
                   sourceAlias,
                   targetWithConstant,
                   targetWithConstantAlias,
                   String.join(" AND ", joinExprs)):
               String.format(
                       "SELECT\n  %s\n" +
                       "FROM %s %s\n" +
                       "  LEFT JOIN (\n" +
                       "%s\n" +
                        "            ) %s \n" +
                       "    ON %s \n" +
                       "WHERE %s",
                       finalFields.stream().collect(Collectors.joining(", ")),
                       sourceSelect,
                       sourceAlias,
                       targetWithConstant,
                       targetWithConstantAlias,
                       joinExprs.stream().collect(Collectors.joining(" AND ")),
                       nonMatchFilter);

        // The INSERT has no column list, so the selected columns must follow the target schema
        // order, which finalFields does.
        return String.format("INSERT INTO %s\n%s", dialect.getQuotedTableFullName(targetTable), join);
    }

    /**
     * Appends a Base32 MD5 of the key column names, sorted and concatenated, with '=' padding
     * removed, so the same key set in any order gives the same name. The random suffix is added
     * only when partitionLevel is true. When the dialect limits identifier length, project
     * variables are expanded first and the name is shortened while keeping it unique. The result
     * uses the target's catalog and schema.
     */
    private SQLUtils.SQLTable makeDerivedName(SQLDialect dialect, String name, boolean partitionLevel) {
        final List<String> keys = new ArrayList<>();
        keys.addAll(this.params.keys.stream().map(k -> k.column).collect(Collectors.toList()));
        Collections.sort(keys);
        final String keysHash = new Base32().encodeAsString(DigestUtils.md5(keys.stream().collect(Collectors.joining())));
        name = name + keysHash.replace("=", "");
        if (partitionLevel) {
            name += this.randomness;
        }
        if (dialect.getIdentifiersMaxLength() > 0) {
            VariablesService variablesService = SpringUtils.getBean(VariablesService.class);
            VariablesContext vc = variablesService.getForProject(targetDataset.getProjectKey());

            String expandedName = vc.expand(name);
            name = StringTransmogrifier.shortenKeepUnicity(expandedName, dialect.getIdentifiersMaxLength());
        }

        return new SQLUtils.SQLTable(targetTable.getCatalog(), targetTable.getSchemaNullIfBlank(), name);
    }

    /**
     * An explicit index name from params is used as given, with no hash, variable expansion or
     * shortening.
     */
    public SQLUtils.SQLTable getUpsertIndexName(SQLDialect dialect) {
        if (StringUtils.isNotBlank(params.upsertIndexName)) {
            return new SQLUtils.SQLTable(targetTable.getCatalog(), targetTable.getSchemaNullIfBlank(), params.upsertIndexName);
        }
        return makeDerivedName(dialect, targetTable.getTable() + "_dkuupsidx", false);
    }

    /**
     * The temp table name includes the per-instance random suffix, unlike the derived index name,
     * which depends only on the table and key set.
     */
    public SQLUtils.SQLTable getUpsertTempTableName(SQLDialect dialect) {
        return makeDerivedName(dialect, targetTable.getTable() + "_dkuupstmp", true);
    }

    /**
     * Throws when the dialect provides no unique-constraint writer.
     */
    public String generateCreateIndex(SQLDialect dialect) {
        SQLDialect.UniqueConstraintWriter writer = dialect.getUniqueConstraintWriter();
        if (writer != null) {
            return writer.generateCreate(getUpsertSpec(dialect));
        }
        throw new NotImplementedException("Unable to create unicity constraints");
    }

    /**
     * Uses the same spec as generateCreateIndex, so with the same params the derived index name is
     * the same.
     */
    public String generateDropIndex(SQLDialect dialect) {
        SQLDialect.UniqueConstraintWriter writer = dialect.getUniqueConstraintWriter();
        if (writer != null) {
            return writer.generateDrop(getUpsertSpec(dialect));
        }
        throw new NotImplementedException("Unable to create unicity constraints");
    }

    /**
     * Delegates to the dialect's materialized temporary table writer; the temp name in the spec
     * comes from getUpsertTempTableName.
     */
    public String generateCreateTempTable(SQLDialect dialect) {
        SQLDialect.MaterializedTemporaryTableWriter writer = dialect.getMaterializedTemporaryTableWriter();
        return writer.generateCreateTemp(getUpsertSpec(dialect));
    }

    /**
     * Drops the same temp table named by generateCreateTempTable on this instance, because both
     * use the same random suffix.
     */
    public String generateDropTempTable(SQLDialect dialect) {
        SQLDialect.MaterializedTemporaryTableWriter writer = dialect.getMaterializedTemporaryTableWriter();
        return writer.generateDropTemp(getUpsertSpec(dialect));
    }

    /**
     * A single-statement upsert, available only when the dialect supplies an UpsertWriter.
     */
    public String generateUpsertSQL(SQLDialect dialect) {
        SQLDialect.UpsertWriter writer = dialect.getUpsertWriter();
        if (writer != null) {
            return writer.generate(getUpsertSpec(dialect));
        }
        throw new NotImplementedException("Dialect cannot perform UPSERT");
    }

    /**
     * Selects the target's content after the upsert: every source row, UNION ALL target rows whose
     * keys have no source match, so source values win on a key collision. Example: source keys
     * {1,2} and target keys {2,3}: p1 yields 1 and 2 from the source, p2 yields 3 from the target.
     */
    public String generatePrepareDataSelectSQL(SQLDialect dialect) {
        String sourceSelect = generateSourceSelect(dialect);
        String targetSelect = generateTargetSelect(dialect);

        String sourceAlias = dialect.quoteIdentifier("src");
        String targetAlias = dialect.quoteIdentifier("dst");
        String constant = dialect.quoteIdentifier("dku_join_cst");
        String sourceWithConstantAlias = dialect.quoteIdentifier("srcc");

        List<String> joinExprs = new ArrayList<>();
        List<String> finalFields = new ArrayList<>();
        List<String> targetFields = new ArrayList<>();
        List<String> sourceFields = new ArrayList<>();

        for (SchemaColumn sc : targetDataset.getSchema().getColumns()) {
            sourceFields.add(String.format("%s.%s", sourceAlias, dialect.quoteIdentifier(sc.getName())));
        }
        // finalFields is used only by the Oracle branch: when the source-side constant is NULL the
        // row exists only in the target, so target values are kept; otherwise source values are
        // taken.
        for (SchemaColumn sc : targetDataset.getSchema().getColumns()) {
            finalFields.add(String.format("CASE WHEN %s.%s IS NULL THEN %s.%s ELSE %s.%s END AS %s", sourceWithConstantAlias, constant, targetAlias, dialect.quoteIdentifier(sc.getName()), sourceWithConstantAlias, dialect.quoteIdentifier(sc.getName()), dialect.quoteIdentifier(sc.getName())));
            targetFields.add(String.format("%s.%s AS %s", targetAlias, dialect.quoteIdentifier(sc.getName()), dialect.quoteIdentifier(sc.getName())));
        }

        for (UpsertRecipePayloadParams.UpsertKey key : params.keys) {
            joinExprs.add(String.format("%s.%s = %s.%s", sourceWithConstantAlias, dialect.quoteIdentifier(key.column), targetAlias, dialect.quoteIdentifier(key.column)));
        }

        // p1 is every source row; p1c is the same rows plus the constant 1, used to detect after a
        // join that no source row matched.
        String p1 = String.format("SELECT\n  %s FROM %s %s",
                String.join("\n, ", sourceFields),
                sourceSelect,
                sourceAlias
        );

        String p1c = String.format("SELECT\n  1 AS %s\n, %s FROM %s %s",
                constant,
                String.join("\n, ", sourceFields),
                sourceSelect,
                sourceAlias
        );

        // Oracle does it in one FULL OUTER JOIN: matched and source-only rows carry the constant
        // and take source values, while target-only rows have a NULL constant and keep target
        // values.
        if (dialect instanceof OracleSQLDialect) {
            return String.format(
                    "SELECT\n  %s\n" +
                    "FROM %s %s\n" +
                    "  FULL OUTER JOIN (\n" +
                    "%s\n" +
                     "            ) %s\n" +
                    "    ON %s",
                    String.join("\n, ", finalFields),
                    targetSelect,
                    targetAlias,
                    p1c,
                    sourceWithConstantAlias,
                    String.join(" AND ", joinExprs)
           );
        }

        String p2;
        // p2 keeps the target rows with no matching source key, either through LEFT ANTI JOIN or
        // through a LEFT JOIN filtered on a NULL constant.
        if (dialect.useAntiKeywordForUnmatchedQueries()) {
            p2 = String.format(
                    "SELECT\n  %s\n" +
                    "FROM %s %s\n" +
                    "  LEFT ANTI JOIN (\n" +
                    "%s\n" +
                     "            ) %s\n" +
                    "    ON %s",
                    String.join("\n, ", targetFields),
                    targetSelect,
                    targetAlias,
                    p1c,
                    sourceWithConstantAlias,
                    String.join(" AND ", joinExprs));
        } else {
            p2 = String.format(
                    "SELECT\n  %s\n" +
                    "FROM %s %s\n" +
                    "  LEFT JOIN (\n" +
                    "%s\n" +
                     "            ) %s\n" +
                    "    ON %s\n" +
                    "    WHERE %s.%s IS NULL",
                    String.join("\n, ", targetFields),
                    targetSelect,
                    targetAlias,
                    p1c,
                    sourceWithConstantAlias,
                    String.join(" AND ", joinExprs),
                    sourceWithConstantAlias, constant
                );
        }

        // UNION ALL does not remove duplicates. The two branches share no keys because p2 drops
        // every target key that appears in the source.
        String join = String.format(
                "%s\n" +
                "UNION ALL\n" +
                "%s",
                p1,
                p2);

        return join;
    }

    /**
     * Writes the prepared select into this instance's temp table; Presto is excluded from the Hive
     * form explicitly and gets plain INSERT INTO.
     */
    public String generatePrepareDataSQL(SQLDialect dialect) {
        SQLUtils.SQLTable tempTable = getUpsertTempTableName(dialect);
        String join = generatePrepareDataSelectSQL(dialect);
        if (dialect instanceof HiveSQLDialect && !(dialect instanceof PrestoSQLDialect)) { // Insert into Hive tables must have the TABLE keyword in front
            return String.format("INSERT INTO TABLE %s\n" + "%s",
                             dialect.getQuotedTableFullName(tempTable),
                             join);
        } else {
            return String.format("INSERT INTO %s\n" +
                             "%s",
                             dialect.getQuotedTableFullName(tempTable),
                             join);
        }
    }

    /**
     * The target partition scheme is passed to the writer alongside the spec, which already
     * carries the target partition filter when the target is partitioned.
     */
    public String generateTruncateDataSQL(SQLDialect dialect) {
        SQLDialect.MaterializedTemporaryTableWriter writer = dialect.getMaterializedTemporaryTableWriter();
        return writer.generateTruncateReal(getUpsertSpec(dialect), targetPartitionScheme);
    }

    /**
     * Delegates the copy statement to the temporary-table writer; the spec names the same temp
     * table that generatePrepareDataSQL fills on this instance.
     */
    public String generateCopyDataSQL(SQLDialect dialect) {
        SQLDialect.MaterializedTemporaryTableWriter writer = dialect.getMaterializedTemporaryTableWriter();
        return writer.generateCopy(getUpsertSpec(dialect));
    }

    static DKULogger logger = DKULogger.getLogger("dku.recipes.upsert");
}

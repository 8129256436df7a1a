/*
 * Builds an optional SQL WHERE condition that limits an input table to its selected partitions,
 * and attaches it to either of two query builder types. Both append methods share
 * getPartitionFilteringClause. It yields an IN test of the quoted partitioning column against
 * string literals, or null when no restriction applies, in which case nothing is appended.
 */
package com.daltetra.dip.pivot.backend.sql.utils;

import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.pivot.UnsupportedOperation;
import com.daltetra.dip.pivot.backend.sql.queries.InputTable;
import com.daltetra.dip.pivot.backend.sql.queries.SelectQueryBuilder;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.ExpressionUtils;

public class PartitionUtils {
    public static void appendPartitionFilteringClause(InputTable table, SelectQueryBuilder queryBuilder) {
        String partitionFilteringClause = getPartitionFilteringClause(table);
        if (partitionFilteringClause != null) {
            queryBuilder.where(partitionFilteringClause);
        }
    }

    /**
     * Same as the other overload, but this builder takes an expression, so the SQL text is wrapped
     * with ExpressionUtils.ef.expr.
     */
    public static void appendPartitionFilteringClause(InputTable table, com.daltetra.dip.sql.queries.SelectQueryBuilder queryBuilder) {
        String partitionFilteringClause = getPartitionFilteringClause(table);
        if (partitionFilteringClause != null) {
            queryBuilder.where(ExpressionUtils.ef.expr(partitionFilteringClause));
        }
    }

    private static String getPartitionFilteringClause(InputTable table) {
        InputTable.PartitionSelection partitionSelection = table.partitionSelection;

        // A missing selection or a missing partitioning column means no condition at all.
        if (partitionSelection == null || partitionSelection.partitioningColumn == null) {
            return null;
        } else if (partitionSelection.partitions == null) {
            return null;
        } else if (partitionSelection.partitions.isEmpty()) {
            throw new UnsupportedOperation("At least one partition must be selected !");
        } else {
            SQLDialect dialect = table.dialect;
            String colExpr = dialect.quoteIdentifier(partitionSelection.partitioningColumn);
            // Partition names are always compared as quoted string literals. For example,
            // partitions a and b give an IN test of the quoted column against 'a' and 'b', written
            // in the dialect's syntax.
            return QueryUtils.inValues(dialect, colExpr, partitionSelection.partitions, null, Type.STRING);
        }

    }
}

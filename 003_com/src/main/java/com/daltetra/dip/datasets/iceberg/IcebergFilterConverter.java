/*
 * Turns dataset partitions into an Iceberg row filter. Each partition becomes an AND of
 * per-dimension clauses on the matching Iceberg column, and several partitions are OR'ed together.
 * An IcebergValueConverter turns dimension values into literals typed for the column: exact values
 * give an equality and time values give a half-open range.
 */
package com.daltetra.dip.datasets.iceberg;

import com.daltetra.dip.partitioning.DimensionValue;
import com.daltetra.dip.partitioning.ExactValueDimensionValue;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.partitioning.TimeDimensionValue;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.iceberg.Schema;
import com.daltetra.dss.shadelib.org.apache.iceberg.expressions.Expression;
import com.daltetra.dss.shadelib.org.apache.iceberg.expressions.Expressions;
import com.daltetra.dss.shadelib.org.apache.iceberg.types.Type;
import com.daltetra.dss.shadelib.org.apache.iceberg.types.Types;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class IcebergFilterConverter {

    private final IcebergValueConverter valueConverter;

    public IcebergFilterConverter() {
        valueConverter = new IcebergValueConverter();
    }

    /**
     * The list must contain at least one partition, because element 0 is read whenever the list
     * does not have exactly one element. Filters are combined left to right: with three partitions
     * the result is or(or(f0, f1), f2).
     */
    public Expression toIcebergFilter(List<Partition> partitions, Schema icebergSchema, boolean checkCaseInsensitive) {
        List<Expression> partitionFilters = partitions.stream().map(p -> toIcebergFilter(p, icebergSchema, checkCaseInsensitive)).collect(Collectors.toList());
        if (partitionFilters.size() == 1) {
            return partitionFilters.get(0);
        }

        Expression filter = Expressions.or(partitionFilters.get(0), partitionFilters.get(1));
        for (int i = 2; i < partitionFilters.size(); i++) {
            filter = Expressions.or(filter, partitionFilters.get(i));
        }
        return filter;
    }

    /**
     * Builds the filter for one partition. Each dimension name is looked up in the Iceberg schema,
     * case-insensitively when checkCaseInsensitive is set. The schema's own field name and type
     * are then used, so the expression names the exact column and carries a literal of the right
     * type.
     */
    public Expression toIcebergFilter(Partition partition, Schema icebergSchema, boolean checkCaseInsensitive) {
        PartitioningScheme scheme = partition.getScheme();
        // A partition without a scheme matches every row. Inside the OR of several partitions,
        // this makes the whole filter match everything.
        if (scheme == null) {
            return Expressions.alwaysTrue();
        }
        List<Expression> clauses = new ArrayList<>();
        for (Map.Entry<String, DimensionValue> e : partition.getDimensionValues().entrySet()) {
            String name = e.getKey();
            DimensionValue value = e.getValue();
            Types.NestedField field = IcebergUtils.getField(icebergSchema, name, checkCaseInsensitive);
            name = field.name();
            Type type = field.type();
            if (value instanceof ExactValueDimensionValue) {
                Object lit = valueConverter.toIcebergLiteralValue(value, type);
                logger.info("Add clause : " + name + " = " + lit + " ( " + (lit == null ? "" : lit.getClass().getCanonicalName()));
                // An exact value gives a single equality clause. For example, dimension "country"
                // with value "FR" on a string column gives country == "FR".
                clauses.add(Expressions.equal(name, lit));
            } else if (value instanceof TimeDimensionValue) {
                // Time dimension covers [start of period, start of next period)
                TimeDimensionValue timeDimensionValue = (TimeDimensionValue) value;
                // The upper bound is the start of the following period, converted to the column
                // type. A month value therefore gives column >= start of that month and column <
                // start of the next month.
                TimeDimensionValue nextTimeDimensionValue = timeDimensionValue.nextPeriod();
                Object startIcebergLiteralValue = valueConverter.toIcebergLiteralValue(timeDimensionValue, type);
                Object endIcebergLiteralValue = valueConverter.toIcebergLiteralValue(nextTimeDimensionValue, type);
                clauses.add(Expressions.greaterThanOrEqual(name, startIcebergLiteralValue));
                clauses.add(Expressions.lessThan(name, endIcebergLiteralValue));
            } else {
                throw new IllegalArgumentException("Unknown dimension value type: " + value.getClass().getCanonicalName());
            }
        }
        // A partition that has a scheme but no dimension values is rejected instead of producing
        // an empty AND.
        if (clauses.isEmpty()) {
            throw new IllegalStateException("No partitioning clauses found");
        }
        if (clauses.size() == 1) {
            return clauses.get(0);
        }
        // Clauses are AND-ed left to right in the iteration order of the dimension map.
        Expression ret = Expressions.and(clauses.get(0), clauses.get(1));
        for (int i = 2; i < clauses.size(); i++) {
            ret = Expressions.and(ret, clauses.get(i));
        }
        return ret;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.iceberg.filter");

}

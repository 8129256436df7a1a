/*
 * Derives a partition identifier from a date/time column in each row, for a dataset partitioned on
 * a single time dimension. The trimmed column value is parsed as an ISO date/time, converted to
 * the configured zone, and formatted as zero-padded year, month, day and hour fields down to the
 * scheme's period. Blank or unparseable values throw instead of falling back to another partition.
 */
package com.daltetra.dip.datasets.streamwrite;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.partitioning.PartitioningUtils;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.ErrorContext;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;

/** Writing target partition based on date-like columns values. If the value cannot be parsed as a 
 * valid ISO date/time, then it will throw */
public class RowColumnTargetPartitionComputer implements TargetPartitionComputer {
    private final PartitioningScheme partitioningScheme;
    /**
     * Name of the column whose value decides the partition; it is resolved through columnFactory
     * on every compute call.
     */
    private final String columnName;
    /**
     * Zone used for parsing and for splitting the instant into calendar fields.
     */
    private final ZoneId timezone;
    private final StreamColumnFactory columnFactory;

    public RowColumnTargetPartitionComputer(PartitioningScheme partitioningScheme, String columnName, ZoneId timezone, @NonNull StreamColumnFactory columnFactory) {
        this.partitioningScheme = partitioningScheme;
        this.columnName = columnName;
        this.timezone = timezone;
        this.columnFactory = columnFactory;
        assert partitioningScheme.isPartitioned();
        assert PartitioningUtils.isSingleTimeDimension(partitioningScheme);
    }

    @Override
    public String compute(Row row) {
        // trimToNull turns a null, empty or whitespace-only value into null, which is rejected
        // just below.
        final String rawValue = StringUtils.trimToNull(row.get(columnFactory.column(columnName)));
        if (rawValue == null) {
            throw ErrorContext.iaef("Cannot compute target partition from column '%s': value is missing or blank.", columnName);
        }
        final ZonedDateTime zonedDateTime = parse(rawValue); // parse into local time converted to computation timezone.

        // YEAR, MONTH, DAY and HOUR are handled here, like the current-timestamp computer.
        switch (partitioningScheme.getSingleTimeDimension().mappedPeriod) {
            case HOUR:
                // Fields are zero-padded with Locale.ROOT so digits do not depend on the default
                // locale; for example, year 5 and month 3 become "0005-03" for a MONTH scheme.
                return String.format(Locale.ROOT, "%04d-%02d-%02d-%02d", zonedDateTime.getYear(), zonedDateTime.getMonthValue(), zonedDateTime.getDayOfMonth(), zonedDateTime.getHour());
            case DAY:
                return String.format(Locale.ROOT, "%04d-%02d-%02d", zonedDateTime.getYear(), zonedDateTime.getMonthValue(), zonedDateTime.getDayOfMonth());
            case MONTH:
                return String.format(Locale.ROOT, "%04d-%02d", zonedDateTime.getYear(), zonedDateTime.getMonthValue());
            case YEAR:
                return String.format(Locale.ROOT, "%04d", zonedDateTime.getYear());
            default:
                throw ErrorContext.iaef("Unsupported target partitioning period %s for column %s.", partitioningScheme.getSingleTimeDimension().mappedPeriod, columnName);
        }
    }

    private ZonedDateTime parse(String rawValue) {
        // A null result means the value is not a recognised ISO date/time; the error names both
        // the value and the column.
        final Instant instant = DKUDateUtils.parseIsoDateTimeToInstantOrNull(rawValue, timezone);
        if (instant == null) {
            throw ErrorContext.iaef("Cannot compute target partition: invalid ISO timestamp/date-time value '%s' in %s.", rawValue, columnName);
        }
        // The same instant can fall on different days or hours depending on the zone: for example,
        // 23:30 in UTC is already 00:30 of the next day in a zone at UTC+1.
        return instant.atZone(timezone);
    }
}

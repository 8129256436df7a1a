/*
 * Maps the current clock time to a partition identifier for a dataset partitioned on one time
 * dimension, without looking at the row. The time comes from an injectable NowProvider, which
 * defaults to system milliseconds. The constructor pins four formatters, one per period, to either
 * UTC or the JVM default zone. compute then formats the current instant with the formatter that
 * matches the scheme's mapped period.
 */
package com.daltetra.dip.datasets.streamwrite;

import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.partitioning.PartitioningUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CurrentTimestampTargetPartitionComputer implements TargetPartitionComputer {

    private final PartitioningScheme partitioningScheme;
    private final ComputationTimezone computationTimezone;
    private final NowProvider nowProvider;

    /**
     * Supplies the epoch-millisecond instant that compute formats; passing a fixed provider makes
     * the result repeatable.
     */
    public interface NowProvider {
        long now();
    }

    public enum ComputationTimezone {
        UTC, LOCAL
    }

    public CurrentTimestampTargetPartitionComputer(PartitioningScheme partitioningScheme, ComputationTimezone tz) {
        this(partitioningScheme, tz, System::currentTimeMillis);
    }

    public CurrentTimestampTargetPartitionComputer(PartitioningScheme partitioningScheme, ComputationTimezone tz, NowProvider nowProvider) {
        this.partitioningScheme = partitioningScheme;
        this.computationTimezone = tz;
        this.nowProvider = nowProvider;
        // These asserts only run when assertions are enabled; they require a partitioned scheme
        // with a single time dimension, which compute relies on.
        assert partitioningScheme.isPartitioned();
        assert PartitioningUtils.isSingleTimeDimension(partitioningScheme);
        // The formatter fields declared below are initialised before this constructor body runs,
        // so their zone can be set here; the chosen zone then applies to every later compute call.
        switch (tz) {
            case UTC:
                yyyy_local.setTimeZone(TimeZone.getTimeZone("UTC"));
                yyyymm_local.setTimeZone(TimeZone.getTimeZone("UTC"));
                yyyymmdd_local.setTimeZone(TimeZone.getTimeZone("UTC"));
                yyyymmddhh_local.setTimeZone(TimeZone.getTimeZone("UTC"));
                break;
            case LOCAL:
                yyyy_local.setTimeZone(TimeZone.getDefault());
                yyyymm_local.setTimeZone(TimeZone.getDefault());
                yyyymmdd_local.setTimeZone(TimeZone.getDefault());
                yyyymmddhh_local.setTimeZone(TimeZone.getDefault());
                break;
        }
    }

    public ComputationTimezone getComputationTimezone() {
        return computationTimezone;
    }

    private SimpleDateFormat yyyy_local = new SimpleDateFormat("yyyy");
    private SimpleDateFormat yyyymm_local = new SimpleDateFormat("yyyy-MM");
    private SimpleDateFormat yyyymmdd_local = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat yyyymmddhh_local = new SimpleDateFormat("yyyy-MM-dd-HH");

    @Override
    public String compute(Row row) {
        // Example: with now = 0 and UTC, a DAY scheme yields "1970-01-01" and an HOUR scheme
        // yields "1970-01-01-00"; with LOCAL, the same instant can give a different day or hour.
        final long now = nowProvider.now();
        switch(partitioningScheme.getSingleTimeDimension().mappedPeriod) {
            case YEAR:
                return yyyy_local.format(new Date(now));
            case MONTH:
                return yyyymm_local.format(new Date(now));
            case DAY:
                return yyyymmdd_local.format(new Date(now));
            case HOUR:
                return yyyymmddhh_local.format(new Date(now));
            // Reached only for a mapped period other than the four handled above.
            default:
                throw new Error("unreachable");
        }
    }

}

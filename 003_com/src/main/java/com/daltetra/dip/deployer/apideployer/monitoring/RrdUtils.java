/*
 * Upgrades and creates the round-robin database (RRD4J) files that hold API activity metrics at a
 * one-second step. createActivityMetricsRrdFile builds a file with one gauge datasource per metric
 * and an AVERAGE and a TOTAL archive per aggregation. updateActivityRrdFile_NT backs the file up,
 * infers its metric version from which datasources it holds, and applies the V1 to V2 and V2 to V3
 * migrations in order. The V2 to V3 step writes a fresh ".new" file, copies the archives into it
 * directly through reflection or, if that throws, replays fetched averages as samples, then moves
 * it over the original. Every entry point serialises on a NamedLock keyed by the file's absolute
 * path.
 */
package com.daltetra.dip.deployer.apideployer.monitoring;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.deployer.apideployer.monitoring.ActivityMetric.Type;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.NamedLock;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.rrd4j.ConsolFun;
import org.rrd4j.DsType;
import org.rrd4j.core.Archive;
import org.rrd4j.core.DsDef;
import org.rrd4j.core.FetchData;
import org.rrd4j.core.Header;
import org.rrd4j.core.Robin;
import org.rrd4j.core.RrdDb;
import org.rrd4j.core.RrdDef;
import org.rrd4j.core.RrdToolkit;
import org.rrd4j.core.Sample;

public class RrdUtils {
    /**
     * Base RRD step; archive row widths are expressed as interval / STEP, so with 1 a row of an
     * aggregation spans exactly its interval in seconds.
     */
    public static final int STEP = 1; // seconds

    /**
     * RRD xfiles factor shared by every archive: a consolidated row stays known unless more than
     * 99.9% of its primary points are unknown.
     */
    public static final double XFF = 0.999;

    /**
     * Version of the metrics stored in the RRD files. Changing this version should be accompanied by a migration.
     */
    public static final int RRD_METRIC_VERSION = 3;

    /**
     * With forCopy the file holds every metric Type and starts at epoch 0, so a migration can
     * write historical timestamps into it; otherwise it holds only Type.rrdMetrics and starts one
     * day back.
     */
    public static void createActivityMetricsRrdFile(File rrdFile, boolean forCopy) throws DKUSecurityException, IOException {
        // The path check runs before any directory or file is created.
        PathUtils.ensurePathStaysWithinRoot(rrdFile.getAbsolutePath());

        DKUFileUtils.mkdirsParent(rrdFile);
        RrdDef rrdDef = new RrdDef(rrdFile.getAbsolutePath());
        // The heartbeat defaults to 10800 seconds; in RRD a datasource whose updates are further
        // apart than this reads as unknown for the gap.
        int heartbeatInSeconds = DKUApp.getParams().getIntParam("dku.deployer.rrdHeartbeatInSeconds", 3 * 60 * 60); // default: 3 hours

        rrdDef.setStep(STEP);

        Type[] metricsToCreate;
        if (forCopy) {
            rrdDef.setStartTime(0);
            metricsToCreate = Type.values();
        } else {
            // RRD rejects samples not later than the start time, so a normal file accepts samples
            // up to one day old.
            rrdDef.setStartTime(Instant.now().minus(Duration.ofDays(1)).getEpochSecond());
            metricsToCreate = Type.rrdMetrics.toArray(new Type[0]);
        }


        for (Type metricType : metricsToCreate) {
            // Gauges are stored as given, bounded below by 0 with no practical upper bound.
            rrdDef.addDatasource(metricType.getRrdFieldName(), DsType.GAUGE, heartbeatInSeconds, 0, Double.MAX_VALUE);
        }

        for (MetricsAggregation aggregation : MetricsAggregation.activityMetricsAggregations) {
            // Each aggregation gets interval / STEP steps per row and duration / interval rows;
            // for example an interval of 60 s over 604800 s gives 60 steps per row and 10080 rows,
            // in both the AVERAGE and TOTAL archives.
            rrdDef.addArchive(ConsolFun.AVERAGE, XFF, (int) aggregation.getIntervalInSeconds() / STEP, (int) (aggregation.getDurationInSeconds() / aggregation.getIntervalInSeconds()));
            rrdDef.addArchive(ConsolFun.TOTAL, XFF, (int) aggregation.getIntervalInSeconds() / STEP, (int) (aggregation.getDurationInSeconds() / aggregation.getIntervalInSeconds()));
        }

        // Creation failures are logged and not thrown, so callers cannot tell whether the file
        // exists. A file created meanwhile by another caller is kept with its samples.
        try (AutoCloseableLock lock = NamedLock.acquire(rrdFile.getAbsolutePath())) {
            // The existence check is done under the path lock, so two concurrent creators cannot
            // both build the file.
            if (rrdFile.exists()) {
                logger.debugV("%s already exists, skipping.", rrdFile.getAbsolutePath());
                return;
            }
            // RrdDb.of(rrdDef) writes the new file; try-with-resources closes it at once, since
            // only its creation is needed here.
            try (RrdDb rrdDb = RrdDb.of(rrdDef)) {
                if (!forCopy) {
                    logger.infoV("Activity file created: " + rrdFile.getAbsolutePath());
                }
            } catch (Exception e) {
                logger.error("Can't create activity file: " + rrdFile.getAbsolutePath(), e);
            }
        }
    }

    /**
     * Shared by every method of the class, including the migrations' progress and failure
     * messages.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.unifiedmonitoring.rrd");

    
    /**
     * Opens the file under its path lock only long enough to read its datasource names; must be
     * called outside any attached transaction.
     */
    public static int getRrdActivityMetricsVersion_NT(File rrdFile) throws IOException {
        TransactionContext.assertNoAttachedTransaction();
        try (AutoCloseableLock lock = NamedLock.acquire(rrdFile.getAbsolutePath())) {
            try (RrdDb rrdDb = RrdDb.of(rrdFile.getAbsolutePath())) {
                return getRrdActivityMetricsVersion(rrdDb);
            }
        }
    }

    /**
     * The version is inferred from datasources only: both total processing-time metrics give 3,
     * the p95 per-request metric alone gives 2, anything else gives 1, so a file with just one of
     * the totals counts as 2.
     */
    private static int getRrdActivityMetricsVersion(RrdDb rrdDb) throws IOException {
        if (rrdDb.containsDs(Type.TOTAL_PROCESSING_TIME_IN_MS.getRrdFieldName())
            && rrdDb.containsDs(Type.TOTAL_P95_PROCESSING_TIME_IN_MS.getRrdFieldName())) {
            return 3;
        }
        if (rrdDb.containsDs(Type.P95_PROCESSING_TIME_IN_MS_PER_REQUEST.getRrdFieldName())) {
            return 2;
        }
        return 1;
    }

    /**
     * The path lock is held for the backup, every migration and the backup removal, so no other
     * locked caller sees a half-migrated file.
     */
    public static void updateActivityRrdFile_NT(File rrdFile) throws DKUSecurityException, IOException {
        TransactionContext.assertNoAttachedTransaction();
        // Decides the catch behaviour: a failure before the copy leaves the file untouched, a
        // later one replaces it with an empty file.
        boolean backupCreated = false;
        try (AutoCloseableLock lock = NamedLock.acquire(rrdFile.getAbsolutePath())) {
            File backupRrdFile = new File(String.format("%s.bak", rrdFile.getAbsolutePath()));
            logger.infoV("Updating RRD file '%s' to take into account new fields. Creating backup at '%s'", rrdFile.getAbsolutePath(), backupRrdFile.getAbsolutePath());
            // A backup left by an earlier interrupted update is discarded so the copy is taken
            // from the current file.
            if (backupRrdFile.exists()) {
                logger.warnV("Backup RRD file '%s' already exists, deleting it to start the update anew from '%s'", backupRrdFile.getAbsolutePath(), rrdFile.getAbsolutePath());
                FileUtils.forceDelete(backupRrdFile);
            }
            FileUtils.copyFile(rrdFile, backupRrdFile);
            backupCreated = true;

            int rrdFileVersion = 0;
            Set<String> existingMetrics;
            // The database is closed again before migrating, because each migration reopens or
            // rewrites the file by path.
            try (RrdDb rrdDb = RrdDb.of(rrdFile.getAbsolutePath())) {
                existingMetrics = Arrays.stream(rrdDb.getDsNames()).collect(Collectors.toSet());
                rrdFileVersion = getRrdActivityMetricsVersion(rrdDb);
            }
            logger.infoV("Updating RRD file '%s' from v%s to v%s", rrdFile.getAbsolutePath(), rrdFileVersion, RRD_METRIC_VERSION);

            // Migration handling: apply each of the migrations in order
            // * V1 -> V2: add the p95 metric
            if (rrdFileVersion < 2) {
                migrateV1ToV2(rrdFile, existingMetrics);
            }

            // * V2 -> V3: add total processing time metrics and move to a 1 second step
            if (rrdFileVersion < 3) {
                migrateV2ToV3(rrdFile);
            }

            // Migration done, we can remove the backup file
            FileUtils.forceDelete(backupRrdFile);
        } catch (Exception e) {
            if (!backupCreated) {
                logger.errorV(e, "Could not create a backup of the RRD file '%s'. Leaving it unchanged", rrdFile.getAbsolutePath());
                return;
            }
            // Both try-with-resources have closed by the time the catch runs, so the path lock is
            // already released when the file is recreated.
            logger.errorV(e, "Could not update the RRD file '%s'. Backup file was kept. Creating a new empty RRD file at '%s'", rrdFile.getAbsolutePath(), rrdFile.getAbsolutePath());
            FileUtils.deleteQuietly(rrdFile);
            // The recreated file holds no history; the data survives only in the kept ".bak" file.
            createActivityMetricsRrdFile(rrdFile, false);
        }
    }

    /**
     * Adds the datasource only when the name is absent from the set read before migration, so
     * rerunning it is harmless; RrdToolkit rewrites the file in place without its own backup.
     */
    private static void migrateV1ToV2(File rrdFile, Set<String> existingMetrics) throws IOException {
        if (!existingMetrics.contains(Type.P95_PROCESSING_TIME_IN_MS_PER_REQUEST.getRrdFieldName())) {
            logger.infoV("Updating RRD file '%s'. Will add metrics: %s", rrdFile.getAbsolutePath(), Type.P95_PROCESSING_TIME_IN_MS_PER_REQUEST);
            int heartbeatInSeconds = DKUApp.getParams().getIntParam("dku.deployer.rrdHeartbeatInSeconds", 3 * 60 * 60); // default: 3 hours
            DsDef p95Ds = new DsDef(Type.P95_PROCESSING_TIME_IN_MS_PER_REQUEST.getRrdFieldName(),  DsType.GAUGE, heartbeatInSeconds, 0.0, Double.MAX_VALUE);
            RrdToolkit.addDatasource(rrdFile.getAbsolutePath(), p95Ds, false);
        }
    }

    /**
     * Builds a complete replacement file beside the original and swaps it in at the end, so the
     * original is only touched once the copy is fully written.
     */
    private static void migrateV2ToV3(File rrdFile) throws IOException, DKUSecurityException {
        // Old archives are located by rows of interval / 60 steps, new ones by interval / 1.
        final int oldStep = 60;
        final int newStep = RrdUtils.STEP; // 1

        // First create a "new" version of the metrics RRD file
        File newRrdFile = new File(String.format("%s.new", rrdFile.getAbsolutePath()));
        // A ".new" file left by an earlier failed attempt is removed so
        // createActivityMetricsRrdFile does not skip creation.
        if (newRrdFile.exists()) {
            FileUtils.forceDelete(newRrdFile);
        }
        // forCopy gives start time 0 and every metric Type, so historical rows and the new total
        // metrics both fit.
        RrdUtils.createActivityMetricsRrdFile(newRrdFile, true);

        // Then copy archives and compute the new metrics
        try (RrdDb rrdDb = RrdDb.of(rrdFile.getAbsolutePath()); RrdDb newRrdDb = RrdDb.of(newRrdFile.getAbsolutePath())) {
            // Use reflection to access value inside RrdDb and change them quickly
            Field robinsFromArc = Archive.class.getDeclaredField("robins");
            robinsFromArc.setAccessible(true);
            Method setHeaderLastUpdateTime = Header.class.getDeclaredMethod("setLastUpdateTime", long.class);
            setHeaderLastUpdateTime.setAccessible(true);

            // Datasource indices come from the new file and are also used on the old archives,
            // which requires both files to list these datasources in the same order.
            int ratesIndex = newRrdDb.getDsIndex(Type.ALL_REQUESTS_IN_COUNT_PER_S.getRrdFieldName());
            int errorIndex = newRrdDb.getDsIndex(Type.ERROR_REQUESTS_IN_COUNT_PER_S.getRrdFieldName());
            int avgLatencyIndex = newRrdDb.getDsIndex(Type.AVG_PROCESSING_TIME_IN_MS_PER_REQUEST.getRrdFieldName());
            int avgP95Index = newRrdDb.getDsIndex(Type.P95_PROCESSING_TIME_IN_MS_PER_REQUEST.getRrdFieldName());

            int totalLatencyIndex = newRrdDb.getDsIndex(Type.TOTAL_PROCESSING_TIME_IN_MS.getRrdFieldName());
            int totalP95Index = newRrdDb.getDsIndex(Type.TOTAL_P95_PROCESSING_TIME_IN_MS.getRrdFieldName());



            // Set the lastUpdateTime to the old lastUpdateTime
            long oldLastUpdateTime = rrdDb.getLastUpdateTime();
            // Carrying over the old last update time keeps the copied rows aligned with the same
            // timestamps as in the original.
            setHeaderLastUpdateTime.invoke(newRrdDb.getHeader(), oldLastUpdateTime);


            for (MetricsAggregation aggregation : MetricsAggregation.activityMetricsAggregations) {
                // Both files have duration / interval rows per aggregation, whatever the step, so
                // the copied value arrays fit the new robins exactly.
                int oldAvgArcIndex = rrdDb.getArcIndex(ConsolFun.AVERAGE, (int) aggregation.getIntervalInSeconds() / oldStep);
                Archive oldAvgArc = rrdDb.getArchive(oldAvgArcIndex);

                // Copy the not-changed metrics,
                Robin[] oldAvgRobins = (Robin[]) robinsFromArc.get(oldAvgArc); // This array is indexed with the datasource index
                Robin oldRatesRobin = oldAvgRobins[ratesIndex];
                Robin oldErrorsRobin = oldAvgRobins[errorIndex];
                Robin oldAvgLatencyRobin = oldAvgRobins[avgLatencyIndex];
                Robin oldAvgP95Robin = oldAvgRobins[avgP95Index];

                double[] oldRates = oldRatesRobin.getValues();
                double[] oldErrors = oldErrorsRobin.getValues();
                double[] oldAvgLatencies = oldAvgLatencyRobin.getValues();
                double[] oldAvgP95s = oldAvgP95Robin.getValues();

                // Update the metrics that did not change
                int newAvgArcIndex = newRrdDb.getArcIndex(ConsolFun.AVERAGE, (int) aggregation.getIntervalInSeconds() / newStep);
                Archive newAvgArc = newRrdDb.getArchive(newAvgArcIndex);
                Robin[] newAvgRobins = (Robin[]) robinsFromArc.get(newAvgArc);
                Robin newRatesRobin = newAvgRobins[ratesIndex];
                Robin newErrorsRobin = newAvgRobins[errorIndex];
                Robin newAvgLatencyRobin = newAvgRobins[avgLatencyIndex];
                Robin newAvgP95Robin = newAvgRobins[avgP95Index];

                // Robin.update(double[]) overwrites the robin's rows with the given values,
                // copying history without replaying samples.
                newRatesRobin.update(oldRates);
                newErrorsRobin.update(oldErrors);
                newAvgLatencyRobin.update(oldAvgLatencies);
                newAvgP95Robin.update(oldAvgP95s);

                int totalArcIndex = newRrdDb.getArcIndex(ConsolFun.TOTAL, (int) aggregation.getIntervalInSeconds() / newStep);
                Archive totalArc = newRrdDb.getArchive(totalArcIndex);
                Robin[] robins = (Robin[]) robinsFromArc.get(totalArc);
                Robin totalLatencyRobin = robins[totalLatencyIndex];
                Robin totalP95Robin = robins[totalP95Index];
                // Each TOTAL row is average times request volume over one row; for example a rate
                // of 2 req/s in a 60 s row is 120 requests, and an average of 50 ms gives 6000 ms.
                double[] totalLatencies = new double[oldRates.length];
                double[] totalP95 = new double[oldRates.length];
                for(int i = 0; i < oldRates.length; i++) {
                    // Unknown (NaN) rows count as zero, so their totals become 0 instead of NaN.
                    double rateOrZero = Double.isNaN(oldRates[i]) ? 0 : oldRates[i];
                    double volumeOverAStepOrZero = rateOrZero * aggregation.getIntervalInSeconds();
                    double oldAverageOrZero = Double.isNaN(oldAvgLatencies[i]) ? 0 : oldAvgLatencies[i];
                    double oldP95OrZero = Double.isNaN(oldAvgP95s[i]) ? 0 : oldAvgP95s[i];

                    totalLatencies[i] = oldAverageOrZero * volumeOverAStepOrZero;
                    totalP95[i] = oldP95OrZero * volumeOverAStepOrZero;
                }
                totalLatencyRobin.update(totalLatencies);
                totalP95Robin.update(totalP95);
            }
        } catch (Exception e1) {
            // This relies on implementation details of RRD4j. If it does not work, do it the long way
            logger.warnV(e1, "Could not migrate %s using reflection. Trying with a slower method. This will be slow, expect ~10s per file.", rrdFile.getAbsolutePath());
            if (newRrdFile.exists()) {
                FileUtils.forceDelete(newRrdFile);
            }
            RrdUtils.createActivityMetricsRrdFile(newRrdFile, true);

            // Extract the data of each aggregation using fetch requests
            long now = System.currentTimeMillis() / 1000;
            try (RrdDb rrdDb = RrdDb.of(rrdFile.getAbsolutePath()); RrdDb newRrdDb = RrdDb.of(newRrdFile.getAbsolutePath())) {
                // Order the aggregations by decreasing duration
                List<MetricsAggregation> aggregationsDecreasing = Arrays.stream(MetricsAggregation.values()).sorted((a1, a2) -> (int) (a2.getDurationInSeconds() - a1.getDurationInSeconds())).collect(Collectors.toList());
                for(int aggregationIndex = 0; aggregationIndex <= aggregationsDecreasing.size() - 1; aggregationIndex++) {
                    MetricsAggregation aggregation = aggregationsDecreasing.get(aggregationIndex);

                    // Each aggregation is fetched only up to where the next shorter one starts, since RRD rejects samples
                    // older than its last update; samples at the boundary are reported as "Bad sample time" and ignored below.
                    long lastTimestampToFetch = (aggregation == MetricsAggregation.ONE_MINUTE_FOR_A_WEEK) ? now : now - aggregationsDecreasing.get(aggregationIndex + 1).getDurationInSeconds();
                    // Get the averages (including of rates and total number)
                    FetchData  averages = rrdDb.createFetchRequest(ConsolFun.AVERAGE, now - aggregation.getDurationInSeconds(), lastTimestampToFetch, aggregation.getIntervalInSeconds()).fetchData();
                    long[] timestamps = averages.getTimestamps();
                    double[] rates = averages.getValues(Type.ALL_REQUESTS_IN_COUNT_PER_S.getRrdFieldName());
                    double[] errors = averages.getValues(Type.ERROR_REQUESTS_IN_COUNT_PER_S.getRrdFieldName());
                    double[] oldLatencies = averages.getValues(Type.AVG_PROCESSING_TIME_IN_MS_PER_REQUEST.getRrdFieldName());
                    double[] oldP95s = averages.getValues(Type.P95_PROCESSING_TIME_IN_MS_PER_REQUEST.getRrdFieldName());

                    // Write all fetched data to the new RRD file
                    for(int i = 0; i < timestamps.length - 1; i++) {
                        Sample sample = newRrdDb.createSample(timestamps[i]);
                        double rateOrZero = Double.isNaN(rates[i]) ? 0 : rates[i];
                        // The volume uses the new 1 s step, so the total equals average times
                        // rate; a rate of 2 req/s with a 50 ms average gives 100 ms.
                        double volumeOverAStepOrZero = rateOrZero * newStep;
                        // Reconstruct the old average
                        double oldAverageOrZero = Double.isNaN(oldLatencies[i]) ? 0 : oldLatencies[i];
                        double oldP95OrZero = Double.isNaN(oldP95s[i]) ? 0 : oldP95s[i];

                        sample.setValue(Type.ALL_REQUESTS_IN_COUNT_PER_S.getRrdFieldName(), rateOrZero);
                        sample.setValue(Type.ERROR_REQUESTS_IN_COUNT_PER_S.getRrdFieldName(), errors[i]);
                        sample.setValue(Type.TOTAL_PROCESSING_TIME_IN_MS.getRrdFieldName(), oldAverageOrZero * volumeOverAStepOrZero);
                        sample.setValue(Type.TOTAL_P95_PROCESSING_TIME_IN_MS.getRrdFieldName(), oldP95OrZero * volumeOverAStepOrZero);
                        sample.setValue(Type.AVG_PROCESSING_TIME_IN_MS_PER_REQUEST.getRrdFieldName(), oldAverageOrZero);
                        sample.setValue(Type.P95_PROCESSING_TIME_IN_MS_PER_REQUEST.getRrdFieldName(), oldP95OrZero);

                        try {
                            // Each sample goes through normal RRD consolidation, which fills the
                            // AVERAGE and TOTAL archives of the new file.
                            sample.update();
                        }
                        catch (Exception e) {
                            // This exception is expected, only intercept other exceptions
                            if (!(e.getClass() == IllegalArgumentException.class && e.getMessage().startsWith("Bad sample time"))) {
                                logger.warnV(e, "Couldn't write activity metrics to file %s for time %d", rrdFile.getAbsolutePath(), timestamps[i]);
                            }
                        }
                    }
                }
            }
        }

        // The original is deleted before the move; the caller's path lock spans the moment when
        // neither file is at the original path.
        FileUtils.forceDelete(rrdFile);
        FileUtils.moveFile(newRrdFile, rrdFile);
    }
}

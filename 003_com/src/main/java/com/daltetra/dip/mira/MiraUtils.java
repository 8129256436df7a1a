/*
 * Collects small helpers for sanitized dataset names, token totals, and the SQLite batch-insert
 * size setting, along with two ways of counting rows from the update-count array a JDBC batch
 * returns.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.DKUMathsUtils;

import java.sql.Statement;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public final class MiraUtils {

    public static final String SQLITE_INSERT_BATCH_SIZE_PROPERTY = "dku.mira.sqlite.insertBatchSize";

    /**
     * Derive a sanitized dataset base name from infra name and suffix.
     */
    public static @NonNull String buildDatasetBaseName(@NonNull String infraName,
                                                       @Nullable String suffix,
                                                       @NonNull String fallbackName) {
        // A null suffix becomes the text "null" through concatenation; when nothing survives
        // cleaning, the fallback is used: "-", "_" and "!" join to "-_!", become "___", collapse
        // to "_", and strip to nothing.
        String raw = infraName + "_" + suffix;
        String sanitized = raw.toLowerCase(Locale.ROOT)
                              .replace('-', '_')
                              .replaceAll("[^a-z0-9_]+", "_")
                              .replaceAll("_+", "_");
        // Leading and trailing underscores left by the replacements are removed.
        sanitized = org.apache.commons.lang.StringUtils.strip(sanitized, "_");
        return org.apache.commons.lang.StringUtils.defaultIfBlank(sanitized, fallbackName);
    }

    /**
     * Compute a token total, preferring an explicit total and falling back to summed
     * prompt and completion tokens.
     */
    public static @Nullable Long computeTokenTotal(@Nullable Long promptTokens,
                                                   @Nullable Long completionTokens,
                                                   @Nullable Long explicitTotal) {
        if (explicitTotal != null) {
            return explicitTotal;
        }
        // An explicit total wins even if it disagrees with the sum of the parts.
        return DKUMathsUtils.sumNullableLongs(promptTokens, completionTokens);
    }

    public static int getSQLiteInsertBatchSize(int defaultBatchSize) {
        // The floor of 1 keeps a zero or negative setting from producing empty batches.
        return Math.max(1, DKUApp.getParams().getIntParam(SQLITE_INSERT_BATCH_SIZE_PROPERTY, defaultBatchSize));
    }

    /**
     * Counts every entry except EXECUTE_FAILED, so 0 and SUCCESS_NO_INFO both count: {1, 0, -2,
     * -3} gives 3.
     */
    public static long countSuccessfulSQLiteBatchRows(int[] updateCounts) {
        long rowsInserted = 0;
        for (int updateCount : updateCounts) {
            if (updateCount != Statement.EXECUTE_FAILED) {
                rowsInserted++;
            }
        }
        return rowsInserted;
    }

    /**
     * Stricter than the count above, since zero counts are excluded: {1, 0, -2, -3} gives 2.
     */
    public static long countAffectedSQLiteBatchRows(int[] updateCounts) {
        long rowsAffected = 0;
        for (int updateCount : updateCounts) {
            if (updateCount > 0 || updateCount == Statement.SUCCESS_NO_INFO) {
                rowsAffected++;
            }
        }
        return rowsAffected;
    }
}

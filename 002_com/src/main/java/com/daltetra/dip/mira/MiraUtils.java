/*
 * Static, stateless helpers for Agent Management naming and bookkeeping: timestamped ids,
 * sanitized and length-bounded dataset names, SQL table names that fit a connection's identifier
 * limit, token totals and SQLite batch accounting. buildAgentDatasetName produces an
 * infra_agent_suffix name sized for the sample cache path. buildSQLTableName_T then checks whether
 * that name, once case-folded and wrapped in the connection's prefix and suffix, fits the database
 * limit, and shortens it only when it does not.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.shaker.CachingUseCase;
import com.daltetra.dip.sql.OracleSQLDialect;
import com.daltetra.dip.sql.PostgresLikeSQLDialect;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUMathsUtils;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.dip.variables.VariablesUtils;
import com.google.common.base.Preconditions;

import java.nio.charset.StandardCharsets;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public final class MiraUtils {

    public static final String SQLITE_INSERT_BATCH_SIZE_PROPERTY = "dku.mira.sqlite.insertBatchSize";

    public static final int MAX_DATA_STORAGE_PROJECT_KEY_LENGTH = 60;
    public static final int MAX_DATASET_NAME_LENGTH = 120;
    /**
     * Characters that buildAgentDatasetName reserves out of the agent part of a dataset name.
     */
    public static final int NAME_UNICITY_SUFFIX_MAX_LENGTH = 11;
    public static final String MAX_SQL_TABLE_NAME_LENGTH_PROPERTY =
            "dku.agentmanagement.autoCreatedDatasets.maxSqlTableNameLength";

    /**
     * Unique enough, the unicity is meant to be reasonable (hence the date) and not strict
     */
    public static String newId() {
        // UTC time to the second, a dash, then a short random key, so ids made in the same second
        // differ only by the random part.
        return DKUDateUtils.formatUTC(System.currentTimeMillis(), "yyyyMMdd-HHmmss") + "-"
                + SecretKeyGenerator.generateSmall();
    }

    public static @NonNull String buildAgentDatasetName(
            @NonNull String pk, @NonNull String infraName, @Nullable String agentName, @NonNull String suffix,
            @NonNull List<AbstractMiraInfra> infrastructures) {
        // Every infra sharing this project key, plus the target infra, is mapped to its sanitized
        // form so that collisions between sanitized names can be detected.
        Map<String, String> infraContributions = new HashMap<>();
        infraContributions.put(infraName, ""); // need to handle it even if it did not exist yet
        for (AbstractMiraInfra infra : infrastructures) {
            if (pk.equals(infra.defaultProjectKey)) {
                // consider existing infras using this project for the generated dataset name
                infraContributions.put(infra.name, "");
            }
        }
        Map<String, Integer> stripedInfraNameCounter = new HashMap<>();
        for (var entry : infraContributions.entrySet()) {
            // Lowercases the name, turns runs of other characters into one underscore, strips edge
            // underscores and falls back to "infra"; for example, "Prod-EU (v2)" becomes
            // "prod_eu_v2". Names over 20 characters are shortened while keeping unicity.
            String infraName2 = entry.getKey()
                    .toLowerCase(Locale.ROOT)
                    .replaceAll("[^a-z0-9_]+", "_")
                    .replaceAll("_+", "_");
            infraName2 = StringUtils.defaultIfBlank(StringUtils.strip(infraName2, "_"), "infra");
            if (infraName2.length() > 20) {
                infraName2 = StringTransmogrifier.shortenKeepUnicity(infraName2, 20);
            }
            entry.setValue(infraName2);
            stripedInfraNameCounter.put(infraName2, stripedInfraNameCounter.getOrDefault(infraName2, 0) + 1);
        }
        String infra = infraContributions.get(infraName);
        // Collision handling runs only when the target infra's sanitized name is shared, as with
        // "Prod EU" and "prod-eu", which both give "prod_eu".
        if (stripedInfraNameCounter.get(infra) > 1) {
            // Some striped strings collide, we need to perform collision reduction later
            StringTransmogrifier stringTransmogrifier = new StringTransmogrifier("_", 0, 20);
            for (var infraStripped : infraContributions.values()) {
                if (stripedInfraNameCounter.get(infraStripped) == 1) {
                    // Given it's the only occurrence, we can already protect those possible cache dir names (this avoids
                    // collapsing on something that would not even need it)
                    stringTransmogrifier.addAlreadyTransmogrified(infraStripped);
                }
            }
            // Iterating a TreeMap copy visits colliding infras in sorted name order, so the same
            // set of infras always produces the same transmogrified names; only the target infra's
            // result is kept.
            for (var entry : new TreeMap<>(infraContributions).entrySet()) {
                if (stripedInfraNameCounter.get(entry.getValue()) > 1) {
                    String newInfra = stringTransmogrifier.transmogrify(entry.getValue());
                    if (infraName.equals(entry.getKey())) {
                        // this infra will be used, we take it
                        infra = newInfra;
                    }
                    /*
                     * For other infras, whatever
                     * - If the transformation is not applied elsewhere and another agent is created, no harm is done.
                     * - If it happens to be applied elsewhere (typically it's the exact same suffix used in another
                     * agentRef), it
                     * actually resolves the conflict even better
                     */
                }
                // If not subject to collision, we don't bother.
                // - Other infras do exist so collision or not won't be a problem
                // - If we replace it while something else keeps the original one, we introduce collision
            }
        }
        // The agent name gets the same sanitizing, with null or blank falling back to "agent".
        String agent = StringUtils.defaultString(agentName)
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_]+", "_")
                .replaceAll("_+", "_");
        agent = StringUtils.defaultIfBlank(StringUtils.strip(agent, "_"), "agent");

        // We respect the sample cache path limit
        int localMaxDatasetNameLength = Math.min(MAX_DATASET_NAME_LENGTH,
                254 - pk.length() - 1 - CachingUseCase.FOR_FILTERING.getSuffix().length());
        // The agent part gets the dataset limit (at most 120, less when the project key eats into
        // the 254-character cache path) minus the infra part, the suffix, two underscores and the
        // reserved unicity length. Example: with a 120 limit, infra "prod_eu" (7) and suffix
        // "logs" (4), 120 - 7 - 4 - 2 - 11 = 96.
        int maxAgentNameLength =
                localMaxDatasetNameLength - infra.length() - suffix.length() - 2 - NAME_UNICITY_SUFFIX_MAX_LENGTH;
        Preconditions.checkArgument(maxAgentNameLength > 0,
                "Project key is too long to create an Agent Management dataset within the sample cache path limit");
        // Shortening needs at least 9 characters. With a budget of 1 to 8, an over-long agent name
        // is rejected, while a name that already fits is kept.
        if (agent.length() > maxAgentNameLength) {
            Preconditions.checkArgument(maxAgentNameLength >= 9,
                    "Project key leaves insufficient space to shorten the Agent Management dataset name");
            agent = StringTransmogrifier.shortenKeepUnicity(agent, maxAgentNameLength);
        }

        return infra + "_" + agent + "_" + suffix;
    }

    /**
     * Returns null when the dataset name can serve as the table name unchanged, or when the
     * dialect reports no positive limit. Otherwise it returns the unexpanded prefix, the shortened
     * name and the unexpanded suffix.
     */
    public static @Nullable String buildSQLTableName_T(
            @NonNull String pk,
            @NonNull String agentDatasetName,
            @NonNull AbstractSQLConnection connection) {
        SQLDialect dialect = connection.getDialect();
        int maxSqlTableNameLength = dialect.getIdentifiersMaxLength();
        Params dkuProperties = connection.getDkuPropertiesAsParams();
        // A connection property may override the dialect limit; a non-integer or a value below 9
        // is rejected with IllegalArgumentException.
        if (dkuProperties.hasParam(MAX_SQL_TABLE_NAME_LENGTH_PROPERTY)) {
            boolean hasValidMaxTableNameLength = false;
            try {
                maxSqlTableNameLength = dkuProperties.getIntParam(MAX_SQL_TABLE_NAME_LENGTH_PROPERTY);
                hasValidMaxTableNameLength = maxSqlTableNameLength >= 9;
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(MAX_SQL_TABLE_NAME_LENGTH_PROPERTY + " must be an integer of at least 9", e);
            }
            Preconditions.checkArgument(hasValidMaxTableNameLength,
                    "%s must be an integer of at least 9", MAX_SQL_TABLE_NAME_LENGTH_PROPERTY);
        }
        if (maxSqlTableNameLength <= 0) {
            return null;
        }

        String unquotedTableName = agentDatasetName;
        // Folds to the case the database applies to unquoted identifiers, so lengths are measured
        // on the name as the database stores it.
        switch (dialect.getDefaultUnquotedCaseForTables()) {
        case LOWER -> unquotedTableName = unquotedTableName.toLowerCase(Locale.ROOT);
        case UPPER -> unquotedTableName = unquotedTableName.toUpperCase(Locale.ROOT);
        default -> {
        }
        }
        // Preserve only exact SQL names that are already valid once prefix and suffix are applied. Shortening
        // them would create valid-looking but different table names.
        AbstractSQLConnection.SQLManagedDatasetNamingRule namingRule = connection.getParams().namingRule;
        String prefix = StringUtils.defaultIfBlank(namingRule.tableNameDatasetNamePrefix, "");
        String suffix = StringUtils.defaultIfBlank(namingRule.tableNameDatasetNameSuffix, "");
        // PostgreSQL-like and Oracle dialects limit identifiers in bytes, so there lengths count
        // UTF-8 bytes ("é" counts 2); other dialects count chars.
        boolean isBytesLimit = dialect instanceof PostgresLikeSQLDialect || dialect instanceof OracleSQLDialect;
        // Prefix and suffix are measured after variable expansion against the project key.
        // Example: limit 63, a prefix expanding to "PROJ_" (5) and no suffix leave 58 for the
        // name.
        int maxAgentDatasetNameLength = maxSqlTableNameLength
                - sqlIdentifierLength(VariablesUtils.expand(pk, prefix), isBytesLimit)
                - sqlIdentifierLength(VariablesUtils.expand(pk, suffix), isBytesLimit);
        if (sqlIdentifierLength(unquotedTableName, isBytesLimit) <= maxAgentDatasetNameLength) {
            return null;
        }

        Preconditions.checkArgument(maxAgentDatasetNameLength >= 9,
                "SQL table prefix and suffix leave insufficient space for an Agent Management table name: "
                        + "at least 9 %s are required within the SQL identifier limit of %s. "
                        + "Shorten the connection naming rule or its variable values.",
                isBytesLimit ? "bytes" : "characters", maxSqlTableNameLength);
        // shortenKeepUnicity works in chars; for byte limits the result is cut further below.
        String shortenedTableName_T = StringTransmogrifier.shortenKeepUnicity(
                unquotedTableName, Math.min(maxAgentDatasetNameLength, unquotedTableName.length()));
        if (isBytesLimit) {
            // Cut the readable part back to whole code points until it fits the byte limit with the 8-char hash
            int truncationIndex_T = shortenedTableName_T.length() - 8;
            String hashSuffix = shortenedTableName_T.substring(truncationIndex_T);
            while (truncationIndex_T > 0 && (Character.isHighSurrogate(unquotedTableName.charAt(truncationIndex_T - 1))
                    || sqlIdentifierLength(unquotedTableName.substring(0, truncationIndex_T), true) + hashSuffix.length()
                            > maxAgentDatasetNameLength)) {
                truncationIndex_T = unquotedTableName.offsetByCodePoints(truncationIndex_T, -1);
            }
            shortenedTableName_T = unquotedTableName.substring(0, truncationIndex_T) + hashSuffix;
        }
        return prefix + shortenedTableName_T + suffix;
    }

    private static int sqlIdentifierLength(String identifier, boolean isBytesLimit) {
        return isBytesLimit ? identifier.getBytes(StandardCharsets.UTF_8).length : identifier.length();
    }

    public static @Nullable Long computeTokenTotal(
            @Nullable Long inputTK,
            @Nullable Long outputTK,
            @Nullable Long totalTK) {
        // An explicit total wins even when input and output are given; otherwise the two are
        // summed by DKUMathsUtils.
        return totalTK == null ? DKUMathsUtils.sumNullableLongs(inputTK, outputTK) : totalTK;
    }

    public static int getSQLiteInsertBatchSize(int defaultBatchSize) {
        // Clamped to at least 1, so a configured 0 or negative value gives 1.
        return Math.max(1, DKUApp.getParams().getIntParam(SQLITE_INSERT_BATCH_SIZE_PROPERTY, defaultBatchSize));
    }

    public static long countSuccessfulSQLiteBatchRows(int[] updateCounts) {
        long rows = 0;
        for (int updateCount : updateCounts) {
            // Counts every statement that did not fail, including SUCCESS_NO_INFO and zero-row
            // updates; [1, 0, SUCCESS_NO_INFO, EXECUTE_FAILED] gives 3.
            if (updateCount != Statement.EXECUTE_FAILED) {
                rows++;
            }
        }
        return rows;
    }

    public static long countAffectedSQLiteBatchRows(int[] updateCounts) {
        long rows = 0;
        for (int updateCount : updateCounts) {
            // Counts only positive update counts and SUCCESS_NO_INFO; the same array [1, 0,
            // SUCCESS_NO_INFO, EXECUTE_FAILED] gives 2.
            if (updateCount > 0 || updateCount == Statement.SUCCESS_NO_INFO) {
                rows++;
            }
        }
        return rows;
    }

    /**
     * Derive a sanitized dataset base name from infra name and suffix.
     */
    public static @NonNull String buildDatasetBaseName(@NonNull String infraName,
                                                       @Nullable String suffix,
                                                       @NonNull String fallbackName) {
        // For example, "Prod-East" and "Logs" give "prod_east_logs". If only underscores remain,
        // fallbackName is returned.
        String raw = infraName + "_" + suffix;
        String sanitized = raw.toLowerCase(Locale.ROOT)
                              .replace('-', '_')
                              .replaceAll("[^a-z0-9_]+", "_")
                              .replaceAll("_+", "_");
        sanitized = org.apache.commons.lang.StringUtils.strip(sanitized, "_");
        return org.apache.commons.lang.StringUtils.defaultIfBlank(sanitized, fallbackName);
    }
}

/*
 * Turns one row of an LLM interaction-log dataset, plus the usage already totalled for that
 * interaction, into the immutable record that is upserted into the LIGHT_LOGS SQLite table.
 * fromDatasetRow reads each column by name through the schema and column factory. It drops rows
 * that lack a platform name, agent id or parseable begin time, rewrites begin time into canonical
 * UTC text, derives the identity key and parses duration leniently. Token counts, model and
 * platform usages and both flags come only from MiraInteractionUsage. The shorter constructor
 * gives a row with no usage detail.
 */
package com.daltetra.dip.mira.storage;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.llm.logging.LLMInteractionLogColumn;
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * With infraId and agentId, lightLogIdentityKey forms the upsert identity in MiraLightLogsTable.
 * When built by fromDatasetRow, beginTime is the formatUtcForComparison text, the same form the
 * reader binds for its range comparisons.
 */
record MiraLightLogRow(
        String infraId,
        String agentId,
        String lightLogIdentityKey,
        @Nullable String interactionId,
        @Nullable String conversationId,
        @Nullable String user,
        @Nullable String agentType,
        String beginTime,
        @Nullable Long durationMs,
        @Nullable String status,
        @Nullable Long inputTokens,
        @Nullable Long outputTokens,
        @Nullable Long totalTokens,
        List<MiraModelUsage> modelUsages,
        boolean useReportedCostFallback,
        List<MiraPlatformUsage> platformUsages,
        boolean platformUsageAvailable) {

    /**
     * Leaves both usage lists empty and both flags false. Because modelUsages is empty, an upsert
     * of such a row binds a false condition and keeps any fallback flag already stored.
     */
    MiraLightLogRow(String infraId,
                    String agentId,
                    String lightLogIdentityKey,
                    @Nullable String interactionId,
                    @Nullable String conversationId,
                    @Nullable String user,
                    @Nullable String agentType,
                    String beginTime,
                    @Nullable Long durationMs,
                    @Nullable String status,
                    @Nullable Long inputTokens,
                    @Nullable Long outputTokens,
                    @Nullable Long totalTokens) {
        this(
                infraId,
                agentId,
                lightLogIdentityKey,
                interactionId,
                conversationId,
                user,
                agentType,
                beginTime,
                durationMs,
                status,
                inputTokens,
                outputTokens,
                totalTokens,
                List.of(),
                false,
                List.of(),
                false);
    }

    /**
     * Returns null, and the caller must skip the row, when platform_name, agent_id or begin_time is
     * blank, or when begin_time does not parse. Token counts come from interactionUsage, never
     * from the dataset row.
     */
    public static @Nullable MiraLightLogRow fromDatasetRow(Row row,
                                                            Schema schema,
                                                            StreamColumnFactory columnFactory,
                                                            MiraInteractionUsage interactionUsage) {
        // infraId and agentId are not trimmed. The blank check below still rejects values that are
        // only whitespace.
        String infraId = getString(row, schema, columnFactory, BaseInteractionLogHandler.DamCommonColumn.PLATFORM_NAME.key);
        String agentId = getString(row, schema, columnFactory, LLMInteractionLogColumn.AGENT_ID.key);
        // trimToNull stores blank optional ids as SQL NULL rather than as empty or whitespace
        // strings.
        String interactionId = StringUtils.trimToNull(getString(row, schema, columnFactory, LLMInteractionLogColumn.INTERACTION_ID.key));
        String conversationId = StringUtils.trimToNull(getString(row, schema, columnFactory, LLMInteractionLogColumn.CONVERSATION_ID.key));
        // Trimmed here so that both the blank check and the date parser see the same value.
        String beginTime = StringUtils.trimToNull(getString(row, schema, columnFactory, LLMInteractionLogColumn.BEGIN_TIME.key));
        // Left raw; parseDurationMs trims it and handles a blank value itself.
        String durationRaw = getString(row, schema, columnFactory, LLMInteractionLogColumn.DURATION.key);
        String user = StringUtils.trimToNull(getString(row, schema, columnFactory, LLMInteractionLogColumn.USER.key));

        // These three map to required columns of LIGHT_LOGS, so such rows are dropped with a debug
        // log instead of being stored.
        if (StringUtils.isBlank(infraId) || StringUtils.isBlank(agentId) || StringUtils.isBlank(beginTime)) {
            logger.debugV("Cannot index MIRA light log row with missing mandatory indexed metadata (infra_id=%s, agent_id=%s, begin_time=%s)", infraId, agentId, beginTime);
            return null;
        }

        // A null result means the text did not parse. The row is then skipped at warn level,
        // unlike missing metadata, which only logs at debug.
        Instant parsedBeginTime = DKUDateUtils.parseIsoDateTimeToInstantOrNull(beginTime, ZoneOffset.UTC);
        if (parsedBeginTime == null) {
            logger.warnV("Skipping MIRA light log row with invalid begin_time (infra_id=%s, agent_id=%s, interaction_id=%s, begin_time=%s)", infraId, agentId, interactionId, beginTime);
            return null;
        }
        // Storing the canonical form means two texts for the same instant compare equal in the
        // reader's range filters.
        String canonicalBeginTime = MiraSQLiteQueryUtils.formatUtcForComparison(parsedBeginTime);
        // The identity key gets the trimmed source text of begin_time, not the canonical form.
        String lightLogIdentityKey = MiraLightLogIdentityBuilder.build(row, schema, columnFactory, agentId, interactionId, beginTime);

        // An unparseable duration does not drop the row; the row is kept with a null duration_ms.
        Long durationMs = parseDurationMs(durationRaw, infraId, agentId, interactionId);

        // Unlike the other optional strings, agentType and status are stored as read, without
        // trimming.
        String agentType = getString(row, schema, columnFactory, LLMInteractionLogColumn.AGENT_TYPE.key);
        // Token columns come from the interaction's total usage, never from the dataset row.
        MiraTokenUsage tokenUsage = interactionUsage.totalUsage();

        return new MiraLightLogRow(
                infraId,
                agentId,
                lightLogIdentityKey,
                interactionId,
                conversationId,
                user,
                agentType,
                canonicalBeginTime,
                durationMs,
                getString(row, schema, columnFactory, LLMInteractionLogColumn.STATUS.key),
                tokenUsage.inputTokens(),
                tokenUsage.outputTokens(),
                tokenUsage.totalTokens(),
                interactionUsage.modelUsages(),
                interactionUsage.useReportedCostFallback(),
                interactionUsage.platformUsages(),
                interactionUsage.platformUsageAvailable());
    }

    /**
     * Returns null when the schema is null or lacks the column, so callers treat an absent column
     * like an empty value.
     */
    private static @Nullable String getString(Row row, Schema schema, StreamColumnFactory columnFactory, String columnName) {
        if (schema != null && schema.hasColumn(columnName)) {
            return row.get(columnFactory.column(columnName));
        }
        logger.debugV("MIRA light-log indexing: source row does not contain column %s", columnName);
        return null;
    }

    /**
     * Worked examples: " 1250 " trims to 1250; "1.5" or "12ms" throw NumberFormatException and
     * yield null; blank or null yields null without a log.
     */
    private static @Nullable Long parseDurationMs(String durationRaw, String infraId, String agentId, @Nullable String interactionId) {
        if (StringUtils.isBlank(durationRaw)) {
            return null;
        }
        try {
            return Long.parseLong(durationRaw.trim());
        } catch (NumberFormatException e) {
            logger.debugV(e, "Indexing MIRA light log row with null duration_ms because duration_ms=%s is invalid (infra_id=%s, agent_id=%s, interaction_id=%s)", durationRaw, infraId, agentId, interactionId);
            return null;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.light-logs");
}

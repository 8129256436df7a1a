/*
 * Turns one interaction-log dataset row plus its already computed usage into a light-log record,
 * or null when the row cannot be indexed. fromDatasetRow reads each column through getString and
 * requires an infra id, an agent id and a begin time that parses as an ISO date-time. It then
 * stores the begin time in a re-formatted UTC form, derives the interaction id and parses the
 * duration. Token totals and usage lists come from the MiraInteractionUsage argument, not from the
 * log row.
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

record MiraLightLogRow(
        String infraId,
        String agentId,
        String interactionId,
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
        boolean platformUsageAvailable
) {
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.light-logs");

    /**
     * Builds a row with no model or platform usage: both lists are empty, the reported-cost
     * fallback is off and platform usage is marked unavailable.
     */
    MiraLightLogRow(String infraId,
                    String agentId,
                    String interactionId,
                    @Nullable String conversationId,
                    @Nullable String user,
                    @Nullable String agentType,
                    String beginTime,
                    @Nullable Long durationMs,
                    @Nullable String status,
                    @Nullable Long inputTokens,
                    @Nullable Long outputTokens,
                    @Nullable Long totalTokens) {
        this(infraId, agentId, interactionId, conversationId, user, agentType, beginTime, durationMs, status,
                inputTokens, outputTokens, totalTokens, List.of(), false, List.of(), false);
    }

    public static @Nullable MiraLightLogRow fromDatasetRow(Row row,
                                                           Schema schema,
                                                           StreamColumnFactory columnFactory,
                                                           MiraInteractionUsage interactionUsage) {
        // The infra id is read from the platform-name column.
        String infraId = getString(row, schema, columnFactory,
                BaseInteractionLogHandler.DamCommonColumn.PLATFORM_NAME.key);
        String agentId = getString(row, schema, columnFactory, LLMInteractionLogColumn.AGENT_ID.key);
        // trimToNull turns blank ids, times and users into null, so the mandatory checks below and
        // the later id derivation see null instead of whitespace.
        String interactionId = StringUtils.trimToNull(
                getString(row, schema, columnFactory, LLMInteractionLogColumn.INTERACTION_ID.key));
        String conversationId = StringUtils.trimToNull(
                getString(row, schema, columnFactory, LLMInteractionLogColumn.CONVERSATION_ID.key));
        String beginTime = StringUtils.trimToNull(
                getString(row, schema, columnFactory, LLMInteractionLogColumn.BEGIN_TIME.key));
        // The duration is left raw here; parseDurationMs trims it and treats blank as absent.
        String rawDuration = getString(row, schema, columnFactory, LLMInteractionLogColumn.DURATION.key);
        String user = StringUtils.trimToNull(
                getString(row, schema, columnFactory, LLMInteractionLogColumn.USER.key));

        // The interaction id is not required here because it is derived further down. Missing
        // fields are logged only at debug level, while a begin time that is present but cannot be
        // parsed is logged as a warning below.
        if (StringUtils.isBlank(infraId) || StringUtils.isBlank(agentId) || StringUtils.isBlank(beginTime)) {
            logger.debugV("""
                            Cannot index MIRA light log row with missing mandatory indexed metadata \
                            (infra_id=%s, agent_id=%s, begin_time=%s)""",
                    infraId, agentId, beginTime);
            return null;
        }

        // UTC is passed as the zone to parseIsoDateTimeToInstantOrNull, and a null result means
        // the text could not be parsed, so the row is skipped.
        Instant parsedBeginTime = DKUDateUtils.parseIsoDateTimeToInstantOrNull(beginTime, ZoneOffset.UTC);
        if (parsedBeginTime == null) {
            logger.warnV("""
                            Skipping MIRA light log row with invalid begin_time \
                            (infra_id=%s, agent_id=%s, interaction_id=%s, begin_time=%s)""",
                    infraId, agentId, interactionId, beginTime);
            return null;
        }
        // The record stores this re-formatted value, not the source text, so rows whose sources
        // write the same instant differently end up with the same begin time.
        String canonicalBeginTime = MiraSQLiteQueryUtils.formatUtcForComparison(parsedBeginTime);

        // The builder is given the trimmed source begin time, not the canonical one, and its
        // result replaces the possibly null id read from the column.
        interactionId = MiraInteractionIdBuilder.build(row, schema, columnFactory, agentId, interactionId, beginTime);
        Long durationMs = parseDurationMs(rawDuration, infraId, agentId, interactionId);
        String agentType = getString(row, schema, columnFactory, LLMInteractionLogColumn.AGENT_TYPE.key);
        // Status and agent type are passed through untrimmed, unlike user and conversation id.
        MiraTokenUsage totalUsage = interactionUsage.totalUsage();

        return new MiraLightLogRow(
                infraId,
                agentId,
                interactionId,
                conversationId,
                user,
                agentType,
                canonicalBeginTime,
                durationMs,
                getString(row, schema, columnFactory, LLMInteractionLogColumn.STATUS.key),
                totalUsage.inputTokens(),
                totalUsage.outputTokens(),
                totalUsage.totalTokens(),
                interactionUsage.modelUsages(),
                interactionUsage.useReportedCostFallback(),
                interactionUsage.platformUsages(),
                interactionUsage.platformUsageAvailable()
        );
    }

    /**
     * Returns null when there is no schema or the column is absent, so optional columns never make
     * the lookup fail. A present column can still hold null.
     */
    private static @Nullable String getString(Row row,
                                              Schema schema,
                                              StreamColumnFactory columnFactory,
                                              String columnKey) {
        if (schema == null || !schema.hasColumn(columnKey)) {
            logger.debugV("MIRA light-log indexing: source row does not contain column %s", columnKey);
            return null;
        }
        return row.get(columnFactory.column(columnKey));
    }

    /**
     * Blank input gives null. Otherwise the trimmed text must be a whole number that fits in a
     * long: "250" gives 250, "-5" gives -5, and both "12.5" and an overflowing value throw
     * NumberFormatException. In that case the row is kept with a null duration instead of being
     * dropped.
     */
    private static @Nullable Long parseDurationMs(String duration,
                                                  String infraId,
                                                  String agentId,
                                                  @Nullable String interactionId) {
        if (StringUtils.isBlank(duration)) {
            return null;
        }
        try {
            return Long.parseLong(duration.trim());
        } catch (NumberFormatException e) {
            logger.debugV(e,
                    """
                            Indexing MIRA light log row with null duration_ms because duration_ms=%s is invalid \
                            (infra_id=%s, agent_id=%s, interaction_id=%s)""",
                    duration,
                    infraId,
                    agentId,
                    interactionId
            );
            return null;
        }
    }
}

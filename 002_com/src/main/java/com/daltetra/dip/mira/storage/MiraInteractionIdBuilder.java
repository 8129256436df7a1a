/*
 * Chooses a stable identity string for an interaction log row. A non-blank supplied id is used
 * unchanged. Otherwise the builder tries a SHA-256 fingerprint of the agent id, agent version,
 * begin time and trace-ingestion time. If neither is possible, it falls back to a prefixed id from
 * MiraUtils.newId, which is not derived from the row. Because the fingerprint depends only on row
 * content, building it twice for the same row gives the same id. The two prefixes keep
 * fingerprinted and generated ids apart from each other.
 */
package com.daltetra.dip.mira.storage;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.llm.logging.LLMInteractionLogColumn;
import com.daltetra.dip.mira.MiraUtils;
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

final class MiraInteractionIdBuilder {
    private static final String DALTETRA_FINGERPRINT_IDENTITY_PREFIX = "daltetra_fingerprint:";
    private static final String GENERATED_IDENTITY_PREFIX = "generated:";

    static String build(Row row, Schema schema, StreamColumnFactory columnFactory, String agentId, @Nullable String interactionId,
                        String beginTime) {
        // Null, empty or whitespace-only ids fall through. A non-blank id is returned as is,
        // without trimming.
        if (StringUtils.isNotBlank(interactionId)) {
            return interactionId;
        }
        String daltetraFingerprintInput = buildDaltetraFingerprintInput(row, schema, columnFactory, agentId, beginTime);
        if (daltetraFingerprintInput != null) {
            // The result is the prefix followed by 64 lowercase hex characters.
            return DALTETRA_FINGERPRINT_IDENTITY_PREFIX + DigestUtils.sha256Hex(daltetraFingerprintInput);
        }
        return GENERATED_IDENTITY_PREFIX + MiraUtils.newId();
    }

    private static @Nullable String buildDaltetraFingerprintInput(Row row, Schema schema, StreamColumnFactory columnFactory,
                                                                String agentId, String beginTime) {
        // The TRACE column only gates fingerprinting; its value is not part of the hash input.
        if (schema == null || !schema.hasColumn(LLMInteractionLogColumn.TRACE.key)) {
            return null;
        }

        String agentVersion = getDaltetraFingerprintPart(row, schema, columnFactory, LLMInteractionLogColumn.AGENT_VERSION.key);
        String daltetraAgentLoggingLogTime =
            getDaltetraFingerprintPart(row, schema, columnFactory, BaseInteractionLogHandler.DamCommonColumn.TRACE_INGESTION_TIME.key);
        // Both parts are trimmed to null first, so a blank version or ingestion time also disables
        // the fingerprint.
        if (agentVersion == null || daltetraAgentLoggingLogTime == null) {
            return null;
        }

        // For example, agentId "a1", version "2", beginTime "t" and ingestion time "x9" give
        // "2:a1|1:2|1:t|2:x9|". agentId and beginTime must be non-null, because fingerprintPart
        // calls length() on them.
        return fingerprintPart(agentId)
            + fingerprintPart(agentVersion)
            + fingerprintPart(beginTime)
            + fingerprintPart(daltetraAgentLoggingLogTime);

    }

    private static @Nullable String getStringIfPresent(Row row, Schema schema, StreamColumnFactory columnFactory, String columnName) {
        if (schema == null || !schema.hasColumn(columnName)) {
            return null;
        }
        return row.get(columnFactory.column(columnName));
    }

    private static @Nullable String getDaltetraFingerprintPart(Row row, Schema schema, StreamColumnFactory columnFactory, String columnName) {
        return StringUtils.trimToNull(getStringIfPresent(row, schema, columnFactory, columnName));
    }

    private static String fingerprintPart(String value) {
        // The length prefix makes splits unambiguous: "ab"+"c" encodes as "2:ab|1:c|" but "a"+"bc"
        // as "1:a|2:bc|". The length counts UTF-16 chars.
        return value.length() + ":" + value + "|";
    }

}

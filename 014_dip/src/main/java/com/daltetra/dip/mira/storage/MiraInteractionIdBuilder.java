/*
 * Produces the identifier stored for an interaction log row, picking one of three sources in
 * order. A non-blank supplied id is returned unchanged. Otherwise, if the schema has a trace
 * column and both agent version and trace ingestion time are non-blank, a SHA-256 hex digest of
 * length-prefixed fields is returned with the fingerprint prefix. Failing that, a random UUID with
 * the generated prefix is used, and the prefixes show which source produced the value.
 */
package com.daltetra.dip.mira.storage;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.llm.logging.LLMInteractionLogColumn;
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;

import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

final class MiraInteractionIdBuilder {

    private static final String DALTETRA_FINGERPRINT_IDENTITY_PREFIX = "daltetra_fingerprint:";
    private static final String GENERATED_IDENTITY_PREFIX = "generated:";

    static String build(
            Row row,
            Schema schema,
            StreamColumnFactory columnFactory,
            String agentId,
            @Nullable String interactionId,
            String beginTime) {
        if (StringUtils.isNotBlank(interactionId)) {
            return interactionId;
        }

        String daltetraFingerprintInput = buildDaltetraFingerprintInput(row, schema, columnFactory, agentId, beginTime);
        if (daltetraFingerprintInput != null) {
            // The same four field values always give the same id, so re-reading an identical row
            // yields an identical identity.
            return DALTETRA_FINGERPRINT_IDENTITY_PREFIX + DigestUtils.sha256Hex(daltetraFingerprintInput);
        }
        // Not reproducible: each call returns a different value for the same row.
        return GENERATED_IDENTITY_PREFIX + UUID.randomUUID();
    }

    private static @Nullable String buildDaltetraFingerprintInput(
            Row row,
            Schema schema,
            StreamColumnFactory columnFactory,
            String agentId,
            String beginTime) {
        // The trace column only has to exist in the schema; its value never enters the
        // fingerprint.
        if (schema == null || !schema.hasColumn(LLMInteractionLogColumn.TRACE.key)) {
            return null;
        }

        String agentVersion = getDaltetraFingerprintPart(row, schema, columnFactory, LLMInteractionLogColumn.AGENT_VERSION.key);
        String daltetraAgentLoggingLogTime = getDaltetraFingerprintPart(row, schema, columnFactory, BaseInteractionLogHandler.DamCommonColumn.TRACE_INGESTION_TIME.key);
        // trimToNull turns blank or whitespace-only values into null, so they also disable the
        // fingerprint.
        if (agentVersion == null || daltetraAgentLoggingLogTime == null) {
            return null;
        }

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
        // Prefixing each value with its length keeps field boundaries unambiguous: "ab","c" gives
        // "2:ab|1:c|" while "a","bc" gives "1:a|2:bc|".
        return value.length() + ":" + value + "|";
    }
}

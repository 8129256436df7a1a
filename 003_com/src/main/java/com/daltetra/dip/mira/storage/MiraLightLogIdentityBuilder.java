/*
 * Derives a string identity for a light-log row from the strongest source available: the
 * interaction id if one is given, otherwise a SHA-256 hash of agent id, agent version, begin time
 * and logging log time, otherwise a random UUID. Each result carries a prefix naming the source
 * that produced it, so identities from different sources cannot collide on the same text.
 */
package com.daltetra.dip.mira.storage;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.llm.logging.LLMInteractionLogColumn;

import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

final class MiraLightLogIdentityBuilder {
    private static final String INTERACTION_IDENTITY_PREFIX = "interaction:";
    private static final String DALTETRA_FINGERPRINT_IDENTITY_PREFIX = "daltetra_fingerprint:";
    private static final String GENERATED_IDENTITY_PREFIX = "generated:";

    static String build(
            Row row,
            Schema schema,
            StreamColumnFactory columnFactory,
            String agentId,
            @Nullable String interactionId,
            String beginTime) {
        // A blank or null interaction id falls through to the fingerprint.
        if (StringUtils.isNotBlank(interactionId)) {
            return INTERACTION_IDENTITY_PREFIX + interactionId;
        }
        String daltetraFingerprintInput = buildDaltetraFingerprintInput(row, schema, columnFactory, agentId, beginTime);
        if (daltetraFingerprintInput != null) {
            return DALTETRA_FINGERPRINT_IDENTITY_PREFIX + DigestUtils.sha256Hex(daltetraFingerprintInput);
        }
        // Random, so a row with neither an interaction id nor a fingerprint gets a different
        // identity on every call.
        return GENERATED_IDENTITY_PREFIX + UUID.randomUUID();
    }

    private static @Nullable String buildDaltetraFingerprintInput(
            Row row,
            Schema schema,
            StreamColumnFactory columnFactory,
            String agentId,
            String beginTime) {
        String agentVersion = getDaltetraFingerprintPart(row, schema, columnFactory, LLMInteractionLogColumn.AGENT_VERSION.key);
        String daltetraAgentLoggingLogTime = getDaltetraFingerprintPart(row, schema, columnFactory, LLMInteractionLogColumn.LOG_TIME.key);
        // Both optional columns must be present and non-blank after trimming; otherwise no
        // fingerprint is made.
        if (agentVersion == null || daltetraAgentLoggingLogTime == null) {
            return null;
        }
        return fingerprintPart(agentId)
                + fingerprintPart(agentVersion)
                + fingerprintPart(beginTime)
                + fingerprintPart(daltetraAgentLoggingLogTime);
    }

    private static @Nullable String getStringIfPresent(Row row, Schema schema, StreamColumnFactory columnFactory, String columnName) {
        // A null schema or absent column yields null rather than reading the row.
        if (schema != null && schema.hasColumn(columnName)) {
            return row.get(columnFactory.column(columnName));
        }
        return null;
    }

    private static @Nullable String getDaltetraFingerprintPart(Row row, Schema schema, StreamColumnFactory columnFactory, String columnName) {
        return StringUtils.trimToNull(getStringIfPresent(row, schema, columnFactory, columnName));
    }

    /**
     * Length-prefixing keeps the concatenation unambiguous even if values contain separators: "ab"
     * becomes "2:ab|".
     */
    private static String fingerprintPart(String value) {
        return value.length() + ":" + value + "|";
    }
}

/*
 * Builds an identity string for a logged row from the best source available. A non-blank
 * interaction id is used as is. Otherwise a SHA-256 fingerprint of agent id, agent version, begin
 * time and log time is used, when both the version and log time columns hold non-blank values.
 * Otherwise a random UUID is used, so such rows get a different identity on each call. Each source
 * has its own prefix, so identities from different sources cannot be equal.
 */
package com.daltetra.dip.mira.storage;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.llm.logging.LLMInteractionLogColumn;

import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

final class MiraLightLogIdentityBuilder {

    private static final String INTERACTION_IDENTITY_PREFIX = "interaction:";
    private static final String DALTETRA_FINGERPRINT_IDENTITY_PREFIX = "daltetra_fingerprint:";
    private static final String GENERATED_IDENTITY_PREFIX = "generated:";

    static String build(Row row, Schema schema, StreamColumnFactory columnFactory, String agentId, @Nullable String interactionId, String beginTime) {
        if (StringUtils.isNotBlank(interactionId)) {
            return INTERACTION_IDENTITY_PREFIX + interactionId;
        }

        String daltetraFingerprintInput = buildDaltetraFingerprintInput(row, schema, columnFactory, agentId, beginTime);
        if (daltetraFingerprintInput != null) {
            return DALTETRA_FINGERPRINT_IDENTITY_PREFIX + DigestUtils.sha256Hex(daltetraFingerprintInput);
        }

        return GENERATED_IDENTITY_PREFIX + UUID.randomUUID();
    }

    @Nullable
    private static String buildDaltetraFingerprintInput(Row row, Schema schema, StreamColumnFactory columnFactory, String agentId, String beginTime) {
        String agentVersion = getDaltetraFingerprintPart(row, schema, columnFactory, LLMInteractionLogColumn.AGENT_VERSION.key);
        String daltetraAgentLoggingLogTime = getDaltetraFingerprintPart(row, schema, columnFactory, LLMInteractionLogColumn.LOG_TIME.key);
        // Both columns are required; a null schema, a missing column or a blank value makes the
        // result null, and build falls through to a generated identity.
        if (agentVersion == null || daltetraAgentLoggingLogTime == null) {
            return null;
        }
        return fingerprintPart(agentId)
                + fingerprintPart(agentVersion)
                + fingerprintPart(beginTime)
                + fingerprintPart(daltetraAgentLoggingLogTime);
    }

    @Nullable
    private static String getStringIfPresent(Row row, Schema schema, StreamColumnFactory columnFactory, String columnName) {
        // A null schema is treated like a schema lacking the column.
        if (schema != null && schema.hasColumn(columnName)) {
            return row.get(columnFactory.column(columnName));
        }
        return null;
    }

    @Nullable
    private static String getDaltetraFingerprintPart(Row row, Schema schema, StreamColumnFactory columnFactory, String columnName) {
        return StringUtils.trimToNull(getStringIfPresent(row, schema, columnFactory, columnName));
    }

    /**
     * Length-prefixing each part keeps the concatenation unambiguous: "ab" then "c" gives
     * 2:ab|1:c|, while "a" then "bc" gives 1:a|2:bc|, so the hashes differ.
     */
    private static String fingerprintPart(String value) {
        return value.length() + ":" + value + "|";
    }
}

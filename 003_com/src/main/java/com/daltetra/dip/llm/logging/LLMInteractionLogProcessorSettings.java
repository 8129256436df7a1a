/*
 * Mutable holder for where and how interaction logs are written, with a check that the settings
 * are usable for logging and a comparison of only the fields that affect buffering.
 */
package com.daltetra.dip.llm.logging;

import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class LLMInteractionLogProcessorSettings {
    public String id;

    // Saved model (LLM or agent) whose interactions are logged, and its version
    public AnyLoc smLoc;
    public String smVersion;
    public AnyLoc agentLoc;
    public String agentVersion;

    public DatasetLocUtils.DatasetLoc datasetLoc;
    public String writeLogsAsUser;
    /**
     * Two flush thresholds, defaulting to 10000000 and 120; zero or negative disables one, but
     * logging needs at least one positive.
     */
    public long flushEveryBytes = 10000000L;
    public long flushEveryS = 120;
    // Include raw LLM query/response logs
    public boolean includeRawResponseLogs = false;
    // Include agent trace
    public boolean includeTrace = false;

    /**
     * For example, both thresholds at 0 make this false even with a dataset and user set.
     */
    public boolean isValidForLogging() {
        return datasetLoc != null && StringUtils.isNotBlank(writeLogsAsUser) && (flushEveryBytes > 0 || flushEveryS > 0);
    }
    /**
     * Ignores id, model and agent locations, versions and the include flags, so two settings
     * differing only there still match.
     */
    public boolean hasSameBufferSettings(LLMInteractionLogProcessorSettings other) {
        if (other == null) return false;
        return flushEveryBytes == other.flushEveryBytes
                && flushEveryS == other.flushEveryS
                && Objects.equals(datasetLoc, other.datasetLoc)
                && Objects.equals(writeLogsAsUser, other.writeLogsAsUser);
    }
}

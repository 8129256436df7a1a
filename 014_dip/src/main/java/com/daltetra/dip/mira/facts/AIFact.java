/*
 * Data model for one stored AI fact: an analysis attached to a global, agent or scope target, with
 * an open or closed status and timestamps, in the shape AIFactsStore reads and writes. The level,
 * infraName, agentId and scopeId fields together form a target. target() rebuilds the Target
 * record from them, and that record's constructor enforces which of those fields each level may
 * set.
 */
package com.daltetra.dip.mira.facts;

import com.daltetra.dip.mira.AgentRef;
import com.daltetra.dip.mira.alerting.ai.AIAlertAnalysis;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

@UIModel
public class AIFact {
    public String id;
    public Status status;
    public Level level;
    public Topic topic;
    public @Nullable String infraName;
    public @Nullable String agentId;
    public @Nullable String scopeId;
    public long openedAt;
    public long updatedAt;
    public long lastVerifiedAt;
    public @Nullable Long dismissedAt;
    public @Nullable String dismissedBy;
    public @Nullable Long discardedAt;
    public AIAlertAnalysis analysis;
    public List<AgentRef> contributingPopulation;
    public @Nullable String scopeRevision;

    public enum Status { OPEN, CLOSED }
    public enum Level { GLOBAL, AGENT, SCOPE }
    public enum Topic { COST, OTHER }

    /**
     * AGENT needs a non-blank infraName and agentId, and other levels need both null; SCOPE needs
     * a non-blank scopeId, and other levels need it null. For example (AGENT, "i", "a", null) is
     * accepted, while (GLOBAL, "i", null, null) or (AGENT, "i", "a", "s") throws
     * IllegalArgumentException.
     */
    public record Target(Level level, @Nullable String infraName, @Nullable String agentId, @Nullable String scopeId) {
        public Target {
            Objects.requireNonNull(level);
            Preconditions.checkArgument(level == Level.AGENT ?
                    infraName != null && !infraName.isBlank() && agentId != null && !agentId.isBlank() :
                    infraName == null && agentId == null,
                    "Only agent facts require an infrastructure and agent");
            Preconditions.checkArgument(level == Level.SCOPE ?
                    scopeId != null && !scopeId.isBlank() :
                    scopeId == null,
                    "Only scope facts require a scope");
        }
    }

    /**
     * Builds a new record on each call, so a fact whose fields break the level rules throws here;
     * record equality lets the store compare a stored fact's target with a requested one.
     */
    public Target target() {
        return new Target(level, infraName, agentId, scopeId);
    }
}

package com.daltetra.dip.mira.alerting;

import org.jspecify.annotations.NonNull;

/**
 * Typed reference to the monitored object targeted by an alerting metric.
 */
public sealed interface AlertTargetRef permits AlertTargetRef.Agent, AlertTargetRef.Scope {

    /**
     * The interface is sealed to Agent and Scope, so a switch over target types can cover both
     * without a default branch.
     */
    Type type();

    static AlertTargetRef agent(@NonNull String infrastructureName, @NonNull String agentId) {
        return new Agent(infrastructureName, agentId);
    }

    static AlertTargetRef scope(@NonNull String scopeId) {
        return new Scope(scopeId);
    }

    /**
     * Reference to a MIRA-monitored agent.
     */
    record Agent(
        @NonNull String infrastructureName,
        @NonNull String agentId) implements AlertTargetRef {

        /**
         * An agent is identified by its infrastructure name and agent ID together; record equality
         * compares both.
         */
        @Override
        public Type type() { return Type.AGENT; }
    }

    /**
     * Reference to a MIRA scope.
     */
    record Scope(@NonNull String scopeId) implements AlertTargetRef {

        @Override
        public Type type() { return Type.SCOPE; }
    }

    enum Type {
        AGENT,
        SCOPE
    }
}

/*
 * Lets a caller check that nothing touched an agent between capturing a token and acting on it.
 * captureForAgent binds a token to the agent's current state object, creating one if there is
 * none. invalidateAgents puts a fresh object in its place, while forgetAgents and
 * forgetInfrastructure remove the entry. A token stays valid only while the map holds the same
 * object by identity, so any of these calls makes existing tokens invalid.
 */
package com.daltetra.dip.mira;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.NonNull;
import org.springframework.stereotype.Service;

@Service
public class MiraAgentPublicationGuard {

    private record AgentKey(String infraName, String agentId) {}

    /**
     * The class has no fields. Only the identity of each instance matters, as a generation marker.
     */
    private static final class PublicationState {
    }

    private final ConcurrentHashMap<AgentKey, PublicationState> publicationStatesByAgent = new ConcurrentHashMap<>();

    public PublicationToken captureForAgent(@NonNull String infraName, @NonNull String agentId) {
        final AgentKey agentKey = new AgentKey(infraName, agentId);
        // computeIfAbsent makes concurrent first captures for the same agent share one state
        // object.
        final PublicationState state = publicationStatesByAgent.computeIfAbsent(agentKey, ignored -> new PublicationState());
        return new PublicationToken(agentKey, state);
    }

    public void invalidateAgents(@NonNull String infraName, @NonNull Collection<String> agentIds) {
        for (String agentId : agentIds) {
            publicationStatesByAgent.put(new AgentKey(infraName, agentId), new PublicationState());
        }
    }

    public void forgetAgents(@NonNull String infraName, @NonNull Collection<String> agentIds) {
        for (String agentId : agentIds) {
            publicationStatesByAgent.remove(new AgentKey(infraName, agentId));
        }
    }

    public void forgetInfrastructure(@NonNull String infraName) {
        publicationStatesByAgent.keySet().removeIf(agentKey -> agentKey.infraName().equals(infraName));
    }

    public final class PublicationToken {

        private final AgentKey agentKey;
        private final PublicationState capturedState;

        private PublicationToken(AgentKey agentKey, PublicationState capturedState) {
            this.agentKey = agentKey;
            this.capturedState = capturedState;
        }

        /**
         * Compares by identity. A removed entry yields null, which never equals the captured
         * object.
         */
        public boolean isValid() {
            return publicationStatesByAgent.get(agentKey) == capturedState;
        }
    }
}

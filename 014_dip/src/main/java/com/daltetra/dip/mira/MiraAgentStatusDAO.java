/*
 * Stores each agent's status by infrastructure key and agent id, plus timestamped observations of
 * the provider ids and model ids seen.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.KnownAgentStatus;

import java.io.IOException;
import java.util.List;

public interface MiraAgentStatusDAO {
    int MAX_OBSERVED_PRICING_VALUES = 20;

    KnownAgentStatus getOrNull(String infraKey, String agentID) throws IOException;
    void save(String infraKey, String agentID, KnownAgentStatus status) throws IOException;
    void saveObservation(String infraKey, String agentID, long timestamp, List<String> providerIds, List<String> modelIds) throws IOException;
}

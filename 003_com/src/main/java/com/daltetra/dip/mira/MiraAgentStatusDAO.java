/*
 * Storage for known-agent status keyed by infrastructure name and agent id.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.KnownAgentStatus;

import java.io.IOException;

public interface MiraAgentStatusDAO {

    KnownAgentStatus getOrNull(String infraName, String agentId) throws IOException;

    void save(String infraName, String agentId, KnownAgentStatus status) throws IOException;
}

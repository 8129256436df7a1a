/*
 * Per-agent runtime status storage keyed by infrastructure name and agent id. Every operation can
 * fail with IOException.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.MiraAgentRuntimeStatus;

import java.io.IOException;

import org.jspecify.annotations.Nullable;

public interface MiraAgentRuntimeStatusDAO {

    /**
     * The nullable return means that no status may be stored for the agent.
     */
    @Nullable MiraAgentRuntimeStatus getOrNull(String infraName, String agentId) throws IOException;

    void save(String infraName, String agentId, MiraAgentRuntimeStatus runtimeStatus) throws IOException;

    void delete(String infraName, String agentId) throws IOException;

    void deleteForInfra(String infraName) throws IOException;
}

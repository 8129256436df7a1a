/*
 * Marker type, with no members, for each tool type's typed params.
 */
package com.daltetra.dip.agents.tools;

public interface AgentToolParams {
}

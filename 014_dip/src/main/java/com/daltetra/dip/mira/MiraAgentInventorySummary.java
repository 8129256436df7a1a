/*
 * Tallies agents: each addAgent call counts the agent in the total, under its infrastructure type,
 * and under its state when one is given.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.EnumMap;
import java.util.Map;

@UIModel
public class MiraAgentInventorySummary {
    public int totalAgents = 0;
    public Map<KnownAgent.State, Integer> stateCounts = new EnumMap<>(KnownAgent.State.class);
    public Map<MiraInfraType, Integer> infrastructureTypeCounts = new EnumMap<>(MiraInfraType.class);
    public boolean hasVisibleInfrastructures;

    public void addAgent(MiraInfraType type, KnownAgent.State state) {
        totalAgents++;
        // An agent with no state still counts in the total and its type, so the state counts can
        // sum to less than totalAgents.
        if (state != null) {
            stateCounts.merge(state, 1, Integer::sum);
        }
        infrastructureTypeCounts.merge(type, 1, Integer::sum);
    }
}

// Stand-in for the A2A SDK's 0.3 compatibility packages (io.a2a.compat03, which no registry serves), written from its callers: what a 0.3 agent card says the agent can do.
package com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec;

import java.util.List;

public record AgentCapabilities_v0_3(boolean streaming, boolean pushNotifications, boolean stateTransitionHistory, List<Object> extensions) {
}

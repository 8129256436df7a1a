// Stand-in for the A2A SDK's 0.3 compatibility packages (io.a2a.compat03, which no registry serves), written from its callers: the params of a 0.3 call on one task.
package com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec;

import java.util.Map;

public record TaskIdParams_v0_3(String id, Map<String, Object> metadata) {
}

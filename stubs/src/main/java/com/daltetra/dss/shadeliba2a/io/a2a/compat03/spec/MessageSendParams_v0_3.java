// Stand-in for the A2A SDK's 0.3 compatibility packages (io.a2a.compat03, which no registry serves), written from its callers: the params of a 0.3 message send.
package com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec;

import java.util.Map;

public record MessageSendParams_v0_3(Message_v0_3 message, MessageSendConfiguration_v0_3 configuration, Map<String, Object> metadata) {
}

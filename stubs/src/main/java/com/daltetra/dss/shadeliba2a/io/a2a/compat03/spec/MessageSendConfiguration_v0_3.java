// Stand-in for the A2A SDK's 0.3 compatibility packages (io.a2a.compat03, which no registry serves), written from its callers: the configuration of a 0.3 message send.
package com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec;

import java.util.List;

public record MessageSendConfiguration_v0_3(List<String> acceptedOutputModes, Integer historyLength, Object pushNotificationConfig, Boolean blocking) {
}

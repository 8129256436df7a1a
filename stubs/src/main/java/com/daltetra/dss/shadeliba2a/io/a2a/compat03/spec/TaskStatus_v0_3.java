// Stand-in for the A2A SDK's 0.3 compatibility packages (io.a2a.compat03, which no registry serves), written from its callers: the status of a 0.3 task (state "submitted", "working", "completed", ...; ISO timestamp).
package com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec;

public record TaskStatus_v0_3(String state, Message_v0_3 message, String timestamp) {
}

// Stand-in for the A2A SDK's 0.3 compatibility packages (io.a2a.compat03, which no registry serves), written from its callers: a 0.3 streamed status update.
package com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec;

import com.daltetra.dss.shadeliba2a.com.google.gson.annotations.SerializedName;

import java.util.Map;

public record TaskStatusUpdateEvent_v0_3(String taskId, String contextId, TaskStatus_v0_3 status, @SerializedName("final") boolean isFinal, Map<String, Object> metadata, String kind) {
}

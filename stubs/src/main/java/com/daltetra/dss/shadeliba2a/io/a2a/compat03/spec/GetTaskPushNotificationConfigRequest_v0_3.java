// Stand-in for the A2A SDK's 0.3 compatibility packages (io.a2a.compat03, which no registry serves), written from its callers: the 0.3 JSON-RPC request tasks/pushNotificationConfig/get.
package com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec;

public final class GetTaskPushNotificationConfigRequest_v0_3 extends JSONRPCRequest_v0_3<Object> {
}

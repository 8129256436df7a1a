// Stand-in for the A2A SDK's 0.3 compatibility packages (io.a2a.compat03, which no registry serves), written from its callers: one event of a 0.3 JSON-RPC stream.
package com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec;

public class SendStreamingMessageResponse_v0_3 extends JSONRPCResponse_v0_3 {
    public SendStreamingMessageResponse_v0_3(Object id, Object result, JSONRPCError_v0_3 error) {
        super(id, result, error);
    }
}

// Stand-in for the A2A SDK's 0.3 compatibility packages (io.a2a.compat03, which no registry serves), written from its callers: a 0.3 JSON-RPC response, holding either its result or its error.
package com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec;

public class JSONRPCResponse_v0_3 implements JSONRPCMessage_v0_3 {
    private final String jsonrpc = "2.0";
    private final Object id;
    private final Object result;
    private final JSONRPCError_v0_3 error;

    public JSONRPCResponse_v0_3(Object id, Object result, JSONRPCError_v0_3 error) {
        this.id = id;
        this.result = result;
        this.error = error;
    }

    @Override
    public Object getId() {
        return id;
    }
}

// Stand-in for the A2A SDK's 0.3 compatibility packages (io.a2a.compat03, which no registry serves), written from its callers: the base of the 0.3 JSON-RPC requests; params are read as P.
package com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec;

public abstract class JSONRPCRequest_v0_3<P> implements JSONRPCMessage_v0_3 {
    private String jsonrpc;
    private Object id;
    private String method;
    private P params;

    @Override
    public Object getId() {
        return id;
    }

    public P getParams() {
        return params;
    }
}

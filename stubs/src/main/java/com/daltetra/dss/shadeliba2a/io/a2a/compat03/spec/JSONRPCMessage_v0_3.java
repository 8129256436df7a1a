// Stand-in for the A2A SDK's 0.3 compatibility packages (io.a2a.compat03, which no registry serves), written from its callers: a 0.3 JSON-RPC message, request or response.
package com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec;

public interface JSONRPCMessage_v0_3 {
    Object getId();
}

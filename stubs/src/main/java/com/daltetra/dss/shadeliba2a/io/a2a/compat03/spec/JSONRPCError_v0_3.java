// Stand-in for the A2A SDK's 0.3 compatibility packages (io.a2a.compat03, which no registry serves), written from its callers: the error of a 0.3 JSON-RPC response.
package com.daltetra.dss.shadeliba2a.io.a2a.compat03.spec;

public record JSONRPCError_v0_3(Integer code, String message, Object data) {
}

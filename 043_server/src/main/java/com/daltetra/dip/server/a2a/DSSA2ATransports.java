package com.daltetra.dip.server.a2a;

import com.daltetra.dss.shadeliba2a.io.a2a.server.TransportMetadata;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.TransportProtocol;

/**
 * The A2A transports that PublicAPIA2AController serves, declared to the SDK through its TransportMetadata services
 * (META-INF/services): its handlers refuse an agent card that names a transport no service declares.
 */
public final class DSSA2ATransports {
    private DSSA2ATransports() {
    }

    public static class JsonRpc implements TransportMetadata {
        @Override
        public String getTransportProtocol() {
            return TransportProtocol.JSONRPC.asString();
        }
    }

    public static class HttpJson implements TransportMetadata {
        @Override
        public String getTransportProtocol() {
            return TransportProtocol.HTTP_JSON.asString();
        }
    }
}

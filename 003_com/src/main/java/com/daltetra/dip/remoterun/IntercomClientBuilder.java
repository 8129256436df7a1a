/*
 * Builds the ticket-based intercom API client from settings read through
 * RemoteRunEnvHelper.getEnv. DKU_SERVER_KIND picks the group of variables: JEK selects the
 * DKU_SERVER_* set and the kernel path, while any other value, including unset, selects the
 * DKU_BACKEND_* set and the dip path.
 */
package com.daltetra.dip.remoterun;

import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

public class IntercomClientBuilder {
    
    public static String getIntercomAPIPath() {
        String serverKind = RemoteRunEnvHelper.getEnv("DKU_SERVER_KIND");
        if ("JEK".equals(serverKind)) {
            return "kernel/tintercom";
        } else {
            return "dip/api/tintercom";
        }         
    }
    
    
    /**
     * Host is resolved in order: the kind-specific variable, then the local host name if that is
     * null, with DKU_TUNNEL_HOST overriding both; DKU_TUNNEL_PORT likewise overrides the port.
     */
    public static TicketBasedIntercomAPIClient build() throws UnknownHostException {
        
        String serverKind = RemoteRunEnvHelper.getEnv("DKU_SERVER_KIND");
        
        String host;
        String portStr;
        String protocol;
        
        if ("JEK".equals(serverKind)) {
            host = RemoteRunEnvHelper.getEnv("DKU_SERVER_HOST");
            portStr = RemoteRunEnvHelper.getEnv("DKU_SERVER_PORT");
            protocol = RemoteRunEnvHelper.getEnv("DKU_SERVER_PROTOCOL");
        } else {
            host = RemoteRunEnvHelper.getEnv("DKU_BACKEND_HOST");
            portStr = RemoteRunEnvHelper.getEnv("DKU_BACKEND_PORT");
            protocol = RemoteRunEnvHelper.getEnv("DKU_BACKEND_PROTOCOL");
        } 
        String cert = RemoteRunEnvHelper.getEnv("DKU_SERVER_CERT");
        
        if (host == null) {
            host = InetAddress.getLocalHost().getHostName();
        }
        
        if (RemoteRunEnvHelper.getEnv("DKU_TUNNEL_HOST") != null) {
            host = RemoteRunEnvHelper.getEnv("DKU_TUNNEL_HOST");
        }
        
        if (RemoteRunEnvHelper.getEnv("DKU_TUNNEL_PORT") != null) {
            portStr = RemoteRunEnvHelper.getEnv("DKU_TUNNEL_PORT");
        }
        
        int port = portStr == null ? 0 : Integer.parseInt(portStr);
        
        logger.info("Creating API client with protocol=" + protocol + " host=" + host + " port=" + port);
        
        return new TicketBasedIntercomAPIClient(protocol + "://" + host + ":" + port,
                cert, RemoteRunEnvHelper.getEnv("DKU_API_TICKET"));
    }

    private static Logger logger = Logger.getLogger("dku.remoterun.api");

}

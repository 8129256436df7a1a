package com.daltetra.dip.directory;

/**
 * Describes the credentials and network location for connecting to a DSS node, either
 * via its public API or one of the Admin APIs
 */
public class NodeConnection {
    /**
     * The URL of the node
     */
    public final String url;
    public final String adminAPIKey;
    public final boolean trustAllSSLCertificates;
    

    /**
     * All fields are final, so a connection's URL, admin key and certificate setting are fixed
     * once it is built.
     */
    public NodeConnection(String url, String adminAPIKey, boolean trustAllSSLCertificates) {
        this.url = url;
        this.adminAPIKey = adminAPIKey;
        this.trustAllSSLCertificates = trustAllSSLCertificates;
    }
    
}

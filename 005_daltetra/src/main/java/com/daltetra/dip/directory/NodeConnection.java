/*
 * Holds the immutable details needed to reach one node: internal and external URL, admin API key,
 * SSL trust setting and the status recorded for it in the nodes directory. The factory methods
 * separate nodes that have an automation id from single-node setups that have none. When an id is
 * present, the two description methods append it to the URL. canOpenClient gates client creation
 * on that status and on the key being non-blank.
 */
package com.daltetra.dip.directory;

import com.daltetra.dip.utils.DKULogger;

import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class NodeConnection {
    /**
     * Null for single-node infrastructure, which makes the description methods return bare URLs.
     */
    public final @Nullable String automationNodeId;
    public final String url;
    public final String externalUrl;
    public final @Nullable String adminAPIKey;

    public final boolean trustAllSSLCertificates;

    /**
     * Null means no directory status is known, which canOpenClient accepts.
     */
    public final NodesDirectory.@Nullable NodeStatus nodeDirectoryStatus;

    public NodeConnection(String automationNodeId,
                          String url,
                          String externalUrl,
                          String adminAPIKey,
                          boolean trustAllSSLCertificates,
                          NodesDirectory.@Nullable NodeStatus nodeDirectoryStatus) {
        this.automationNodeId = automationNodeId;
        this.url = url;
        // A null, empty or whitespace-only external URL falls back to the internal one, so
        // externalUrl is non-null whenever url is.
        this.externalUrl = StringUtils.isBlank(externalUrl) ? url : externalUrl;
        this.adminAPIKey = adminAPIKey;
        this.trustAllSSLCertificates = trustAllSSLCertificates;
        this.nodeDirectoryStatus = nodeDirectoryStatus;
    }

    public static NodeConnection forMultiNodeInfra(@NonNull String automationNodeId,
                                                   String url,
                                                   String externalUrl,
                                                   String adminAPIKey,
                                                   boolean trustAllSSLCertificates,
                                                   NodesDirectory.@Nullable NodeStatus nodeDirectoryStatus) {
        return new NodeConnection(automationNodeId, url, externalUrl, adminAPIKey, trustAllSSLCertificates, nodeDirectoryStatus);
    }

    public static NodeConnection forSingleNodeInfra(String url,
                                                    String externalUrl,
                                                    String adminAPIKey,
                                                    boolean trustAllSSLCertificates,
                                                    NodesDirectory.@Nullable NodeStatus nodeDirectoryStatus) {
        // Passing a null id is what marks the connection as single-node.
        return new NodeConnection(null, url, externalUrl, adminAPIKey, trustAllSSLCertificates, nodeDirectoryStatus);

    }

    /**
     * Returns : url and automationNodeId (if exists), else only url
     */
    public String getUrlWithIdIfExists() {
        if (automationNodeId == null) {
            return url;
        }
        return String.format("%s with id %s", url, automationNodeId);
    }

    /**
     * Returns : externalUrl and automationNodeId (if exists), else only externalUrl
     */
    public String getExternalUrlWithIdIfExists() {
        if (automationNodeId == null) {
            return externalUrl;
        }
        return String.format("%s with id %s", externalUrl, automationNodeId);
    }

    /**
     * Checks if the NodeConnection is valid, meaning its status is unset, RUNNING or NOT_RESPONDING, and the adminAPIKey is defined
     */
    public boolean canOpenClient() {
        // only perform the NodesDirectory status check if the status is not null
        if (nodeDirectoryStatus != null
            && !Objects.equals(NodesDirectory.NodeStatus.RUNNING, nodeDirectoryStatus)
            && !Objects.equals(NodesDirectory.NodeStatus.NOT_RESPONDING, nodeDirectoryStatus)) {
            // Reached for NOT_PROVISIONED, STARTING and IN_ERROR; the status check runs first, so
            // such a node is rejected with only a warning even if its key is also blank.
            logger.warnV("The node directory is not available, status: %s", nodeDirectoryStatus);
            return false;
        }
        // Blank covers null, empty and whitespace-only keys; any of them fails even when the
        // status is acceptable.
        if (StringUtils.isBlank(adminAPIKey)) {
            logger.errorV("The admin key of the node connection for node url %s is blank.", url);
            return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class comparison, so an instance of a subclass never equals a NodeConnection.
        if (o == null || getClass() != o.getClass()) return false;
        NodeConnection that = (NodeConnection) o;
        return trustAllSSLCertificates == that.trustAllSSLCertificates && Objects.equals(nodeDirectoryStatus, that.nodeDirectoryStatus) && Objects.equals(automationNodeId, that.automationNodeId) && Objects.equals(url, that.url) && Objects.equals(externalUrl, that.externalUrl) && Objects.equals(adminAPIKey, that.adminAPIKey);
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, so equal connections always produce the same hash
        // code.
        return Objects.hash(automationNodeId, url, externalUrl, adminAPIKey, trustAllSSLCertificates, nodeDirectoryStatus);
    }

    public static final DKULogger logger = DKULogger.getLogger("dku.deployer.NodeConnection");

    

    /**
     * Shorthand with no id, no external URL and no status: externalUrl becomes url, and
     * canOpenClient then depends only on the key.
     */
    public NodeConnection(String url, String adminAPIKey, boolean trustAllSSLCertificates) {
        this(null, url, null, adminAPIKey, trustAllSSLCertificates, null);
    }
}

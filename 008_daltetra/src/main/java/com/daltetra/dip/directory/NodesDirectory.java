/*
 * Holds a list of node references, each with an id, a type, a URL and keys, plus the ids of the
 * nodes chosen as remote deployer and event server. Lookups scan the list by id, and
 * getCurrentNode resolves this process's own node id through the same lookup.
 */
package com.daltetra.dip.directory;

import com.daltetra.dip.DKUApp;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;

public class NodesDirectory {
    public boolean enabled;

    public enum NodeType {
        DSS_DESIGN,
        DSS_EXECUTION,
        DSS_DEPLOYER,
        GH
    }

    public static class NodeRef {
        public String nodeId;
        public NodeType nodeType;

        /**
         * URL of the node
         */
        public String url;

        public String adminAPIKey;

        // key used to authenticate with the event server
        public String eventServerAuthKey;

        public boolean configureDeployerServer;
        public boolean configureEventServer;
    }

    /**
     * Throws IllegalArgumentException both when this process has a blank node id and when that id
     * is absent from nodes.
     */
    public NodeRef getCurrentNode() {
        String currentNodeId = DKUApp.getNodeId();
        if (StringUtils.isBlank(currentNodeId)) {
            throw new IllegalArgumentException("Current node does not have a nodeid, can't look it up in the nodes directory");
        }
        return getById(currentNodeId).orElseThrow(
                () -> new IllegalArgumentException("Current node id not found in directory"));

    }

    public List<NodeRef> nodes = new ArrayList<>();
    
    public String remoteDeployerNodeId;
    public String eventServerNodeId;
    
    public Optional<NodeRef> getById(String nodeId) {
        // This is a linear scan. With duplicate ids the first entry in list order wins, and
        // entries with a null nodeId never match. The nodeId argument must be non-null because
        // equals is called on it.
        return nodes.stream().filter(nr -> nodeId.equals(nr.nodeId)).findFirst();
    }
    
}

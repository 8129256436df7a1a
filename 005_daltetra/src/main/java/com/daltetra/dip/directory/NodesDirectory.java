package com.daltetra.dip.directory;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.security.PasswordEncryptionService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * The nodes list is not keyed, so all lookups by id go through getById.
 */
public class NodesDirectory {
    public boolean enabled;
    /**
     * Contain the list of DSS, DSS deployer & Govern instances.
     */
    public List<NodeRef> nodes = new ArrayList<>();
    public List<LoadBalancerRef> loadBalancers = new ArrayList<>();

    /**
     * The instance id of the DSS deployer instance
     */
    public String remoteDeployerNodeId;

    /**
     * The instance id of the event server DSS instance
     */
    public String eventServerNodeId;

    /**
     * The instance id of the Govern instance
     */
    public String governNodeId;

    public enum NodeType {
        DSS_DESIGN, DSS_EXECUTION, DSS_DEPLOYER, GOVERN
    }

    public static class NodeRef {
        public String nodeId;
        public NodeType nodeType;
        /**
         * URL used to access the node from within the infrastructure
         */
        public String url;
        /**
         * URL that can be used to access the node from outside of the infrastructure
         */
        public String externalUrl;
        public String adminAPIKey;
        public String eventServerAuthKey;
        public boolean configureDeployerServer;
        public boolean configureEventServer;

        /*
         mark an interface node as standard infra or single node infra
         */
        public Boolean singleNodeAsInfrastructure;

        public NodeStatus status;

        /**
         * Encrypt the admin api key with the config key
         */
        public void encryptFields(PasswordEncryptionService passwordEncryptionService) {
            // Overwrites the field in place with the config-key form. eventServerAuthKey is left
            // untouched.
            adminAPIKey = passwordEncryptionService.ensureEncryptedWithConfigKey(adminAPIKey);
        }

    }
    public enum NodeStatus {
        /**
         * The node does not correspond to an actual instance (a bit like a prerecord)
         */
        NOT_PROVISIONED,
        /**
         * The instance is starting
         */
        STARTING,
        /**
         * The instance is up and responding
         */
        RUNNING,
        /**
         * We were unable to run or the instance had a running error
         */
        IN_ERROR,
        /**
         * The node was running, but we are currently unable to reach it
         */
        NOT_RESPONDING
    }

    public static class LoadBalancerRef {
        public String id;

        /**
         * NodeID that is the target of the LB => target ports
         */
        public Map<String,Set<String>> targets = new HashMap<>();
        public String link;

    }

    /**
     * Get the NodeRef for the current node, throws IllegalArgument exception if the node id is not defined or if it's not found in the directory
     */
    public NodeRef getCurrentNode() {
        // Throws IllegalArgumentException both when the current node id is blank and when no entry
        // has that id.
        String nodeId = DKUApp.getNodeId();
        if(StringUtils.isBlank(nodeId)) {
            throw new IllegalArgumentException("Current node does not have a nodeid, can't look it up in the nodes directory");
        }
        return getById(nodeId).orElseThrow(() -> new IllegalArgumentException(String.format("Current node id %s not found in directory", nodeId)));
    }


    /**
     * Get a NodeRef, if found
     */
    public Optional<NodeRef> getById(String nodeId) {
        // A null id gives an empty result. Because of this, the has*Node and is*InstanceUp methods
        // return false when their designated id field is unset.
        if (nodeId == null) {
            return Optional.empty();
        }
        // This is a linear scan. If ids are duplicated, the first matching entry in list order
        // wins.
        return nodes.stream().filter(nr -> nodeId.equals(nr.nodeId)).findFirst();
    }


    /**
     * Is a node running (currently url is set)
     */
    private boolean isInstanceUp(String nodeId) {
        Optional<NodeRef> ref = getById(nodeId);
        if(ref.isPresent()) {
            // Only a non-null url is checked; the node's status is ignored. An empty url still
            // counts as up.
            return ref.get().url != null;
        } else {
            return false;
        }
    }

    public boolean hasRemoteDeployerNode() {
        return getById(remoteDeployerNodeId).isPresent();
    }
    public boolean isRemoteDeployerInstanceUp() {
        return isInstanceUp(remoteDeployerNodeId);
    }

    public boolean hasEventServerNode() {
        return getById(eventServerNodeId).isPresent();
    }
    public boolean isEventServerInstanceUp() {
        return isInstanceUp(eventServerNodeId);
    }

    public boolean hasGovernNode() {
        return getById(governNodeId).isPresent();
    }

    public boolean isGovernInstanceUp() {
        return isInstanceUp(governNodeId);
    }

    public void encryptFields(PasswordEncryptionService passwordEncryptionService) {
        // Encrypts every node's admin key in place.
        nodes.forEach(node -> node.encryptFields(passwordEncryptionService));
    }
}

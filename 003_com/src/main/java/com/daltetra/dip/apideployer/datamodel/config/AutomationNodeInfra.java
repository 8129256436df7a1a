/*
 * Describes an infrastructure that deploys onto an automation node. It reaches that node either
 * through a nodes directory entry picked by nodeId, or through a stored URL and admin key. For
 * each target project it also resolves which user to deploy as and which user to run as. Each
 * lookup is switched on by its own flag, takes the first matching per-project entry, and otherwise
 * falls back to a default. getProxyUserForTargetProject builds on the deploy-as lookup and falls
 * back to the caller's identity unless a deploy-as user is mandatory.
 */
package com.daltetra.dip.apideployer.datamodel.config;

import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.directory.NodeConnection;
import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.directory.NodesDirectoryService;
import com.daltetra.dip.projects.importexport.model.ProjectRemappingSettings;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class AutomationNodeInfra extends AbstractDeploymentInfra {
    public boolean autoconfigureFromNodesDirectory;
    public String nodeId;

    private String automationNodeUrl;
    private String automationNodeExternalUrl;
    private String adminApiKey;
    private boolean trustAllSSLCertificates;

    /**
     * In directory mode the local URL and key are ignored, certificates are trusted only when
     * trustAllSSLCertificates is set, and an
     * unknown nodeId throws IllegalArgumentException. In manual mode no external URL is passed,
     * and trustAllSSLCertificates stays false unless set elsewhere, because the constructor does
     * not set it.
     */
    public NodeConnection getConnectionInfo() {
        if (autoconfigureFromNodesDirectory) {
            NodesDirectory nd = SpringUtils.getBean(NodesDirectoryService.class).getNodesDirectoryUnsafe_AutoTXN();
            NodesDirectory.NodeRef nr = nd.getById(nodeId)
                    .orElseThrow(() -> new IllegalArgumentException("Invalid automation node " + nodeId));
            return new NodeConnection(null, nr.url, nr.externalUrl, nr.adminAPIKey, trustAllSSLCertificates, null);
        } else {
            return new NodeConnection(automationNodeUrl, adminApiKey, trustAllSSLCertificates);
        }
    }
    /**
     * Connection remappings kept as the infra's defaults, empty until set.
     */
    public List<ProjectRemappingSettings.ConnectionRemapping> defaultConnectionRemapping = new ArrayList<>();

    public boolean setDeployAsUser;
    public boolean mandatoryDeployAsUser;
    public String deployAsUser;
    public List<SimpleKeyValue> perProjectDeployAsUser = new ArrayList<>();

    public boolean overrideRunAsUser;
    public String runAsUser;
    public List<SimpleKeyValue> perProjectRunAsUser = new ArrayList<>();

    public enum PermissionsPropagationPolicy {
        NONE, READ_ONLY, ALL
    }

    /**
     * NONE is the starting policy for both constructors.
     */
    public PermissionsPropagationPolicy permissionsPropagationPolicy = PermissionsPropagationPolicy.NONE;

    private AutomationNodeInfra() {
    }

    /**
     * nodeId and autoconfigureFromNodesDirectory stay unset, so a new infra starts in manual mode
     * with the given URL and key.
     */
    public AutomationNodeInfra(String id, String stage, String userIdentifier, String automationNodeUrl, String adminApiKey, GovernCheckPolicy governCheckPolicy) {
        super(id, stage, userIdentifier, governCheckPolicy);
        this.automationNodeUrl = automationNodeUrl;
        this.adminApiKey = adminApiKey;
    }

    /**
     * Returns null when setDeployAsUser is off. Otherwise the first entry whose key equals
     * targetProjectKey wins, with null matching null. For example, with entries {A,u1} and {A,u2},
     * project A gives u1, and project B gives deployAsUser, which may itself be null.
     */
    public String getDeployAsUserForTargetProject(String targetProjectKey) {
        if (!setDeployAsUser) return null;

        Optional<SimpleKeyValue> first = perProjectDeployAsUser.stream()
                .filter(pp -> StringUtils.equals(pp.key, targetProjectKey))
                .findFirst();
        if (first.isPresent()) {
            return first.get().value;
        } else {
            return deployAsUser;
        }
    }


    /**
     * Works the same as the deploy-as lookup, but is switched on by overrideRunAsUser and falls
     * back to runAsUser.
     */
    public String getRunAsUserForTargetProject(String targetProjectKey) {
        if (!overrideRunAsUser) return null;

        Optional<SimpleKeyValue> first = perProjectRunAsUser.stream()
                .filter(pp -> StringUtils.equals(pp.key, targetProjectKey))
                .findFirst();
        if (first.isPresent()) {
            return first.get().value;
        } else {
            return runAsUser;
        }
    }


    /**
     * When setDeployAsUser is off, returns the caller's identifier. When it is on, a resolved user
     * that is null or empty means an IllegalArgumentException if mandatoryDeployAsUser is set, and
     * the caller's identifier if not. For example, with mandatory on, no entry for project P and
     * deployAsUser empty, the call throws.
     */
    public String getProxyUserForTargetProject(AuthCtx authCtx, String targetProjectKey) {
        if (!setDeployAsUser) return authCtx.getIdentifier();

        String resolvedDeployAsUser = getDeployAsUserForTargetProject(targetProjectKey);
        if (StringUtils.isEmpty(resolvedDeployAsUser)) {
            if (mandatoryDeployAsUser && StringUtils.isEmpty(resolvedDeployAsUser)) {
                throw new IllegalArgumentException("Infra " + this.id + " requires a deployAs user to be defined for target project " + targetProjectKey + " but none defined");
            } else {
                return authCtx.getIdentifier();
            }
        } else {
            return resolvedDeployAsUser;
        }
    }
}

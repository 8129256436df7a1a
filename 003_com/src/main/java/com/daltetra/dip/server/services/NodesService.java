/*
 * Answers which deployer roles the running node plays by combining the install node type reported
 * by DKUApp with the deployer client mode and a flag stored in the general settings. Both deployer
 * checks read the settings inside a short read transaction, which is closed before the fields are
 * inspected. They reuse isDesignNode and isAutomationNode for the node-type tests.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.deployer.common.datamodel.config.DesignNodeInfo;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.unifiedmonitoring.settings.SourceNodeWithLocalInfo;

import java.io.IOException;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NodesService {
    @Autowired
    private GeneralSettingsService generalSettingsService;

    @Autowired
    private TransactionService transactionService;

    /**
     * Because && binds tighter than ||, this is true in three cases: a "deployer" install, LOCAL
     * mode on a design or automation node, or REMOTE mode when deployerServerEnabledDespiteRemote
     * is set.
     */
    public boolean isOrHasLocalDeployer() throws IOException {
        GeneralSettingsDAO.GeneralSettings gs;
        try (Transaction t = transactionService.beginRead()) {
            gs = generalSettingsService.read();
        }
        final GeneralSettingsDAO.DeployerMode deployerMode = gs.deployerClientSettings.getRef().mode;
        return "deployer".equals(DKUApp.getInstallNodeType())
                || deployerMode.equals(GeneralSettingsDAO.DeployerMode.LOCAL) && (isDesignNode() || isAutomationNode())
                || deployerMode.equals(GeneralSettingsDAO.DeployerMode.REMOTE) && gs.deployerServerEnabledDespiteRemote;
    }

    /**
     * Same as isOrHasLocalDeployer without the install-type clause. For example, a "deployer"
     * install in LOCAL mode gives true there but false here, because it is neither a design nor an
     * automation node.
     */
    public boolean hasLocalDeployer() throws IOException {
        GeneralSettingsDAO.GeneralSettings gs;
        try (Transaction t = transactionService.beginRead()) {
            gs = generalSettingsService.read();
        }
        final GeneralSettingsDAO.DeployerMode deployerMode = gs.deployerClientSettings.getRef().mode;
        return deployerMode.equals(GeneralSettingsDAO.DeployerMode.LOCAL) && (isDesignNode() || isAutomationNode())
                || deployerMode.equals(GeneralSettingsDAO.DeployerMode.REMOTE) && gs.deployerServerEnabledDespiteRemote;
    }

    public boolean isDesignNode() {
        return "design".equals(DKUApp.getInstallNodeType());
    }

    public boolean isAutomationNode() {
        return "automation".equals(DKUApp.getInstallNodeType());
    }

    public SourceNodeWithLocalInfo getSourceNodeWithLocalInfo(@Nullable DesignNodeInfo designNodeInfo) {
        // A null input yields null; otherwise only nodeId and url are carried over.
        return designNodeInfo == null ? null : new SourceNodeWithLocalInfo(designNodeInfo.nodeId, designNodeInfo.url);
    }

}

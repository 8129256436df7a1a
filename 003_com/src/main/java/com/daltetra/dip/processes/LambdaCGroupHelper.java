/*
 * Supplies cgroup settings for a dev lambda server from its own server configuration rather than
 * the general settings. The mount point, version, v2 controllers and target paths are returned as
 * stored, so targets are not template-expanded.
 */
package com.daltetra.dip.processes;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;

import java.util.Set;

public class LambdaCGroupHelper extends AbstractCGroupHelper {
    public final LambdaServerConfig.DevLambdaServerSettings devLsc;

    public LambdaCGroupHelper(LambdaServerConfig.DevLambdaServerSettings devLsc) {
        this.devLsc = devLsc;

    }
    @Override
    public boolean isEnabled() {
        return devLsc.cgroupsEnabled;
    }

    @Override
    public String getHierarchiesMountPoint() {
        return devLsc.cgroupsHierarchiesMountPoint;
    }

    @Override
    public Set<String> getTargetCGroups() {
        return devLsc.targetCGroups;
    }

    @Override
    public GeneralSettingsDAO.LocalProcessesCgroupsSettings.CGroupsVersion getCGroupsVersion() {
        return devLsc.cgroupsVersion;
    }

    @Override
    public String getCGroupsV2Controllers() {
        return devLsc.cgroupsV2Controllers;
    }

    /**
     * Both are no-ops: processes still join their targets through the inherited
     * applyCGroupsConfigToProcess, but no limits are written.
     */
    @Override
    public void createCGroups(Set<String> targets) {}

    @Override
    public void applyRulesToUsedCGroups(Set<String> targets) {}
}

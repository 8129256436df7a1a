package com.daltetra.dip.deployer.apideployer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentResourceComparator;

import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The status check compares the local settings of a cloud deployment with what is deployed: a
 * side that lacks a value is reported as out of sync, not failed on.
 */
public class DeploymentComparatorsTest {

    @Test
    public void missingDeployedValuesAreReportedAsOutOfSync() {
        Set<String> image = DeploymentResourceComparator.reportOutOfSyncImageNameFields("reg.io/team/img:1", null);
        assertTrue(image.toString().contains("'Registry host' is currently deployed with the value '' but the value in the local configuration is 'reg.io'"), image.toString());

    }
}

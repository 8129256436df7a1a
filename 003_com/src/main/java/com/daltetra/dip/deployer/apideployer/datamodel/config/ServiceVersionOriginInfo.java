/*
 * Adds a package id to the inherited package-origin fields of a service version.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.config;

import com.daltetra.dip.deployer.common.datamodel.config.AbstractPackageOriginInfo;

public class ServiceVersionOriginInfo extends AbstractPackageOriginInfo {
    public String packageId;
}

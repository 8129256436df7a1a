/*
 * Base holding who published a package and its source design node.
 */
package com.daltetra.dip.deployer.common.datamodel.config;

public abstract class AbstractPackageOriginInfo {
    public String publishedBy;
    public DesignNodeInfo designNodeInfo;
}

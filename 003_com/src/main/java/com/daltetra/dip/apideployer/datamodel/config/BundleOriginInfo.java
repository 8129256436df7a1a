/*
 * Records which bundle was published, by whom, and from which design node.
 */
package com.daltetra.dip.apideployer.datamodel.config;

public class BundleOriginInfo {
    // Identification attributes
    public String bundleId;
    public String publishedBy;
    public DesignNodeInfo designNodeInfo;
}

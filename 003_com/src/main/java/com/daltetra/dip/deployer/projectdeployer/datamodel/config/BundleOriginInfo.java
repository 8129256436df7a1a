/*
 * Package origin info extended with the identifier of the originating bundle.
 */
package com.daltetra.dip.deployer.projectdeployer.datamodel.config;

import com.daltetra.dip.deployer.common.datamodel.config.AbstractPackageOriginInfo;

public class BundleOriginInfo extends AbstractPackageOriginInfo {
    public String bundleId;
}

/*
 * Injectable bean that returns the node type and product version from ApplicationConfigurator's
 * static accessors, so detectors can get these values through dependency injection.
 */
package com.daltetra.dip.sanitycheck.detectors;

import com.daltetra.dip.ApplicationConfigurator;

import org.springframework.stereotype.Component;

@Component
class InstallationInformation {

    ApplicationConfigurator.DSSNodeType getNodeType() { return ApplicationConfigurator.getNodeType(); }

    String getDssVersion() { return ApplicationConfigurator.getDSSVersion().product_version; }

}

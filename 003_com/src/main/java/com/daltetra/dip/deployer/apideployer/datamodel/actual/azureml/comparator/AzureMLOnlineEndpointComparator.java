/*
 * Checks a configured online endpoint against the deployed one. The check adds authentication mode
 * and public inbound network access to the base tag check. It throws IllegalArgumentException when
 * the deployed resource is not an online endpoint.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.azureml.comparator;

import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentResourceComparator;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLOnlineEndpoint;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLResource;
import com.daltetra.dip.utils.ErrorContext;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

public class AzureMLOnlineEndpointComparator extends AzureMLResourceComparator<AzureMLOnlineEndpoint> {

    public AzureMLOnlineEndpointComparator(@NonNull AzureMLOnlineEndpoint onlineEndpoint) {
        super(onlineEndpoint);
    }

    /**
     * Normalises the two spellings an auth mode can take. "key" becomes "Key" and "aml_token"
     * becomes "AMLToken", and any other value, including null or "KEY", is returned unchanged. For
     * example, configured "key" against deployed "Key" maps both sides to "Key", so no difference
     * is reported.
     */
    private String mapAuthMode(String authMode) {
        if ("key".equals(authMode)) {
            return "Key";
        } else if ("aml_token".equals(authMode)) {
            return "AMLToken";
        }
        return authMode;
    }

    @Override
    public Set<String> reportOutOfSyncFields(@NonNull AzureMLResource deployedResource) {
        Set<String> outOfSyncFields = super.reportOutOfSyncFields(deployedResource);

        if (!(deployedResource instanceof AzureMLOnlineEndpoint deployedOnlineEndpoint)) {
            throw ErrorContext.iae("Incompatible resource types to compare.");
        }

        // Both sides are normalised before the comparison, but the message shows the raw, unmapped
        // values.
        if (!StringUtils.equals(mapAuthMode(deployedOnlineEndpoint.authMode), mapAuthMode(this.getResource().authMode))) {
            outOfSyncFields.add(
                    DeploymentResourceComparator.outOfSyncFieldMessage(
                            "Endpoint Authentication Mode", deployedOnlineEndpoint.authMode, this.getResource().authMode
                    )
            );
        }

        // Compared ignoring case and null-safely, so "Enabled" against "enabled" is not reported.
        if (!StringUtils.equalsIgnoreCase(deployedOnlineEndpoint.publicNetworkAccess, this.getResource().publicNetworkAccess)) {
            outOfSyncFields.add(
                    DeploymentResourceComparator.outOfSyncFieldMessage(
                            "Public inbound network access", deployedOnlineEndpoint.publicNetworkAccess, this.getResource().publicNetworkAccess
                    )
            );
        }

        return outOfSyncFields;
    }
}

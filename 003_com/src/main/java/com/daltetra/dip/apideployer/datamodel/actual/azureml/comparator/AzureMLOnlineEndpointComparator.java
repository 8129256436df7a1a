/*
 * Compares a locally configured Azure ML online endpoint with the deployed endpoint and reports
 * drift in authentication mode and inbound public network access. These are added on top of the
 * fields reported by the parent comparator.
 */
package com.daltetra.dip.apideployer.datamodel.actual.azureml.comparator;

import com.daltetra.dip.apideployer.datamodel.actual.common.DeploymentResourceComparator;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLOnlineEndpoint;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLResource;
import com.daltetra.dip.utils.ErrorContext;

import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public class AzureMLOnlineEndpointComparator extends AzureMLResourceComparator<AzureMLOnlineEndpoint> {

    public AzureMLOnlineEndpointComparator(@Nonnull AzureMLOnlineEndpoint onlineEndpoint) {
        super(onlineEndpoint);
    }

    /**
     * Normalises the two known lower-case spellings to their capitalised forms, so "key" matches
     * "Key" and "aml_token" matches "AMLToken". Any other value, including null, is returned
     * unchanged.
     */
    private String mapAuthMode(String authMode) {
        if ("key".equals(authMode)) {
            return "Key";
        } else if("aml_token".equals(authMode)) {
            return "AMLToken";
        } else {
            return authMode;
        }
    }

    @Override
    public Set<String> reportOutOfSyncFields(@Nonnull AzureMLResource deployedResource) {

        Set<String> outOfSyncFields = super.reportOutOfSyncFields(deployedResource);

        if (!(deployedResource instanceof AzureMLOnlineEndpoint)) {

            throw ErrorContext.iae("Incompatible resource types to compare.");
        }

        AzureMLOnlineEndpoint deployedOnlineEndpoint = (AzureMLOnlineEndpoint) deployedResource;

        // The comparison uses the normalised modes, but the message shows the raw values from each
        // side.
        if (!StringUtils.equals(mapAuthMode(deployedOnlineEndpoint.authMode), mapAuthMode(getResource().authMode))) {
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage(
                "Endpoint Authentication Mode",
                deployedOnlineEndpoint.authMode,
                getResource().authMode
            ));
        }

        // Compared ignoring case, so only a real change of value is reported.
        if(!StringUtils.equalsIgnoreCase(deployedOnlineEndpoint.publicNetworkAccess, getResource().publicNetworkAccess)) {
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage(
                "Public inbound network access",
                deployedOnlineEndpoint.publicNetworkAccess,
                getResource().publicNetworkAccess
            ));
        }

        return outOfSyncFields;
    }
}

/*
 * Holds the SageMaker-specific settings of one API deployment: an optional custom endpoint name,
 * real-time and serverless config overrides, and an override mask. The getters resolve the
 * effective values from the infra's allow flags, falling back to the infra's settings. The copy
 * constructor carries settings over from an existing SageMaker deployment and derives a new
 * endpoint name with the other deployments' names registered first. verifyFields checks that the
 * effective endpoint name is unchanged once deployed and has a valid format.
 * additionalFinalizeForDeploymentType writes a Dockerfile fragment that moves the server to port
 * 8080.
 */
package com.daltetra.dip.apideployer.datamodel.config;

import com.daltetra.dip.apideployer.datamodel.actual.AbstractDeploymentBasicInfo;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.externalinfras.sagemaker.SageMakerInputValidator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.StringTransmogrifier;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

public class SageMakerAPIDeployment extends AbstractFullyManagedAPIDeployment {

    /**
     * Its sizeAndScaling flag is one of the two conditions read by getRealTimeConfig and
     * getServerlessConfig.
     */
    public SageMakerAPIDeploymentOverrideMask overrideSettings = new SageMakerAPIDeploymentOverrideMask();
    @Override public SageMakerAPIDeploymentOverrideMask getOverrideSettings() {
        return overrideSettings;
    }

    @Nullable
    private String customEndpointName; //Endpoint name override for allowOverrideEndpointName infras.
    @Nonnull private SageMakerAPIDeploymentInfra.RealTimeConfig realTimeConfig = new SageMakerAPIDeploymentInfra.RealTimeConfig(); // Endpoint config overrides for real time distribution
    @Nonnull private SageMakerAPIDeploymentInfra.ServerlessConfig serverlessConfig = new SageMakerAPIDeploymentInfra.ServerlessConfig(); // Endpoint config overrides for serverless distribution

    private SageMakerAPIDeployment() {
    }

    /**
     * infra must be non-null, since its id is read before anything else.
     */
    protected SageMakerAPIDeployment(String id, SageMakerAPIDeploymentInfra infra,
                                     String publishedServiceId, String version,
                                     String endpointId, boolean enabled, VersionTag creationTag) {
        super(id, infra.id, publishedServiceId, version, enabled, creationTag, endpointId);
    }

    protected SageMakerAPIDeployment(AbstractAPIServiceDeployment existingDeployment, List<SageMakerAPIDeployment> otherDeployments, String deploymentId, SageMakerAPIDeploymentInfra infra, @Nullable String endpointId, boolean enabled, VersionTag creationTag) {
        super(existingDeployment, deploymentId, infra.id, enabled, creationTag, endpointId);

        // The infra's endpoint type decides which of the two configs is carried over from the
        // existing deployment.
        AbstractFullyManagedAPIDeploymentInfra.EndpointType endpointType = infra.endpointType;

        if (existingDeployment instanceof SageMakerAPIDeployment) {
            SageMakerAPIDeployment sageMakerExistingDeployment = (SageMakerAPIDeployment) existingDeployment;
            // A null name stays null on the new deployment.
            if (sageMakerExistingDeployment.customEndpointName != null) {
                StringTransmogrifier transmogrifier = new StringTransmogrifier("-", 0, 63, true, true);
                // Every other deployment's name is registered before transmogrify, so the
                // transmogrifier can take names already in use into account.
                for (SageMakerAPIDeployment otherDeployment : otherDeployments) {
                    transmogrifier.addAlreadyTransmogrifiedAcceptDupes(otherDeployment.customEndpointName);
                }
                // Regenerate a new endpoint name uniqueID
                this.customEndpointName = transmogrifier.transmogrify(sageMakerExistingDeployment.customEndpointName);

            }

            // Only the config matching the endpoint type is carried over; the other keeps its
            // fresh default. The objects are assigned by reference, so both deployments hold the
            // same config and mask instances.
            if (endpointType == AbstractFullyManagedAPIDeploymentInfra.EndpointType.REAL_TIME) {
                this.realTimeConfig = sageMakerExistingDeployment.realTimeConfig;
            } else if (endpointType == AbstractFullyManagedAPIDeploymentInfra.EndpointType.SERVERLESS) {
                this.serverlessConfig = sageMakerExistingDeployment.serverlessConfig;
            }
            this.overrideSettings = sageMakerExistingDeployment.overrideSettings;
        }
    }

    /**
     * Copies identity and tag fields into a new info object; collections such as
     * generationsMapping and tags are shared by reference, not copied.
     */
    @Override
    public AbstractDeploymentBasicInfo.SageMakerDeploymentBasicInfo basicInfoUnsafe() {
        AbstractDeploymentBasicInfo.SageMakerDeploymentBasicInfo sageMakerDeplBI = new AbstractDeploymentBasicInfo.SageMakerDeploymentBasicInfo();

        sageMakerDeplBI.id = this.id;
        sageMakerDeplBI.enabled = this.enabled;
        sageMakerDeplBI.publishedServiceId = this.publishedServiceId;
        sageMakerDeplBI.deployedServiceId = this.deployedServiceId;
        sageMakerDeplBI.infraId = this.infraId;
        sageMakerDeplBI.generationsMapping = this.generationsMapping;
        sageMakerDeplBI.tags = this.tags;
        sageMakerDeplBI.creationTag = this.creationTag;
        sageMakerDeplBI.versionTag = this.versionTag;
        sageMakerDeplBI.deploymentTag = this.deploymentTag;
        sageMakerDeplBI.endpointId = this.endpointId;

        return sageMakerDeplBI;
    }

    public static class SageMakerAPIDeploymentOverrideMask extends AbstractAPIServiceDockerDeployment.APIServiceDockerDeploymentOverrideMask {
        /**
         * Package-private, so only code in this package sets it.
         */
        boolean sizeAndScaling;
    }

    @Override
    public void additionalFinalizeForDeploymentType(File contextDir, AbstractAPIDeploymentInfra infra) throws IOException {
        File additionalTargetInit = new File(contextDir, "Docker.additional_finalize_deployment_type");
        StringBuilder builder = new StringBuilder();
        builder.append("USER 500\n");

        //SageMaker realtime deploys on port 8080 !!
        builder.append("RUN cd /home/daltetra/data && sed -i \"s/port =.*/port = 8080/g\" install.ini && ./bin/dssadmin regenerate-config\n");

        // Serverless images get group 0 ownership and read/write for all on the data folder. No
        // later USER line follows in this branch, so the fragment ends as root.
        if (((AbstractFullyManagedAPIDeploymentInfra)infra).isServerless()) {
            builder.append("USER root\n");
            builder.append("RUN chown -Rh daltetra:0 /home/daltetra && chmod -R a+rwX /home/daltetra/data\n");
        } else {
            builder.append("USER 500\n");
        }

        builder.append("WORKDIR /home/daltetra\n");

        builder.append("ENTRYPOINT [\"/home/daltetra/data/bin/deploy_anywhere_wrapper.sh\"]\n");
        builder.append("EXPOSE 8080\n");

        DKUFileUtils.writeFileUTF8(additionalTargetInit, builder.toString());
    }

    /**
     * Returns null when the infra disallows overrides, even if a name is stored.
     */
    @Nullable public String getCustomEndpointName(SageMakerAPIDeploymentInfra infra) {
        if (infra.allowOverrideEndpointName) {
            return customEndpointName;
        } else {
            return null;
        }
    }

    /**
     * Both the infra allow flag and the mask flag must be true. For example, an infra that allows
     * overrides with sizeAndScaling false still yields infra.realTimeConfig.
     */
    @Nonnull public SageMakerAPIDeploymentInfra.RealTimeConfig getRealTimeConfig(SageMakerAPIDeploymentInfra infra) {
        if (infra.allowOverrideSizeAndScaling && overrideSettings.sizeAndScaling) {
            return realTimeConfig;
        } else {
            return infra.realTimeConfig;
        }
    }

    @Nonnull public SageMakerAPIDeploymentInfra.ServerlessConfig getServerlessConfig(SageMakerAPIDeploymentInfra infra) {
        if (infra.allowOverrideSizeAndScaling && overrideSettings.sizeAndScaling) {
            return serverlessConfig;
        } else {
            return infra.serverlessConfig;
        }
    }

    @Override
    public void verifyFields(AbstractDeploymentInfra infra, AbstractDeployment old, boolean isDeployed) {
        // Throws unless both old and infra are SageMaker types, though the message names only the
        // old deployment's id.
        super.verifyFields(infra, old, isDeployed);

        if (old instanceof SageMakerAPIDeployment
                && infra instanceof SageMakerAPIDeploymentInfra) {
            SageMakerAPIDeploymentInfra sageMakerAPIDeploymentInfra = (SageMakerAPIDeploymentInfra) infra;
            SageMakerAPIDeployment sageMakerOldAPIDeployment = (SageMakerAPIDeployment) old;

            if (isDeployed) {
                // Compares the effective names under the current infra, so a name that the infra
                // hides returns null on both sides and passes.
                verifyImmutableField(sageMakerOldAPIDeployment.getCustomEndpointName(sageMakerAPIDeploymentInfra), this.getCustomEndpointName(sageMakerAPIDeploymentInfra), "Custom endpoint name");
            }

            // The format check runs whether or not the deployment is live.
            verifyCustomEndpointNameFormat(sageMakerAPIDeploymentInfra);
        } else {
            throw ErrorContext.iaef("Old deployment with id %s is not an SageMaker deployment.", old.id);
        }
    }

    private void verifyCustomEndpointNameFormat(SageMakerAPIDeploymentInfra infra) {
        String endpointName = getCustomEndpointName(infra);
        // Null, empty and whitespace-only names skip validation.
        if (StringUtils.isBlank(endpointName)) return;

        SageMakerInputValidator.validateEndpointName(endpointName);
    }
}

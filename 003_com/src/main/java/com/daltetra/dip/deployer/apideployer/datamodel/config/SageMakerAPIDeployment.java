/*
 * Models an API deployment served from a SageMaker endpoint. Getters resolve the custom endpoint
 * name and the real-time or serverless config against the infra's allow flags and the override
 * mask. The copy constructor carries those settings over from an existing SageMaker deployment and
 * makes the endpoint name distinct from the other deployments' names. verifyFields checks the
 * types, keeps the endpoint name fixed once deployed and validates its format. A Dockerfile
 * fragment is written per endpoint type.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.config;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.externalinfras.sagemaker.SageMakerInputValidator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.StringTransmogrifier;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class SageMakerAPIDeployment extends AbstractFullyManagedAPIDeployment {
    /**
     * sizeAndScaling starts false, so the infra's real-time and serverless configs apply until it
     * is set.
     */
    public SageMakerAPIDeploymentOverrideMask overrideSettings = new SageMakerAPIDeploymentOverrideMask();
    private @Nullable String customEndpointName;
    private SageMakerAPIDeploymentInfra.@NonNull RealTimeConfig realTimeConfig = new SageMakerAPIDeploymentInfra.RealTimeConfig();
    private SageMakerAPIDeploymentInfra.@NonNull ServerlessConfig serverlessConfig = new SageMakerAPIDeploymentInfra.ServerlessConfig();

    /**
     * Returns null whenever the infra disallows overriding, even if a name is stored, so callers
     * cannot tell "not allowed" from "not set".
     */
    public @Nullable String getCustomEndpointName(SageMakerAPIDeploymentInfra infra) {
        if (infra.allowOverrideEndpointName) {
            return customEndpointName;
        } else {
            return null;
        }
    }

    /**
     * Both the infra's allow flag and the mask flag must be true. Otherwise the infra's own config
     * object is returned, not a copy.
     */
    public SageMakerAPIDeploymentInfra.@NonNull RealTimeConfig getRealTimeConfig(SageMakerAPIDeploymentInfra infra) {
        if (infra.allowOverrideSizeAndScaling && overrideSettings.sizeAndScaling) {
            return realTimeConfig;
        } else {
            return infra.realTimeConfig;
        }
    }

    /**
     * Same two-condition rule as getRealTimeConfig, applied to the serverless config.
     */
    public SageMakerAPIDeploymentInfra.@NonNull ServerlessConfig getServerlessConfig(SageMakerAPIDeploymentInfra infra) {
        if (infra.allowOverrideSizeAndScaling && overrideSettings.sizeAndScaling) {
            return serverlessConfig;
        } else {
            return infra.serverlessConfig;
        }
    }

    private SageMakerAPIDeployment() {
    }

    protected SageMakerAPIDeployment(
        String id,
        SageMakerAPIDeploymentInfra infra,
        String publishedServiceId,
        String version,
        String endpointId,
        boolean enabled,
        VersionTag creationTag) {
        // Only infra.id is passed on, so the infra must be non-null here.
        super(id, infra.id, publishedServiceId, version, enabled, creationTag, endpointId);
    }

    // build from existing
    protected SageMakerAPIDeployment(AbstractAPIServiceDeployment existingDeployment,
                                     List<SageMakerAPIDeployment> otherDeployments,
                                     String deploymentId,
                                     SageMakerAPIDeploymentInfra infra,
                                     @Nullable String endpointId,
                                     boolean enabled,
                                     VersionTag creationTag) {
        // The base constructor copies the shared deployment data before the SageMaker-specific
        // fields are handled.
        super(existingDeployment, deploymentId, infra.id, enabled, creationTag, endpointId );
        AbstractFullyManagedAPIDeploymentInfra.EndpointType endpointType = infra.endpointType;
        // A non-SageMaker source contributes only the base data. The endpoint name, both configs
        // and the mask keep their initial values.
        if (!(existingDeployment instanceof SageMakerAPIDeployment)) {
            return;
        }
        SageMakerAPIDeployment sageMakerExistingDeployment = (SageMakerAPIDeployment) existingDeployment;
        // The other deployments' names, nulls included, are registered first. The existing name is
        // then passed through the transmogrifier with those names known, so the result is computed
        // against them.
        if (sageMakerExistingDeployment.customEndpointName != null) {
            StringTransmogrifier transmogrifier = new StringTransmogrifier("-", 0, 63, true, true);
            for (SageMakerAPIDeployment otherDeployment : otherDeployments) {
                transmogrifier.addAlreadyTransmogrifiedAcceptDupes(otherDeployment.customEndpointName);
            }
            customEndpointName = transmogrifier.transmogrify(sageMakerExistingDeployment.customEndpointName);
        }
        // Only the config matching the infra's endpoint type is taken from the source; the other
        // keeps a fresh default. The taken config and the mask are assigned by reference, so both
        // deployments then hold the same objects.
        if (endpointType == AbstractFullyManagedAPIDeploymentInfra.EndpointType.REAL_TIME) {
            realTimeConfig = sageMakerExistingDeployment.realTimeConfig;
        } else if (endpointType == AbstractFullyManagedAPIDeploymentInfra.EndpointType.SERVERLESS) {
            serverlessConfig = sageMakerExistingDeployment.serverlessConfig;
        }
        this.overrideSettings = sageMakerExistingDeployment.overrideSettings;
    }

    @Override
    public AbstractDeploymentBasicInfo.SageMakerDeploymentBasicInfo basicInfoUnsafe() {
        AbstractDeploymentBasicInfo.SageMakerDeploymentBasicInfo sageMakerDeplBI = new AbstractDeploymentBasicInfo.SageMakerDeploymentBasicInfo();
        sageMakerDeplBI.id = id;
        sageMakerDeplBI.enabled = enabled;
        sageMakerDeplBI.publishedServiceId = publishedServiceId;
        sageMakerDeplBI.deployedServiceId = deployedServiceId;
        sageMakerDeplBI.infraId = infraId;
        sageMakerDeplBI.generationsMapping = generationsMapping;
        sageMakerDeplBI.tags = tags;
        sageMakerDeplBI.creationTag = creationTag;
        sageMakerDeplBI.versionTag = versionTag;
        sageMakerDeplBI.deploymentTag = deploymentTag;
        sageMakerDeplBI.endpointId = endpointId;
        return sageMakerDeplBI;
    }

    @Override
    public SageMakerAPIDeploymentOverrideMask getOverrideSettings() {
        return overrideSettings;
    }

    @Override
    public void verifyFields(AbstractDeploymentInfra infra, AbstractDeployment oldDeployment, boolean isDeployed) {
        super.verifyFields(infra, oldDeployment, isDeployed);
        if (!(oldDeployment instanceof SageMakerAPIDeployment)
            || !(infra instanceof SageMakerAPIDeploymentInfra)) {
            throw ErrorContext.iaef("Old deployment with id %s is not an SageMaker deployment.", oldDeployment.id);
        } else {
            SageMakerAPIDeploymentInfra sageMakerAPIDeploymentInfra = (SageMakerAPIDeploymentInfra) infra;

            SageMakerAPIDeployment sageMakerOldAPIDeployment = (SageMakerAPIDeployment) oldDeployment;
            // customEndpointName check
            if (isDeployed) {
                // Both sides are resolved through the getter, so when the infra disallows
                // overriding both are null and the check passes.
                verifyImmutableField(sageMakerOldAPIDeployment.getCustomEndpointName(sageMakerAPIDeploymentInfra), this.getCustomEndpointName(sageMakerAPIDeploymentInfra), "Custom endpoint name");
            }
            verifyCustomEndpointNameFormat(sageMakerAPIDeploymentInfra);
        }
    }

    /**
     * A null or blank resolved name means no custom name, and validation is skipped.
     */
    private void verifyCustomEndpointNameFormat(SageMakerAPIDeploymentInfra infra) {
        String endpointName = this.getCustomEndpointName(infra);
        if (StringUtils.isBlank(endpointName)) {
            return;
        }
        SageMakerInputValidator.validateEndpointName(endpointName);
    }

    /**
     * sizeAndScaling is package-private and defaults to false; it is read by the config getters.
     */
    public static class SageMakerAPIDeploymentOverrideMask extends AbstractAPIServiceDockerDeployment.APIServiceDockerDeploymentOverrideMask {
        // whether the deployment overrides the infra's size and scaling
        boolean sizeAndScaling;
    }

    @Override
    public void additionalFinalizeForDeploymentType(File contextDir, AbstractAPIDeploymentInfra infra) throws IOException {
        File additionalTargetInit = new File(contextDir, "Docker.additional_finalize_deployment_type");
        String uid_gid = DKUApp.getContainerUIDGID();
        StringBuilder builder = new StringBuilder();

        builder.append("USER " + uid_gid + "\n");
        builder.append("RUN cd /home/daltetra/data && " +
            "sed -i \"s/port =.*/port = 8080/g\" install.ini && " +
            "./bin/dssadmin regenerate-config\n");
        if (((AbstractFullyManagedAPIDeploymentInfra) infra).isServerless()) {
            builder.append("USER root\n");
            builder.append("RUN chown -Rh daltetra:0 /home/daltetra && chmod -R a+rwX /home/daltetra/data\n");
        } else {
            builder.append("USER " + uid_gid + "\n");
        }
        builder.append("WORKDIR /home/daltetra\n");
        builder.append("ENTRYPOINT [\"/home/daltetra/data/bin/deploy_anywhere_wrapper.sh\"]\n");
        builder.append("EXPOSE 8080\n");

        DKUFileUtils.writeFileUTF8(additionalTargetInit, builder.toString());
    }

}

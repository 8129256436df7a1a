/*
 * Models deployments of an API service onto fully managed serving infrastructures and prepares the
 * container image context they are built from. Two static factories pick one of four concrete
 * deployment classes from the runtime class of the infra: createDeployment builds a new
 * deployment, and copyDeployment builds one from an existing deployment plus the other deployments
 * of the same concrete class. The endpointId field ties the class together. It selects the single
 * endpoint that compatibility checks look up in a package, that error messages name, and that
 * becomes the main endpoint of the default service state. The init, finalize and install.ini hooks
 * write Docker fragments and an install.ini.add file into the context directory; the finalize
 * fragment's entrypoint is the wrapper script that the init hook copies in.
 */
package com.daltetra.dip.apideployer.datamodel.config;

import com.daltetra.dip.apideployer.datamodel.actual.PublishedApiServicePackageInfo;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dss.shadelib.com.google.common.collect.Sets;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfigBase;
import com.daltetra.lambda.model.serverconfig.ServiceState;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractFullyManagedAPIDeployment extends AbstractAPIServiceDockerDeployment {

    /**
     * Endpoint types a package endpoint may have for isEndpointCompatible to accept it; type alone
     * is not enough, because prediction configs with enrichments are rejected first.
     */
    protected static final Set<LambdaEndpointConfig.EndpointType> COMPATIBLE_ENDPOINT_TYPES = Sets.newHashSet(
            LambdaEndpointConfig.EndpointType.STD_PREDICTION,
            LambdaEndpointConfig.EndpointType.STD_CLUSTERING,
            LambdaEndpointConfig.EndpointType.STD_CAUSAL_PREDICTION,
            LambdaEndpointConfig.EndpointType.CUSTOM_PREDICTION,
            LambdaEndpointConfig.EndpointType.PY_FUNCTION
    );

    /**
     * Id of the one package endpoint this deployment serves; a null value matches no endpoint, so
     * isPackageCompatible then throws.
     */
    @Nullable
    public String endpointId;

    @Nonnull
    private List<SimpleKeyValue> deploymentTags = new ArrayList<>(); // List of tags defined at the deployment level.

    public Collection<SimpleKeyValue> getDeploymentTags(AbstractFullyManagedAPIDeploymentInfra infra) {
        // Combines these deployment-level tags with the infra's tags through getSimpleKeyValues,
        // passing the infra's allowOverrideTags flag along.
        return getSimpleKeyValues(deploymentTags, infra.tags, infra.allowOverrideTags);
    }

    protected AbstractFullyManagedAPIDeployment() {
    }

    protected AbstractFullyManagedAPIDeployment(String id,
                                                String infraId,
                                                String publishedServiceId,
                                                String version,
                                                boolean enabled,
                                                VersionTag creationTag,
                                                @Nullable String endpointId) {
        super(id, infraId, publishedServiceId, version, enabled, creationTag);
        // New deployments always start with public authentication and node logs redirected to the
        // pod.
        this.auth.authMode = AbstractAPIServiceDeployment.APIAuthSettings.DeployedAuthenticationMode.PUBLIC;
        this.apiNodeLogging.redirectToPod = true;
        this.endpointId = endpointId;
    }

    protected AbstractFullyManagedAPIDeployment(AbstractAPIServiceDeployment existingDeployment,
                                                String deploymentId,
                                                String infraId,
                                                boolean enabled,
                                                VersionTag creationTag,
                                                @Nullable String endpointId) {
        // Auth is forced to public even when copying, whatever mode the source deployment had.
        super(existingDeployment, deploymentId, infraId, enabled, creationTag);
        this.auth.authMode = AbstractAPIServiceDeployment.APIAuthSettings.DeployedAuthenticationMode.PUBLIC;
        if (existingDeployment instanceof AbstractFullyManagedAPIDeployment) {
            AbstractFullyManagedAPIDeployment fullyManagedExistingDeployment = (AbstractFullyManagedAPIDeployment) existingDeployment;
            this.apiNodeLogging.redirectToPod = fullyManagedExistingDeployment.apiNodeLogging.redirectToPod;
            // A blank argument falls back to the source's endpoint: given "" or "  " with a source
            // endpoint "ep1", the result is "ep1", while "ep2" stays "ep2".
            this.endpointId = StringUtils.defaultIfBlank(endpointId, fullyManagedExistingDeployment.endpointId);
            // Reuses the source deployment's tag list object rather than building a new list.
            this.deploymentTags = fullyManagedExistingDeployment.deploymentTags;
        } else {
            // A source that is not fully managed has no endpoint or tags to inherit, so this
            // branch uses the same defaults as a new deployment.
            this.apiNodeLogging.redirectToPod = true;
            this.endpointId = endpointId;
        }
    }

    public static AbstractFullyManagedAPIDeployment createDeployment(
            String id,
            AbstractFullyManagedAPIDeploymentInfra infra,
            String publishedServiceId,
            String version,
            @Nullable String endpointId,
            boolean enabled,
            VersionTag creationTag) {
        // Dispatch is on the infra's runtime class; an infra of any other subclass reaches the
        // throw below.
        if (infra instanceof AzureMLAPIDeploymentInfra) {
            return new AzureMLAPIDeployment(id,
                    (AzureMLAPIDeploymentInfra) infra,
                    publishedServiceId,
                    version,
                    endpointId,
                    enabled,
                    creationTag);
        } else if (infra instanceof SageMakerAPIDeploymentInfra) {
            return new SageMakerAPIDeployment(id,
                    (SageMakerAPIDeploymentInfra) infra,
                    publishedServiceId,
                    version,
                    endpointId,
                    enabled,
                    creationTag);
        } else if (infra instanceof VertexAIAPIDeploymentInfra) {
            return new VertexAIAPIDeployment(id,
                    (VertexAIAPIDeploymentInfra) infra,
                    publishedServiceId,
                    version,
                    endpointId,
                    enabled,
                    creationTag);
        } else if (infra instanceof SnowparkAPIDeploymentInfra) {
            return new SnowparkAPIDeployment(id,
                    (SnowparkAPIDeploymentInfra) infra,
                    publishedServiceId,
                    version,
                    endpointId,
                    enabled,
                    creationTag);
        }
        throw ErrorContext.iae("Unsupported infra type: " + infra.getInfraType());

    }

    public static AbstractFullyManagedAPIDeployment copyDeployment(
            AbstractAPIServiceDeployment existingDeployment,
            AbstractFullyManagedAPIDeploymentInfra infra,
            String newDeploymentId,
            List<AbstractAPIServiceDeployment> otherDeployments,
            @Nullable String endpointId,
            boolean enabled,
            VersionTag creationTag) {
        if (infra instanceof AzureMLAPIDeploymentInfra) {
            // Each concrete constructor receives only the other deployments of its own class,
            // selected by filterDeployments.
            List<AzureMLAPIDeployment> otherAzureMLDeployments = filterDeployments(otherDeployments, AzureMLAPIDeployment.class);
            return new AzureMLAPIDeployment(existingDeployment,
                    otherAzureMLDeployments,
                    newDeploymentId,
                    (AzureMLAPIDeploymentInfra) infra,
                    endpointId,
                    enabled,
                    creationTag);
        } else if (infra instanceof SageMakerAPIDeploymentInfra) {
            List<SageMakerAPIDeployment> otherSageMakerDeployments = filterDeployments(otherDeployments, SageMakerAPIDeployment.class);
            return new SageMakerAPIDeployment(existingDeployment,
                    otherSageMakerDeployments,
                    newDeploymentId,
                    (SageMakerAPIDeploymentInfra) infra,
                    endpointId,
                    enabled,
                    creationTag);
        } else if (infra instanceof VertexAIAPIDeploymentInfra) {
            List<VertexAIAPIDeployment> otherVertexAIDeployments = filterDeployments(otherDeployments, VertexAIAPIDeployment.class);
            return new VertexAIAPIDeployment(existingDeployment,
                    otherVertexAIDeployments,
                    newDeploymentId,
                    (VertexAIAPIDeploymentInfra) infra,
                    endpointId,
                    enabled,
                    creationTag);
        } else if (infra instanceof SnowparkAPIDeploymentInfra) {
            List<SnowparkAPIDeployment> otherSnowparkDeployments = filterDeployments(otherDeployments, SnowparkAPIDeployment.class);
            return new SnowparkAPIDeployment(existingDeployment,
                    otherSnowparkDeployments,
                    newDeploymentId,
                    (SnowparkAPIDeploymentInfra) infra,
                    endpointId,
                    enabled,
                    creationTag);
        }
        throw ErrorContext.iae("Unsupported infra type: " + infra.getInfraType());

    }

    public String getActiveGeneration() {
        // The assert runs only when assertions are enabled. Without it, a null mapping throws
        // NullPointerException, an empty entry list fails at get(0), and a list with several
        // entries silently yields the first entry's generation.
        assert generationsMapping != null && generationsMapping.getEntries().size() == 1 : "For the moment cloud deployments shall have only one generation";
        GenerationsMapping.MappingEntry mappingEntry = generationsMapping.getEntries().get(0);
        return mappingEntry.generation;
    }

    public void verifyPackageCompatibility(@Nonnull PublishedApiServicePackageInfo packageInfo) {
        // Any failure surfaces as UnsupportedOperationException: the "not found" error from
        // isPackageCompatible passes through, and an incompatible endpoint gets the message below.
        if (!isPackageCompatible(packageInfo)) {
            throw new UnsupportedOperationException(String.format(
                    "Cannot use the endpoint %s in the service generation %s to deploy into this infrastructure. " +
                            "It only supports endpoints of type Prediction, Clustering, Custom prediction (Python), causal prediction or Python Function and without enrichment.",
                    endpointId, packageInfo.id));
        }
    }

    public boolean isPackageCompatible(@Nonnull PublishedApiServicePackageInfo packageInfo) {
        // Takes the first endpoint whose id equals endpointId. A null endpointId matches nothing,
        // while an endpoint with a null id would throw a NullPointerException here.
        Optional<LambdaEndpointConfig> endpointConfig = packageInfo.endpoints.stream().filter(endpoint -> endpoint.id.equals(endpointId)).findFirst();
        if (!endpointConfig.isPresent()) {
            throw new UnsupportedOperationException(String.format("DSS endpoint %s not found in version %s.", endpointId, packageInfo.id));
        }
        return isEndpointCompatible(endpointConfig.get());
    }

    public static boolean isEndpointCompatible(@Nonnull LambdaEndpointConfig endpointConfig) {
        // An enrichment mapping rejects the endpoint before its type is checked: a standard
        // prediction endpoint with one enrichment entry returns false.
        if (endpointConfig instanceof PredictionEndpointConfigBase) {
            if (!((PredictionEndpointConfigBase) endpointConfig).enrichMapping.isEmpty()) return false;
        }
        return COMPATIBLE_ENDPOINT_TYPES.contains(endpointConfig.type);
    }

    @Override
    public void additionalInitForDeploymentType(File contextDir) throws IOException {
        // Copy the container-exec deployment wrapper into the image context
        File installDir = new File(System.getenv("DKUINSTALLDIR"));
        // The wrapper script must be placed in the build context because a Docker COPY reads its
        // source from that context.
        FileUtils.copyFileToDirectory(DKUFileUtils.getWithin(installDir, "resources", "container-exec", "deploy_anywhere_wrapper.sh"), contextDir);

        File additionalTargetInit = new File(contextDir, "Docker.additional_init_deployment_type");
        // Installs the copied script at the path that the finalize fragment later uses as its
        // entrypoint.
        DKUFileUtils.writeFileUTF8(additionalTargetInit, "COPY deploy_anywhere_wrapper.sh /home/daltetra/data/bin/\n");
    }

    @Override
    public void additionalFinalizeForDeploymentType(File contextDir, AbstractAPIDeploymentInfra infra) throws IOException {
        File additionalFinalize = new File(contextDir, "Docker.additional_finalize_deployment_type");
        StringBuilder builder = new StringBuilder();
        builder.append("USER 500\n");
        // The port line in install.ini is rewritten to 8080 before regenerate-config runs, so the
        // regenerated configuration uses the port that the EXPOSE line below declares.
        builder.append("RUN cd /home/daltetra/data && sed -i \"s/port =.*/port = 8080/g\" install.ini && ./bin/dssadmin regenerate-config\n");
        builder.append("USER 500\n");
        builder.append("WORKDIR /home/daltetra\n");
        builder.append("ENTRYPOINT [\"/home/daltetra/data/bin/deploy_anywhere_wrapper.sh\"]\n");
        builder.append("EXPOSE 8080\n");
        DKUFileUtils.writeFileUTF8(additionalFinalize, builder.toString());
    }
    
    /**
     * Cloud backed endpoints only need one endpoint
     */
    @Override
    public ServiceState getDefaultServiceState() {
        ServiceState state = super.getDefaultServiceState();
        // Leaves the rest of the state from the superclass and only sets the main endpoint to this
        // deployment's endpointId.
        state.mainEndpointId = endpointId;
        return state;
    }

    private static <T extends AbstractAPIServiceDeployment> List<T> filterDeployments(List<AbstractAPIServiceDeployment> deployments, Class<T> clazz) {
        // isInstance also keeps subclasses of clazz. The stream keeps the input order, and an
        // empty input yields an empty list.
        return deployments.stream()
                .filter(clazz::isInstance)
                .map(clazz::cast)
                .collect(Collectors.toList());
    }

    /**
     * Prepare an install.ini.add fragment that any instance of that image will use.
     *
     * Set the redirect to pod in install.ini so that any instance of that image will use it.
     */
    @Override
    public void prepareInstallIni(AbstractAPIDockerDeploymentInfra infra, File contextDir) throws IOException {
        File installFolder = new File(contextDir, "install-details");
        DKUFileUtils.mkdirs(installFolder);

        // The file is written even when redirection is off, in which case it is empty.
        String installIni = "";
        // The redirect flag comes from getNodeLogging for the given infra, not directly from this
        // deployment's apiNodeLogging field.
        AbstractAPIDockerDeploymentInfra.DockerAPINodeLogging nodeLogging = getNodeLogging(infra);
        if (nodeLogging.redirectToPod) {
            // With redirection on, the file holds two newlines, then "[logs]", then
            // "redirect_to_supervisor_stdout = true"; the blank lines put the header on its own
            // line if the fragment follows other text.
            installIni += "\n\n";
            installIni += "[logs]\n";
            installIni += "redirect_to_supervisor_stdout = true\n";
        }
        DKUFileUtils.writeFileUTF8(new File(installFolder, "install.ini.add"), installIni);

    }

}

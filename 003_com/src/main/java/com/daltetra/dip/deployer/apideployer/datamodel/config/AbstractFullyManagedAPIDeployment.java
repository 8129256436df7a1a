/*
 * Shared base for deployments to fully managed cloud infras, each serving one package endpoint
 * named by endpointId behind public authentication. Two static factories pick the concrete
 * deployment class from the infra's runtime type: one builds a new deployment, the other copies an
 * existing deployment and passes in the other deployments of the same class. Before deploying, the
 * endpoint is looked up in a package, and its type and enrichment mapping are checked. For the
 * Docker image, the init step copies a wrapper script into the build context, and the finalize
 * step writes Dockerfile lines that make that script the entrypoint on port 8080.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.config;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.PublishedApiServicePackageInfo;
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

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Abstract deployment on a fully managed infra (azureml, sagemaker ...)
 */
public abstract class AbstractFullyManagedAPIDeployment extends AbstractAPIServiceDockerDeployment {
    /**
     * Types that isEndpointCompatible accepts outright; STD_MULTITARGET_PREDICTION is absent
     * because it is allowed only for deployments that are not Databricks deployments.
     */
    protected static final Set<LambdaEndpointConfig.EndpointType> COMPATIBLE_ENDPOINT_TYPES = Sets.newHashSet(
            LambdaEndpointConfig.EndpointType.STD_PREDICTION, LambdaEndpointConfig.EndpointType.STD_CLUSTERING,
            LambdaEndpointConfig.EndpointType.STD_CAUSAL_PREDICTION, LambdaEndpointConfig.EndpointType.CUSTOM_PREDICTION,
            LambdaEndpointConfig.EndpointType.PY_FUNCTION
    );
    
    /**
     * Id of the package endpoint to deploy; isPackageCompatible matches it by exact equality, and
     * the service state reports it as mainEndpointId. A null value matches no endpoint.
     */
    public @Nullable String endpointId;

    /**
     * Tags set on this deployment, exposed to callers only after merging with the infra's tags
     * through getDeploymentTags.
     */
    private @NonNull List<SimpleKeyValue> deploymentTags = new ArrayList<>();

    public Collection<SimpleKeyValue> getDeploymentTags(AbstractFullyManagedAPIDeploymentInfra infra) {
        // The infra's allowOverrideTags decides whether a deployment tag wins over an infra tag
        // with the same key.
        return getSimpleKeyValues(deploymentTags, infra.tags, infra.allowOverrideTags);
    }

    protected AbstractFullyManagedAPIDeployment() {
    }

    protected AbstractFullyManagedAPIDeployment(String id, String infraId,
                                                String publishedServiceId, String version,
                                                boolean enabled, VersionTag creationTag,
                                                @Nullable String endpointId) {
        super(id, infraId, publishedServiceId, version, enabled, creationTag);
        // New fully managed deployments always start with public authentication and with pod log
        // redirection turned on.
        auth.authMode = APIAuthSettings.DeployedAuthenticationMode.PUBLIC;
        apiNodeLogging.redirectToPod = true;
        this.endpointId = endpointId;
    }

    protected AbstractFullyManagedAPIDeployment(AbstractAPIServiceDeployment existingDeployment, String deploymentId, String infraId, boolean enabled, VersionTag creationTag,
                                                @Nullable String endpointId) {
        super(existingDeployment, deploymentId, infraId, enabled, creationTag);
        auth.authMode = APIAuthSettings.DeployedAuthenticationMode.PUBLIC;
        // Copying from another fully managed deployment keeps its log redirection flag and tags,
        // and falls back to its endpointId when the given one is null, empty or whitespace. Any
        // other source gets the defaults of a new deployment.
        if (existingDeployment instanceof  AbstractFullyManagedAPIDeployment) {
            AbstractFullyManagedAPIDeployment fullyManagedExistingDeployment = (AbstractFullyManagedAPIDeployment) existingDeployment;
            this.apiNodeLogging.redirectToPod = fullyManagedExistingDeployment.apiNodeLogging.redirectToPod;
            this.endpointId = StringUtils.defaultIfBlank(endpointId, fullyManagedExistingDeployment.endpointId);
            // Assigns the same list instance, so the two deployments share one tag list.
            this.deploymentTags = fullyManagedExistingDeployment.deploymentTags;
        } else {
            apiNodeLogging.redirectToPod = true;
            this.endpointId = endpointId;
        }
    }


    public static AbstractFullyManagedAPIDeployment createDeployment(String id,
                                                                     AbstractFullyManagedAPIDeploymentInfra infra,
                                                                     String publishedServiceId,
                                                                     String version,
                                                                     @Nullable String endpointId,
                                                                     boolean enabled,
                                                                     VersionTag creationTag) {
        // Dispatches on the infra's runtime class, and each branch casts to the matching infra
        // type; an infra of any other type reaches the throw built by ErrorContext.iae.
        if (infra instanceof AzureMLAPIDeploymentInfra) {
            return new AzureMLAPIDeployment(id, (AzureMLAPIDeploymentInfra)infra, publishedServiceId, version, endpointId, enabled, creationTag);
        } else if (infra instanceof DatabricksAPIDeploymentInfra) {
            return new DatabricksAPIDeployment(id, (DatabricksAPIDeploymentInfra)infra, publishedServiceId, version, endpointId, enabled, creationTag);
        } else if (infra instanceof SageMakerAPIDeploymentInfra) {
            return new SageMakerAPIDeployment(id, (SageMakerAPIDeploymentInfra)infra, publishedServiceId, version, endpointId, enabled, creationTag);
        } else if (infra instanceof VertexAIAPIDeploymentInfra) {
            return new VertexAIAPIDeployment(id, (VertexAIAPIDeploymentInfra)infra, publishedServiceId, version, endpointId, enabled, creationTag);
        } else if (infra instanceof SnowparkAPIDeploymentInfra) {
            return new SnowparkAPIDeployment(id, (SnowparkAPIDeploymentInfra)infra, publishedServiceId, version, endpointId, enabled, creationTag);
        }
        throw ErrorContext.iae("Unsupported infra type: " + infra.getInfraType());
    }

    public static AbstractFullyManagedAPIDeployment copyDeployment(AbstractAPIServiceDeployment existingDeployment,
                                                                   AbstractFullyManagedAPIDeploymentInfra infra,
                                                                   String newDeploymentId,
                                                                   List<AbstractAPIServiceDeployment> otherDeployments,
                                                                   @Nullable String endpointId,
                                                                   boolean enabled,
                                                                   VersionTag creationTag) {
        // Works like createDeployment, but first narrows the other deployments to the new
        // deployment's concrete class and hands them to its copy constructor.
        if (infra instanceof AzureMLAPIDeploymentInfra) {
            List<AzureMLAPIDeployment> otherAzureMLDeployments = filterDeployments(otherDeployments, AzureMLAPIDeployment.class);
            return new AzureMLAPIDeployment(existingDeployment, otherAzureMLDeployments, newDeploymentId,
                    (AzureMLAPIDeploymentInfra)infra, endpointId, enabled, creationTag);
        } else if (infra instanceof DatabricksAPIDeploymentInfra) {
            List<DatabricksAPIDeployment> otherDatabricksDeployments = filterDeployments(otherDeployments, DatabricksAPIDeployment.class);
            return new DatabricksAPIDeployment(existingDeployment, otherDatabricksDeployments, newDeploymentId,
                    (DatabricksAPIDeploymentInfra)infra, endpointId, enabled, creationTag);
        }else if (infra instanceof SageMakerAPIDeploymentInfra) {
            List<SageMakerAPIDeployment> otherSageMakerDeployments = filterDeployments(otherDeployments, SageMakerAPIDeployment.class);
            return new SageMakerAPIDeployment(existingDeployment, otherSageMakerDeployments, newDeploymentId,
                    (SageMakerAPIDeploymentInfra)infra, endpointId, enabled, creationTag);
        } else if (infra instanceof VertexAIAPIDeploymentInfra) {
            List<VertexAIAPIDeployment> otherVertexAIDeployments = filterDeployments(otherDeployments, VertexAIAPIDeployment.class);
            return new VertexAIAPIDeployment(existingDeployment, otherVertexAIDeployments, newDeploymentId,
                    (VertexAIAPIDeploymentInfra)infra, endpointId, enabled, creationTag);
        } else if (infra instanceof SnowparkAPIDeploymentInfra) {
            List<SnowparkAPIDeployment> otherSnowparkDeployments = filterDeployments(otherDeployments, SnowparkAPIDeployment.class);
            return new SnowparkAPIDeployment(existingDeployment, otherSnowparkDeployments, newDeploymentId,
                    (SnowparkAPIDeploymentInfra)infra, endpointId, enabled, creationTag);
        }
        throw ErrorContext.iae("Unsupported infra type: " + infra.getInfraType());
    }
    
    public String getActiveGeneration() {
        // The assert runs only when assertions are enabled. Without it, a null mapping throws
        // NullPointerException, an empty one throws IndexOutOfBoundsException, and with several
        // entries the first entry's generation is returned.
        assert generationsMapping != null && generationsMapping.getEntries().size() == 1: "For the moment cloud deployments shall have only one generation";
        GenerationsMapping.MappingEntry mappingEntry = generationsMapping.getEntries().get(0);
        return mappingEntry.generation;
    }

    /**
     * @param packageInfo Info on DSS package
     * @throws UnsupportedOperationException if endpoint is incompatible type
     */
    public void verifyPackageCompatibility(@NonNull PublishedApiServicePackageInfo packageInfo) {
        if (!isPackageCompatible(packageInfo)) {
            // The message's list of supported types follows isEndpointCompatible, so multi-target
            // prediction is listed only for deployments that are not Databricks deployments.
            throw new UnsupportedOperationException(
                String.format("Cannot use the endpoint %s in the service generation %s to deploy into this infrastructure. " +
                            "It only supports endpoints of type %s and without enrichment.",
                    endpointId,
                    packageInfo.id,
                    (this instanceof DatabricksAPIDeployment)
                            ? "Prediction, Clustering, Custom prediction (Python), causal prediction or Python Function"
                            : "Prediction, Multi-target prediction, Clustering, Custom prediction (Python), causal prediction or Python Function"
                )
            );
        }
    }

    public boolean isPackageCompatible(@NonNull PublishedApiServicePackageInfo packageInfo) {
        // Finds the first package endpoint whose id equals endpointId. A missing endpoint throws
        // UnsupportedOperationException instead of returning false, so callers must handle both
        // outcomes.
        Optional<LambdaEndpointConfig> endpointConfig = packageInfo.endpoints
                .stream()
                .filter(
                        endpoint -> endpoint.id.equals(
                                endpointId
                        )
                )
                .findFirst();
        if (!endpointConfig.isPresent()) {
            throw new UnsupportedOperationException(
                    String.format("DSS endpoint %s not found in version %s.",
                            endpointId,
                            packageInfo.id
                    )
            );
        }
        return isEndpointCompatible(endpointConfig.get());
    }

    public boolean isEndpointCompatible(@NonNull LambdaEndpointConfig endpointConfig) {
        // A prediction-family config with a non-empty enrichMapping is rejected before its type is
        // checked, whatever that type is.
        if (endpointConfig instanceof PredictionEndpointConfigBase
                && !((PredictionEndpointConfigBase)endpointConfig).enrichMapping.isEmpty()) {
            return false;
        }
        // Because && binds tighter than ||, the type passes if it is in COMPATIBLE_ENDPOINT_TYPES,
        // or if it is STD_MULTITARGET_PREDICTION and this is not a DatabricksAPIDeployment.
        // Example: a multi-target endpoint passes on a SageMaker deployment and fails on a
        // Databricks one.
        return COMPATIBLE_ENDPOINT_TYPES.contains(endpointConfig.type)
                || !(this instanceof DatabricksAPIDeployment)
                && endpointConfig.type == LambdaEndpointConfig.EndpointType.STD_MULTITARGET_PREDICTION;
    }

    @Override
    public void additionalInitForDeploymentType(File contextDir) throws IOException {
        // DKUINSTALLDIR must be set in the environment; when it is missing, new File(null) throws
        // NullPointerException.
        File installDir = new File(System.getenv("DKUINSTALLDIR"));
        // Copies the wrapper script into the build context so that the COPY line below can refer
        // to it by its bare name.
        FileUtils.copyFileToDirectory(DKUFileUtils.getWithin(installDir, "resources", "container-exec", "deploy_anywhere_wrapper.sh"), contextDir);
        File additionalTargetInit = new File(contextDir, ADDITIONAL_INIT_FOR_DEPLOYMENT_TYPE);
        // Overwrites the init file instead of only creating it, replacing the base class's empty
        // file with one Dockerfile COPY line.
        DKUFileUtils.writeFileUTF8(additionalTargetInit,"COPY deploy_anywhere_wrapper.sh /home/daltetra/data/bin/\n");
    }

    @Override
    public void additionalFinalizeForDeploymentType(File contextDir, AbstractAPIDeploymentInfra infra) throws IOException {
        File additionalFinalize = new File(contextDir, ADDITIONAL_FINALIZE_FOR_DEPLOYMENT_TYPE);
        // The container UID/GID string from the app, used for both USER lines.
        String uid_gid = DKUApp.getContainerUIDGID();
        StringBuilder builder = new StringBuilder();
        builder.append("USER " + uid_gid + "\n");
        // Rewrites every "port =" line in install.ini to port 8080 and regenerates the config; the
        // EXPOSE line below uses the same port, so the two must change together.
        builder.append("RUN cd /home/daltetra/data && sed -i \"s/port =.*/port = 8080/g\" install.ini && ./bin/dssadmin regenerate-config\n");
        builder.append("USER " + uid_gid + "\n");
        builder.append("WORKDIR /home/daltetra\n");
        // The entrypoint is the script that additionalInitForDeploymentType copies in, so the init
        // step must run before the image can start.
        builder.append("ENTRYPOINT [\"/home/daltetra/data/bin/deploy_anywhere_wrapper.sh\"]\n");
        builder.append("EXPOSE 8080\n");
        DKUFileUtils.writeFileUTF8(additionalFinalize, builder.toString());

    }

    @Override
    public ServiceState getDefaultServiceState() {
        // Adds mainEndpointId to the base state so that the state names the single deployed
        // endpoint.
        ServiceState serviceState = super.getDefaultServiceState();
        serviceState.mainEndpointId = this.endpointId;
        return serviceState;
    }

    private static <T extends AbstractAPIServiceDeployment> List<T> filterDeployments(List<AbstractAPIServiceDeployment> deployments, Class<T> clazz) {
        // Keeps the elements that are instances of clazz, subclasses included, in input order.
        return deployments.stream()
                .filter(clazz::isInstance)
                .map(clazz::cast)
                .collect(Collectors.toList());
    }

    @Override
    public void prepareInstallIni(AbstractAPIDockerDeploymentInfra<?> infra, File contextDir) throws IOException {
        File installFolder = new File(contextDir, INSTALL_DETAILS_DIR);
        DKUFileUtils.mkdirs(installFolder);
        String installIni = "";
        AbstractAPIDockerDeploymentInfra.DockerAPINodeLogging nodeLogging = getNodeLogging(infra);
        // Uses the resolved settings, so with the override flag clear it is the infra's
        // redirectToPod that decides, not the deployment's. When set, the file holds two newlines,
        // then a [logs] section with redirect_to_supervisor_stdout = true; otherwise it is written
        // empty.
        if (nodeLogging.redirectToPod) {
            installIni += "\n\n";
            installIni += "[logs]\n";
            installIni += "redirect_to_supervisor_stdout = true\n";
        }
        DKUFileUtils.writeFileUTF8(new File(installFolder, INSTALL_INI_ADD), installIni);
    }
}

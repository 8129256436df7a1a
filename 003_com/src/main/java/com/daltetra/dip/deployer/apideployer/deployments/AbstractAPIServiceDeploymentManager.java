/*
 * Base for API service deployment managers: it supplies the generic deployment manager with the
 * API deployments service, a display name, hook metadata and a post-deployment event, and adds
 * static helpers for its subclasses. getManagerForInfraAndDeployment picks the concrete manager
 * from the pair of infra and deployment types and passes on the HTTP connect and socket timeouts.
 * Subclasses provide status, diagnosis and query execution. The endpoint-id overload of
 * runQueries_NT finds the endpoint in a heavy status and merges extra queries before calling the
 * abstract variant. Other helpers bump the stored deployment tag, build an enriched generations
 * mapping, compute storage console URLs and keep deployer keys in line with deployment
 * permissions.
 */
package com.daltetra.dip.deployer.apideployer.deployments;

import com.daltetra.dip.connections.AzureConnection;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.EC2Connection;
import com.daltetra.dip.connections.FsConnection;
import com.daltetra.dip.connections.GCSConnection;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.datasets.fs.ChrootUtils;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.APIServiceDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AzureMLAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AzureMLAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.DatabricksAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.DatabricksAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.K8SAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.K8SAPIServiceDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.SageMakerAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.SageMakerAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.SnowparkAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.SnowparkAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.StaticAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.StaticDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.VertexAIAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.VertexAIAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.published.PublishedAPIServicesService;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentLightStatus;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractPublishedItemBasicInfo;
import com.daltetra.dip.deployer.common.deployments.AbstractDeploymentManager;
import com.daltetra.dip.deployer.common.deployments.AbstractDeploymentsService;
import com.daltetra.dip.deployer.common.engine.DeploymentHooksRunner;
import com.daltetra.dip.deployer.common.engine.DeploymentReport;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.azureml.AzureMLUtils;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.notifications.backend.APIDeployerDeploymentUpdatedWithoutErrorsEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.lambda.client.BaseLambdaAPIClient;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.model.studioconfig.ApiEndpointQuery;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * R is the report type filled during a deployment run; the bound to APIDeploymentReport means
 * every API manager records pre-hook failures through the override below.
 */
public abstract class AbstractAPIServiceDeploymentManager<R extends AbstractAPIServiceDeploymentManager.APIDeploymentReport>
    extends AbstractDeploymentManager<AbstractAPIServiceDeployment,
        AbstractPublishedItemBasicInfo.PublishedAPIServiceBasicInfo,
        AbstractAPIDeploymentInfra,
        R> {

    @Autowired
    protected PublishedAPIServicesService publishedAPIServicesService;

    @Autowired
    protected PasswordEncryptionService passwordEncryptionService;

    @Autowired
    protected APIServiceDeploymentsService apiServiceDeploymentsService;

    @Autowired
    protected PubSubService pubSub;

    /**
     * Stores the per-deployment deployer key that
     * createDeployerKeyIfAuthorizationToQueryThroughDeployer creates or clears based on the
     * deployment's permissions.
     */
    @Autowired
    protected ApiServiceDeployerKeysCRUDService apiServiceDeployerKeysCRUDService;

    /**
     * Connect and socket timeouts kept for subclasses; the factory below passes the same pair to
     * every concrete manager it builds.
     */
    protected int connectTimeout;
    protected int socketTimeout;

    public static final Set<String> neverEverDeployed = Collections.synchronizedSet(new HashSet<>());



    protected AbstractAPIServiceDeploymentManager(AuthCtx authCtx, int connectTimeout, int socketTimeout) {
        super(authCtx);
        this.connectTimeout = connectTimeout;
        this.socketTimeout = socketTimeout;
    }

    /**
     * Report base shared by API deployments; the only behaviour it changes is how a failed
     * pre-deployment hook is recorded.
     */
    public static abstract class APIDeploymentReport extends DeploymentReport {

        @Override
        public void preHookFailure() {
            logger.error("Error during execution of pre deployment hooks. Deployment of API service version not performed.");
            deploymentHookExecutionStatus.preHookFailed = true;
        }
    }

    @Override
    protected AbstractDeploymentsService<AbstractAPIServiceDeployment, AbstractPublishedItemBasicInfo.PublishedAPIServiceBasicInfo, AbstractAPIDeploymentInfra> getDeploymentsService() {
        return apiServiceDeploymentsService;
    }

    @Override
    protected @NonNull String getDeploymentPrettyName() {
        return "deployment of API service version";
    }

    @Override
    protected void postDeploymentActions(@NonNull R report) throws InterruptedException {
        // The event is published unless the report's highest severity is ERROR; warning-only runs
        // still publish, and a null maxSeverity also passes because equals is called on the ERROR
        // constant.
        if (!InfoMessage.Severity.ERROR.equals(report.maxSeverity)) {
            pubSub.publish(new APIDeployerDeploymentUpdatedWithoutErrorsEvent(getDeployment().id, getDeployment().infraId));
        }
    }

    @Override
    protected DeploymentHooksRunner.@NonNull DeploymentHookMetadata getDeploymentHookMetadata() {
        return new DeploymentHooksRunner.ApiDeploymentHookMetadata(getDeployment());
    }

    @Override
    protected VersionTag updateDeploymentTag() throws IOException {
        VersionTag updatedDeploymentTag;
        // The deployment is reloaded from the DAO inside a write transaction instead of using
        // getDeployment(), so the increment starts from the persisted tag; if anything throws
        // before commit, the try-with-resources block closes the transaction without reaching
        // commit.
        try (RWTransaction tr = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            String identifier = authCtx.getIdentifier();
            AbstractAPIServiceDeployment deployment = apiServiceDeploymentsService.getDeploymentDAO().getMandatory(getDeployment().id);
            // The new tag is computed from the stored tag together with the caller's identifier,
            // then written back onto the reloaded deployment before saving.
            updatedDeploymentTag = VersionTag.increment(deployment.deploymentTag, identifier);
            deployment.deploymentTag = updatedDeploymentTag;
            apiServiceDeploymentsService.getDeploymentDAO().save(deployment);
            tr.commit("Updated deploymentTag");
        }
        // Returns the same tag object that was saved, so callers need not reread the deployment to
        // learn it.
        return updatedDeploymentTag;
    }

    /**
     * Builds the generations mapping for a deployment, tagged with the ids that locate it, without
     * touching the deployment object itself.
     */
    public static GenerationsMapping enrichedGenerationsMapping(AbstractAPIServiceDeployment deployment) {
        // Works on a deep copy so the audit entry and generation override below never change the
        // deployment's own mapping; if the copy is null, nothing is added and null is returned.
        GenerationsMapping enriched = JSON.deepCopy(deployment.generationsMapping);
        JsonObject apiDeployerDeployment = new JsonObject();
        // The audit entry holds the three ids, e.g.
        // {"deploymentId":"d1","publishedServiceId":"svc","infraId":"prod"}, stored under the key
        // apiDeployerDeployment.
        apiDeployerDeployment.addProperty("deploymentId", deployment.id);
        apiDeployerDeployment.addProperty("publishedServiceId", deployment.publishedServiceId);
        apiDeployerDeployment.addProperty("infraId", deployment.infraId);
        if (enriched != null) {
            enriched.auditMetadata.add("apiDeployerDeployment", apiDeployerDeployment);
            // openAPIGeneration is overridden only when the deployment returns a generation for
            // its OpenAPI settings; on null the copied value is kept.
            String generation = deployment.getOpenAPISettingsGenerationIfIsUsedOrNull();
            if (generation != null) {
                enriched.openAPIGeneration = generation;
            }
        }
        return enriched;
    }


    /**
     * Both infra and deployment must match the same platform in one branch; a K8S infra with a
     * SageMaker deployment, for example, matches no branch and reaches the
     * IllegalArgumentException naming both classes.
     */
    public static AbstractAPIServiceDeploymentManager getManagerForInfraAndDeployment(AuthCtx authCtx,
                                                                                      @NonNull AbstractAPIDeploymentInfra infra,
                                                                                      @NonNull AbstractAPIServiceDeployment deployment,
                                                                                      int connectTimeout,
                                                                                      int socketTimeout) {
        if (infra instanceof K8SAPIDeploymentInfra && deployment instanceof K8SAPIServiceDeployment) {
            return new SingleK8SDeploymentManager(authCtx, (K8SAPIServiceDeployment) deployment, (K8SAPIDeploymentInfra) infra, connectTimeout, socketTimeout);
        } else if (infra instanceof StaticAPIDeploymentInfra && deployment instanceof StaticDeployment) {
            return new SingleStaticDeploymentManager(authCtx, (StaticDeployment) deployment, (StaticAPIDeploymentInfra) infra, connectTimeout, socketTimeout);
        } else if (infra instanceof SageMakerAPIDeploymentInfra && deployment instanceof SageMakerAPIDeployment) {
            return new SageMakerDeploymentManager(authCtx, (SageMakerAPIDeployment) deployment, (SageMakerAPIDeploymentInfra) infra, connectTimeout, socketTimeout);
        } else if (infra instanceof AzureMLAPIDeploymentInfra && deployment instanceof AzureMLAPIDeployment) {
            return new AzureMLDeploymentManager(authCtx, (AzureMLAPIDeployment) deployment, (AzureMLAPIDeploymentInfra) infra, connectTimeout, socketTimeout);
        } else if (infra instanceof DatabricksAPIDeploymentInfra && deployment instanceof DatabricksAPIDeployment) {
            return new DatabricksDeploymentManager(authCtx, (DatabricksAPIDeployment) deployment, (DatabricksAPIDeploymentInfra) infra, connectTimeout, socketTimeout);
        } else if (infra instanceof SnowparkAPIDeploymentInfra && deployment instanceof SnowparkAPIDeployment) {
            return new SnowparkDeploymentManager(authCtx, (SnowparkAPIDeployment) deployment, (SnowparkAPIDeploymentInfra) infra, connectTimeout, socketTimeout);
        } else if (infra instanceof VertexAIAPIDeploymentInfra && deployment instanceof VertexAIAPIDeployment) {
            return new VertexAIDeploymentManager(authCtx, (VertexAIAPIDeployment) deployment, (VertexAIAPIDeploymentInfra) infra, connectTimeout, socketTimeout);
        }
        throw new IllegalArgumentException("Unsupported type combination: " + infra.getClass().getCanonicalName() + " and " + deployment.getClass().getCanonicalName());
    }

    public abstract APIServiceDeploymentHeavyStatus getStatus_Unsafe_NT(boolean forceRefresh, @Nullable String deployerKey) throws IOException, InterruptedException, DKUSecurityException, URISyntaxException, AzureMLUtils.AzureAuthenticationException, SQLException;

    abstract FutureResponse<String> startDiagnosis() throws Exception;

    abstract void getDiagnosis(HttpServletResponse response, String diagnosisId) throws Exception;

    /**
     * Runs queries against an endpoint that is already resolved; the overload below calls it after
     * finding the endpoint by id and merging extra queries.
     */
    public abstract BaseLambdaAPIClient.ApiEndpointResponses runQueries_NT(String deployedServiceId,
                                                                           APIServiceDeploymentHeavyStatus.EndpointSummary endpoint,
                                                                           AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus lightStatus,
                                                                           APIServiceDeploymentHeavyStatus heavyStatus,
                                                                           List<ApiEndpointQuery> queries,
                                                                           boolean isSynchronousCheck) throws IOException, DKUSecurityException, URISyntaxException, InterruptedException, AzureMLUtils.AzureAuthenticationException, SQLException;



    public BaseLambdaAPIClient.ApiEndpointResponses runQueries_NT(
            String deployedServiceId,
            String endpointId,
            AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus lightStatus,
            APIServiceDeploymentHeavyStatus heavyStatus,
            List<ApiEndpointQuery> queries,
            Map<String, ApiEndpointQuery> additionalQueries,
            boolean isSynchronousCheck
    ) throws IOException, DKUSecurityException, URISyntaxException, InterruptedException, AzureMLUtils.AzureAuthenticationException, SQLException {
        // The id is read once so the debug log and the not-found message name the same deployment.
        final String deploymentId = getDeployment().id;
        getLogger().debugV("Running queries for deployment %s and endpointId %s.", deploymentId, endpointId);

        // Matches the endpoint id exactly against the heavy status; the first match wins, and an
        // unknown id throws IllegalArgumentException before any query is sent.
        APIServiceDeploymentHeavyStatus.EndpointSummary endpoint = heavyStatus.endpoints.stream()
                .filter(e -> e.id.equals(endpointId))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Endpoint " + endpointId + " not found in deployment " + deploymentId));

        List<ApiEndpointQuery> allQueries = getAllQueries(endpointId, queries, additionalQueries);

        return runQueries_NT(deployedServiceId, endpoint, lightStatus, heavyStatus, allQueries, isSynchronousCheck);
    }

    /**
     * Returns a new list, so the caller's list is never modified, with at most one extra query
     * appended from additionalTestQueries under endpointId. Example: queries [q1, q2] and map
     * {ep1: q3} give [q1, q2, q3] for ep1 and [q1, q2] for ep2; a null map just gives a copy.
     */
    private static List<ApiEndpointQuery> getAllQueries(String endpointId, List<ApiEndpointQuery> testQueries,
            Map<String, ApiEndpointQuery> additionalTestQueries) {
        List<ApiEndpointQuery> allQueries = Lists.newArrayList(testQueries);
        if (additionalTestQueries != null) {
            ApiEndpointQuery additionalQuery = additionalTestQueries.get(endpointId);
            if (additionalQuery != null) {
                allQueries.add(additionalQuery);
            }
        }
        return allQueries;
    }

    /**
     * Computes a URL for filesystem, S3 or GCS storage, otherwise returns null (if it cannot be computed)
     */
    public static @Nullable String computeUrlForStorageInfo(@NonNull Map<String, DSSConnection> remappedConnections,
                                                            @Nullable String connectionName,
                                                            @Nullable String pathWithinConnection,
                                                            @Nullable String bucket) {
        // A connection name missing from the remapped connections yields null straight away.
        DSSConnection connection = remappedConnections.get(connectionName);
        if (connection == null) {
            return null;
        }
        // Blank path and bucket become empty strings, so the joins and formats below never insert
        // the text "null".
        String nonNullPath = StringUtils.isBlank(pathWithinConnection) ? "" : pathWithinConnection;
        String nonNullBucket = StringUtils.isBlank(bucket) ? "" : bucket;
        if (connection instanceof FsConnection) {
            FsConnection.Params fsParams = ((FsConnection) connection).params;
            // A blank filesystem root defaults to "/"; root and path are joined with "/" and then
            // normalized by PathUtils.slashes.
            String root = StringUtils.isBlank(fsParams.root) ? "/" : fsParams.root;
            return PathUtils.slashes(root + "/" + nonNullPath, null, true, true, "/");
        } else if (connection instanceof EC2Connection) {
            EC2Connection.Params s3Params = ((EC2Connection) connection).params;
            // A bucket fixed on the connection (chbucket) takes precedence over the bucket
            // argument.
            String chbucket = StringUtils.isNotBlank(s3Params.chbucket) ? s3Params.chbucket : nonNullBucket;
            // The path is placed under the connection's chroot, canonicalized, then given a
            // trailing slash and no leading one, the form used as the console prefix parameter.
            String fullPath = PathUtils.makeTrailingNoLeading(PathUtils.canonical(ChrootUtils.getChrootedPath(s3Params.chroot, nonNullPath, false)));
            String regionOrEndpoint = s3Params.regionOrEndpoint;
            if (regionOrEndpoint != null && !regionOrEndpoint.contains("://")) {
                return String.format("https://%s.console.aws.amazon.com/s3/buckets/%s?region=%s&prefix=%s", regionOrEndpoint, chbucket, regionOrEndpoint, fullPath);
            }
        } else if (connection instanceof AzureConnection) {
            // Azure storage connections give no URL.
            return null;
        } else if (connection instanceof GCSConnection) {
            GCSConnection.Params gcsParams = ((GCSConnection) connection).params;
            String chbucket = StringUtils.isNotBlank(gcsParams.chbucket) ? gcsParams.chbucket : nonNullBucket;
            // Unlike S3, the GCS path gets neither leading nor trailing slash because it is joined
            // to the bucket with "/" in the browser URL; the project id is taken from the
            // connection.
            String fullPath = PathUtils.makeNotLeadingNoTrailing(PathUtils.canonical(ChrootUtils.getChrootedPath(gcsParams.chroot, nonNullPath, false)));
            return String.format("https://console.cloud.google.com/storage/browser/%s/%s?project=%s", chbucket, fullPath, gcsParams.projectId);
        }
        // Reached by connection types not handled above and by S3 connections without a plain
        // region.
        return null;
    }

    /**
     * If any permission allows querying through the deployer, a key is created when needed;
     * otherwise null is saved for the deployment id. Any exception is logged and added to ret as a
     * warning instead of being thrown, so the caller's flow continues.
     */
    public void createDeployerKeyIfAuthorizationToQueryThroughDeployer(AbstractAPIServiceDeployment deployment, InfoMessage.InfoMessages ret) {
        boolean hasAPermissionToQueryThroughDeployer = deployment.auth.permissions.stream()
                .anyMatch(permission -> permission.queryThroughDeployer);
        try {
            if (hasAPermissionToQueryThroughDeployer) {
                this.apiServiceDeployerKeysCRUDService.createIfNeeded(deployment.id);
            } else {
                this.apiServiceDeployerKeysCRUDService.save(deployment.id, null);
            }
        } catch (Exception e) {
            getLogger().warn("Could not retrieve or create the deployer key set the query through deployer authorization.", e);
            ret.withWarning(DeployerCodes.WARN_API_DEPLOYER_STATIC_SYNC_DEPLOYER_KEY, "Could not retrieve or create the deployer key set the query through deployer authorization.");
        }
    }
}

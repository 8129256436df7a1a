/*
 * Abstract heavy status for API service deployments, holding the service's published packages and
 * endpoint summaries. summarizeEndpoints_NT picks the newest package version that the deployment's
 * generations mapping uses. It then builds one EndpointSummary per endpoint config in that
 * version, optionally reading test queries and custom code through PublishedAPIServicesService.
 * Each failure case records a health message and returns an empty list. adaptQueryForInfraType is
 * the hook that subclasses override to reshape test queries.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual;

import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.badges.TypeBadge;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.deployer.apideployer.published.PublishedAPIServicesService;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentHeavyStatus;
import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentHealth;
import com.daltetra.dip.deployer.common.datamodel.actual.PublishedPackageInfo;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.ApiEndpointQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public abstract class APIServiceDeploymentHeavyStatus extends AbstractDeploymentHeavyStatus {
    /**
     * Important: packages should be sorted in descending order (like in rest of the code, the newest version is packages.get(0))
     */
    public List<PublishedPackageInfo> packages = new ArrayList<>();

    public List<EndpointSummary> endpoints = new ArrayList<>();

    protected APIServiceDeploymentHeavyStatus() {
    }

    protected APIServiceDeploymentHeavyStatus(String deploymentId, String infraId) {
        super(deploymentId, infraId);
    }

    /**
     * One endpoint's view. testQueries stays an empty list and code stays null unless the summary
     * was built with withPackageExtraInfo set to true.
     */
    public static class EndpointSummary {
        public LambdaEndpointConfig.EndpointType type;
        public String id;
        public List<ApiEndpointQuery> testQueries = new ArrayList<>();
        public @Nullable String code;
        public PredictionMLTask.PredictionType predictionType;
        public List<String> tags = new ArrayList<>();
        public List<TypeBadge> typeBadges = new ArrayList<>();
    }

    public List<EndpointSummary> summarizeEndpoints_NT(AbstractAPIServiceDeployment deployment, boolean withPackageExtraInfo) throws NotFoundException {
        List<EndpointSummary> packageEndpoints = new ArrayList<>();

        // All verifications and gathering of package info & queries happen here

        if (deployment.generationsMapping == null) {
            InfoMessage message = InfoMessage.error(DeployerCodes.ERR_API_DEPLOYER_INVALID_GENERATIONS_MAPPING, "No active version configured in this deployment.");
            setMessageAndHealthWithSeverity(message, DeploymentHealth.ERROR);
            return packageEndpoints;
        }

        // With no packages there is nothing to pick, so the error is added to healthMessages and
        // an empty list is returned. Otherwise the list is re-sorted by id in descending string
        // order, so the first match found below is the newest version.
        if (packages.isEmpty()) {
            healthMessages.withError(DeployerCodes.ERR_API_DEPLOYER_INVALID_GENERATIONS_MAPPING, "The deployment's service has no versions.");
            return packageEndpoints;
        } else {
            // If versions list is not sorted for some reason, sort it (with newest version first, like in rest of the code)
            packages.sort((o1, o2) -> - o1.id.compareTo(o2.id));
            // In multi-generation mode several versions may be in use, but only the newest used
            // one's endpoints are summarized, hence the info note.
            if (deployment.generationsMapping.getMode() == GenerationsMapping.GenerationsMappingMode.MULTI_GENERATION) {
                healthMessages.withInfo(DeployerCodes.INFO_API_DEPLOYER_MULTI_GENERATION_DEPLOYMENT, "Endpoints from the most recent service version will be displayed.");
            }
        }

        // Because the list is sorted newest first, findFirst returns the newest version the
        // mapping uses. Example: packages sorted v3, v2, v1 with a mapping that uses v1 and v2
        // selects v2.
        Optional<PublishedPackageInfo> packageInfoOpt = packages.stream().filter(p -> deployment.generationsMapping.isUsed(p.id)).findFirst();
        if (packageInfoOpt.isEmpty()) {
            InfoMessage message = InfoMessage.error(DeployerCodes.ERR_API_DEPLOYER_INVALID_GENERATIONS_MAPPING, "No included service version is selected as an active generation.");
            setMessageAndHealthWithSeverity(message, DeploymentHealth.ERROR);
            return packageEndpoints;
        }

        // Entries of packages must be PublishedApiServicePackageInfo. Any other
        // PublishedPackageInfo subtype makes this cast throw ClassCastException.
        PublishedApiServicePackageInfo packageInfo = (PublishedApiServicePackageInfo) packageInfoOpt.get();

        for (LambdaEndpointConfig lec : packageInfo.endpoints) {
            EndpointSummary es = new EndpointSummary();
            es.id = lec.id;
            es.type = lec.type;
            // Tags and badges are assigned by reference, so the summary shares these lists with
            // the endpoint config instead of holding copies.
            es.tags = lec.tags;
            es.typeBadges = lec.typeBadges;

            // The bean lookup and both reads run once per endpoint, and only when extra info is
            // requested.
            if (withPackageExtraInfo) {
                PublishedAPIServicesService publishedAPIServicesService = SpringUtils.getBean(PublishedAPIServicesService.class);
                List<ApiEndpointQuery> originalTestQueries = publishedAPIServicesService.readTestQueries_NT(deployment.publishedServiceId, packageInfo.id, lec.id);
                // A null result leaves the default empty list in place. Otherwise each query is
                // passed through adaptQueryForInfraType with this endpoint's type.
                if (originalTestQueries != null) {
                    es.testQueries = originalTestQueries.stream()
                            .map(testQuery -> adaptQueryForInfraType(testQuery, es.type))
                            .collect(Collectors.toList());
                }
                if (lec.hasCustomCode()) {
                    es.code = publishedAPIServicesService.readCode_NT(deployment.publishedServiceId, packageInfo.id, lec);
                }
            }

            packageEndpoints.add(es);
        }

        // Reached only when the selected version has no endpoint configs. This case is a warning
        // rather than an error, and the empty list is still returned.
        if (packageEndpoints.isEmpty()) {
            InfoMessage message = InfoMessage.warning(DeployerCodes.WARN_API_DEPLOYER_SERVICE_VERSION_HAS_NO_ENDPOINTS, "No endpoints in the service version specified in deployment settings.");
            setMessageAndHealthWithSeverity(message, DeploymentHealth.WARNING);
        }

        return packageEndpoints;
    }

    /**
     * The base version returns the query unchanged; subclasses override it to rewrite test queries
     * for their infrastructure.
     */
    public ApiEndpointQuery adaptQueryForInfraType(ApiEndpointQuery query, LambdaEndpointConfig.EndpointType endpointType) {
        // override to adapt queries for infra-specific config
        return query;
    }
}

/*
 * Scenario step that finds which saved model version currently serves a given endpoint of an API
 * deployment and stores its ID in a scenario variable. The META descriptor registers the step type
 * and builds a runner from the step's params. run validates the params and fetches a light
 * deployment status, either in-process or through a remote deployer client depending on the
 * general settings. It then picks the generation with the highest probability in the deployment's
 * generations mapping, finds that package's endpoint and bundled model, and writes a formatted
 * version ID into the scenario run's variables.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.PublishedApiServicePackageInfo;
import com.daltetra.dip.deployer.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentLightStatus;
import com.daltetra.dip.exceptions.DSSInternalErrorException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.nodeclients.APIDeployerClientProxyUser;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.lambda.model.serverconfig.BundledSMVersion;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.PredictionEndpointConfig;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class RetrieveActiveVersionOfDeployedModelRunner implements StepRunner {
    private final Scenario scenario;
    private final Step step;
    private final RetrieveActiveVersionOfDeployedModelParams params;

    /**
     * Step settings: the deployment to inspect, the endpoint inside its active package, and the
     * scenario variable that receives the result. run requires all three, and only deploymentId
     * goes through variable expansion.
     */
    public static class RetrieveActiveVersionOfDeployedModelParams extends NonFatalStepParams implements StepParams {
        private String deploymentId;
        private String endpointId;
        private String variableName;

        RetrieveActiveVersionOfDeployedModelParams(String deploymentId) {
            this.deploymentId = deploymentId;
        }

        private RetrieveActiveVersionOfDeployedModelParams() {}
    }

    /**
     * Step descriptor. The name and ID are fixed strings that do not depend on the params, so
     * every instance of this step gets the same ID.
     */
    public static final StepMeta META = new StepMeta() {
        @Override
        public String getType() {
            return "retrieve_active_model_version_deployment";
        }

        @Override
        public Class<? extends StepParams> paramsClass() {
            return RetrieveActiveVersionOfDeployedModelParams.class;
        }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new RetrieveActiveVersionOfDeployedModelRunner(scenario, step, step.getParamsAs(RetrieveActiveVersionOfDeployedModelParams.class));
        }

        @Override
        public String buildName(Step step) {
            return "Retrieve active version of deployed model";
        }

        @Override
        public String buildId(Step step) {
            return "retrieve_active_version";
        }

        @Override
        public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step, PluginUsagesInspector pluginUsagesInspector) {
            // This step uses no plugin components, so nothing is reported as unavailable.
            return null;
        }
    };

    @Autowired private APIServiceDeploymentsService deploymentsService;
    @Autowired private VariablesService variablesService;

    public RetrieveActiveVersionOfDeployedModelRunner(Scenario scenario, Step step, RetrieveActiveVersionOfDeployedModelParams params) {
        this.scenario = scenario;
        this.step = step;
        this.params = params;
    }


    @Override
    public void run(StepRun stepRun, ReportItem.StepDone reportItem) throws Exception {
        // Variables are resolved in the scenario's project, so a deployment ID given as a variable
        // reference is replaced by its project value before it is validated.
        final VariablesContext variablesContext = variablesService.getForProject(scenario.getProjectKey());

        // collect parameters
        final String deploymentId = variablesContext.expand(params.deploymentId);
        if (StringUtils.isBlank(deploymentId)) {
            throw new IllegalArgumentException("A deployment ID must be specified");
        }
        // The expanded ID must be one or more letters, digits, underscores or hyphens. For
        // example, churn-api_2 passes, while churn.api or an ID containing a space is rejected.
        if (!deploymentId.matches("^[\\w-]+$")) {
            throw new IllegalArgumentException("Deployment ID contains non authorized characters: "+deploymentId);
        }
        // Unlike the deployment ID, the endpoint ID and variable name are used exactly as written,
        // without expansion.
        if(StringUtils.isBlank(params.endpointId)) {
            throw new IllegalArgumentException("An endpoint ID must be specified");
        }
        if(StringUtils.isBlank(params.variableName)) {
            throw new IllegalArgumentException("A target variable name must be specified");
        }

        // load deployer status for deployment
        final GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        final GeneralSettingsDAO.DeployerRef ref = gs.deployerClientSettings.getRef();
        final AbstractDeploymentLightStatus deploymentStatus;
        // The configured deployer mode decides where the status comes from. Each branch either
        // assigns deploymentStatus or throws, so deploymentStatus is always set after the switch.
        switch(ref.mode) {
        case DISABLED:
            throw ErrorContext.iae("Deployer support is disabled");
        case LOCAL:
            deploymentStatus = getLocalDeploymentStatus(stepRun, deploymentId);
            break;
        case REMOTE:
            deploymentStatus = getRemoteDeploymentStatus(stepRun, deploymentId, ref);
            break;
        default:
            throw new DSSInternalErrorException("Unknown Deployer client settings mode " + ref.mode);
        }

        // Only API service deployment info carries the generations mapping read below, so any
        // other kind of deployment stops the step here.
        if(!(deploymentStatus.deploymentBasicInfo instanceof AbstractDeploymentBasicInfo.AbstractAPIServiceDeploymentBasicInfo)) {
            throw new DSSInternalErrorException(deploymentId + " is not an API deployment");
        }
        final AbstractDeploymentBasicInfo.AbstractAPIServiceDeploymentBasicInfo apiDeploymentBasicInfo = (AbstractDeploymentBasicInfo.AbstractAPIServiceDeploymentBasicInfo) deploymentStatus.deploymentBasicInfo;

        // find active package ID (ie greatest proba in mapping)
        final List<GenerationsMapping.MappingEntry> entries = apiDeploymentBasicInfo.generationsMapping.getEntries();
        // The active generation is the mapping entry with the highest proba. For entries A at 0.2
        // and B at 0.8, B's generation is chosen. On equal proba Stream.max keeps the earlier
        // entry, and an empty mapping throws.
        final String generation = entries.stream()
                .max((e1, e2) -> Double.compare(e1.proba, e2.proba))
                .orElseThrow(() -> new IllegalArgumentException("Entries list of deployment is empty"))
                .generation;

        // find package and retrieve the requested endpoint
        final PublishedApiServicePackageInfo publishedPackageInfo = deploymentStatus.packages.stream()
                .filter(p -> StringUtils.equals(p.id, generation))
                .findFirst()
                .map(apiPackage -> (PublishedApiServicePackageInfo) apiPackage)
                .orElseThrow(() -> new IllegalArgumentException("Deployment has no package matching the active version"));

        // Endpoint IDs are compared exactly, including case, and only the first match is used.
        final LambdaEndpointConfig endpoint = publishedPackageInfo.endpoints.stream()
                .filter(e -> StringUtils.equals(e.id, params.endpointId))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Endpoint not found: " + params.endpointId));

        // find saved model version ID for the endpoint
        // only prediction endpoints are supported
        if(!(endpoint instanceof PredictionEndpointConfig)) {
            throw new IllegalArgumentException("Endpoint is not a standard prediction endpoint");
        }
        final PredictionEndpointConfig predictionEndpointConfig = (PredictionEndpointConfig) endpoint;
        // The bundled model is matched on the prediction endpoint's modelId, and the first match
        // wins.
        final BundledSMVersion bundledSMVersion = publishedPackageInfo.stdModels.stream()
                .filter(m -> StringUtils.equals(m.id, predictionEndpointConfig.modelId))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No model found for enpoint"));

        // build the saved model version ID
        final String smId = String.format("S-%s-%s-%s", bundledSMVersion.originalProjectKey, bundledSMVersion.originalSavedModelId, bundledSMVersion.originalSavedModelVersion);

        // inject the SM ID in a variable
        logger.info("Setting active model version " + smId + " of endpoint " + params.endpointId + " of deployment " + deploymentId + " in scenario variable " + params.variableName);
        // The value has the form S-project-model-version; with originalProjectKey SALES,
        // originalSavedModelId a1B2 and version v3 it is S-SALES-a1B2-v3. It is stored on the
        // scenario run, so later steps of the same run can read it.
        stepRun.getScenarioRun().getVariables().addProperty(params.variableName, smId);
    }

    /**
     * Local mode reads the status from this node's deployment service, checked against the
     * scenario's run-as user.
     */
    private AbstractDeploymentLightStatus getLocalDeploymentStatus(StepRun stepRun, String deploymentId) throws UnauthorizedException, IOException {
        final AuthCtx authCtx = stepRun.getScenarioRun().getRunAsUser();
        return deploymentsService.getLightStatusMandatoryUnsafe_NT_Check(deploymentId, authCtx);
    }

    /**
     * Remote mode queries the configured deployer through a client acting for the run-as user.
     * Try-with-resources closes the client both on return and on exception.
     */
    private AbstractDeploymentLightStatus getRemoteDeploymentStatus(StepRun stepRun, String deploymentId, GeneralSettingsDAO.DeployerRef ref) throws IOException {
        try (APIDeployerClientProxyUser client = new APIDeployerClientProxyUser(ref, stepRun.getScenarioRun().runAsUser)) {
            return client.getDeploymentLightStatus(deploymentId);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dip.scenario.retrieveactivemodelversion");
}

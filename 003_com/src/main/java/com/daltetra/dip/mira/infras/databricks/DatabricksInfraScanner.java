/*
 * Scans one Databricks workspace, reached through the connection named by the infra, and adds what
 * it finds to the ScanResult as DatabricksKnownAgent candidates. scan lists four kinds in a fixed
 * order: supervisor agents, knowledge assistants, serving endpoints and apps. Each kind goes
 * through a builder that fills the agent fields and claims an id. Every builder shares one
 * usedAgentIds set, so ids stay unique across all kinds, and the first item to claim a name gets
 * the plain id. A failure to list knowledge assistants or to inspect an app becomes a warning in
 * the operation result. A failure in the other three listings ends the scan with an exception.
 */
package com.daltetra.dip.mira.infras.databricks;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DatabricksModelDeploymentConnection;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.externalinfras.databricks.DatabricksHTTPClient;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksApp;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksAppResource;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksKnowledgeAssistant;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksLoggedModel;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServedEntity;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServedEntityHead;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServedModel;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServingEndpoint;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServingEndpointDetailedConfig;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServingEndpointDetails;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksSupervisorAgent;
import com.daltetra.dip.graphicsexport.execution.GraphicsExportUtils;
import com.daltetra.dip.mira.infras.InfraScanner;
import com.daltetra.dip.mira.infras.ScanResult;
import com.daltetra.dip.mira.operations.DamInfraScanResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Reads only the name and connectionName of its infra. The same infra name is stamped on every
 * candidate it builds.
 */
public class DatabricksInfraScanner extends InfraScanner {

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.databricks.scanner");
    /**
     * Name of the environment variable that is read from the served entities and served models of
     * a custom serving endpoint.
     */
    private static final String MLFLOW_EXPERIMENT_ID_ENV_VAR = "MLFLOW_EXPERIMENT_ID";
    /**
     * Tag key on a logged model. A model is tied to an app only when this tag's value equals the
     * app id.
     */
    private static final String MLFLOW_USER_TAG = "mlflow.user";

    /**
     * This field and transactionService are filled by the autowire call in the constructor. They
     * are null until that call has run.
     */
    @Autowired
    private ConnectionsDAO connectionsDAO;
    @Autowired
    private TransactionService transactionService;

    private final DatabricksMiraInfra infra;

    public DatabricksInfraScanner(AuthCtx authCtx, DatabricksMiraInfra infra) {
        super(authCtx);
        this.infra = infra;
        // Without this call, scan would fail on its first use of transactionService.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void scan(ScanResult sr, DamInfraScanResult operationResult) throws Exception {
        // Holds every id claimed during this scan. buildSemanticAgentId adds to it, so later items
        // that collide with a name get a suffixed id.
        Set<String> usedAgentIds = new HashSet<>();
        final DatabricksModelDeploymentConnection conn;

        // The connection is read inside a read transaction, and that transaction closes before any
        // HTTP call is made below.
        try (Transaction t = transactionService.beginRead()) {
            conn = connectionsDAO.getMandatoryConnectionAs(authCtx, this.infra.connectionName, DatabricksModelDeploymentConnection.class);
        }
        // The timeouts come from the unified-monitoring settings, not from the connection.
        DatabricksHTTPClient client = conn.getClient(authCtx, DeployerUtils.getUnifiedMonitoringConnectTimeout(), DeployerUtils.getUnifiedMonitoringSocketTimeout());

        sr.reportProgress("Listing Databricks supervisor agents");
        // This listing has no catch, so an error here aborts the whole scan before any candidate
        // is added. Supervisor agents are built first, so they win plain ids over later kinds.
        List<DatabricksKnownAgent> supervisorAgents = client.listSupervisorAgents().stream()
                .map(supervisorAgent -> buildSupervisorAgent(supervisorAgent, this.infra.name, usedAgentIds))
                .toList();
        // Blank endpoint names are dropped, so a blank name can never exclude a serving endpoint
        // below.
        Set<String> supervisorEndpointNames = supervisorAgents.stream()
                .map(agent -> agent.endpointName)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
        sr.reportProgress("Databricks supervisor agent listing returned " + supervisorAgents.size() + " agent candidate(s)");

        sr.reportProgress("Listing Databricks knowledge assistants");
        List<DatabricksKnownAgent> knowledgeAssistantAgents;
        try {
            knowledgeAssistantAgents = client.listKnowledgeAssistants().stream()
                    .map(knowledgeAssistant -> buildKnowledgeAssistant(knowledgeAssistant, this.infra.name, usedAgentIds))
                    .toList();
            sr.reportProgress("Databricks knowledge assistant listing returned " + knowledgeAssistantAgents.size() + " agent candidate(s)");
        } catch (IOException | URISyntaxException e) {
            String warning = "Could not list Databricks knowledge assistants. Their serving endpoints will remain visible but log fetch will not be enabled.";
            logger.warnV(e, warning);
            operationResult.warnings.add(warning);
            // With an empty list, no endpoint is excluded as a knowledge assistant. Those
            // endpoints can then pass the "agent/" filter below and be reported as plain
            // agent-bricks entries.
            knowledgeAssistantAgents = List.of();
        }
        Set<String> knowledgeAssistantEndpointNames = knowledgeAssistantAgents.stream()
                .map(agent -> agent.endpointName)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());

        sr.reportProgress("Listing Databricks serving endpoints");
        // The filters run in order. First, endpoints already reported as a supervisor agent or
        // knowledge assistant are removed. Then only tasks that begin with "agent/" are kept, so
        // an endpoint whose task is "llm/v1/chat" or null is dropped.
        final List<DatabricksKnownAgent> agentBricksAndCustomAgents = client.listServingEndpoints().stream()
                .filter(ep -> !isDedicatedAgentEndpoint(ep, supervisorEndpointNames, knowledgeAssistantEndpointNames))
                .filter(ep -> ep.task != null && ep.task.startsWith("agent/"))
                .map(ep -> {
                    DatabricksKnownAgent ka = new DatabricksKnownAgent();
                    ka.infrastructureName = this.infra.name;
                    ka.displayName = ep.name;
                    ka.endpointName = ep.name;
                    // A known served-model type marks a custom endpoint. That costs one extra
                    // detail request per endpoint, to find its experiment. UNKNOWN marks an Agent
                    // Bricks endpoint with no experiment lookup.
                    if (ep.getServedModelType() != DatabricksServedEntityHead.DatabricksServedModelType.UNKNOWN) {
                        ka.databricksAgentType = DatabricksKnownAgent.DatabricksAgentType.CUSTOM_SERVING_ENDPOINT;
                        ka.experimentId = discoverExperimentId(client, ep.name);
                    } else {
                        ka.databricksAgentType = DatabricksKnownAgent.DatabricksAgentType.AGENT_BRICKS;
                    }
                    ka.id = buildSemanticAgentId(ka.databricksAgentType, ep.name, ep.id, usedAgentIds);
                    logger.infoV("Found endpoint: %s -> ka %s", JSON.prettyLog(ep), JSON.prettyLog(ka));
                    return ka;
                })
                .toList();
        sr.reportProgress("Databricks serving endpoint listing returned " + agentBricksAndCustomAgents.size() + " agent candidate(s)");

        sr.reportProgress("Listing Databricks apps");
        List<DatabricksKnownAgent> appAgents = new ArrayList<>();
        for (DatabricksApp app : client.listApps()) {
            // The prefix test is null-safe and case-sensitive. "agent-support" is kept, while
            // "my-agent" and an app with a null name are skipped.
            if (StringUtils.startsWith(app.name, "agent")) {
                appAgents.add(buildAppAgent(client, app, this.infra.name, usedAgentIds, operationResult));
            }
        }
        sr.reportProgress("Databricks app listing returned " + appAgents.size() + " agent candidate(s)");

        // Candidates are added only after all four listings have finished. An exception while
        // listing apps therefore adds nothing, not even the supervisor agents.
        sr.addCandidates(supervisorAgents);
        sr.addCandidates(knowledgeAssistantAgents);
        sr.addCandidates(agentBricksAndCustomAgents);
        sr.addCandidates(appAgents);
    }

    /**
     * Fetches the app's details and builds from them. If the fetch fails or returns null, it keeps
     * the listed app, with only a warning. Experiment and model discovery then use whichever
     * version it kept.
     */
    private static DatabricksKnownAgent buildAppAgent(DatabricksHTTPClient client, DatabricksApp listedApp, String infrastructureName, Set<String> usedAgentIds,
                                                      DamInfraScanResult operationResult) {
        DatabricksApp app = listedApp;
        try {
            DatabricksApp detailedApp = client.getApp(listedApp.name);
            if (detailedApp != null) {
                app = detailedApp;
            }
        } catch (IOException | URISyntaxException e) {
            String warning = String.format("Could not inspect Databricks App '%s'. Log fetch will remain disabled.", listedApp.name);
            logger.warnV(e, warning);
            operationResult.warnings.add(warning);
        }

        DatabricksKnownAgent ka = new DatabricksKnownAgent();
        ka.infrastructureName = infrastructureName;
        ka.displayName = app.name;
        ka.endpointName = app.name;
        ka.databricksAgentType = DatabricksKnownAgent.DatabricksAgentType.APP;
        // app.name may come from the detailed app, so the id follows the detailed name when one
        // was fetched.
        ka.id = buildSemanticAgentId(ka.databricksAgentType, app.name, app.id, usedAgentIds);
        ka.experimentId = discoverAppExperimentId(app, operationResult);
        // Needs the experiment found on the previous line. A null experiment id gives a null model
        // id without any HTTP call.
        ka.mlflowModelId = discoverAppModelId(client, app, ka.experimentId, operationResult);
        logger.infoV("Found app: %s -> ka %s", JSON.prettyLog(app), JSON.prettyLog(ka));
        return ka;
    }

    /**
     * Gathers the distinct trimmed experiment ids from the app's resources, skipping null
     * resources, resources with no experiment, and blank ids. Zero ids gives null and one id gives
     * that id. "123" and " 123 " count as one id after trimming. Two different ids give null plus
     * a warning.
     */
    private static String discoverAppExperimentId(DatabricksApp app, DamInfraScanResult operationResult) {
        Set<String> experimentIds = new HashSet<>();
        if (app.resources != null) {
            for (DatabricksAppResource resource : app.resources) {
                String experimentId = resource == null || resource.experiment == null
                        ? null
                        : StringUtils.trimToNull(resource.experiment.experimentId);
                if (experimentId != null) {
                    experimentIds.add(experimentId);
                }
            }
        }
        if (experimentIds.size() > 1) {
            String warning = String.format("Databricks App '%s' references multiple MLflow experiments. Log fetch will remain disabled.", app.name);
            logger.warn(warning);
            operationResult.warnings.add(warning);
            return null;
        }
        return experimentIds.stream().findFirst().orElse(null);
    }

    /**
     * Lists the logged models of the experiment and keeps those whose mlflow.user tag equals
     * app.id. It returns the single distinct model id among them. No match gives null. A listing
     * error or more than one distinct model gives null plus a warning.
     */
    private static String discoverAppModelId(DatabricksHTTPClient client, DatabricksApp app, String experimentId, DamInfraScanResult operationResult) {
        if (StringUtils.isBlank(experimentId) || StringUtils.isBlank(app.id)) {
            return null;
        }
        Set<String> modelIds = new HashSet<>();
        try {
            for (DatabricksLoggedModel model : client.listLoggedModels(experimentId)) {
                // Null models, null info and models without the matching tag are skipped, not
                // treated as errors.
                if (model == null || model.info == null || !hasTag(model.info.tags, MLFLOW_USER_TAG, app.id)) {
                    continue;
                }
                String modelId = StringUtils.trimToNull(model.info.modelId);
                if (modelId != null) {
                    modelIds.add(modelId);
                }
            }
        } catch (IOException | URISyntaxException e) {
            String warning = String.format("Could not resolve the MLflow model of Databricks App '%s'. Log fetch will remain disabled.", app.name);
            logger.warnV(e, warning);
            operationResult.warnings.add(warning);
            return null;
        }
        if (modelIds.size() > 1) {
            String warning = String.format("Databricks App '%s' is associated with multiple MLflow models. Log fetch will remain disabled to avoid mixing traces.", app.name);
            logger.warn(warning);
            operationResult.warnings.add(warning);
            return null;
        }
        return modelIds.stream().findFirst().orElse(null);
    }

    /**
     * A null tag list or a null tag counts as no match. Key and value must match exactly,
     * including case.
     */
    private static boolean hasTag(List<SimpleKeyValue> tags, String expectedKey, String expectedValue) {
        return tags != null && tags.stream()
                .anyMatch(tag -> tag != null
                        && StringUtils.equals(tag.key, expectedKey)
                        && StringUtils.equals(tag.value, expectedValue));
    }

    /**
     * Asks for the endpoint details and collects MLFLOW_EXPERIMENT_ID from the environment of both
     * served entities and served models. It returns the id only when exactly one distinct value is
     * found. Unlike the app discovery, a failure or ambiguity here is only logged and never added
     * to the operation warnings.
     */
    private static String discoverExperimentId(DatabricksHTTPClient client, String endpointName) {
        DatabricksServingEndpointDetails details;
        try {
            details = client.getServingEndpointDetails(endpointName);
        } catch (IOException | URISyntaxException e) {
            logger.warnV(e, "Failed to inspect Databricks serving endpoint '%s' for its MLflow experiment", endpointName);
            return null;
        }
        // A null details object or a null config both mean no experiment.
        DatabricksServingEndpointDetailedConfig config = details == null ? null : details.config;
        if (config == null) {
            return null;
        }

        Set<String> experimentIds = new HashSet<>();
        if (config.servedEntities != null) {
            for (DatabricksServedEntity entity : config.servedEntities) {
                addExperimentId(experimentIds, entity == null ? null : entity.environmentVars);
            }
        }
        if (config.servedModels != null) {
            for (DatabricksServedModel model : config.servedModels) {
                addExperimentId(experimentIds, model == null ? null : model.environmentVars);
            }
        }

        // For example, two served entities with experiments "1" and "2" give null. Two entities
        // that both say "1" give "1".
        if (experimentIds.size() > 1) {
            logger.warnV("Databricks serving endpoint '%s' references multiple MLflow experiments; log fetch will remain disabled", endpointName);
            return null;
        }
        return experimentIds.stream().findFirst().orElse(null);
    }

    /**
     * Adds the trimmed experiment id from one environment map. A null map, a missing variable or a
     * blank value adds nothing.
     */
    private static void addExperimentId(Set<String> experimentIds, Map<String, String> environmentVariables) {
        if (environmentVariables == null) {
            return;
        }
        String experimentId = StringUtils.trimToNull(environmentVariables.get(MLFLOW_EXPERIMENT_ID_ENV_VAR));
        if (experimentId != null) {
            experimentIds.add(experimentId);
        }
    }

    /**
     * The display name falls back to the agent's name when blank. The id is built from that
     * display name, with supervisorAgentId as the fallback and collision suffix. The experiment
     * comes straight from the listing, with no extra request.
     */
    static DatabricksKnownAgent buildSupervisorAgent(DatabricksSupervisorAgent supervisorAgent, String infrastructureName, Set<String> usedAgentIds) {
        DatabricksKnownAgent ka = new DatabricksKnownAgent();
        ka.infrastructureName = infrastructureName;
        ka.displayName = StringUtils.defaultIfBlank(supervisorAgent.displayName, supervisorAgent.name);
        ka.endpointName = supervisorAgent.endpointName;
        ka.supervisorAgentId = supervisorAgent.supervisorAgentId;
        ka.experimentId = supervisorAgent.experimentId;
        ka.experimentTrackingCollectionMethod = DatabricksKnownAgent.ExperimentTrackingCollectionMethod.ACTIVE_COLLECTION;
        ka.databricksAgentType = DatabricksKnownAgent.DatabricksAgentType.AGENT_BRICKS_SUPERVISOR_AGENT;
        ka.id = buildSemanticAgentId(ka.databricksAgentType, ka.displayName, ka.supervisorAgentId, usedAgentIds);
        logger.infoV("Found supervisor agent: %s -> ka %s", JSON.prettyLog(supervisorAgent), JSON.prettyLog(ka));
        return ka;
    }

    /**
     * Unlike the supervisor builder, the id is built from endpointName, not from the display name.
     * The display name falls back to the endpoint name when blank.
     */
    static DatabricksKnownAgent buildKnowledgeAssistant(DatabricksKnowledgeAssistant knowledgeAssistant, String infrastructureName, Set<String> usedAgentIds) {
        DatabricksKnownAgent ka = new DatabricksKnownAgent();
        ka.infrastructureName = infrastructureName;
        ka.displayName = StringUtils.defaultIfBlank(knowledgeAssistant.displayName, knowledgeAssistant.endpointName);
        ka.endpointName = knowledgeAssistant.endpointName;
        ka.knowledgeAssistantId = getKnowledgeAssistantId(knowledgeAssistant);
        ka.experimentId = knowledgeAssistant.experimentId;
        ka.experimentTrackingCollectionMethod = DatabricksKnownAgent.ExperimentTrackingCollectionMethod.ACTIVE_COLLECTION;
        ka.databricksAgentType = DatabricksKnownAgent.DatabricksAgentType.AGENT_BRICKS_KNOWLEDGE_ASSISTANT;
        ka.id = buildSemanticAgentId(ka.databricksAgentType, ka.endpointName, ka.knowledgeAssistantId, usedAgentIds);
        logger.infoV("Found knowledge assistant: %s -> ka %s", JSON.prettyLog(knowledgeAssistant), JSON.prettyLog(ka));
        return ka;
    }

    /**
     * Returns the first non-blank of knowledgeAssistantId, then id, then the part of name after
     * its last slash. For example, name "a/b/kid" gives "kid". A name with no slash gives an empty
     * string.
     */
    private static String getKnowledgeAssistantId(DatabricksKnowledgeAssistant knowledgeAssistant) {
        if (StringUtils.isNotBlank(knowledgeAssistant.knowledgeAssistantId)) {
            return knowledgeAssistant.knowledgeAssistantId;
        }
        if (StringUtils.isNotBlank(knowledgeAssistant.id)) {
            return knowledgeAssistant.id;
        }
        return StringUtils.substringAfterLast(knowledgeAssistant.name, "/");
    }

    /**
     * A null endpoint is never treated as dedicated.
     */
    static boolean isSupervisorEndpoint(DatabricksServingEndpoint endpoint, Set<String> supervisorEndpointNames) {
        return endpoint != null && supervisorEndpointNames.contains(endpoint.name);
    }

    static boolean isDedicatedAgentEndpoint(
            DatabricksServingEndpoint endpoint,
            Set<String> supervisorEndpointNames,
            Set<String> knowledgeAssistantEndpointNames) {
        return isSupervisorEndpoint(endpoint, supervisorEndpointNames)
                || (endpoint != null && knowledgeAssistantEndpointNames.contains(endpoint.name));
    }

    /**
     * Builds "type.name" from a sanitized logical name, falling back to rawId when the name is
     * blank. If that id is taken, it appends up to 12 sanitized chars of rawId ("agent" if blank),
     * then ".2", ".3" and so on. For example, if sanitizing leaves them unchanged, two apps named
     * "agent-x" with raw id "abcdef1234567890" give "app.agent-x" and then
     * "app.agent-x.abcdef123456".
     */
    private static String buildSemanticAgentId(
            DatabricksKnownAgent.DatabricksAgentType type,
            String logicalName,
            String rawId,
            Set<String> usedAgentIds
    ) {
        String sanitizedName = GraphicsExportUtils.sanitizeFilename(StringUtils.defaultIfBlank(logicalName, rawId));
        String typeSegment = switch (type) {
            case AGENT_BRICKS -> "agent-bricks";
            // Knowledge assistants share the "agent-bricks" segment with plain Agent Bricks
            // endpoints, so both kinds compete for the same ids.
            case AGENT_BRICKS_KNOWLEDGE_ASSISTANT -> "agent-bricks";
            case AGENT_BRICKS_SUPERVISOR_AGENT -> "agent-bricks-supervisor-agent";
            case CUSTOM_SERVING_ENDPOINT -> "custom-serving-endpoint";
            case APP -> "app";
        };
        String baseId = typeSegment + "." + sanitizedName;
        String candidateId = baseId;
        // Set.add returns false when the id is already present, so checking and claiming the id
        // happen in one step.
        if (usedAgentIds.add(candidateId)) {
            return candidateId;
        }

        String suffix = GraphicsExportUtils.sanitizeFilename(StringUtils.defaultIfBlank(rawId, "agent"));
        if (suffix.length() > 12) {
            suffix = suffix.substring(0, 12);
        }
        candidateId = baseId + "." + suffix;
        int collisionIndex = 2;
        // The counter only grows, so each attempt is a new string, and the loop ends once an
        // unused one is found.
        while (!usedAgentIds.add(candidateId)) {
            candidateId = baseId + "." + suffix + "." + collisionIndex++;
        }
        return candidateId;
    }

}

/*
 * Discovers agents deployed in a Databricks workspace and turns each into a DatabricksKnownAgent
 * candidate on a scan result. scan loads the connection, builds one HTTP client and queries four
 * sources in turn: supervisor agents, knowledge assistants, serving endpoints whose task starts
 * with "agent/", and apps whose name starts with "agent". Every builder draws on one shared set of
 * used IDs, so identifiers stay unique across the whole scan and an agent from an earlier source
 * keeps the unsuffixed ID. Experiment and model lookups for endpoints and apps fall back to null
 * on failure or ambiguity, and app problems are also recorded as warnings on the operation result.
 */
package com.daltetra.dip.mira.infras.databricks;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DatabricksAgentsConnection;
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
import com.daltetra.dip.mira.datamodel.PlatformDeclaredDescriptiveAgentConfiguration;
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
 * Scans the single infrastructure passed in at construction; the scanner keeps no state between
 * scans other than that infrastructure and the injected services.
 */
public class DatabricksInfraScanner extends InfraScanner {
    /**
     * Environment variable read from a served entity or served model to find the MLflow experiment
     * of a custom serving endpoint.
     */
    private static final String MLFLOW_EXPERIMENT_ID_ENV_VAR = "MLFLOW_EXPERIMENT_ID";
    /**
     * Logged-model tag whose value must equal the app id for that model to be attributed to a
     * Databricks App.
     */
    private static final String MLFLOW_USER_TAG = "mlflow.user";

    /**
     * Injected by the autowire call in the constructor, so both fields are null until that call
     * has run.
     */
    @Autowired
    private ConnectionsDAO connectionsDAO;
    @Autowired
    private TransactionService transactionService;

    private final DatabricksMiraInfra infra;

    /**
     * The constructor must not touch the injected fields before the autowire call on its last
     * line.
     */
    public DatabricksInfraScanner(AuthCtx authCtx, DatabricksMiraInfra infra) {
        super(authCtx);
        this.infra = infra;
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Nothing is added to the scan result until every source has been listed, so an uncaught
     * failure from the supervisor, serving endpoint or app listing aborts the scan with no partial
     * candidates.
     */
    @Override
    public void scan(ScanResult sr, DamInfraScanResult operationResult) throws Exception {
        // Shared by every build call below, which is why the sources are processed one after
        // another rather than independently.
        Set<String> usedAgentIds = new HashSet<>();

        final DatabricksAgentsConnection c;
        // The read transaction covers only the connection lookup and is closed before any HTTP
        // traffic starts.
        try (Transaction t = transactionService.beginRead()) {
            c = connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName, DatabricksAgentsConnection.class);
        }
        DatabricksHTTPClient client = c.getClient(authCtx,
            DeployerUtils.getUnifiedMonitoringConnectTimeout(),
            DeployerUtils.getUnifiedMonitoringSocketTimeout());

        sr.reportProgress("Listing Databricks supervisor agents");
        // Supervisor agents are built first, so on an ID clash they keep the plain ID and later
        // sources get a suffix.
        List<DatabricksKnownAgent> supervisorAgents = client.listSupervisorAgents().stream()
            .map(supervisorAgent -> DatabricksInfraScanner.buildSupervisorAgent(supervisorAgent, infra.name, usedAgentIds))
            .toList();
        // These names must be collected before serving endpoints are listed, since that filter
        // uses them to avoid reporting the same endpoint twice; blank names are dropped so they
        // cannot match anything.
        Set<String> supervisorEndpointNames = supervisorAgents.stream()
            .map(agent -> agent.endpointName)
            .filter(StringUtils::isNotBlank)
            .collect(Collectors.toSet());
        sr.reportProgress("Databricks supervisor agent listing returned " + supervisorAgents.size() + " agent candidate(s)");

        sr.reportProgress("Listing Databricks knowledge assistants");
        List<DatabricksKnownAgent> knowledgeAssistantAgents;
        // Unlike the other listings, a failure here is tolerated: the scan continues with no
        // knowledge assistants and a warning.
        try {
            knowledgeAssistantAgents = client.listKnowledgeAssistants().stream()
                .map(knowledgeAssistant -> DatabricksInfraScanner.buildKnowledgeAssistant(knowledgeAssistant, infra.name, usedAgentIds))
                .toList();
            sr.reportProgress("Databricks knowledge assistant listing returned " + knowledgeAssistantAgents.size() + " agent candidate(s)");
        } catch (IOException | URISyntaxException e) {
            String warning = "Could not list Databricks knowledge assistants. Their serving endpoints will remain visible but log fetch will not be enabled.";
            logger.warnV(e, warning);
            operationResult.warnings.add(warning);
            operationResult.registerLocalizedMessage(
                warning,
                "MIRA.OPERATION.DATABRICKS_KNOWLEDGE_ASSISTANTS_LIST_FAILED",
                warning,
                Map.of()
            );
            // With this empty list the knowledge assistant endpoint names are empty too, so their
            // endpoints are no longer excluded and come back below as generic agent endpoints if
            // their task starts with "agent/".
            knowledgeAssistantAgents = List.of();
        }
        Set<String> knowledgeAssistantEndpointNames = knowledgeAssistantAgents.stream()
            .map(agent -> agent.endpointName)
            .filter(StringUtils::isNotBlank)
            .collect(Collectors.toSet());

        sr.reportProgress("Listing Databricks serving endpoints");
        List<DatabricksKnownAgent> agentBricksAndCustomAgents = client.listServingEndpoints().stream()
            // Supervisor and knowledge assistant agent serving endpoints are reported
            // separately so we can expose their stronger Databricks object type.
            .filter(ep -> !DatabricksInfraScanner.isDedicatedAgentEndpoint(ep, supervisorEndpointNames, knowledgeAssistantEndpointNames))
            // We don't want to import other random endpoints: only agents
            .filter(ep -> ep.task != null && ep.task.startsWith("agent/"))
            .map(ep -> {
                // Endpoints carry no description, so the configuration gets the endpoint name as
                // both identifier and display name.
                DatabricksKnownAgent ka = new DatabricksKnownAgent();
                ka.infrastructureName = infra.name;
                ka.displayName = ep.name;
                ka.endpointName = ep.name;
                ka.platformDeclaredConfiguration = PlatformDeclaredDescriptiveAgentConfiguration.create(
                    ep.name, ep.name, null
                );
                ka.platformDeclaredConfiguration.platformCreatedBy = ep.creator;
                // Tags with a null key are skipped; a tag whose value is null is still passed to
                // put.
                if (ep.tags != null) {
                    ep.tags.stream()
                        .filter(tag -> tag != null && tag.key != null)
                        .forEach(tag -> ka.platformDeclaredConfiguration.platformTagValues.put(tag.key, tag.value));
                }
                // Endpoints with a known served model type are custom serving endpoints,
                // whose MLflow experiment is looked up in the endpoint details.
                if (ep.getServedModelType() != DatabricksServedEntityHead.DatabricksServedModelType.UNKNOWN) {
                    ka.databricksAgentType = DatabricksKnownAgent.DatabricksAgentType.CUSTOM_SERVING_ENDPOINT;
                    // This costs one extra details request per custom endpoint; a failed or
                    // ambiguous lookup leaves experimentId null without stopping the scan.
                    ka.experimentId = DatabricksInfraScanner.discoverExperimentId(client, ep.name);
                } else {
                    ka.databricksAgentType = DatabricksKnownAgent.DatabricksAgentType.AGENT_BRICKS;
                }
                // The ID is built only after the agent type is chosen, because the type decides
                // the ID prefix.
                ka.id = DatabricksInfraScanner.buildSemanticAgentId(ka.databricksAgentType, ep.name, ep.id, usedAgentIds);
                logger.infoV("Found endpoint: %s -> ka %s", JSON.prettyLog(ep), JSON.prettyLog(ka));
                return ka;
            })
            .toList();
        sr.reportProgress("Databricks serving endpoint listing returned " + agentBricksAndCustomAgents.size() + " agent candidate(s)");

        sr.reportProgress("Listing Databricks apps");
        List<DatabricksKnownAgent> appAgents = new ArrayList<>();
        for (DatabricksApp app : client.listApps()) {
            // A null app name fails this prefix test, so such apps are skipped.
            if (StringUtils.startsWith(app.name, "agent")) {
                appAgents.add(buildAppAgent(client, app, infra.name, usedAgentIds, operationResult));
            }
        }
        sr.reportProgress("Databricks app listing returned " + appAgents.size() + " agent candidate(s)");

        // Candidates are added source by source, in the same order the sources were scanned.
        sr.addCandidates(supervisorAgents);
        sr.addCandidates(knowledgeAssistantAgents);
        sr.addCandidates(agentBricksAndCustomAgents);
        sr.addCandidates(appAgents);
    }

    /**
     * Builds an app candidate, preferring the detailed app record and falling back to the listed
     * one when the detail call fails or returns null.
     */
    private static DatabricksKnownAgent buildAppAgent(
        DatabricksHTTPClient client,
        DatabricksApp listedApp,
        String infrastructureName,
        Set<String> usedAgentIds,
        DamInfraScanResult operationResult
    ) {
        // Starting from the listed app means a failed or empty detail lookup still yields a
        // candidate, only without the resources needed to find an experiment.
        DatabricksApp app = listedApp;
        try {
            DatabricksApp detailedApp = client.getApp(listedApp.name);
            if (detailedApp != null) {
                app = detailedApp;
            }
        } catch (IOException | URISyntaxException e) {
            String warning = String.format(
                "Could not inspect Databricks App '%s'. Log fetch will remain disabled.",
                listedApp.name
            );
            logger.warnV(e, warning);
            operationResult.warnings.add(warning);
            operationResult.registerLocalizedMessage(
                warning,
                "MIRA.OPERATION.DATABRICKS_APP_INSPECTION_FAILED",
                "Could not inspect Databricks App '{{app}}'. Log fetch will remain disabled.",
                Map.of("app", String.valueOf(listedApp.name))
            );
        }

        DatabricksKnownAgent ka = new DatabricksKnownAgent();
        ka.infrastructureName = infrastructureName;
        ka.displayName = app.name;
        ka.endpointName = app.name;
        ka.databricksAgentType = DatabricksKnownAgent.DatabricksAgentType.APP;
        // ID, experiment and creator are taken from the app finally chosen, which may be the
        // detailed record rather than the listed one.
        ka.id = DatabricksInfraScanner.buildSemanticAgentId(ka.databricksAgentType, app.name, app.id, usedAgentIds);
        ka.experimentId = DatabricksInfraScanner.discoverAppExperimentId(app, operationResult);
        ka.platformDeclaredConfiguration = PlatformDeclaredDescriptiveAgentConfiguration.create(app.name, app.name, app.description);
        ka.platformDeclaredConfiguration.platformCreatedBy = app.creator;
        // Must run after the experiment lookup, because the model search is scoped to that
        // experiment and is skipped when it is missing.
        ka.mlflowModelId = DatabricksInfraScanner.discoverAppModelId(client, app, ka.experimentId, operationResult);
        logger.infoV("Found app: %s -> ka %s", JSON.prettyLog(app), JSON.prettyLog(ka));
        return ka;
    }

    /**
     * Returns the one experiment referenced by the app's resources, or null when there is none or
     * more than one.
     */
    private static String discoverAppExperimentId(DatabricksApp app, DamInfraScanResult operationResult) {
        Set<String> experimentIds = new HashSet<>();
        if (app.resources != null) {
            for (DatabricksAppResource resource : app.resources) {
                // IDs are trimmed before being collected, so " 123" and "123" count as one
                // experiment and a blank ID counts as none.
                String experimentId = resource != null && resource.experiment != null ? StringUtils.trimToNull(resource.experiment.experimentId) : null;
                if (experimentId != null) {
                    experimentIds.add(experimentId);
                }
            }
        }
        // Several distinct experiments make the trace source ambiguous, so none is chosen and a
        // warning is recorded.
        if (experimentIds.size() > 1) {
            String warning = String.format(
                "Databricks App '%s' references multiple MLflow experiments. Log fetch will remain disabled.",
                app.name
            );
            logger.warn(warning);
            operationResult.warnings.add(warning);
            operationResult.registerLocalizedMessage(
                warning,
                "MIRA.OPERATION.DATABRICKS_MULTIPLE_EXPERIMENTS",
                "Databricks App '{{app}}' references multiple MLflow experiments. Log fetch will remain disabled.",
                Map.of("app", String.valueOf(app.name))
            );
            return null;
        }
        return experimentIds.stream().findFirst().orElse(null);
    }

    /**
     * Finds the logged model in the app's experiment whose mlflow.user tag equals the app id,
     * returning null when there is none, more than one, or the lookup fails.
     */
    private static String discoverAppModelId(
        DatabricksHTTPClient client,
        DatabricksApp app,
        String experimentId,
        DamInfraScanResult operationResult
    ) {
        // Without both values no model can be matched, so the listing call is skipped entirely.
        if (StringUtils.isBlank(experimentId) || StringUtils.isBlank(app.id)) {
            return null;
        }

        Set<String> modelIds = new HashSet<>();
        try {
            for (DatabricksLoggedModel model : client.listLoggedModels(experimentId)) {
                // Models without info carry no tags, so they can never match and are skipped.
                if (model == null || model.info == null) {
                    continue;
                }
                if (DatabricksInfraScanner.hasTag(model.info.tags, MLFLOW_USER_TAG, app.id)) {
                    String modelId = StringUtils.trimToNull(model.info.modelId);
                    if (modelId != null) {
                        modelIds.add(modelId);
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            String warning = String.format(
                "Could not resolve the MLflow model of Databricks App '%s'. Log fetch will remain disabled.",
                app.name
            );
            logger.warnV(e, warning);
            operationResult.warnings.add(warning);
            operationResult.registerLocalizedMessage(
                warning,
                "MIRA.OPERATION.DATABRICKS_MODEL_RESOLUTION_FAILED",
                "Could not resolve the MLflow model of Databricks App '{{app}}'. Log fetch will remain disabled.",
                Map.of("app", String.valueOf(app.name))
            );
            return null;
        }
        // Two matching models would mix traces from both, so no model ID is returned; a single
        // model logged several times still counts as one because the set removes duplicates.
        if (modelIds.size() > 1) {
            String warning = String.format(
                "Databricks App '%s' is associated with multiple MLflow models. Log fetch will remain disabled to avoid mixing traces.",
                app.name
            );
            logger.warn(warning);
            operationResult.warnings.add(warning);
            operationResult.registerLocalizedMessage(
                warning,
                "MIRA.OPERATION.DATABRICKS_MULTIPLE_MODELS",
                "Databricks App '{{app}}' is associated with multiple MLflow models. Log fetch will remain disabled to avoid mixing traces.",
                Map.of("app", String.valueOf(app.name))
            );
            return null;
        }
        return modelIds.stream().findFirst().orElse(null);
    }

    /**
     * Null-safe tag match: a null list or null entries simply do not match, and key and value must
     * both be exactly equal.
     */
    private static boolean hasTag(List<SimpleKeyValue> tags, String expectedKey, String expectedValue) {
        return tags != null && tags.stream().anyMatch(tag ->
            tag != null && StringUtils.equals(tag.key, expectedKey) && StringUtils.equals(tag.value, expectedValue)
        );
    }

    /**
     * Reads MLFLOW_EXPERIMENT_ID from every served entity and served model of the endpoint; unlike
     * the app path, problems here are only logged and add no operation warning.
     */
    private static String discoverExperimentId(DatabricksHTTPClient client, String endpointName) {
        DatabricksServingEndpointDetails details;
        try {
            details = client.getServingEndpointDetails(endpointName);
        } catch (IOException | URISyntaxException e) {
            logger.warnV(e, "Failed to inspect Databricks serving endpoint '%s' for its MLflow experiment", endpointName);
            return null;
        }

        // A missing details object or config means no experiment can be derived, giving null.
        DatabricksServingEndpointDetailedConfig config = details == null ? null : details.config;
        if (config == null) {
            return null;
        }

        Set<String> experimentIds = new HashSet<>();
        if (config.servedEntities != null) {
            for (DatabricksServedEntity entity : config.servedEntities) {
                DatabricksInfraScanner.addExperimentId(experimentIds, entity == null ? null : entity.environmentVars);
            }
        }
        if (config.servedModels != null) {
            for (DatabricksServedModel model : config.servedModels) {
                DatabricksInfraScanner.addExperimentId(experimentIds, model == null ? null : model.environmentVars);
            }
        }
        // Two different IDs give null; the same ID on several entities or models counts once, so
        // for example three entities all set to "42" yield "42".
        if (experimentIds.size() > 1) {
            logger.warnV(
                "Databricks serving endpoint '%s' references multiple MLflow experiments; log fetch will remain disabled",
                endpointName
            );
            return null;
        }
        return experimentIds.stream().findFirst().orElse(null);
    }

    /**
     * Adds the trimmed experiment variable to the set; a missing map, missing variable or blank
     * value adds nothing.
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

    static DatabricksKnownAgent buildSupervisorAgent(DatabricksSupervisorAgent supervisorAgent, String infrastructureName, Set<String> usedAgentIds) {
        // Supervisor agents are first-class Databricks objects even though
        // their exposed runtime resolves to a serving endpoint. We therefore
        // register them explicitly instead of reusing the generic AGENT_BRICKS
        // endpoint heuristics.
        DatabricksKnownAgent ka = new DatabricksKnownAgent();
        ka.infrastructureName = infrastructureName;
        // Falls back to the technical name when no display name is set, and this display name is
        // also the basis of the ID.
        ka.displayName = StringUtils.defaultIfBlank(supervisorAgent.displayName, supervisorAgent.name);
        ka.endpointName = supervisorAgent.endpointName;
        ka.supervisorAgentId = supervisorAgent.supervisorAgentId;
        ka.platformDeclaredConfiguration = PlatformDeclaredDescriptiveAgentConfiguration.create(
            supervisorAgent.supervisorAgentId, ka.displayName, supervisorAgent.description);
        ka.platformDeclaredConfiguration.platformCreatedBy = supervisorAgent.creator;
        // The experiment comes straight from the supervisor record, with no extra lookup.
        ka.experimentId = supervisorAgent.experimentId;
        ka.experimentTrackingCollectionMethod = DatabricksKnownAgent.ExperimentTrackingCollectionMethod.ACTIVE_COLLECTION;
        ka.databricksAgentType = DatabricksKnownAgent.DatabricksAgentType.AGENT_BRICKS_SUPERVISOR_AGENT;
        ka.id = DatabricksInfraScanner.buildSemanticAgentId(ka.databricksAgentType, ka.displayName, ka.supervisorAgentId, usedAgentIds);
        logger.infoV("Found supervisor agent: %s -> ka %s", JSON.prettyLog(supervisorAgent), JSON.prettyLog(ka));
        return ka;
    }

    /**
     * Builds a knowledge assistant candidate whose ID is based on the endpoint name rather than
     * the display name.
     */
    static DatabricksKnownAgent buildKnowledgeAssistant(DatabricksKnowledgeAssistant knowledgeAssistant, String infrastructureName, Set<String> usedAgentIds) {
        DatabricksKnownAgent ka = new DatabricksKnownAgent();
        ka.infrastructureName = infrastructureName;
        // Unlike supervisor agents, the display name here falls back to the endpoint name.
        ka.displayName = StringUtils.defaultIfBlank(knowledgeAssistant.displayName, knowledgeAssistant.endpointName);
        ka.endpointName = knowledgeAssistant.endpointName;
        ka.knowledgeAssistantId = DatabricksInfraScanner.getKnowledgeAssistantId(knowledgeAssistant);
        ka.platformDeclaredConfiguration = PlatformDeclaredDescriptiveAgentConfiguration.create(
            DatabricksInfraScanner.getKnowledgeAssistantId(knowledgeAssistant), ka.displayName, knowledgeAssistant.description);
        ka.platformDeclaredConfiguration.platformCreatedBy = knowledgeAssistant.creator;
        ka.experimentId = knowledgeAssistant.experimentId;
        ka.experimentTrackingCollectionMethod = DatabricksKnownAgent.ExperimentTrackingCollectionMethod.ACTIVE_COLLECTION;
        ka.databricksAgentType = DatabricksKnownAgent.DatabricksAgentType.AGENT_BRICKS_KNOWLEDGE_ASSISTANT;
        // The type segment shared with generic agent-bricks endpoints means a knowledge assistant
        // and an endpoint built from the same name collide, and the one built later gets a suffix.
        ka.id = DatabricksInfraScanner.buildSemanticAgentId(ka.databricksAgentType, ka.endpointName, ka.knowledgeAssistantId, usedAgentIds);
        logger.infoV("Found knowledge assistant: %s -> ka %s", JSON.prettyLog(knowledgeAssistant), JSON.prettyLog(ka));
        return ka;
    }

    /**
     * Uses the first non-blank of knowledgeAssistantId and id, otherwise the last path segment of
     * name, for example "abc" from "assistants/abc".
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

    static boolean isSupervisorEndpoint(DatabricksServingEndpoint endpoint, Set<String> supervisorEndpointNames) {
        // A null endpoint is never treated as a supervisor endpoint.
        return endpoint != null && supervisorEndpointNames.contains(endpoint.name);
    }

    static boolean isDedicatedAgentEndpoint(
        DatabricksServingEndpoint endpoint,
        Set<String> supervisorEndpointNames,
        Set<String> knowledgeAssistantEndpointNames
    ) {
        // Because && binds tighter than ||, the null check guards only the knowledge assistant
        // test; the supervisor test checks for null itself.
        return DatabricksInfraScanner.isSupervisorEndpoint(endpoint, supervisorEndpointNames)
            || endpoint != null && knowledgeAssistantEndpointNames.contains(endpoint.name);
    }

    /**
     * Builds "typeSegment.sanitizedName", using rawId when the logical name is blank, and on a
     * clash appends up to twelve characters of the sanitized raw ID, then a counter starting at 2.
     */
    private static String buildSemanticAgentId(
        DatabricksKnownAgent.DatabricksAgentType type,
        String logicalName,
        String rawId,
        Set<String> usedAgentIds
    ) {
        String sanitizedName = GraphicsExportUtils.sanitizeFilename(StringUtils.defaultIfBlank(logicalName, rawId));
        // A switch expression over an enum must cover every constant, so adding an agent type
        // fails compilation until it is mapped here.
        String typeSegment = switch (type) {
            case AGENT_BRICKS, AGENT_BRICKS_KNOWLEDGE_ASSISTANT -> "agent-bricks";
            case AGENT_BRICKS_SUPERVISOR_AGENT -> "agent-bricks-supervisor-agent";
            case APP -> "app";
            case CUSTOM_SERVING_ENDPOINT -> "custom-serving-endpoint";
        };
        String baseId = typeSegment + "." + sanitizedName;
        String candidateId = baseId;
        // Set.add returns false when the ID is already taken, so the check and the reservation
        // happen in one step.
        if (usedAgentIds.add(candidateId)) {
            return candidateId;
        }
        // Falls back to "agent" when there is no raw ID, so clashes between nameless-ID agents
        // still get a readable suffix.
        String suffix = GraphicsExportUtils.sanitizeFilename(StringUtils.defaultIfBlank(rawId, "agent"));
        if (suffix.length() > 12) {
            suffix = suffix.substring(0, 12);
        }
        // For example, with "app.agent-x" taken and raw ID "0123456789abcdef", the next ID is
        // "app.agent-x.0123456789ab", then "app.agent-x.0123456789ab.2", then ".3".
        candidateId = baseId + "." + suffix;
        int collisionIndex = 2;
        while (!usedAgentIds.add(candidateId)) {
            candidateId = baseId + "." + suffix + "." + collisionIndex++;
        }
        return candidateId;
    }

    /**
     * Static fields are initialized in textual order, so this logger becomes usable only after the
     * constants above, which do not need it.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.databricks.scanner");
}

/*
 * Streams agent descriptions for a list of projects, one project at a time and in input order.
 * streamAllAgents drives the flow. listProjectAgents checks READ_CONF and reads the project's
 * agent-type saved models inside a read transaction. toKnownAgent builds each agent with log
 * dataset settings per version. A failing project or agent is logged and skipped instead of ending
 * the stream.
 */
package com.daltetra.dip.mira.infras.daltetra;

import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.logging.LLMInteractionLogProcessorSettingsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.reactor.core.publisher.Flux;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Lists the saved-model agents of the given projects as DaltetraKnownAgent, each with log dataset
 * settings per version.
 */
@Service
public class PublicAPIDSSAgentsService {

  @Autowired
  private IPermissionsService permissionsService;

  @Autowired
  private SavedModelsDAO savedModelsDAO;

  @Autowired
  private LLMInteractionLogProcessorSettingsService llmInteractionLogProcessorSettingsService;

  @Autowired
  private TransactionService transactionService;

  public Flux<DaltetraKnownAgent> streamAllAgents(AuthCtx authCtx, List<String> projectKeys, boolean ignoreExternalAgent) {
    // concatMap handles one project at a time and keeps their order. The catch turns a failing
    // project into an empty Flux, so the other projects still emit their agents.
    return Flux.fromIterable(projectKeys)
            .concatMap(projectKey -> {
              try {
                return Flux.fromIterable(listProjectAgents(authCtx, projectKey, ignoreExternalAgent));
              } catch (DKUSecurityException | IOException e) {
                logger.warnV(e,
                        "Skipping DSS agent listing for project %s because the public API listing failed",
                        projectKey);
                return Flux.empty();
              }
            });
  }

  private List<DaltetraKnownAgent> listProjectAgents(AuthCtx authCtx, String projectKey, boolean ignoreExternalAgent)
          throws DKUSecurityException, IOException {
    List<SavedModel> projectAgents;
    // The privilege check and the DAO read share one read transaction. It is closed before the
    // log-settings lookups below, so those run outside it.
    try (var t = transactionService.retrieveOrBeginRead()) {
      if (!permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF)) {
        logger.debugV("Skipping DSS agent listing for project %s because the caller lacks READ_CONF", projectKey);
        return List.of();
      }
      // listUnsafe is reached only after the READ_CONF check passes. Models with a null or
      // non-agent type are dropped, and when ignoreExternalAgent is true EXTERNAL_AGENT models are
      // dropped too.
      projectAgents = savedModelsDAO.listUnsafe(projectKey).stream()
              .filter(sm -> sm.savedModelType != null && sm.savedModelType.isAgent())
              .filter(sm -> !ignoreExternalAgent || sm.savedModelType != SavedModel.SavedModelType.EXTERNAL_AGENT)
              .toList();
    }
    List<DaltetraKnownAgent> agents = new ArrayList<>();
    for (SavedModel projectAgent : projectAgents) {
      // Catching every Exception here means one agent whose settings cannot be resolved loses only
      // that agent, not the rest of the project.
      try {
        agents.add(toKnownAgent(projectAgent));
      } catch (Exception e) {
        logger.warnV(e,
                "Skipping DSS agent %s because its log settings could not be resolved completely",
                projectAgent.getFullName());
      }
    }
    return agents;
  }

  private DaltetraKnownAgent toKnownAgent(SavedModel sm) throws IOException {
    DaltetraKnownAgent agent = new DaltetraKnownAgent(sm);
    // The LinkedHashMap keeps the order of inlineVersions. A model with null inlineVersions still
    // gets an agent, with an empty map rather than null.
    agent.agentLogSettingsByVersion = new LinkedHashMap<>();
    if (sm.inlineVersions == null) {
      return agent;
    }
    for (var version : sm.inlineVersions) {
      // Versions that are null or have a blank id are skipped, and so are versions without a log
      // dataset location. The map therefore holds only versions that log to a dataset, and a
      // repeated versionId overwrites the earlier entry.
      if (version == null || StringUtils.isBlank(version.versionId)) {
        continue;
      }
      var agentInfo = llmInteractionLogProcessorSettingsService.getAgentLogProcessorInfo(sm, version.versionId);
      if (agentInfo.settings().datasetLoc == null) {
        continue;
      }
      DaltetraAgentLogSettings logSettings = new DaltetraAgentLogSettings();
      logSettings.agentFullName = sm.getFullName();
      logSettings.datasetFullName = agentInfo.settings().datasetLoc.getFullName();
      logSettings.agentVersion = version.versionId;
      agent.agentLogSettingsByVersion.put(version.versionId, logSettings);
    }
    return agent;
  }

  private static final DKULogger logger = DKULogger.getLogger("dku.api.dss.agents");
}

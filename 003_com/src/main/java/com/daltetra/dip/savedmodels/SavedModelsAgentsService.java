/*
 * Creates, duplicates, versions and saves agent saved models on top of the shared GenAI
 * saved-model base class, adding agent-specific defaults and permission checks. The create methods
 * build a model with no version, optionally add a first version and fill type-specific settings,
 * then persist it with saveNewModel_NT. Before a structured agent is duplicated, versioned or
 * saved, checkSafeCodeForPythonBlocks scans every inline version for Python code blocks and asks
 * for the safe code permission if it finds any. Diagnosis calls are passed straight through to
 * AgentDiagnosisService.
 */
package com.daltetra.dip.savedmodels;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.agents.external.AbstractExternalAgentConfig;
import com.daltetra.dip.agents.external.ExternalAgentsRegistry;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.llm.AgentDiagnosisService;
import com.daltetra.dip.analysis.ml.llm.AgentDiagnosisService.DiagnosisPreloadPayload;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.DSSInternalCodeEnvsService;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO.GeneralSettings;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModel.SavedModelInlineVersion;
import com.daltetra.dip.dao.SavedModel.SavedModelType;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.daltetra.dip.code.DSSInternalCodeEnvsService.DSSInternalCodeEnvType.RAG_CODE_ENV;
import static com.daltetra.dip.code.DSSInternalCodeEnvsService.getCodeEnvName;
import static com.daltetra.dip.dao.SavedModel.SavedModelType.PLUGIN_AGENT;
import static com.daltetra.dip.dao.SavedModel.SavedModelType.PYTHON_AGENT;
import static com.daltetra.dip.dao.SavedModel.SavedModelType.STRUCTURED_AGENT;

@Service
public class SavedModelsAgentsService extends AbstractGenAISavedModelService {

    @Autowired
    private DSSInternalCodeEnvsService dssInternalCodeEnvsService;

    @Autowired
    private AgentDiagnosisService agentDiagnosisService;

    @Autowired private GeneralSettingsDAO generalSettingsDAO;

    /**
     * Label handed to the base-class save, duplicate and version helpers; every agent subtype uses
     * the same string.
     */
    private static final String TYPE = "Agent";

    /**
     * Creates an agent of the given type with no version, so unlike the AndVersion methods no
     * settings defaults are filled in.
     */
    public SavedModel createAgent_NT(AuthCtx authCtx, String projectKey, SavedModelType type, String name, String zoneId) throws Exception {
        SavedModel sm = initialiseSavedModelNoVersion(authCtx, projectKey, name, type);
        saveNewModel_NT(authCtx, projectKey, name, zoneId, sm, TYPE);
        return sm;
    }

    /**
     * The source is read inside its own read transaction, which closes before the copy is written,
     * so the duplicate save runs outside that transaction.
     */
    public SavedModel duplicateAgent_NT(AuthCtx authCtx, String projectKey, String agentId, String newName, String zoneId) throws Exception {
        SavedModel source;
        try (Transaction t = transactionService.beginRead()) {
            source = savedModelsDAO.getMandatory(projectKey, agentId);
        }

        if (!source.savedModelType.isAgent()) {
            throw new IllegalArgumentException("Saved model is not an agent: " + agentId);
        }

        // The check runs on the source, so copying a structured agent that holds Python blocks
        // needs the same safe code permission as writing them.
        checkSafeCodeForPythonBlocks(authCtx, source);

        // A deep copy lets the ids and logging settings be reset on the copy without touching the
        // loaded source object.
        SavedModel copy = JSON.deepCopy(source);
        initializeCopiedAgent(authCtx, copy, projectKey, newName);
        saveDuplicatedModel_NT(authCtx, projectKey, source.id, zoneId, copy, TYPE);
        return copy;
    }

    private void initializeCopiedAgent(AuthCtx authCtx, SavedModel copy, String projectKey, String newName) throws Exception {
        reinitializeCopiedSavedModel(authCtx, copy, projectKey, newName);

        // Each copied version's interaction logging is reset to inherited, so the copy does not
        // keep the source's explicit selection. The settings object is looked up through
        // getAgentSettings for the model's type.
        for (SavedModel.SavedModelInlineVersion version : copy.inlineVersions) {
            version.getAgentSettings(copy.savedModelType).interactionLoggingSelection = SavedModel.LLMInteractionLoggingSelection.inherited();
        }

        createGenAISavedModelFolder(authCtx, copy);
    }

    public FullModelId createVersion(AuthCtx authCtx, SavedModel sm, String versionId, SavedModelInlineVersion smiv) throws Exception {
        // This covers the versions already on the model, while the block below covers the incoming
        // version, which is not yet part of sm.
        checkSafeCodeForPythonBlocks(authCtx, sm);

        // smiv is null-checked here because the helper above only looks at sm.inlineVersions.
        if (sm.savedModelType == STRUCTURED_AGENT
                && smiv != null
                && hasPythonCodeBlocks(smiv.structuredAgentSettings)) {
            authCtx.failIfNoSafeCode("write Python code blocks in agents");
        }

        // Types that allow only a single version reject any further version before the base class
        // is reached.
        if (sm.savedModelType.isSingleVersionAgent()) {
            throw new IllegalArgumentException(sm.savedModelType + " agents do not support versioning");
        } else if (sm.savedModelType == PYTHON_AGENT && smiv.pythonAgentSettings != null && smiv.pythonAgentSettings.codeEnvSelection != null && smiv.pythonAgentSettings.codeEnvSelection.envName == null) {
            // Preselect the default retrievable knowledge code env for Python agents
            final String defaultEnvName = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().generativeAISettings.getDefaultRetrievableKnowledgeCodeEnv();
            // The configured default env is applied unless it is the internal RAG code env and
            // that env is not installed. For example, if the default equals the RAG env name and
            // getCodeEnv_NT returns empty, envName stays null.
            if (!getCodeEnvName(RAG_CODE_ENV).equals(defaultEnvName) || dssInternalCodeEnvsService.getCodeEnv_NT(RAG_CODE_ENV).isPresent()) {
                smiv.pythonAgentSettings.codeEnvSelection = CodeEnvSelection.explicitEnv(defaultEnvName);
            }
        }
        return super.createVersion(authCtx, sm, versionId, smiv, TYPE);
    }

    /**
     * Plugin agents start with an empty JSON config for the given plugin agent type.
     */
    public SavedModel createPluginAgentAndVersion_NT(AuthCtx authCtx, String projectKey, String pluginAgentType, String name, String zoneId) throws Exception {
        SavedModel sm = initialiseSavedModelNoVersion(authCtx, projectKey, name, PLUGIN_AGENT);
        SavedModelInlineVersion smiv = addFirstVersion(authCtx, sm);
        smiv.pluginAgentType = pluginAgentType;
        smiv.pluginAgentConfig = new JsonObject();
        saveNewModel_NT(authCtx, projectKey, name, zoneId, sm, TYPE);
        return sm;
    }

    public SavedModel createToolsUsingAgentAndVersion_NT(AuthCtx authCtx, String projectKey, String name, String zoneId) throws Exception {
        SavedModel sm = initialiseSavedModelNoVersion(authCtx, projectKey, name, SavedModelType.TOOLS_USING_AGENT);
        SavedModel.SavedModelInlineVersion smiv = addFirstVersion(authCtx, sm);
        GeneralSettings generalSettings = generalSettingsDAO.getUnsafeAutoTXN();
        // The default LLM id is copied only when the settings, their generative AI section and the
        // id are all non-null; otherwise llmId keeps the value set by addFirstVersion.
        if (generalSettings != null && generalSettings.generativeAISettings != null && generalSettings.generativeAISettings.agentDefaultLlmId != null) {
            smiv.toolsUsingAgentSettings.llmId = generalSettings.generativeAISettings.agentDefaultLlmId;
        }
        saveNewModel_NT(authCtx, projectKey, name, zoneId, sm, TYPE);
        return sm;
    }

    public SavedModel createStructuredAgentAndVersion_NT(AuthCtx authCtx, String projectKey, String name, String zoneId) throws Exception {
        SavedModel sm = initialiseSavedModelNoVersion(authCtx, projectKey, name, SavedModelType.STRUCTURED_AGENT);
        SavedModel.SavedModelInlineVersion smiv = addFirstVersion(authCtx, sm);
        // New structured agents have short-term memory turned on by default.
        smiv.structuredAgentSettings.shortTermMemoryEnabled = true;
        saveNewModel_NT(authCtx, projectKey, name, zoneId, sm, TYPE);
        return sm;
    }

    /**
     * Builds the default config from the registry metadata for externalAgentType, then calls the
     * overload that takes an explicit config.
     */
    public SavedModel createExternalAgentAndVersion(AuthCtx authCtx, String projectKey, String externalAgentType, String name, String zoneId) throws Exception {
        return createExternalAgentAndVersion(
                authCtx,
                projectKey,
                externalAgentType,
                ExternalAgentsRegistry.getMeta(externalAgentType).createDefaultConfig(),
                name,
                zoneId);
    }

    public SavedModel createExternalAgentAndVersion(AuthCtx authCtx, String projectKey, String externalAgentType, AbstractExternalAgentConfig config, String name, String zoneId) throws Exception {
        SavedModel sm = initialiseSavedModelNoVersion(authCtx, projectKey, name, SavedModelType.EXTERNAL_AGENT);
        SavedModel.SavedModelInlineVersion smiv = addFirstVersion(authCtx, sm);
        smiv.externalAgentSettings.externalAgentType = externalAgentType;
        smiv.externalAgentSettings.config = config;
        saveNewModel_NT(authCtx, projectKey, name, zoneId, sm, TYPE);
        return sm;
    }

    /**
     * When versionId is given, that version's tags come from the stored model: versionTag is the
     * stored tag incremented with the caller's identifier, and creationTag is a copy of the stored
     * one, so tags sent by the client are ignored. Both the stored and the submitted model must
     * contain that version, or an IllegalArgumentException is thrown. With a null versionId, tags
     * are saved as sent.
     */
    public SavedModel save(AuthCtx authCtx, SavedModel sm, @Nullable String versionId) throws Exception {
        SavedModel preExisting = savedModelsDAO.getMandatory(sm.projectKey, sm.id);

        // Check if the new payload contains Python blocks that require the safe code permission.
        checkSafeCodeForPythonBlocks(authCtx, sm);

        if (versionId != null) {
            // Retrieve tags from pre-existing version
            SavedModelInlineVersion preExistingInlineVersion = preExisting.getVersion(versionId)
                    .orElseThrow(() -> new IllegalArgumentException("Agent version " + versionId + " does not exist."));

            // Updates tags of current version with pre-existing tags
            SavedModelInlineVersion currentInlineVersion = sm.getVersion(versionId)
                    .orElseThrow(() -> new IllegalArgumentException("Agent version " + versionId + " does not exist."));
            currentInlineVersion.versionTag = VersionTag.increment(preExistingInlineVersion.versionTag, authCtx.getIdentifier());
            currentInlineVersion.creationTag = JSON.deepCopy(preExistingInlineVersion.creationTag);
        }

        return savedModelsCRUDService.save(sm, false, false);
    }

    @Override
    public FullModelId duplicateVersion(AuthCtx authCtx, SavedModel sm, String versionIdToCopy, String newVersionId)
            throws Exception {
        // The check covers every version of the model, including the one being copied, before the
        // base class duplicates it.
        checkSafeCodeForPythonBlocks(authCtx, sm);
        return super.duplicateVersion(authCtx, sm, versionIdToCopy, newVersionId);
    }

    public String preloadDiagnosis(AuthCtx trueAuthCtx,
                                   SavedModel savedModel,
                                   String versionId,
                                   DiagnosisPreloadPayload payload) throws IOException {
        return agentDiagnosisService.preloadDiagnosis(trueAuthCtx, savedModel, versionId, payload);
    }

    /**
     * Returns without checking for a null model, a non-structured type or a null version list, and
     * skips null versions. Every other version that contains a Python block triggers
     * failIfNoSafeCode.
     */
    private void checkSafeCodeForPythonBlocks(AuthCtx authCtx, SavedModel sm) throws Exception {
        if (sm == null || sm.savedModelType != STRUCTURED_AGENT || sm.inlineVersions == null) {
            return;
        }
        // Writing Python code blocks in a structured agent requires the safe code permission.
        for (SavedModelInlineVersion smiv : sm.inlineVersions) {
            if (smiv != null && hasPythonCodeBlocks(smiv.structuredAgentSettings)) {
                authCtx.failIfNoSafeCode("write Python code blocks in agents");
            }
        }
    }

    /**
     * Returns true at the first block that is a PythonCodeBlock; null settings or a null block
     * list count as having no Python blocks.
     */
    private boolean hasPythonCodeBlocks(SavedModel.StructuredAgentSettings settings) {
        if (settings == null || settings.blocks == null) {
            return false;
        }
        for (SavedModel.BlocksGraphBlock block : settings.blocks) {
            if (block instanceof SavedModel.PythonCodeBlock) {
                return true;
            }
        }
        return false;
    }

    public void generateDiagnosis(AuthCtx trueAuthCtx,
                                  SavedModel savedModel,
                                  String versionId,
                                  String preloadTmpFolderName,
                                  OutputStream outputStream,
                                  String zipRootFolder) throws IOException {
        agentDiagnosisService.generateDiagnosis(trueAuthCtx, savedModel, versionId, preloadTmpFolderName, outputStream, zipRootFolder);
    }

    public String getDiagnosisArchiveName(SavedModel savedModel, String versionId) {
        return agentDiagnosisService.getArchiveName(savedModel, versionId);
    }

    static DKULogger logger = DKULogger.getLogger("dku.genai.agents.service");

}

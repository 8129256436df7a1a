/*
 * Runs a visual agent saved model, either a blocks-graph structured agent or a tools-using agent,
 * by starting or borrowing a Python LLM server kernel. initOnce builds a kernel descriptor once
 * through buildKernelDesc, which picks the code env, container config, cluster, Python class and a
 * JSON config assembled by getConfig. In dev mode a dedicated PythonLLMServer is started with logs
 * under the version's folder; otherwise the kernel pool supplies the server API. getConfig expands
 * custom block plugin settings, attaches resolved skill metadata inside a read transaction and
 * maps custom block types to Python class names, while custom block library folders also yield a
 * metadata key built from file paths, times and sizes.
 */
package com.daltetra.dip.llm.langchain;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.agents.blocks.custom.CustomBlocksGraphBlocksService;
import com.daltetra.dip.agents.blocks.custom.LoadedCustomBlocksGraphBlock;
import com.daltetra.dip.agents.skills.AgentSkill;
import com.daltetra.dip.agents.skills.AgentSkillContent;
import com.daltetra.dip.agents.skills.AgentSkillContentService;
import com.daltetra.dip.agents.skills.AgentSkillResourcesService;
import com.daltetra.dip.agents.skills.AgentSkillsDAO;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.io.CustomPythonKernelException;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.common.base.Strings;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

public class VisualAgentLLMClient extends AbstractAgentLLMClient {
    /**
     * Python entry class for every saved model type other than STRUCTURED_AGENT, as chosen by
     * getPyClazz.
     */
    private static final String PY_CLAZZ_V2 = "daltetra.llm.python.tools_using_2.ToolUsingAgent";
    private static final String PY_CLAZZ_BLOCK_GRAPH = "daltetra.llm.python.blocks_graph.BlocksGraphAgent";

    public VisualAgentLLMClient(DSSAuthCtx authCtx, String projectKey, SavedModel sm, SavedModel.SavedModelInlineVersion smiv, boolean devKernel) {
        super(authCtx, projectKey, sm, smiv, devKernel);
    }

    private String getPyClazz() {
        if (savedModel.savedModelType == SavedModel.SavedModelType.STRUCTURED_AGENT) {
            return PY_CLAZZ_BLOCK_GRAPH;
        } else {
            return PY_CLAZZ_V2;
        }
    }

    /**
     * Builds the agent config sent to the Python kernel: serialized settings, plus exposed skills,
     * agent identity, redaction config and custom block class names. Custom block configs are
     * replaced with their expanded plugin settings on the copy made here, so smiv's own settings
     * are not the ones overwritten.
     */
    private JsonObject getConfig() throws IOException, DKUSecurityException {
        CustomBlocksGraphBlocksService customBlocksGraphBlocksService = SpringUtils.getBean(CustomBlocksGraphBlocksService.class);
        SavedModel.VisualAgentSettings expandedSettings = (SavedModel.VisualAgentSettings) JSON.deepCopy(smiv.getAgentSettings(savedModel.savedModelType));

        // A set, so a component used by several blocks has its class name looked up only once
        // later.
        Set<String> customBlockComponentIds = new HashSet<>();
        if (expandedSettings instanceof SavedModel.StructuredAgentSettings) {
            SavedModel.StructuredAgentSettings structuredAgentSettings = (SavedModel.StructuredAgentSettings) expandedSettings;
            for (SavedModel.BlocksGraphBlock block : structuredAgentSettings.blocks) {
                if (block instanceof SavedModel.CustomBlock) {
                    SavedModel.CustomBlock cblock = (SavedModel.CustomBlock) block;
                    PluginSettingsResolver.ResolvedSettings expandedPluginSettings = customBlocksGraphBlocksService.getExpandedPluginSettings(cblock.componentId, authCtx, projectKey, cblock.config);
                    cblock.config = expandedPluginSettings.config;
                    customBlockComponentIds.add(cblock.componentId);
                }
            }
        }

        JsonObject config = JSON.toJsonObject(expandedSettings);
        if (savedModel.savedModelType == SavedModel.SavedModelType.TOOLS_USING_AGENT){
            final TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
            // Skill lookups run under a read transaction that try-with-resources closes even when
            // resolution throws.
            try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
                config.add("exposedSkills", JSON.toJsonElement(resolveExposedSkillMetadata_T(smiv.toolsUsingAgentSettings.skillRefs)));
            }
        } else if (savedModel.savedModelType == SavedModel.SavedModelType.STRUCTURED_AGENT){
            final TransactionService transactionService = SpringUtils.getBean(TransactionService.class);
            try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
                // Walks smiv's blocks by index and writes into the config's "blocks" array at the
                // same index, relying on that array having been serialized from a copy of the same
                // list in the same order; for example a CoreLoopBlock at index 2 gets its skills
                // added to blocks[2].
                for (int i = 0; i < smiv.structuredAgentSettings.blocks.size(); i ++) {
                    SavedModel.BlocksGraphBlock block = smiv.structuredAgentSettings.blocks.get(i);
                    if (block instanceof SavedModel.CoreLoopBlock) {
                        SavedModel.CoreLoopBlock coreLoopBlock = (SavedModel.CoreLoopBlock) block;
                        JsonObject blockConfig = config.getAsJsonArray("blocks").get(i).getAsJsonObject();
                        blockConfig.add("exposedSkills", JSON.toJsonElement(resolveExposedSkillMetadata_T(coreLoopBlock.skillRefs)));
                    }
                }
            }
        }
        // Added after serialization, so Gson's add replaces any same-named key that came from the
        // settings.
        config.addProperty("agentId", savedModel.id);
        config.addProperty("agentVersion", smiv.versionId);
        config.addProperty("agentName", savedModel.name);
        config.add("dkuRedactionConfig", JSON.toJsonElement(LLMClient.inputRedactionConfig()));
        // customBlockClassNames is only present when at least one custom block exists; it maps
        // each component id to the pyClazzName of its loaded descriptor.
        if (!customBlockComponentIds.isEmpty()) {
            JsonObject customBlockTypeToPythonClazz = new JsonObject();
            for (String componentId : customBlockComponentIds) {
                LoadedCustomBlocksGraphBlock loadedDesc = customBlocksGraphBlocksService.getLoadedDescByElementType(componentId);
                customBlockTypeToPythonClazz.addProperty(componentId, loadedDesc.desc.pyClazzName);
            }
            config.add("customBlockClassNames", customBlockTypeToPythonClazz);
            logger.info("Blocks graph agent custom block class names: " + JSON.log(customBlockTypeToPythonClazz));
        }
        return config;
    }

    /**
     * Resolves skill references into metadata objects for the kernel. A null or empty list gives
     * an empty list; null or empty refs are skipped. Each ref is resolved against the agent's
     * project and access-checked before loading, and the check or getMandatory can throw, aborting
     * the whole call. Failures to read content only fill the error field. Results are keyed by the
     * normalized smart name, so two refs that resolve to the same skill give one entry, kept at
     * its first position but holding the later values.
     */
    private List<AgentSkillMetadata> resolveExposedSkillMetadata_T(List<String> skillRefs) throws IOException, DKUSecurityException {
        AgentSkillsDAO agentSkillsDAO = SpringUtils.getBean(AgentSkillsDAO.class);
        AgentSkillContentService agentSkillContentService = SpringUtils.getBean(AgentSkillContentService.class);
        AgentSkillResourcesService agentSkillResourcesService = SpringUtils.getBean(AgentSkillResourcesService.class);
        ProjectsService projectsService = SpringUtils.getBean(ProjectsService.class);
        if (skillRefs == null || skillRefs.isEmpty()) {
            return List.of();
        } else {
            Map<String, AgentSkillMetadata> skillMetadataByRef = new LinkedHashMap<>();
            for (String skillRef : skillRefs) {
                if (Strings.isNullOrEmpty(skillRef)) continue;

                AnyLoc loc = AnyLoc.resolveSmart(savedModel.projectKey, skillRef);
                projectsService.failIfNoTaggableObjectReadUseAccess(authCtx, ITaggingService.TaggableType.AGENT_SKILL, loc, savedModel.projectKey);

                AgentSkill skill = agentSkillsDAO.getMandatory(loc.getProjectKey(), loc.getId());
                AgentSkillMetadata skillMetadata = new AgentSkillMetadata();
                // Normalizes the ref relative to the agent's project, so equivalent refs written
                // differently share one map key.
                skillMetadata.skillRef = new AnyLoc(skill.projectKey, skill.id).getSmartName(savedModel.projectKey);
                skillMetadata.projectKey = skill.projectKey;
                skillMetadata.id = skill.id;
                skillMetadata.name = skill.name;

                // Content and resources are read in their own try so one unreadable skill is still
                // exposed, with an error message and null description, instead of failing the
                // kernel build.
                try {
                    final AgentSkillContent content = agentSkillContentService.read(loc.getProjectKey(), loc.getId());
                    skillMetadata.description = content.description;
                    skillMetadata.metadata = content.metadata;
                    skillMetadata.instructions = content.instructions;
                    skillMetadata.resources = agentSkillResourcesService.listForSkillLoad_T(skill.projectKey, skill.id);
                } catch (Exception e) {
                    skillMetadata.error = e.getMessage();
                    logger.warn("Failed to load agent skill definition " + skillRef, e);
                }
                skillMetadataByRef.put(skillMetadata.skillRef, skillMetadata);
            }
            return new ArrayList<>(skillMetadataByRef.values());
        }

    }

    /**
     * Serialized into "exposedSkills"; when error is set, description, metadata, instructions and
     * resources may be null.
     */
    private static class AgentSkillMetadata {
        public String skillRef;
        public String projectKey;
        public String id;
        public String name;
        public String description;
        public Map<String, String> metadata;
        public String instructions;
        public List<AgentSkillResourcesService.AgentSkillResourceSummary> resources;
        public String error;
    }

    /**
     * Gathers everything the kernel pool needs: custom block Python lib folders with their
     * metadata keys, the code env, container config, cluster id, Python class and config. Code env
     * selection differs by type: structured agents honour their own codeEnvSelection, other types
     * use the default LLM agent env.
     */
    public PythonLLMServerKernelPool.KernelDesc buildKernelDesc() throws Exception {
        CustomBlocksGraphBlocksService customBlocksGraphBlocksService = SpringUtils.getBean(CustomBlocksGraphBlocksService.class);
        // Parallel lists, one entry per custom block in block order; a component used by two
        // blocks is added twice, since nothing deduplicates here.
        List<String> additionalPluginLibs = new ArrayList<>();
        List<String> additionalPluginMetadataKeys = new ArrayList<>();
        if (savedModel.savedModelType == SavedModel.SavedModelType.STRUCTURED_AGENT) {
            for (SavedModel.BlocksGraphBlock block: smiv.structuredAgentSettings.blocks) {
                if (block instanceof SavedModel.CustomBlock) {
                    SavedModel.CustomBlock cblock = (SavedModel.CustomBlock) block;
                    String libFolder = customBlocksGraphBlocksService.getPythonLibFolder(cblock.componentId);
                    logger.info("Adding plugin lib folder for block " + cblock.componentId + ": " + libFolder);
                    additionalPluginLibs.add(libFolder);
                    // The key changes when any Python file in the folder is added, removed,
                    // resized or touched, and is passed to the descriptor next to the folder.
                    additionalPluginMetadataKeys.add(computePythonLibMetadataKey(Path.of(libFolder)));
                }
            }
        }
        final String envName;
        if (savedModel.savedModelType == SavedModel.SavedModelType.STRUCTURED_AGENT) {
            envName = new CodeEnvSelector().selectForAdvancedLLMAgent(savedModel.projectKey, smiv.structuredAgentSettings.codeEnvSelection);
        } else {
            envName = new CodeEnvSelector().selectForLLMAgent();
        }
        final SavedModel.AgentSettings agentSettings = smiv.getAgentSettings(savedModel.savedModelType);
        // Container config and cluster are resolved for the agent's project, using the container
        // selection from the settings of the model's type.
        final String containerConfName = new ContainerExecConfigSelector().selectConfName_autoTXN(authCtx, savedModel.projectKey, agentSettings.containerExecSelection);
        final String clusterId = new ClusterSelector().selectForProject(authCtx, savedModel.projectKey).getClusterId();
        final String pyClazz = getPyClazz();
        final JsonObject config = getConfig();
        return PythonLLMServerKernelPool.buildKernelDesc(authCtx, savedModel.projectKey, savedModel.id, smiv, pyClazz, null, config, null, envName, containerConfName, null, null, true, clusterId, agentSettings, devKernel, additionalPluginLibs, additionalPluginMetadataKeys);
    }

    @Override
    protected synchronized void initOnce() throws IOException {
        final String pyClazz = getPyClazz();
        if (serverAPI == null) {
            validateParameters();
            try {
                PythonLLMServerKernelPool.KernelDesc kernelDesc = buildKernelDesc();
                PythonLLMServerKernelPool kernelPool = SpringUtils.getBean(PythonLLMServerKernelPool.class);
                if (isDevMode()) {
                    // Dev mode starts a private server whose logs go under
                    // saved_models/<project>/<model>/versions/<version>/logs.
                    File logBaseDir = DKUApp.getFile("saved_models", savedModel.projectKey, savedModel.id, "versions", smiv.versionId, "logs");
                    PythonLLMServer server = new PythonLLMServer(
                            authCtx, savedModel.projectKey, savedModel.id, smiv.versionId, pyClazz,
                            null, kernelDesc.envName, kernelDesc.containerConfName, null, null,
                            logBaseDir, kernelDesc.config,null, true, false, false,
                                    kernelDesc.additionalPythonLibFolders);
                    // A server that fails to start is closed and the error rethrown, leaving
                    // serverAPI null so a later call retries from scratch.
                    try {
                        server.start();
                    } catch (Exception e) {
                        logger.warn("Kernel failed to start, closing it", e);
                        IOUtils.closeQuietly(server, null);
                        throw e;
                    }
                    serverAPI = server;
                } else {
                    serverAPI = kernelPool.getServerAPI(kernelDesc);
                }
            } catch (CustomPythonKernelException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException("Failed to initialize Python LLM", e);
            }
        }
    }

    /**
     * Builds a string from every Python file under the folder as
     * "relativePath:modifiedMillis:size:", sorted by path so the result does not depend on walk
     * order; for a.py at 1000 ms with 42 bytes the key is "a.py:1000:42:". An empty folder gives
     * an empty string. On an IOException it returns "error-" plus the current time, which differs
     * on each call.
     */
    private String computePythonLibMetadataKey(Path pythonLib) {
        try (Stream<Path> stream = Files.walk(pythonLib)) {
            List<Path> paths = stream.filter(this::isPythonFile).sorted(Comparator.naturalOrder()).toList();
            StringBuilder key = new StringBuilder();
            for (Path path : paths) {
                String relativePath = pythonLib.relativize(path).toString();
                long modifiedTime = Files.getLastModifiedTime(path).toMillis();
                long size = Files.size(path);
                String fileKey = relativePath + ":" + modifiedTime + ":" + size + ":";
                key.append(fileKey);
            }
            return key.toString();
        } catch (IOException e) {
            logger.warn("Failed to compute python lib metadata key for " + pythonLib, e);
            return "error-" + System.currentTimeMillis();
        }
    }

    /**
     * Accepts regular files ending in ".py" whose name does not start with a dot, so ".x.py" and
     * directories are excluded.
     */
    private boolean isPythonFile(Path path) {
        String filename = path.getFileName().toString();
        return Files.isRegularFile(path) && filename.endsWith(".py") && !filename.startsWith(".");
    }
    /**
     * This client reports that it neither needs cost limiting nor can be blocked by it.
     */
    @Override
    public boolean requiresCostLimiting() {
        return false;
    }

    @Override
    public boolean canBeBlockedByCostLimiting() {
        return false;
    }

    /**
     * Only tools-using agents are checked; structured agents return at once. An llmId that is null
     * or empty, or that starts with "agent:" followed by this model's id, is rejected; for model
     * "abc", llmId "agent:abc" throws.
     */
    private void validateParameters() throws IllegalArgumentException {
        if (savedModel.savedModelType == SavedModel.SavedModelType.STRUCTURED_AGENT) {
            return;
        }
        if (Strings.isNullOrEmpty(smiv.toolsUsingAgentSettings.llmId)) {
            throw new IllegalArgumentException("Missing llmId for visual agent, model " + savedModel.id + " version " + smiv.versionId);
        }
        if (smiv.toolsUsingAgentSettings.llmId.startsWith("agent:" + savedModel.id)) {
            throw new IllegalArgumentException("Illegal self-reference for visual agent, " + savedModel.id + " version " + smiv.versionId);
        }
    }

    @Override
    public String getProviderId() {
        // Provider id follows the saved model type: "structured-agent" for STRUCTURED_AGENT,
        // "tools-using-agent" for any other type.
        return (savedModel.savedModelType == SavedModel.SavedModelType.STRUCTURED_AGENT ? "structured-agent" : "tools-using-agent");
    }

    /**
     * Shared static logger for all instances, used for kernel start and skill loading messages.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.llm.agent");
}

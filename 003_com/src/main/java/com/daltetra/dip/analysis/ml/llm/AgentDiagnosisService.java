/*
 * Builds a diagnostic zip for an agent saved model in two steps. preloadDiagnosis writes an
 * optional trace into a new temp folder and returns only that folder's name. generateDiagnosis
 * later takes the name, merges the folder into its own working folder and deletes it, so the
 * preload call comes first and its result is passed back. generateDiagnosis gathers the agent
 * config, source, logs, connections, the tools it references and the Python code envs they use,
 * redacts config in place, then streams the folder as a zip that leaves out paths ending in
 * secret.yaml.
 */
package com.daltetra.dip.analysis.ml.llm;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolsDAO;
import com.daltetra.dip.agents.tools.inlinepython.InlinePythonTool;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.code.DesignNodeCodeEnvsService;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DiagConfigRedactionUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableSet;
import com.google.gson.JsonObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AgentDiagnosisService {
    /**
     * Each path offered to the zip builder is checked against these suffixes; a path ending with
     * any of them is left out of the archive.
     */
    public static final ImmutableSet<String> EXCLUDED_PATH_SUFFIXES = ImmutableSet.of("secret.yaml");

    /**
     * Returns true to keep a path, which happens only when no excluded suffix ends it; it is
     * passed to addDirectory when the zip is built.
     */
    private final Predicate<String> pathPredicate = filename ->
        EXCLUDED_PATH_SUFFIXES.stream().noneMatch(filename::endsWith);
    @Autowired private DesignNodeCodeEnvsService designNodeEnvsService;
    @Autowired private TransactionService transactionService;
    @Autowired private AgentToolsDAO agentToolsDAO;
    private static DKULogger logger = DKULogger.getLogger("dku.agents.diags");

    /**
     * Stages caller-supplied data before generation. generateDiagnosis looks the returned name up
     * in the parent of its own working folder, and both folders are made by getTempFolder with the
     * same "agent-diag" argument.
     */
    public String preloadDiagnosis(
        AuthCtx authCtx,
        SavedModel savedModel,
        String versionId,
        DiagnosisPreloadPayload payload
    ) throws IOException {
        Preconditions.checkArgument(savedModel.savedModelType.isAgent(), "Agent diagnosis only supports agents.");
        // Not opened in a try-with-resources, so the folder is left in place after this call for
        // generateDiagnosis to consume.
        File preloadTmpDir = DSSTempUtils.getTempFolder("agent-diag", "agent" +savedModel.id);

        // A blank trace still gives an empty folder whose name is returned; generation then copies
        // nothing from it.
        if (StringUtils.isNotBlank(payload.trace)) {
            File preloadedFile = DKUFileUtils.build(preloadTmpDir, "trace.json");
            DKUFileUtils.writeFileUTF8(preloadedFile, payload.trace);
        }

        return preloadTmpDir.getName();
    }

    /**
     * Writes the zip to outputStream with every entry under zipRootFolder. All files must be in
     * workingDir before redaction runs, and redaction must run before zipping so that the archive
     * reads the redacted copies.
     */
    public void generateDiagnosis(
        AuthCtx authCtx,
        SavedModel savedModel,
        String versionId,
        String preloadTmpFolderName,
        OutputStream outputStream,
        String zipRootFolder) throws IOException {
        Preconditions.checkArgument(savedModel.savedModelType.isAgent(), "Agent diagnosis only supports agents.");
        
        // workingDir is an AutoDelete opened in try-with-resources, so it is closed when the
        // method ends, including when an exception is thrown.
        try (AutoDelete workingDir = DSSTempUtils.getTempFolder("agent-diag", "agent" + savedModel.id)) {
            // files ending with secret.yaml are excluded at the path level when building the archive,
            // then sensitive info in the remaining config files is redacted as usual
            
            // agent.json
            Files.copy(MLPaths.agentConfigFile(savedModel.projectKey, savedModel.id).toPath(), DKUFileUtils.build(workingDir, "agent.json").toPath());
            // agent.py
            if (savedModel.savedModelType == SavedModel.SavedModelType.PYTHON_AGENT) {
                // Only Python agents have their source copied; the other types contribute
                // agent.json alone.
                Files.copy(MLPaths.agentSourceCodeFile(savedModel.projectKey, savedModel.id, versionId).toPath(), DKUFileUtils.build(workingDir, "agent.py").toPath());
            }
            // logs
            File logsFolder = DKUFileUtils.build(MLPaths.savedModelVersionFolder(savedModel.projectKey, savedModel.id, versionId), "logs");
            // The logs folder is optional; a version without one simply has no logs in the
            // archive.
            if (DKUFileUtils.isDirectory(logsFolder))
                DKUFileUtils.copyDirectory(logsFolder, DKUFileUtils.build(workingDir, "logs"));
            // trace.json
            if (StringUtils.isNotBlank(preloadTmpFolderName)) {
                // The preload folder's contents land at the archive root, so trace.json sits
                // beside agent.json. The folder is deleted afterwards, so a preload name can be
                // consumed only once.
                File preloadTmpDir = DKUFileUtils.getWithin(workingDir.getParentFile(), preloadTmpFolderName);
                DKUFileUtils.copyDirectory(preloadTmpDir, workingDir);
                DKUFileUtils.deleteDirectory(preloadTmpDir);
            }
            // Being a set, it exports an env shared by the agent and several tools only once.
            Set<String> codeEnvNames = new HashSet<>();
            // Picks the agent's own env according to its type. Blank names and "__BUILTIN_ENV__"
            // are never added, here or in the tool loop below.
            switch (savedModel.savedModelType) {
                case TOOLS_USING_AGENT:
                    String codeEnvName = new CodeEnvSelector().selectForLLMAgent();
                    if (StringUtils.isNotBlank(codeEnvName) && !StringUtils.equals(codeEnvName, "__BUILTIN_ENV__")) {
                        codeEnvNames.add(codeEnvName);
                    }
                    break;
                // When the version is not found, this falls back to the same generic selection
                // used for tools-using agents.
                case STRUCTURED_AGENT:
                    Optional<SavedModel.SavedModelInlineVersion> smiv = savedModel.getVersion(versionId);
                    if(smiv.isPresent()) {
                        codeEnvName = new CodeEnvSelector().selectForAdvancedLLMAgent(savedModel.projectKey, smiv.get().structuredAgentSettings.codeEnvSelection);
                    } else {
                        codeEnvName = new CodeEnvSelector().selectForLLMAgent();
                    }
                    if (StringUtils.isNotBlank(codeEnvName) && !StringUtils.equals(codeEnvName, "__BUILTIN_ENV__")) {
                        codeEnvNames.add(codeEnvName);
                    }
                    break;
                // A Python agent whose version is not found records no env of its own.
                case PYTHON_AGENT:
                    smiv = savedModel.getVersion(versionId);
                    if(smiv.isPresent()) {
                        codeEnvName = new CodeEnvSelector().selectForPythonRecipe(savedModel.projectKey, smiv.get().pythonAgentSettings.codeEnvSelection);
                        if (StringUtils.isNotBlank(codeEnvName) && !StringUtils.equals(codeEnvName, "__BUILTIN_ENV__")) {
                            codeEnvNames.add(codeEnvName);
                        }
                    }
                    break;
            }
            // connections.json
            Files.copy(ApplicationConfigurator.getFile("config", "connections.json").toPath(), DKUFileUtils.build(workingDir, "connections.json").toPath());
            // tools
            if (savedModel.savedModelType.isVisualAgent()) {
                Optional<SavedModel.SavedModelInlineVersion> smiv = savedModel.getVersion(versionId);
                if(smiv.isPresent()) {
                    // do this only for visual agents
                    File toolsFolder = DKUFileUtils.build(workingDir, "tools");
                    toolsFolder.mkdir();
                    Set<String> toolsToAdd = new HashSet<>();
                    // collect tools from the visual agent settings
                    if (savedModel.savedModelType == SavedModel.SavedModelType.STRUCTURED_AGENT) {
                        SavedModel.StructuredAgentSettings settings = smiv.get().structuredAgentSettings;
                        for (SavedModel.BlocksGraphBlock block : settings.blocks) {
                            // Only tool-using blocks contribute. Null or blank refs are skipped,
                            // and a tool used by several blocks is added once.
                            if (block instanceof SavedModel.ToolUsingBlock toolUsingBlock) {
                                Iterable<? extends SavedModel.BlockGraphTool> toolRefs = toolUsingBlock.getToolRefs();
                                if (toolRefs != null) {
                                    for (SavedModel.BlockGraphTool toolRef : toolRefs) {
                                        if (toolRef != null && StringUtils.isNotBlank(toolRef.toolRef)) {
                                            toolsToAdd.add(toolRef.toolRef);
                                        }
                                    }
                                }
                            }
                        }
                    } else if (savedModel.savedModelType == SavedModel.SavedModelType.TOOLS_USING_AGENT) {
                        SavedModel.ToolsUsingAgentSettings settings = smiv.get().toolsUsingAgentSettings;
                        // A null tools list is treated as empty, and null entries or null refs are
                        // skipped.
                        for (SavedModel.UsedTool usedTool : settings.tools != null ? settings.tools : List.<SavedModel.UsedTool>of()) {
                            if (usedTool != null && usedTool.toolRef != null) {
                                toolsToAdd.add(usedTool.toolRef);
                            }
                        }
                    } else {
                        logger.error("Not collecting agent tools for agent " + savedModel.id + " , unexpected visual agent type: " + savedModel.savedModelType);
                    }
                    // put tools into a sub-folder
                    for (String toolRef : toolsToAdd) {
                        // The ref is resolved against the agent's project. From here on, the
                        // project key and id of loc, not savedModel.projectKey, locate the tool's
                        // files.
                        AnyLoc loc = AnyLoc.resolveSmart(savedModel.projectKey, toolRef);
                        // The subfolder is named after the ref string exactly as written in the
                        // settings.
                        File toolFolder = DKUFileUtils.build(toolsFolder, toolRef);
                        toolFolder.mkdir();
                        // add "tool.json" config file
                        Files.copy(MLPaths.agentToolConfigFile(loc.getProjectKey(), loc.getId()).toPath(), DKUFileUtils.build(toolFolder, "tool.json").toPath());
                        // add logs
                        AgentTool agentTool;
                        // The read transaction is held only while loading the tool and is closed
                        // before any files are copied.
                        try (Transaction t = transactionService.beginRead()) {
                            agentTool = agentToolsDAO.getMandatoryUnsafe(loc);
                        }
                        if (agentTool != null) {
                            File toolLogsFolder = DKUFileUtils.build(MLPaths.agentToolFolder(loc.getProjectKey(), loc.getId()), "logs");
                            if (DKUFileUtils.isDirectory(toolLogsFolder))
                                DKUFileUtils.copyDirectory(toolLogsFolder, DKUFileUtils.build(toolFolder, "logs"));
                            // add "tool.py"
                            if (StringUtils.equals(agentTool.type, InlinePythonTool.META.getType())) {
                                Files.copy(MLPaths.agentToolSourceCodeFile(loc.getProjectKey(), loc.getId()).toPath(), DKUFileUtils.build(toolFolder, "tool.py").toPath());
                            }
                            // read the code env selection directly from the raw tool params, if the tool has one
                            JsonObject codeEnvSelectionJson = agentTool.params.getAsJsonObject("codeEnvSelection");
                            if (codeEnvSelectionJson != null) {
                                CodeEnvSelection envSelection = new CodeEnvSelection();
                                envSelection.envMode = CodeEnvSelection.EnvMode.valueOf(codeEnvSelectionJson.get("envMode").getAsString());
                                if (codeEnvSelectionJson.get("envName") != null) {
                                    envSelection.envName = codeEnvSelectionJson.get("envName").getAsString();
                                }
                                String codeEnvName = new CodeEnvSelector().selectForPythonRecipe(loc.getProjectKey(), envSelection);
                                if (StringUtils.isNotBlank(codeEnvName) && !StringUtils.equals(codeEnvName, "__BUILTIN_ENV__")) {
                                    codeEnvNames.add(codeEnvName);
                                }    
                            }
                        }
                    }
                }
            }
            // code-envs
            for (String codeEnvName : codeEnvNames) {
                // Each env gets code-envs/<name>/ holding its exported definition and a copy of
                // its logs.
                File codeEnvExportDir = DKUFileUtils.build(workingDir, "code-envs", codeEnvName);
                codeEnvExportDir.mkdirs();
                designNodeEnvsService.exportEnvDefStandalone(CodeEnvModel.EnvLang.PYTHON, codeEnvName, codeEnvExportDir);
                DKUFileUtils.copyDirectory(designNodeEnvsService.getEnvLogsDir(CodeEnvModel.EnvLang.PYTHON, codeEnvName), DKUFileUtils.build(codeEnvExportDir, "logs"));                    
            }

            // redact secrets
            DiagConfigRedactionUtils.redactLocalConfig(NativeFS.from(workingDir).build(), authCtx);

            // For example, a zipRootFolder of "diag" puts every entry under "diag/".
            String zipBasePath = zipRootFolder + "/";
            
            try (ZipUnzipDir.ZipBuilder zipBuilder = ZipUnzipDir.zipBuilder(new BufferedOutputStream(outputStream))) {
                ZipUnzipDir.FileInputStreamProvider fisp = new ZipUnzipDir.DefaultFileInputStreamProvider();
                Pattern configFilesExclude = DiagConfigRedactionUtils.configFilesExclude;
                // Entries pass two filters: pathPredicate drops secret.yaml paths, and
                // configFilesExclude comes from the redaction utilities.
                zipBuilder.addDirectory(zipBasePath, workingDir, true, pathPredicate, configFilesExclude, fisp);
            }
        }
    }

    /**
     * Produces "dss-agent-diag-<project>-<display name>-<id>-<version>-<local timestamp>", then
     * ensureValidName adjusts it so it can serve as a file name.
     */
    public String getArchiveName(SavedModel savedModel, String versionId) {
        String archiveName = "dss-agent-diag-" + savedModel.projectKey + "-" + savedModel.getDisplayName() + "-" + savedModel.getId() + "-" + versionId + "-" + DKUDateUtils.isoFormatFileFriendlyLocalNow();
        archiveName = RelFile.ensureValidName(archiveName);
        return archiveName;
    }

    /**
     * Body given to preloadDiagnosis; a non-blank trace is written unchanged as trace.json.
     */
    public static class DiagnosisPreloadPayload {
        String trace; //json
    }
}

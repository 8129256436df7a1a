/*
 * Manages Code Studio runtimes. Each runtime runs as a future on the future service and leaves a
 * persisted state in a working directory laid out as a project folder holding one folder per Code
 * Studio. When the application starts, a background thread scans those folders and either
 * reattaches or force-stops each runtime whose job is no longer monitored. Lookups read the
 * persisted state first and then ask the future service for the thread under its job id, so a
 * runtime counts as live only when both agree. Start, stop, restart and stop-all poll the state
 * every three seconds, while file, bundle and conflict operations enqueue a numbered command on
 * the runtime and poll for its reply until a configurable timeout.
 */
package com.daltetra.dip.codestudio.runtime;

import static com.daltetra.dip.codestudio.runtime.CodeStudioRuntime.CodeStudioRuntimeState.RUNNING;
import static com.daltetra.dip.codestudio.runtime.CodeStudioRuntime.CodeStudioRuntimeState.STOPPED;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSStartedEvent;
import com.daltetra.dip.codestudio.CodeStudioCodes;
import com.daltetra.dip.codestudio.CodeStudioMeta.SyncZoneInstance;
import com.daltetra.dip.codestudio.blocks.CodeStudioBlockMeta;
import com.daltetra.dip.codestudio.blocks.CodeStudioBlockRegistry;
import com.daltetra.dip.codestudio.blocks.component.LoadedPythonPluginCodeStudioBlock;
import com.daltetra.dip.codestudio.blocks.component.PythonPluginCodeStudioBlockDesc;
import com.daltetra.dip.codestudio.blocks.component.PythonPluginCodeStudioBlockDesc.PythonPluginCodeStudioBlockOpenFileConf;
import com.daltetra.dip.codestudio.blocks.component.PythonPluginCodeStudioBlockMeta;
import com.daltetra.dip.codestudio.blocks.component.PythonPluginCodeStudioBlockParams;
import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.codestudio.runtime.CodeStudioRuntime.CodeStudioExposedState;
import com.daltetra.dip.codestudio.runtime.CodeStudioRuntime.CodeStudioPersistedState;
import com.daltetra.dip.codestudio.runtime.CodeStudioRuntime.CodeStudioRunInfo;
import com.daltetra.dip.codestudio.runtime.CodeStudioRuntime.CodeStudioRuntimeState;
import com.daltetra.dip.codestudio.runtime.CodeStudioRuntime.CodeStudioUIState;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.transactions.git.GitModel.MultiCommitDiffSummary;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.RunLogsUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;

/**
 * Spring service bean that listens for the started event, so recovery of leftover runtimes begins
 * only once the application context is up.
 */
@Service
public class CodeStudioRuntimeManager implements ApplicationListener<DSSStartedEvent> {
    
    /**
     * Runs every runtime and helper thread as a future, and is also the registry asked by job id
     * whether a runtime is still monitored.
     */
    @Autowired
    private FutureService futureService;

    /**
     * Builds runtimes from an auth context, a Code Studio object and a run id; the same path is
     * used for fresh starts, reattachment and forced stops.
     */
    @Autowired
    private CodeStudioRuntime.Factory codeStudioRuntimeFactory;

    
    /**
     * Parameters of the list_files command, turned into JSON by enqueueCommandAndPollAnswer; path
     * is a path inside the running container.
     */
    public static class RemoteFileListingCommand {
        public String path;
    }
    
    /**
     * Parameters of the preview_file command; path is resolved by the runtime, not on this host.
     */
    public static class RemoteFilePreviewCommand {
        public String path;
    }
    
    /**
     * Parameters of pull_bundle_from_code_studio: the zone id to pull and whether to force the
     * pull.
     */
    public static class PullFromCodeStudioCommand {
        public String zone;
        public boolean force;
    }
    
    /**
     * Parameters of push_bundle_to_code_studio, naming only the zone id.
     */
    public static class PushToCodeStudioCommand {
        public String zone;
    }
    
    /**
     * Parsed reply of a push; when the runtime sends an empty reply, both count and size stay
     * zero.
     */
    public static class PushedToCodeStudioSummary {
        public long count;
        public long size;
    }
    
    /**
     * Reply of check_conflicts, parsed straight from the runtime's JSON into a map from key to
     * diff summary; an empty reply gives an empty map.
     */
    public static class CheckConflictsResponse extends HashMap<String, GitModel.MultiCommitDiffSummary> {
        private static final long serialVersionUID = 1L;
    }
    
    /**
     * Reply of get_changes, parsed from the runtime's JSON; an empty reply gives an empty map.
     */
    public static class ChangesResponse extends HashMap<String, GitModel.DiffSummary>  { } 


    /**
     * One child of a listed container directory, as reported by the runtime.
     */
    public static class RemoteFileEntry {
        public String name;
        public boolean isDirectory;
        public boolean isLink;
        public long size;
        public long lastModified;
    }
    
    /**
     * Parsed reply of list_files; children starts as an empty list rather than null.
     */
    public static class RemoteFileListing {
        public String path;
        public boolean exists;
        public String error;
        public List<RemoteFileEntry> children = Lists.newArrayList();
    }
    
    /**
     * Parsed reply of preview_file, completed on this side with a guessed mime type and, when
     * decoding succeeds, a text form of the content.
     */
    public static class RemoteFilePreview {
        public String path;
        public boolean exists;
        public boolean isFile;
        public long size;
        public long lastModified;
        public String error;
        /**
         * Cleared by previewContainerFile once it has been decoded into stringContent, so the
         * bytes are not returned twice.
         */
        public String content;// base64
        public String mime;
        public String stringContent;
    }
    

    /**
     * Recovery runs on its own thread so the event callback returns at once. It first gathers
     * every persisted state under the working directory, then handles those whose job is no longer
     * known to the future service.
     */
    public void onApplicationEvent(DSSStartedEvent dssStartedEvent) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    logger.debug("Init Code Studio runtime manager");
                    // listFiles returns null when the base directory is missing or is not a
                    // directory, which the null check below turns into an empty scan.
                    File[] projects = CodeStudioRuntime.getCodeStudioWorkingDirBase().listFiles();
                    Map<String, CodeStudioPersistedState> persistedStates = Maps.newHashMap();
                    if (projects != null) {
                        for (File project : projects) {
                            // Folders can vanish between listing and visiting, so each one is
                            // checked again and skipped if it is gone.
                            if ((project == null) || !project.exists() || !project.isDirectory()) {
                                logger.debug("/!\\ project folder for Code Studio runtimes deleted during cleanup");
                                continue;
                            }
                            File[] codeStudios = project.listFiles();

                            for (File codeStudio : codeStudios) {
                                if ((codeStudio == null) || !codeStudio.exists() || !codeStudio.isDirectory()) {
                                    logger.debug(
                                            "/!\\ Code Studio folder for Code Studio runtimes deleted during cleanup");
                                    continue;
                                }
                                String projectKey = project.getName();
                                String id = codeStudio.getName();
                                // The key joins the two folder names with a dot, for example
                                // project "P1" and folder "cs1" give "P1.cs1", which
                                // AnyLoc.resolveFull later splits back into project key and id.
                                String fullId = String.format("%s.%s", projectKey, id);
                                persistedStates.put(fullId, CodeStudioRuntime.getPersistedState(codeStudio, projectKey, id));
                            }
                        }
                        logger.debug("Found " + persistedStates.size() + " states of Code Studio runtimes");
                        for (Entry<String, CodeStudioPersistedState> e : persistedStates.entrySet()) {
                            CodeStudioPersistedState persistedState = e.getValue();
                            AnyLoc loc = AnyLoc.resolveFull(e.getKey());
                            // Only states with a job id that the future service no longer tracks
                            // are handled. Runtimes still monitored are left alone, and states
                            // without a job id are skipped.
                            if (StringUtils.isNotBlank(persistedState.jobId)
                                    && futureService.getThread(persistedState.jobId) == null) {
                                try {
                                    logger.debug("Handle old Code Studio runtime " + loc.getFullName());
                                    CodeStudioObject codeStudio = persistedState.codeStudio;
                                    // Project key and id are set from the folder-derived location,
                                    // so the runtime matches the folder its state was read from.
                                    codeStudio.projectKey = loc.getProjectKey();
                                    codeStudio.id = loc.getId();

                                    CodeStudioRuntime runtime = codeStudioRuntimeFactory.create(persistedState.authCtx,
                                            codeStudio, StringUtils.defaultIfBlank(persistedState.runId, RunLogsUtils.INITIAL_RUN_ID));
                                    runtime.loadFromPersistedState(persistedState);
                                    // A runtime that can be reattached is resubmitted to the
                                    // future service with no wait, which makes it monitored again;
                                    // any other runtime is force-stopped using its persisted
                                    // state.
                                    if (runtime.shouldReattach()) {
                                        runtime.reattach();
                                        futureService.runFuture(runtime, 0L, new TypeToken<FutureResponse<Void>>() {
                                        });
                                    } else {
                                        runtime.forceStopCodeStudio(persistedState);
                                    }
                                } catch (Exception e2) {
                                    logger.warn("Unable to cleanup Code Studio runtime for " + loc.getFullName()
                                            + ", trying again with minimal identifiers", e2);
                                    // Fallback when the full recovery throws: a bare object
                                    // carrying only project key, id and a placeholder template id,
                                    // with an empty auth context, is enough to force-stop. A
                                    // second failure is only logged.
                                    try {
                                        CodeStudioObject codeStudio = new CodeStudioObject();
                                        codeStudio.projectKey = loc.getProjectKey();
                                        codeStudio.id = loc.getId();
                                        codeStudio.templateId = "__cleanup__";
                                        CodeStudioRuntime runtime = codeStudioRuntimeFactory.create(DSSAuthCtx.newNone(),
                                                codeStudio, StringUtils.defaultIfBlank(persistedState.runId, RunLogsUtils.INITIAL_RUN_ID));
                                        runtime.loadFromPersistedState(persistedState);
                                        runtime.forceStopCodeStudio(persistedState);
                                    } catch (Exception e3) {
                                        logger.warn("Unable to cleanup Code Studio runtime for " + loc.getFullName(),
                                                e3);

                                    }
                                }
                            }
                        }
                    }
                    logger.debug("Done init Code Studio runtime manager");
                } catch (Exception e) {
                    logger.error("Failed to init Code Studio runtime manager", e);
                }
            }
        }).start();
    }


    public CodeStudioRuntime getRuntimeOrNull(AuthCtx authCtx, CodeStudioObject codeStudio)
            throws IOException, InterruptedException {
        return getRuntimeOrNull(authCtx, codeStudio.projectKey, codeStudio.id);
    }

    /**
     * Returns the live runtime or null. Null comes back when the persisted state has no state or
     * is STOPPED, and also when the future service no longer has a thread under the persisted job
     * id; that last case is logged as listed but unmonitored.
     */
    public CodeStudioRuntime getRuntimeOrNull(AuthCtx authCtx, String projectKey, String id)
            throws IOException, InterruptedException {
        CodeStudioPersistedState state = CodeStudioRuntime.getPersistedState(projectKey, id);
        CodeStudioRuntime runtime = null;
        if (state.state == null || state.state == STOPPED) {
            return null;
        }
        // The future service stores threads generically, so the thread found under the job id is
        // cast back to a runtime.
        runtime = (CodeStudioRuntime) futureService.getThread(state.jobId);
        if (runtime != null) {
            return runtime;
        }
        logger.warn("Existing Code Studio in state " + state.state + " listed but not monitored any more");
        return null;
    }

    public CodeStudioPersistedState getRunningStateOrNull(AuthCtx authCtx, CodeStudioObject codeStudio)
            throws IOException, InterruptedException {
        return getRunningStateOrNull(authCtx, codeStudio.projectKey, codeStudio.id);

    }

    /**
     * Same checks as getRuntimeOrNull, but returns the persisted state instead of the runtime once
     * the runtime is confirmed as monitored.
     */
    public CodeStudioPersistedState getRunningStateOrNull(AuthCtx authCtx, String projectKey, String id)
            throws IOException, InterruptedException {
        CodeStudioPersistedState state = CodeStudioRuntime.getPersistedState(projectKey, id);
        CodeStudioRuntime runtime = null;
        if (state.state == null || state.state == CodeStudioRuntimeState.STOPPED) {
            return null;
        }
        runtime = (CodeStudioRuntime) futureService.getThread(state.jobId);
        if (runtime != null) {
            return state;
        }
        logger.warn("Existing Code Studio in state " + state.state + " listed but not monitored any more");
        return null;
    }

    public CodeStudioUIState getState(AuthCtx authCtx, CodeStudioObject codeStudio)
            throws IOException, InterruptedException {
        return getState(authCtx, codeStudio.projectKey, codeStudio.id);
    }

    /**
     * Restarts the server behind one exposed label by running the first restart script found for
     * that label among the plugin blocks. The command runs through a shell and the call waits for
     * it. The UI state read before the restart is returned, and when the Code Studio is not
     * RUNNING that state comes back with nothing run.
     */
    public CodeStudioUIState tryRestartServer(AuthCtx authCtx, CodeStudioObject codeStudio, String exposedLabel)
            throws Exception {
        CodeStudioRuntime runtime = getRuntimeOrNull(authCtx, codeStudio.projectKey, codeStudio.id);
        CodeStudioUIState state = getState(authCtx, codeStudio.projectKey, codeStudio.id);
        if (!state.state.equals(CodeStudioRuntimeState.RUNNING)) {
            return state;
        }

        // A null script means no registered block declares a restart for this label, so the call
        // does nothing.
        String restartScript = getRestartScript(exposedLabel);
        if (restartScript != null) {
            JsonObject command = new JsonObject();
            command.addProperty("commandString", restartScript);
            command.addProperty("useShell", true);
            logger.info("Restarting exposed server designated by label: " + exposedLabel + ".");
            runtime.enqueueCommandAndWait(authCtx, "run_command_line", command);
        }

        return state;
    }

    /**
     * Both zone and file are required; the state is read fresh, and the file is opened only in the
     * exposed apps whose plugin declares how to open files.
     */
    public CodeStudioUIState openFile(AuthCtx authCtx, CodeStudioRuntime runtime, CodeStudioObject codeStudio, String zone, String fileToOpen) throws Exception {
        if (StringUtils.isBlank(zone) || StringUtils.isBlank(fileToOpen)){
            throw new IllegalArgumentException("zone and fileToOpen have to be defined to open a file in a Code Studio");
        }

        return openFileInEditors(runtime, codeStudio, getState(authCtx, codeStudio.projectKey, codeStudio.id), zone, fileToOpen);
    }

    /**
     * Opening is skipped, and the state returned unchanged, unless the Code Studio is RUNNING.
     */
    private CodeStudioUIState openFileInEditors(CodeStudioRuntime runtime, CodeStudioObject codeStudio, CodeStudioUIState state, String zone, String fileToOpen) throws Exception {
        if (!state.state.equals(CodeStudioRuntimeState.RUNNING)) {
            return state;
        }

        return retrieveExposeIdeAndOpenFile(state, zone, fileToOpen, runtime);
    }

    /**
     * Resolves the zone to a path in the container, then opens the file in each exposed app with
     * an open-file conf. The returned state is the same object that was passed in, so any URL
     * rewritten by openFile is visible to the caller.
     */
    private CodeStudioUIState retrieveExposeIdeAndOpenFile(CodeStudioUIState state, String zone, String fileToOpen, CodeStudioRuntime runtime) throws Exception{
        SyncZoneInstance syncZoneInstance = null;
        String workspaceRoot = "workspace_root";
        //As "workspace_root" is not a zone
        if (!zone.equals(workspaceRoot)){
            // Zones are matched by zone name, not by id, and the first match wins.
            syncZoneInstance = state.syncedZones.stream()
                    .filter(zoneInstance -> zoneInstance.zone.equals(zone))
                    .findFirst()
                    .orElse(null);
        }

        // An unknown zone only logs a warning; the state is still returned without error.
        if (syncZoneInstance != null || zone.equals(workspaceRoot)){
            for (CodeStudioExposedState currentExposed: state.exposed) {
                PythonPluginCodeStudioBlockDesc blockDesc = getOpenFileConf(currentExposed.label);
                if (blockDesc != null){
                    // The workspace-root pseudo-zone maps to a fixed workspace path in the
                    // container; any other zone uses its synced path.
                    openFile(runtime, currentExposed, blockDesc, zone.equals(workspaceRoot) ? "/home/daltetra/workspace" : syncZoneInstance.pathInContainer, fileToOpen);
                }
            }
        } else {
            logger.warn("No zone named " + zone + " was found!");
        }
        return state;
    }

    /**
     * Two independent actions driven by the conf for this label: an open script run in the
     * container, and a rewrite of the exposed URL from a template. Either, both or neither may
     * apply.
     */
    private void openFile(CodeStudioRuntime runtime, CodeStudioExposedState state,
        PythonPluginCodeStudioBlockDesc blockDesc, String pathInContainer, String fileToOpen) throws Exception {

        PythonPluginCodeStudioBlockOpenFileConf openfileConf = blockDesc.openFileConfs.get(state.label);

        if (openfileConf.openFileScript != null) {
            JsonObject command = new JsonObject();
            // Both arguments are wrapped in double quotes and escaped, so spaces, quotes, dollar
            // signs and backticks reach the script as literal text; for example the file a"b is
            // passed as "a\"b".
            command.addProperty("commandString", openfileConf.openFileScript + " \"" + escapeForDoubleQuotedShell(pathInContainer) + "\" \"" + escapeForDoubleQuotedShell(fileToOpen) + "\"");
            command.addProperty("useShell", true);

            logger.info("Opening file " + pathInContainer + "/" + fileToOpen + " in exposed app " + state.label);

            // The command is only enqueued, not awaited, unlike the restart command, so the caller
            // does not wait for the editor to react.
            runtime.enqueueCommand("run_command_line", command);
        }
        if (openfileConf.openFileURL != null) {
            String url = openfileConf.openFileURL;
            // Block parameters are looked up by the exposed port, which ties this exposed app to
            // the block that configured it.
            PythonPluginCodeStudioBlockParams blockParams = runtime.getBlockConfig(state.exposedPort);
            if (blockParams != null && blockParams.config.has("openInPath")) {
                // This gives the zone path relative to the block's openInPath. For example,
                // openInPath "/home/daltetra/workspace" and zone path
                // "/home/daltetra/workspace/project-lib" give "/project-lib". Every occurrence is
                // removed, not just a prefix.
                String zonePathRelativeToOpenInPath = pathInContainer.replace(blockParams.config.get("openInPath").getAsString(), "");
                url = url.replace("__RELATIVE_ZONE_PATH__", zonePathRelativeToOpenInPath);
            }

            // __ORIGINAL_URL__ becomes the current URL and __FILE_PATH__ the requested file, then
            // every run of two or more slashes anywhere in the result collapses to one. For
            // example "__ORIGINAL_URL__/?f=__FILE_PATH__" with URL "/x/" and file "a.py" gives
            // "/x//?f=a.py" and then "/x/?f=a.py". Without openInPath, __RELATIVE_ZONE_PATH__ is
            // left as is.
            state.url = url
                .replace("__ORIGINAL_URL__", state.url)
                .replace("__FILE_PATH__", fileToOpen)
                .replaceAll("/{2,}", "/");
        }
    }

    // Escapes the characters that keep a special meaning inside a double-quoted shell argument
    private static String escapeForDoubleQuotedShell(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are escaped first so the backslashes added for the other characters are not
        // doubled again; for example a\$b becomes a\\\$b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
    }

    /**
     * Scans every registered block meta and keeps only Python plugin blocks. It returns the
     * descriptor of the first one whose openFileConfs contains the label, or null when none does,
     * so the registry's iteration order decides between duplicates.
     */
    private PythonPluginCodeStudioBlockDesc getOpenFileConf(String exposeLabel){
        Iterable<CodeStudioBlockMeta> codeStudioBlockMetas = CodeStudioBlockRegistry.getAllMeta();
        for (CodeStudioBlockMeta currentCodeStudioBlockMeta : codeStudioBlockMetas) {
            if (currentCodeStudioBlockMeta instanceof PythonPluginCodeStudioBlockMeta) {
                LoadedPythonPluginCodeStudioBlock blockDesc = ((PythonPluginCodeStudioBlockMeta) currentCodeStudioBlockMeta).getDesc();
                if (blockDesc != null && blockDesc.desc != null) {
                    Map<String, PythonPluginCodeStudioBlockOpenFileConf> openFileConfs = blockDesc.desc.openFileConfs;
                    if (openFileConfs != null && openFileConfs.containsKey(exposeLabel)) {
                        return blockDesc.desc;
                    }
                }
            }
        }
        
        return null;
    }

    /**
     * Same scan as getOpenFileConf, but over each descriptor's restart-script map; returns the
     * first script found for the label, or null.
     */
    private String getRestartScript(String exposeLabel){
        Iterable<CodeStudioBlockMeta> codeStudioBlockMetas = CodeStudioBlockRegistry.getAllMeta();
        for (CodeStudioBlockMeta currentCodeStudioBlockMeta : codeStudioBlockMetas) {
            if (currentCodeStudioBlockMeta instanceof PythonPluginCodeStudioBlockMeta) {
                LoadedPythonPluginCodeStudioBlock blockDesc = ((PythonPluginCodeStudioBlockMeta) currentCodeStudioBlockMeta).getDesc();
                if (blockDesc != null && blockDesc.desc != null) {
                    String startScript = blockDesc.desc.restartScript.get(exposeLabel);
                    if (startScript != null) {
                        return startScript;
                    }
                }
            }
        }
        
        return null;
    }

    /**
     * Prefers the live runtime's UI state. Otherwise it builds one from the persisted state, or
     * returns an empty UI state when there is no persisted state.
     */
    public CodeStudioUIState getState(AuthCtx authCtx, String projectKey, String id)
            throws IOException, InterruptedException {
        CodeStudioRuntime runtime = getRuntimeOrNull(authCtx, projectKey, id);
        if (runtime == null) {
            CodeStudioPersistedState state = CodeStudioRuntime.getPersistedState(projectKey, id);
            return state != null ? new CodeStudioUIState(state) : new CodeStudioUIState();
        } else {
            return runtime.getUIState();
        }
    }

    /**
     * Outcome of a restart: accumulated messages plus the log tail of the new run.
     */
    public static class CodeStudioStartStopResult {
        public InfoMessages messages = new InfoMessages();
        public SmartLogTail futureLog = new SmartLogTail();
    }

    /**
     * Runs the restart as a future with no allowed wait, so the caller receives the future's
     * response rather than the final result.
     */
    public FutureResponse<CodeStudioStartStopResult> restart(AuthCtx authCtx, CodeStudioObject codeStudio)
            throws Exception {
        CodeStudioRestartThread ft = new CodeStudioRestartThread(authCtx, codeStudio);
        return futureService.runFuture(ft, 0l, new TypeToken<FutureResponse<CodeStudioStartStopResult>>() {
        });
    }

    /**
     * Stops and then starts one Code Studio. It implements Consumer so that startAndWait can hand
     * over the new runtime, whose log getLog then serves. Both methods are synchronized because
     * accept runs on the future thread while getLog may be called from others.
     */
    private class CodeStudioRestartThread extends SimpleFutureThread<CodeStudioStartStopResult>
            implements Consumer<CodeStudioRuntime> {

        private final CodeStudioObject codeStudio;
        private CodeStudioRuntime runtime;

        public CodeStudioRestartThread(AuthCtx authCtx, CodeStudioObject codeStudio) {
            super(authCtx);
            this.codeStudio = codeStudio;
        }

        @Override
        protected CodeStudioStartStopResult compute() throws Exception {
            CodeStudioStartStopResult ret = new CodeStudioStartStopResult();
            try (FutureProgress.AutocloseableFutureProgressState state = FutureProgress
                    .pushAutoCloseableState("Stop Code Studio")) {
                // A failed stop is recorded as a fatal message, but the start is still attempted;
                // both failures use the same start error code.
                stopAndWait(owner, codeStudio);
            } catch (Exception e) {
                ret.messages.withFatal(CodeStudioCodes.ERR_CODE_STUDIO_START,
                        "Unable to stop previous run : " + ExceptionUtils.getMessageWithCauses(e));
            }

            try (FutureProgress.AutocloseableFutureProgressState state = FutureProgress
                    .pushAutoCloseableState("Start Code Studio")) {
                startAndWait(owner, codeStudio, this);
            } catch (Exception e) {
                ret.messages.withFatal(CodeStudioCodes.ERR_CODE_STUDIO_START,
                        "Unable to start run : " + ExceptionUtils.getMessageWithCauses(e));
            }
            ret.messages.summarize();
            // The log comes from the new runtime; it is null when the runtime was never created.
            ret.futureLog = getLog();
            return ret;
        }

        public FuturePayload getPayload() {
            return FuturePayload.newSimple("code_studio_restart",
                    "Restart Code Studio " + codeStudio.id + " in project " + codeStudio.projectKey);
        }

        @Override
        public synchronized SmartLogTail getLog() {
            if (runtime != null) {
                return runtime.getLog();
            } else {
                return null;
            }
        }

        @Override
        public synchronized void accept(CodeStudioRuntime runtime) {
            this.runtime = runtime;
        }
    }

    /**
     * Stop without a post-stop callback.
     */
    public FutureResponse<CodeStudioUIState> stop(AuthCtx authCtx, CodeStudioObject codeStudio, Long allowedWait)
            throws Exception {
        return stop(authCtx, codeStudio, allowedWait, null);
    }

    /**
     * A null allowedWait is passed to the future service as zero.
     */
    public FutureResponse<CodeStudioUIState> stop(AuthCtx authCtx, CodeStudioObject codeStudio, Long allowedWait,
            Runnable postStopCleanup) throws Exception {
        CodeStudioStopThread ft = new CodeStudioStopThread(authCtx, codeStudio, postStopCleanup);
        return futureService.runFuture(ft, allowedWait == null ? 0 : allowedWait,
                new TypeToken<FutureResponse<CodeStudioUIState>>() {
                });
    }

    /**
     * Future wrapping stopAndWait, with an optional callback run after the future's run through
     * the postRunCleanup hook.
     */
    private class CodeStudioStopThread extends SimpleFutureThread<CodeStudioUIState> {

        private final CodeStudioObject codeStudio;
        private final Runnable postStopCleanup;

        public CodeStudioStopThread(AuthCtx authCtx, CodeStudioObject codeStudio) {
            this(authCtx, codeStudio, null);
        }

        public CodeStudioStopThread(AuthCtx authCtx, CodeStudioObject codeStudio, Runnable postStopCleanup) {
            super(authCtx);
            this.codeStudio = codeStudio;
            this.postStopCleanup = postStopCleanup;
        }

        @Override
        protected CodeStudioUIState compute() throws Exception {
            return stopAndWait(owner, codeStudio);
        }

        public FuturePayload getPayload() {
            return FuturePayload.newSimple("code_studio_stop",
                    "Stop Code Studio " + codeStudio.id + " in project " + codeStudio.projectKey);
        }

        @Override
        public void postRunCleanup() {
            if (postStopCleanup != null) {
                postStopCleanup.run();
            }
        }
    }

    /**
     * Returns the UI state after stopping. An already STOPPED state is returned as is. A runtime
     * that is not monitored is rebuilt from its persisted state and force-stopped. A monitored one
     * is asked to stop, then polled every three seconds with no upper bound until its state is
     * STOPPED.
     */
    public CodeStudioUIState stopAndWait(AuthCtx authCtx, CodeStudioObject codeStudio)
            throws IOException, InterruptedException {
        CodeStudioRuntime runtime = null;
        CodeStudioPersistedState state = CodeStudioRuntime.getPersistedState(codeStudio);
        if (state.state == STOPPED) {
            // already stopped in the meantime
            return new CodeStudioUIState(state);
        }

        runtime = getRuntimeOrNull(authCtx, codeStudio);
        if (runtime == null) {
            // The persisted run id is reused so the forced stop acts on the same run; a blank one
            // falls back to the initial run id.
            runtime = codeStudioRuntimeFactory.create(authCtx, codeStudio,
                    StringUtils.defaultIfBlank(state.runId, RunLogsUtils.INITIAL_RUN_ID));
            runtime.loadFromPersistedState(state);
            logger.info("Stopping Code Studio " + codeStudio.getFullId() + " (force)");
            runtime.forceStopCodeStudio(state);
        } else {
            logger.info("Stopping Code Studio " + codeStudio.getFullId());
            runtime.stopCodeStudio(state);
            logger.info("Waiting for stop of Code Studio " + codeStudio.getFullId());
            while (runtime.getUIState().state != CodeStudioRuntimeState.STOPPED) {
                Thread.sleep(3000);
            }
            logger.info("Done waiting for stop of Code Studio " + codeStudio.getFullId());
        }

        return runtime.getUIState();
    }

    public CodeStudioUIState startAndWait(AuthCtx authCtx, CodeStudioObject codeStudio,
            Consumer<CodeStudioRuntime> subFutureConsumer) throws Exception {
        // Each start gets a fresh run id, unlike stops, which reuse the persisted one.
        CodeStudioRuntime runtime = codeStudioRuntimeFactory.create(authCtx, codeStudio, makeNewRunId());
        if (subFutureConsumer != null) {
            // The consumer gets the runtime before it is submitted, so a caller such as the
            // restart thread can serve its log from the very start.
            subFutureConsumer.accept(runtime);
        }

        futureService.runFuture(runtime, 0l, new TypeToken<FutureResponse<Void>>() {
        });
        logger.info("Waiting for start of Code Studio " + codeStudio.getFullId());
        // Polls every three seconds until the persisted state is RUNNING or the runtime has
        // already finished its run.
        while ((runtime.getPersistedState().state != RUNNING) && !runtime.hasRun()) {
            Thread.sleep(3000);
        }
        logger.info("Done waiting for start of Code Studio " + codeStudio.getFullId());

        // A runtime that finished instead of reaching RUNNING rethrows its own failure when it has
        // one; otherwise the start is reported as an immediate stop.
        if (runtime.hasRun()) {
            runtime.throwExceptionIfAny();
            throw new IllegalStateException("Code Studio started but stopped immediately");
        }

        return runtime.getUIState();
    }

    /**
     * Sleeping one millisecond inside a class-wide lock serializes callers and spaces them at
     * least a millisecond apart, so ids stay distinct as far as the timestamp format resolves
     * time. An interrupt only restores the interrupt flag.
     */
    private String makeNewRunId() {
        synchronized (CodeStudioRuntimeManager.class) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return "run_" + DKUDateUtils.isoFormatFileFriendlyLocalNow();
    }

    /**
     * Runs the stop-all as a future; a null allowedWait counts as zero.
     */
    public FutureResponse<List<CodeStudioPersistedState>> stopAll(AuthCtx authCtx, String projectKey,
            Long allowedWait) throws Exception {
        CodeStudioStopAllThread ft = new CodeStudioStopAllThread(authCtx, projectKey);
        return futureService.runFuture(ft, allowedWait == null ? 0 : allowedWait,
                new TypeToken<FutureResponse<List<CodeStudioPersistedState>>>() {
                });
    }

    /**
     * Scans only this project's folder. It asks each runtime that is still monitored to stop,
     * without waiting, and returns the persisted states of those asked; this is the opposite
     * filter from startup recovery.
     */
    private class CodeStudioStopAllThread extends SimpleFutureThread<List<CodeStudioPersistedState>> {

        private final String projectKey;

        public CodeStudioStopAllThread(AuthCtx authCtx, String projectKey) {
            super(authCtx);
            this.projectKey = projectKey;
        }

        @Override
        protected List<CodeStudioPersistedState> compute() throws Exception {
            Map<String, CodeStudioPersistedState> persistedStates = Maps.newHashMap();
            File project = new File(CodeStudioRuntime.getCodeStudioWorkingDirBase(), projectKey);
            // A missing project folder leaves the map empty, so an empty list is returned.
            if (!project.exists() || !project.isDirectory()) {
                // project folder deleted
            } else {
                File[] codeStudios = project.listFiles();
                for (File codeStudio : codeStudios) {
                    if ((codeStudio == null) || !codeStudio.exists() || !codeStudio.isDirectory()) {
                        logger.debug("/!\\ Code Studio folder for Code Studio runtimes deleted during cleanup");
                        continue;
                    }
                    String id = codeStudio.getName();
                    String fullId = String.format("%s.%s", projectKey, id);
                    persistedStates.put(fullId, CodeStudioRuntime.getPersistedState(codeStudio, projectKey, id));
                }
            }
            logger.info("Found " + persistedStates.size() + " runtimes (running or stopped) for project");
            List<CodeStudioPersistedState> ret = Lists.newArrayList();
            for (Entry<String, CodeStudioPersistedState> e : persistedStates.entrySet()) {
                AnyLoc loc = AnyLoc.resolveFull(e.getKey());
                CodeStudioPersistedState persistedState = e.getValue();
                if (StringUtils.isNotBlank(persistedState.jobId)
                        && futureService.getThread(persistedState.jobId) != null) {
                    try {
                        logger.debug("Cleanup Code Studio runtime " + loc.getFullName());
                        CodeStudioRuntime runtime = (CodeStudioRuntime) futureService.getThread(persistedState.jobId);
                        // stopCodeStudio is not awaited here; a failure for one runtime is logged
                        // and the loop continues with the others.
                        runtime.stopCodeStudio(persistedState);
                        ret.add(persistedState);
                    } catch (Exception e2) {
                        logger.warn("Unable to cleanup Code Studio runtime for " + loc.getFullName(), e2);
                    }
                }
            }
            return ret;
        }

        public FuturePayload getPayload() {
            return FuturePayload.newSimple("code_studio_stop_all", "Stop all Code Studios in project " + projectKey);
        }

    }

    /**
     * Reads run info from the live runtime, or builds it from the persisted state when nothing is
     * monitored.
     */
    public CodeStudioRunInfo getRunInfo(AuthCtx authCtx, CodeStudioObject codeStudio)
            throws IOException, InterruptedException {
        CodeStudioRuntime runtime = getRuntimeOrNull(authCtx, codeStudio);
        if (runtime == null) {
            CodeStudioPersistedState state = CodeStudioRuntime.getPersistedState(codeStudio);
            return new CodeStudioRunInfo(state);
        }

        return runtime.getRunInfo();
    }

    /**
     * Lists a directory inside the running container, blocking until the reply arrives or the
     * command timeout expires.
     */
    public RemoteFileListing listContainerFiles(AuthCtx authCtx, CodeStudioObject codeStudio, String path)
            throws Exception {
        CodeStudioRuntime runtime = getRuntimeOrNull(authCtx, codeStudio);
        if (runtime == null) {
            throw new IllegalStateException("Code Studio is not running");
        }
        RemoteFileListingCommand cmd = new RemoteFileListingCommand();
        cmd.path = path;
        return enqueueCommandAndPollAnswer(runtime, "list_files", cmd,
                data -> JSON.parse(data, RemoteFileListing.class));

    }

    /**
     * Previews a container file. The mime type is guessed from the path in the reply, and the
     * base64 content is decoded as UTF-8. If decoding throws, content stays base64 and
     * stringContent stays unset.
     */
    public RemoteFilePreview previewContainerFile(AuthCtx authCtx, CodeStudioObject codeStudio, String path)
            throws Exception {
        CodeStudioRuntime runtime = getRuntimeOrNull(authCtx, codeStudio);
        if (runtime == null) {
            throw new IllegalStateException("Code Studio is not running");
        }
        RemoteFilePreviewCommand cmd = new RemoteFilePreviewCommand();
        cmd.path = path;
        return enqueueCommandAndPollAnswer(runtime, "preview_file", cmd, data -> {
            RemoteFilePreview preview = JSON.parse(data, RemoteFilePreview.class);
            preview.mime = DKUtils.guessMimeTypeFromExtension(preview.path);
            try {
                preview.stringContent = new String(Base64.decodeBase64(preview.content), StandardCharsets.UTF_8);
                preview.content = null;
            } catch (Exception e) {
                logger.info("Apparently not textual content : " + ExceptionUtils.getMessageWithCauses(e));
            }
            return preview;
        });

    }

    /**
     * The pull runs in its own future with an allowed wait of 200, so the caller gets either the
     * result or a pending future response. An empty reply means the pull completed with nothing to
     * report.
     */
    public FutureResponse<MultiCommitDiffSummary> pullBundleFromCodeStudio(AuthCtx authCtx, String zoneId,
            CodeStudioObject codeStudio, boolean force) throws Exception {
        CodeStudioRuntime runtime = getRuntimeOrNull(authCtx, codeStudio);
        if (runtime == null) {
            throw new IllegalStateException("Code Studio is not running");
        }
        PullFromCodeStudioCommand cmd = new PullFromCodeStudioCommand();
        cmd.force = force;
        cmd.zone = zoneId;
        return futureService.runFuture(new SimpleFutureThread<MultiCommitDiffSummary>(authCtx) {

            @Override
            protected MultiCommitDiffSummary compute() throws Exception {
                return enqueueCommandAndPollAnswer(runtime, "pull_bundle_from_code_studio", cmd, data -> {
                    if (data.length == 0) {
                        logger.info("No conflict, pull done immediately");
                        return new MultiCommitDiffSummary();
                    }
                    return JSON.parse(data, MultiCommitDiffSummary.class);
                });
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("pull_bundle_from_code_studio", "Starting pulling bundle for "
                        + " zone: " + zoneId + " from Code Studio " + codeStudio.id + " in project " + codeStudio.projectKey);
            }

        }, 200l, new TypeToken<FutureResponse<MultiCommitDiffSummary>>() {
        });
    }

    /**
     * Unlike the pull, the push waits in the caller's thread, up to the command timeout.
     */
    public PushedToCodeStudioSummary pushBundleToCodeStudio(AuthCtx authCtx, String zoneId, CodeStudioObject codeStudio)
            throws Exception {
        CodeStudioRuntime runtime = getRuntimeOrNull(authCtx, codeStudio);
        if (runtime == null) {
            throw new IllegalStateException("Code Studio is not running");
        }
        PushToCodeStudioCommand cmd = new PushToCodeStudioCommand();
        cmd.zone = zoneId;
        return enqueueCommandAndPollAnswer(runtime, "push_bundle_to_code_studio", cmd, data -> {
            if (data.length == 0) {
                logger.info("Nothing done, returning empty result");
                return new PushedToCodeStudioSummary();
            }
            return JSON.parse(data, PushedToCodeStudioSummary.class);
        });

    }

    /**
     * Enqueues the command, keeps its number, and polls for that number's answer every 100 ms. A
     * null poll means no answer yet, while an empty array is a real answer handed to the handler.
     * The default timeout is 10 * 60000 = 600000 ms, ten minutes, or roughly 6000 polls.
     * Exceptions from the handler propagate to the caller.
     */
    private <T> T enqueueCommandAndPollAnswer(CodeStudioRuntime runtime, String cmdType, Object cmdParamas,
            Function<byte[], T> replyHandler) throws Exception {
        int commandNo = runtime.enqueueCommand(cmdType, JSON.toJsonObject(cmdParamas));
        logger.info("Start waiting for " + cmdType + " response");
        long st = System.currentTimeMillis();
        // The timeout is read on each call, so a change to the parameter applies to the next
        // command.
        long timeout = ApplicationConfigurator.getParams().getLongParam("dip.codestudio.command_timeout", 10 * 60000);
        do {
            byte[] data = runtime.pollAnswer(commandNo);
            if (data != null) {
                logger.info("Response received");
                return replyHandler.apply(data);
            }
            Thread.sleep(100);
        } while (System.currentTimeMillis() < st + timeout);
        logger.info("Done waiting for " + cmdType + " response, none received");
        throw new TimeoutException("Waiting for " + cmdType + " timeout");
    }

    /**
     * Builds a JSON object that maps each zone id to true; for example ["a","b"] gives
     * {"a":true,"b":true}. Duplicate ids collapse into one key, and an empty list sends {}.
     */
    public CheckConflictsResponse checkConflictsFromCodeStudio(AuthCtx authCtx, CodeStudioObject codeStudio,
            List<String> zoneIds) throws Exception {
        CodeStudioRuntime runtime = getRuntimeOrNull(authCtx, codeStudio);
        if (runtime == null) {
            throw new IllegalStateException("Code Studio is not running");
        }
        JsonObject cmd = new JsonObject();
        for (String zoneId : zoneIds) {
            cmd.addProperty(zoneId, true);
        }
        return enqueueCommandAndPollAnswer(runtime, "check_conflicts", cmd, data -> {
            if (data.length == 0) {
                logger.info("No conflict");
                return new CheckConflictsResponse();
            }
            return JSON.parse(data, CheckConflictsResponse.class);
        });
    }

    /**
     * Same request shape as checkConflictsFromCodeStudio, but the zone ids come from the runtime's
     * current synced zones instead of the caller.
     */
    public ChangesResponse getChangesFromCodeStudio(AuthCtx authCtx, CodeStudioObject codeStudio) throws Exception {
        CodeStudioRuntime runtime = getRuntimeOrNull(authCtx, codeStudio);
        if (runtime == null) {
            throw new IllegalStateException("Code Studio is not running");
        }

        JsonObject cmd = new JsonObject();
        for (SyncZoneInstance zone : runtime.getUIState().syncedZones) {
            cmd.addProperty(zone.id, true);
        }

        return enqueueCommandAndPollAnswer(runtime, "get_changes", cmd, data -> {
            if (data.length == 0) {
                logger.info("No conflict");
                return new ChangesResponse();
            }
            ChangesResponse response = JSON.parse(data, ChangesResponse.class);

            return response;
        });
    }

    /**
     * Shared by the manager and its inner future classes.
     */
    private static Logger logger = Logger.getLogger("dip.codestudio.manager");
}

/*
 * Runs a knowledge-bank search tool for agents by handing each query to a Python kernel. The
 * constructor resolves the code env and applies search limits to the params. init then builds and
 * starts the kernel and sends one start command naming the knowledge bank and the tool. After
 * that, runAsync builds a run-tool request for each query and streams it to the kernel. init must
 * run before runAsync or getKernelLog, since both use the kernel it creates. Each request's
 * filters come from the tool's configured raw filter, the caller filters in the query context, and
 * an optional agent-inferred filter, and project variables in all of them are expanded before
 * sending.
 */
package com.daltetra.dip.agents.tools.vectorstore;

import com.daltetra.dip.agents.tools.AgentToolRunner;
import com.daltetra.dip.agents.tools.AgentToolRunner.AgentToolOutput;
import com.daltetra.dip.agents.tools.filtering.SimpleFilter;
import com.daltetra.dip.agents.tools.vectorstore.VectorStoreQueryTool.VectorStoreQueryToolParams;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.dao.GeneralSettingsDAO.CGrouppableProcessType;
import com.daltetra.dip.dataflow.exec.CodeBasedRecipeDatasetInfoHelper;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.io.SimplePythonKernelFactory;
import com.daltetra.dip.llm.LLMRelatedPoolablePythonServer;
import com.daltetra.dip.llm.retrieval.LangchainBasedRAGServer.RagQueryFilter;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.VectorStoreUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.log4j.Logger;

public class VectorStoreQueryToolServer extends LLMRelatedPoolablePythonServer implements VectorStoreQueryToolServerAPI {

    private static final Logger logger = Logger.getLogger("dku.agents.tools.vectorstore");

    protected final DSSAuthCtx authCtx;
    protected final String projectKey;
    
    protected final RetrievableKnowledge rk;
    protected final String envName;

    protected VectorStoreQueryToolParams params;

    public String containerConfName;
    public String clusterId;

    public VectorStoreQueryToolServer(AuthCtx authCtx, String projectKey, RetrievableKnowledge rk, VectorStoreQueryToolParams params, CodeEnvSelection codeEnvSelection, String containerConfName, String clusterId) {
        // The kernel id joins the knowledge bank's project key and id with a generated suffix, so
        // several servers for one knowledge bank do not share an id.
        super("dku.agents.tools.vectorstore", "vstool-query-"+rk.projectKey+"-"+rk.id+"-"+SecretKeyGenerator.generateSmall());
        this.authCtx = (DSSAuthCtx) authCtx;
        this.projectKey = projectKey;

        this.rk = rk;
        this.params = params;
        // This is the same params object that runAsync puts into every request, so the limits
        // applied here reach every query.
        VectorStoreUtils.applySearchLimits(this.params);
        this.containerConfName = containerConfName;
        this.clusterId = clusterId;
        try {
            // The code env is chosen once, when the server is built. An IOException is wrapped so
            // that construction itself fails.
            this.envName = new CodeEnvSelector().selectForPythonRecipe(projectKey, codeEnvSelection);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sent once, from init. The fixed type value sets it apart from run-tool requests on the same
     * link.
     */
    public static class StartCommand {
        public final String type = "start";
        public String knowledgeBankFullId;
        public String toolRef;
    }

    /**
     * Built fresh for each runAsync call and sent over the kernel's async link.
     */
    public static class RunToolCommand {
        public final String type = "run-tool";
        public String searchQuery;
        public VectorStoreQueryToolParams params;
        public JsonObject context;

        /**
         * Set only when document-level security is enforced, and null otherwise.
         */
        public List<String> securityTokens;
        // optional client filters
        public List<RagQueryFilter> callerFilters;

        // config-based filter
        public SimpleFilter filter;
    }

    @Override
    public CompletableFuture<AgentToolOutput> runAsync(AgentToolRunner.AgentToolInput input) {
        RunToolCommand req = new RunToolCommand();
        // Fails if the input is not a JSON object or has no searchQuery member.
        req.searchQuery = input.input.getAsJsonObject().get("searchQuery").getAsString();
        req.params = params;
        req.context = input.context;

        VariablesService vs = SpringUtils.getBean(VariablesService.class);
        VariablesContext vc = vs.getForProject(projectKey);

        // With document-level security on, a query without caller tokens is rejected rather than
        // run unrestricted.
        if (params.enforceDocumentLevelSecurity) {
            JsonElement securityTokensElt = JsonUtils.getOrNull(input.context, "callerSecurityTokens");
            if (securityTokensElt == null) {
                throw new RuntimeException(
                        "Unable to process query: The document-level security requires valid security tokens. Please ensure your security tokens are included with your query context.");
            }
            try {
                // The tokens are converted through JSON text into a string list, and any parse
                // failure becomes an IllegalArgumentException that names the expected shape.
                req.securityTokens = JSON.parse(JSON.json(securityTokensElt), JSON.StringList.class);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("Invalid format: 'callerSecurityTokens' must be a JSON Array of Strings", e);
            }
            // An empty token list returns a future that is already complete, holding {"documents":
            // []}, and the kernel is never called.
            if (req.securityTokens.isEmpty()) {
                AgentToolOutput toolOutput = new AgentToolOutput();
                JsonObject searchOutput = new JsonObject();
                toolOutput.output = searchOutput;
                searchOutput.add("documents", new JsonArray());
                CompletableFuture<AgentToolOutput> output = new CompletableFuture<>();
                output.complete(toolOutput);
                return output;
            }
        }

        // This is null when filtering is off, when no raw filter is set, or when the expanded
        // filter would not filter.
        req.filter = buildToolFilter(vc);

        // Extract user defined filters from the query context
        JsonArray callerFilters = JsonUtils.getOrEmptyArr(input.context, "callerFilters");
        logger.info("Adding user defined filters: " + JSON.log(callerFilters));
        // getOrEmptyArr returns [] when the key is absent, so the parsed array is normally empty
        // rather than missing.
        RagQueryFilter[] parsedCallerFilters = JSON.parse(JSON.json(callerFilters), RagQueryFilter[].class);

        req.callerFilters = new ArrayList<>();
        if (parsedCallerFilters != null) {
            Collections.addAll(req.callerFilters, parsedCallerFilters);
        }

        // The agent filter is appended before expansion so that its values get variables expanded
        // too; swapping these two calls would send it unexpanded.
        addAgentInferredFilter(req, input);
        expandFilterValues(req, vc);

        // Only the final message of the stream is kept. It is annotated in doOnNext before the
        // returned future completes.
        return this.kernel.getLink().getAsyncLink().asyncStreamRequest(req, AgentToolOutput.class).last().doOnNext(scr -> {
            logger.info("Got response: " + JSON.log(scr));
            // The description is added only when there is exactly one source; with zero or two
            // sources, none is set.
            if (scr.sources != null && scr.sources.size() == 1) {
                // Add a description to this single source
                String displayName = this.rk.name;
                scr.sources.get(0).toolCallDescription = "Searched Knowledge Bank " + displayName + " for '" + req.searchQuery + "'";
            }
        }).toFuture();
    }

    /**
     * Nothing is added unless the params allow agent-inferred filtering and the input carries a
     * filter member.
     */
    private void addAgentInferredFilter(RunToolCommand req, AgentToolRunner.AgentToolInput input) {
        if (!params.allowAgentInferredFiltering) {
            return;
        }

        if (input.input.getAsJsonObject().get("filter") == null) {
            return;
        }

        JsonElement jsonFilter = JsonUtils.getOrNull(input.input, "filter");
        SimpleFilter simpleFilter = JSON.parse(jsonFilter, SimpleFilter.class);

        logger.info("Adding agent-inferred filter: " + JSON.log(jsonFilter));
        RagQueryFilter rqf = new RagQueryFilter();
        rqf.filter = simpleFilter;
        req.callerFilters.add(rqf);
    }

    /**
     * Expands variables in the tool filter and in each caller filter in place. Null entries and
     * entries with no filter are skipped.
     */
    private void expandFilterValues(RunToolCommand req, VariablesContext vc) {
        if (req.filter != null) {
            req.filter.expandValueStrings(vc);
        }
        for (RagQueryFilter callerFilter : req.callerFilters) {
            if (callerFilter != null && callerFilter.filter != null) {
                callerFilter.filter.expandValueStrings(vc);
            }
        }
    }

    /**
     * The raw filter is deep-copied before expansion, so params.rawFilter keeps its unexpanded
     * values for later queries that share it.
     */
    private SimpleFilter buildToolFilter(VariablesContext vc) {
        if (params.performFiltering && params.rawFilter != null) {
            JsonObject expandedFilter = FilterDescUtils.expandRawFilterDescValueFields(params.rawFilter.deepCopy(), vc);
            // A stored filter that lacks the enabled flag is treated as enabled.
            if (!expandedFilter.has("enabled")) {
                expandedFilter.addProperty("enabled", true);
            }
            FilterDesc expandedFilterDesc = JSON.parse(expandedFilter, FilterDesc.class);
            // A filter that would not filter anything gives null, so no tool filter is sent.
            if (!FilterDescUtils.willFilter(expandedFilterDesc)) {
                return null;
            }
            return SimpleFilter.fromComplexFilter(expandedFilterDesc, Optional.empty());
        }
        return null;
    }

    /**
     * The kernel is built, logging is set, extra env is attached before start, the kernel is
     * started, and only then is the start command sent.
     */
    public void init(boolean devKernel, boolean devMode, File logBaseDir, AnyLoc toolSmartId) throws Exception {
        this.kernel = SimplePythonKernelFactory.builder(authCtx, kernelId)
                .projectKey(projectKey)
                .cGrouppableProcessType(CGrouppableProcessType.ML_KERNEL)
                .pythonPackage("daltetra.llm.agent_tools.vector_store_query_tool_server")
                .envName(envName)
                .containerConfName(containerConfName)
                .build();

        StartCommand command = new StartCommand();
        command.knowledgeBankFullId = this.rk.getFullId();
        command.toolRef = toolSmartId.getFullName();

        this.setLogsWithRotation(logBaseDir, devKernel, devMode);

        Map<String, String> extraEnv = new HashMap<>();
        // Connection info is passed to the kernel only when the knowledge bank names a connection.
        if (!Strings.isNullOrEmpty(rk.connection)) {
            extraEnv.put("DKU_KB_CONNECTION_INFO",
                JSON.json(
                    new CodeBasedRecipeDatasetInfoHelper().getConnectionInfoUnsafe_NT(this.authCtx, rk.connection, projectKey)
                )
            );
        }
        kernel.withExtraEnv(extraEnv);

        kernel.start();

        logger.info("Sending start command to server: " + JSON.log(command));
        // The reply is requested as a JsonElement, and nothing is read from it here.
        kernel.getLink().getAsyncLink().request(command, JsonElement.class);
    }

    @Override
    public SmartLogTail getKernelLog() {
        // Depends on the kernel created in init.
        return kernel.getSmartLogTailBuilder().get();
    }

}

/*
 * Builds a ready-to-use LLM client from a structured LLM reference, choosing how to build it from
 * the reference's type. The public get methods call get_NoCostLimiting, which loads saved models
 * or connections inside read transactions from the TransactionService bean. It rejects connections
 * the caller may not freely use, and then builds the client for one of these kinds: agent and
 * retrieval-augmented saved models, fine-tuned saved models, local HuggingFace models, remote
 * provider connections or custom connection types. Remote providers pass through
 * getRemoteLLM_NoCheck, which switches on the connection's own type string. get then wraps the
 * client in a cost-limiting layer when the conditions are met, and getFinalConnectionForGovernance
 * separately works out which connection a reference finally uses.
 */
package com.daltetra.dip.llm.online;

import com.daltetra.dip.analysis.ml.llm.LLMSMMgmtService;
import com.daltetra.dip.analysis.ml.llm.SavedLLMModelHandle;
import com.daltetra.dip.analysis.model.llm.LLMModelSnippetData;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.AnthropicConnection;
import com.daltetra.dip.connections.AzureAIFoundryConnection;
import com.daltetra.dip.connections.AzureLLMConnection;
import com.daltetra.dip.connections.AzureOpenAIConnection;
import com.daltetra.dip.connections.BedrockConnection;
import com.daltetra.dip.connections.CohereConnection;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.ConnectionWithGoogleAuthCredentials;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.CustomLLMConnection;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.DatabricksLLMConnection;
import com.daltetra.dip.connections.HuggingFaceLocalConnection;
import com.daltetra.dip.connections.MistralAIConnection;
import com.daltetra.dip.connections.NvidiaNimConnection;
import com.daltetra.dip.connections.OpenAIConnection;
import com.daltetra.dip.connections.SageMakerGenericLLMConnection;
import com.daltetra.dip.connections.SnowflakeCortexLLMConnection;
import com.daltetra.dip.connections.StabilityAIConnection;
import com.daltetra.dip.connections.VertexAILLMConnection;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.custom.CustomLLMTypesRegistry;
import com.daltetra.dip.llm.langchain.ExternalAgentLLMClient;
import com.daltetra.dip.llm.langchain.PluginAgentLLMClient;
import com.daltetra.dip.llm.langchain.PythonAgentLLMClient;
import com.daltetra.dip.llm.langchain.VisualAgentLLMClient;
import com.daltetra.dip.llm.local.HuggingFaceKernelPool;
import com.daltetra.dip.llm.online.anthropic.AnthropicClient;
import com.daltetra.dip.llm.online.azure.AzureAIFoundryClient;
import com.daltetra.dip.llm.online.azure.AzureLLMClient;
import com.daltetra.dip.llm.online.azure.AzureOpenAIClient;
import com.daltetra.dip.llm.online.bedrock.BedrockClient;
import com.daltetra.dip.llm.online.cohere.CohereClient;
import com.daltetra.dip.llm.online.databricks.DatabricksLLMClient;
import com.daltetra.dip.llm.online.mistralai.MistralAIClient;
import com.daltetra.dip.llm.online.nvidia.NvidiaNimClient;
import com.daltetra.dip.llm.online.openai.OpenAIClient;
import com.daltetra.dip.llm.online.sagemakergeneric.SageMakerLLMClient;
import com.daltetra.dip.llm.online.snowflakecortex.SnowflakeCortexLLMClient;
import com.daltetra.dip.llm.online.stabilityai.StabilityAIClient;
import com.daltetra.dip.llm.online.vertex.VertexClient;
import com.daltetra.dip.llm.retrieval.RAGKernelPool;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeUtils;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

public class LLMClientFactory {

    /**
     * Throws IllegalArgumentException unless the connection lists at least one ref whose type and
     * id both equal the identifier's. Objects.equals is used, so a null id matches only a null id,
     * and every other field of the ref is ignored. The second argument of
     * listAvailableLLMStructuredRefs is passed as null, as the inline note says. The remote, local
     * HuggingFace and custom-free paths of get_NoCostLimiting call this before building a client.
     */
    private static void checkLLMAvailableInConnection(AuthCtx authCtx, LLMStructuredRef identifier,
            AbstractLLMConnection<?, ?, ?> connection) {
        if (connection.listAvailableLLMStructuredRefs(authCtx, null /*don't care about this*/)
                .stream().noneMatch(ref -> Objects.equals(ref.type, identifier.type)
                        && Objects.equals(ref.id, identifier.id))) {
            // The message names the identifier's id and the connection's name, so a caller can
            // tell which model was missing from which connection.
            throw new IllegalArgumentException(String.format("LLM %s is not available for connection %s", identifier.id, connection.name));
        }
    }

    /**
     * Builds the concrete client for a remote provider connection by switching on the connection's
     * type string rather than on the identifier's LLM type. Nothing here checks permissions or
     * model availability; the remote branch of get_NoCostLimiting does both before calling it.
     * Each cast assumes the type string matches the connection class, and a mismatch would surface
     * as ClassCastException. The raw connection parameter is why the rawtypes and unchecked
     * warnings are suppressed.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static LLMClient getRemoteLLM_NoCheck(AuthCtx authCtx, @Nullable String projectKey,
            LLMStructuredRef identifier, AbstractLLMConnection connection) throws Exception {
        // One credential resolution context serves every case that resolves credentials. Its
        // second argument is null here, whereas the fine-tuned path passes projectKey in that
        // position.
        ConnectionWithBasicCredential.CredentialResolutionContext ctx = new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null);
        switch (connection.type) {
            case "AzureOpenAI":
                AzureOpenAIConnection azureConnection = (AzureOpenAIConnection) connection;
                return new AzureOpenAIClient(azureConnection, azureConnection.getLLMModel(authCtx, identifier),
                        authCtx, projectKey);
            case "AzureAIFoundry":
                AzureAIFoundryConnection azureAIFoundryConnection = (AzureAIFoundryConnection) connection;
                return new AzureAIFoundryClient(azureAIFoundryConnection, azureAIFoundryConnection.getLLMModel(authCtx, identifier),
                    authCtx, projectKey);
            case "OpenAI":
                OpenAIConnection openAIConnection = (OpenAIConnection) connection;
                // The secret handed to the client is the password field of the fully resolved
                // basic credential. The next three cases follow the same pattern, resolving the
                // credential first and passing its password to the client constructor.
                ICredentialsService.BasicCredential openAICreds = connection.
                    getFullyResolvedCredentials_fsLike(ctx, ICredentialsService.BasicCredential.class);
                return new OpenAIClient(openAIConnection, openAIConnection.getLLMModel(authCtx, identifier),
                        openAICreds.password,
                        projectKey,
                        authCtx);
            case "Cohere":
                CohereConnection cohereConnection = (CohereConnection) connection;
                ICredentialsService.BasicCredential cohereCreds = cohereConnection.
                        getFullyResolvedCredentials_fsLike(ctx, ICredentialsService.BasicCredential.class);
                return new CohereClient(authCtx, cohereConnection, cohereConnection.getLLMModel(authCtx, identifier),
                        cohereCreds.password);
            case "Anthropic":
                AnthropicConnection anthropicConnection = (AnthropicConnection) connection;
                ICredentialsService.BasicCredential anthropicCreds = anthropicConnection.
                        getFullyResolvedCredentials_fsLike(ctx, ICredentialsService.BasicCredential.class);
                return new AnthropicClient(authCtx, anthropicConnection, anthropicConnection.getLLMModel(authCtx, identifier),
                        anthropicCreds.password);
            case "MistralAI":
                MistralAIConnection mistralAIConnection = (MistralAIConnection) connection;
                ICredentialsService.BasicCredential mistralAICreds = mistralAIConnection.
                        getFullyResolvedCredentials_fsLike(ctx, ICredentialsService.BasicCredential.class);
                return new MistralAIClient(authCtx, mistralAIConnection, mistralAIConnection.getLLMModel(authCtx, identifier),
                        mistralAICreds.password);
            case "Bedrock":
                BedrockConnection bedrockConnection = (BedrockConnection) connection;
                // Cases that do not resolve credentials here call ensureDecrypted on the
                // connection before building the client, and then pass the connection itself to
                // the client.
                bedrockConnection.ensureDecrypted(authCtx);
                return new BedrockClient(authCtx, bedrockConnection, projectKey,
                        bedrockConnection.getLLMModel(authCtx, identifier));
            case "DatabricksLLM":
                DatabricksLLMConnection databricksLLMConnection = (DatabricksLLMConnection) connection;
                return new DatabricksLLMClient(authCtx, databricksLLMConnection,
                    databricksLLMConnection.getLLMModel(authCtx, identifier));
            case "SnowflakeCortex":
                SnowflakeCortexLLMConnection sfcxConnection = (SnowflakeCortexLLMConnection) connection;
                return new SnowflakeCortexLLMClient(authCtx, projectKey, sfcxConnection,
                        sfcxConnection.getLLMModel(authCtx, identifier));
            case "StabilityAI":
                StabilityAIConnection stabilityAIConnection = (StabilityAIConnection) connection;
                stabilityAIConnection.ensureDecrypted(authCtx);
                return new StabilityAIClient(authCtx, stabilityAIConnection,
                        stabilityAIConnection.getLLMModel(authCtx, identifier));
            case "VertexAILLM":
                VertexAILLMConnection vertexAILLMConnection = (VertexAILLMConnection) connection;
                // This case resolves Google credentials rather than basic ones and converts them
                // with toGoogleCredential. It also passes params.project from the connection as a
                // value separate from projectKey.
                ConnectionWithGoogleAuthCredentials.SerializableGoogleAuthCredentials vertexAICreds = vertexAILLMConnection.
                        getFullyResolvedCredentials_fsLike(ctx, ConnectionWithGoogleAuthCredentials.SerializableGoogleAuthCredentials.class);
                // Decryption runs after credential resolution and before the client is built, so
                // the constructor receives a connection that has already been decrypted.
                vertexAILLMConnection.ensureDecrypted(authCtx);
                return new VertexClient(authCtx, vertexAILLMConnection,
                        vertexAICreds.toGoogleCredential(ctx, vertexAILLMConnection),
                        vertexAILLMConnection.params.project, projectKey,
                        vertexAILLMConnection.getLLMModel(authCtx, identifier));
            case "SageMaker-GenericLLM":
                SageMakerGenericLLMConnection smGenericLLMConnection = (SageMakerGenericLLMConnection) connection;
                smGenericLLMConnection.ensureDecrypted(authCtx);
                return new SageMakerLLMClient(authCtx, smGenericLLMConnection, smGenericLLMConnection.getLLMModel(authCtx, identifier));
            case "AzureLLM":
                AzureLLMConnection azureLLMConnection = (AzureLLMConnection) connection;
                azureLLMConnection.ensureDecrypted(authCtx);
                return new AzureLLMClient(authCtx, azureLLMConnection,
                        azureLLMConnection.getLLMModel(authCtx, identifier), projectKey);
            case "NVIDIA-NIM":
                NvidiaNimConnection nvidiaNimConnection = (NvidiaNimConnection) connection;
                nvidiaNimConnection.ensureDecrypted(authCtx);
                return new NvidiaNimClient(nvidiaNimConnection,
                        nvidiaNimConnection.getLLMModel(authCtx, identifier),
                        projectKey,
                        authCtx);
        }
        // Reached for any type string that none of the cases lists. A null type string never gets
        // here, because a switch on a null String throws NullPointerException.
        throw new IllegalArgumentException("Not a remote LLM connection");
    }

    /**
     * Convenience overload that passes devKernel as false.
     */
    public static LLMClient get(AuthCtx authCtx, String projectKey, LLMStructuredRef identifier)
            throws Exception {
        return get(authCtx, projectKey, identifier, false);
    }

    /**
     * Builds the unwrapped client first and wraps it in LLMClientCostLimitingWrapper only when
     * three conditions all hold: the feature is enabled, the process context is BACKEND, and the
     * client reports that it requires cost limiting. The && chain short-circuits, so
     * requiresCostLimiting is only called when the first two conditions hold. For example, with
     * the feature enabled but a non-backend context, the raw client is returned unchanged.
     */
    public static LLMClient get(AuthCtx authCtx, String projectKey, LLMStructuredRef identifier, boolean devKernel)
            throws Exception {
        var llmClient = get_NoCostLimiting(authCtx, projectKey, identifier, devKernel);
        if (LLMCostLimitingService.isFeatureEnabled() &&
                ClusterSelector.getContext() == MainLoggingConfigurator.ProcessType.BACKEND &&
                llmClient.requiresCostLimiting()) {
            return new LLMClientCostLimitingWrapper(llmClient, authCtx, projectKey, identifier);
        } else {
            return llmClient;
        }
    }

    /**
     * Pairs a loaded saved model with the inline version that was picked for it, so callers get
     * both from a single read.
     */
    public static record LoadedModelContext(SavedModel sm, SavedModel.SavedModelInlineVersion smiv) {

    }

    /**
     * Resolves savedModelSmartId against projectKey and loads the saved model, throwing if it does
     * not exist. The disabled check applies only when savedModelType is non-null and is an agent
     * or retrieval-augmented type, so other disabled saved models still load. A version that
     * cannot be found raises IllegalArgumentException "SMV not found".
     */
    public static LoadedModelContext loadSavedModelContext(String projectKey, LLMStructuredRef identifier, TransactionService ts) throws IOException {
        SavedModel sm;
        SavedModel.SavedModelInlineVersion smiv;
        // All reads happen in one read transaction, which try-with-resources closes before the
        // record is built.
        try (Transaction t = ts.retrieveOrBeginRead(IsolationLevel.YOLO)) {
            var loc = AnyLoc.resolveSmart(projectKey, identifier.savedModelSmartId);
            sm = SpringUtils.getBean(SavedModelsDAO.class).getMandatory(loc);
            if(sm.savedModelType != null && sm.savedModelType.isAgentOrRetrievalAugmentedLlm() && sm.disabled) {
                // The message says "Agent" when isAgent is true and "Retrieval-augmented LLM"
                // otherwise, followed by the model's name.
                throw new IllegalStateException(
                        String.format("%s '%s' is disabled", (sm.savedModelType.isAgent() ? "Agent" : "Retrieval-augmented LLM"), sm.name));
            }
            String smVersion;
            // An explicit version id takes precedence over the active one. For example, an
            // identifier carrying version "v3" loads v3 even if the active version is v5, while a
            // null version id falls back to sm.activeVersion.
            if (identifier.savedModelVersionId != null) {
                smVersion = identifier.savedModelVersionId;
            } else {
                smVersion = sm.activeVersion;
            }
            smiv = sm.getVersion(smVersion).orElseThrow(() -> new IllegalArgumentException("SMV not found"));
        }
        return new LoadedModelContext(sm, smiv);
    }

    /**
     * Picks the agent client class from the loaded saved model's type. The plugin, Python and
     * visual agent clients receive authCtx cast to DSSAuthCtx and get devKernel forwarded. The
     * external agent client also receives the cast context but not devKernel. Any other type
     * throws Error. A null savedModelType would throw NullPointerException from the enum switch
     * before any case runs.
     */
    private static LLMClient getClientForAgent(AuthCtx authCtx, String projectKey, LLMStructuredRef identifier, TransactionService ts, boolean devKernel) throws IOException, DKUSecurityException {
        var ctx = loadSavedModelContext(projectKey, identifier, ts);
        LLMClient client = switch (ctx.sm.savedModelType) {
            case PLUGIN_AGENT -> new PluginAgentLLMClient((DSSAuthCtx) authCtx, projectKey, ctx.sm, ctx.smiv, devKernel);
            case PYTHON_AGENT -> new PythonAgentLLMClient((DSSAuthCtx) authCtx, projectKey, ctx.sm, ctx.smiv, devKernel);
            case TOOLS_USING_AGENT, STRUCTURED_AGENT -> new VisualAgentLLMClient((DSSAuthCtx) authCtx, projectKey, ctx.sm, ctx.smiv, devKernel);
            // The connection of an external agent is optional. When its config names one, the
            // connection is loaded as an LLM connection and its resolved HTTP network settings are
            // read inside a fresh read transaction. When no name is given, both values reach the
            // client as null.
            case EXTERNAL_AGENT -> {
                AbstractLLMConnection<?,?,?> connection = null;
                AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings = null;
                String connectionName = ctx.smiv.externalAgentSettings.config.getConnectionName();
                if(connectionName != null) {
                    try (Transaction ignored = ts.retrieveOrBeginRead()) {
                        connection = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, connectionName, AbstractLLMConnection.class);
                        networkSettings = connection.getResolvedHTTPNetworkSettings(authCtx);
                    }
                }
                yield new ExternalAgentLLMClient((DSSAuthCtx) authCtx, projectKey, ctx.sm, ctx.smiv, connection, networkSettings);
            }
            default -> throw new Error("Saved model type not supported for Agent: " + ctx.sm.savedModelType);
        };
        return client;
    }

    /**
     * Accepts only RETRIEVAL_AUGMENTED_LLM saved models and throws Error for any other type. It
     * first obtains the validated retrievable knowledge for the model and version, then asks the
     * RAGKernelPool bean for a client, passing the identifier, the version and devKernel.
     */
    private static LLMClient getClientForRaLLM(AuthCtx authCtx, String projectKey, LLMStructuredRef identifier, TransactionService ts, boolean devKernel) throws Exception {
        var ctx = loadSavedModelContext(projectKey, identifier, ts);
        switch (ctx.sm.savedModelType) {
            case RETRIEVAL_AUGMENTED_LLM:
                RetrievableKnowledge rk = RetrievableKnowledgeUtils.getValidRK(authCtx, projectKey, ctx.sm, ctx.smiv);
                return SpringUtils.getBean(RAGKernelPool.class).getClient(authCtx, projectKey, identifier, rk, ctx.smiv, devKernel);
            default:
                throw new Error("Saved model type not supported for Ra LLM: " + ctx.sm.savedModelType);
        }
    }

    // NO COST LIMITING
    private static LLMClient get_NoCostLimiting(AuthCtx authCtx, String projectKey, LLMStructuredRef identifier, boolean devKernel)
            throws Exception {
        // Resolves the identifier into a client without the cost-limiting wrapper. Each branch
        // loads what it needs inside a read transaction and checks isFreelyUsableBy on the
        // connection before building a client. The agent and retrieval-augmented cases are
        // delegated to the helpers above. A branch either returns a client or throws.
        TransactionService ts = SpringUtils.getBean(TransactionService.class);
        switch (identifier.type) {
            case SAVED_MODEL_AGENT:
                return getClientForAgent(authCtx, projectKey, identifier, ts, devKernel);
            case RETRIEVAL_AUGMENTED:
                return getClientForRaLLM(authCtx, projectKey, identifier, ts, devKernel);
            // Fine-tuned branches find the version among the versions reported by
            // LLMSMMgmtService, matching it against savedModelVersionId. Unlike
            // loadSavedModelContext, they do not fall back to the active version, so
            // savedModelVersionId must be non-null. The connection name is taken from the version
            // snippet's llmSMInfo rather than from identifier.connection.
            case SAVED_MODEL_FINETUNED_AZURE_OPENAI:
                SavedModel sm;
                try (Transaction t = ts.retrieveOrBeginRead(IsolationLevel.YOLO)) {
                    var loc = AnyLoc.resolveSmart(projectKey, identifier.savedModelSmartId);
                    sm = SpringUtils.getBean(SavedModelsDAO.class).getMandatory(loc);
                }
                var vh = LLMSMMgmtService.getStatus_NT(sm).versions.stream()
                        .filter(v -> identifier.savedModelVersionId.equals(v.versionId)).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("SMV not found"));
                logger.info("Working on fine-tuned Azure OpenAI model with version " + identifier.savedModelVersionId);
                // The snippet is cast to LLMModelSnippetData to reach llmSMInfo, which holds both
                // the connection name and the id of the original base model.
                logger.info("Azure OpenAI connection: " + ((LLMModelSnippetData) vh.snippet).llmSMInfo.connection);
                AzureOpenAIConnection conn;
                try (Transaction t = ts.retrieveOrBeginRead(IsolationLevel.YOLO)) {
                    conn = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx,
                            ((LLMModelSnippetData) vh.snippet).llmSMInfo.connection,
                            AzureOpenAIConnection.class);
                    // The permission check runs inside the same transaction as the connection
                    // lookup and throws UnauthorizedException when the caller may not use the
                    // connection.
                    if (!conn.isFreelyUsableBy(authCtx)) {
                        throw new UnauthorizedException("You may not use this connection", "denied");
                    }
                }
                // The base model is found by decoding originalLLMId back into a structured ref and
                // asking the connection for that model. The saved-model handle then combines the
                // fine-tuned identifier, the snippet and this base model, and that handle is
                // passed to the same client class used for the plain provider.
                AzureOpenAIConnection.AzureOpenAIModel originalModel = (AzureOpenAIConnection.AzureOpenAIModel) conn
                        .getLLMModel(authCtx,
                                LLMStructuredRef.decodeId(((LLMModelSnippetData) vh.snippet).llmSMInfo.originalLLMId))
                        .getModel();
                var fineTunedModelHandle = new SavedLLMModelHandle<AzureOpenAIConnection.AzureOpenAIModel, AzureOpenAIConnection.AzureOpenAIModel>(
                        identifier, vh.snippet, originalModel);
                return new AzureOpenAIClient(conn, fineTunedModelHandle, authCtx, projectKey);
            // Follows the same steps as the previous branch and reuses the sm and vh variables
            // declared there, since every case of this switch shares one scope.
            case SAVED_MODEL_FINETUNED_BEDROCK:
                try (Transaction t = ts.retrieveOrBeginRead(IsolationLevel.YOLO)) {
                    var loc = AnyLoc.resolveSmart(projectKey, identifier.savedModelSmartId);
                    sm = SpringUtils.getBean(SavedModelsDAO.class).getMandatory(loc);
                }
                vh = LLMSMMgmtService.getStatus_NT(sm).versions.stream()
                        .filter(v -> identifier.savedModelVersionId.equals(v.versionId)).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("SMV not found"));
                logger.info("Working on fine-tuned AWS Bedrock model with version " + identifier.savedModelVersionId);
                logger.info("AWS Bedrock connection: " + ((LLMModelSnippetData) vh.snippet).llmSMInfo.connection);
                BedrockConnection conn2;
                try (Transaction t = ts.retrieveOrBeginRead(IsolationLevel.YOLO)) {
                    conn2 = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx,
                            ((LLMModelSnippetData) vh.snippet).llmSMInfo.connection,
                            BedrockConnection.class);
                    if (!conn2.isFreelyUsableBy(authCtx)) {
                        throw new UnauthorizedException("You may not use this connection", "denied");
                    }
                }
                BedrockConnection.BedrockModel originalModel2 = (BedrockConnection.BedrockModel) conn2
                        .getLLMModel(authCtx,
                                LLMStructuredRef.decodeId(((LLMModelSnippetData) vh.snippet).llmSMInfo.originalLLMId))
                        .getModel();
                var fineTunedModelHandle2 = new SavedLLMModelHandle<BedrockConnection.BedrockModel, BedrockConnection.BedrockModel>(
                        identifier, vh.snippet, originalModel2);
                // The connection is decrypted after the base model lookup and just before the
                // client is built, matching the plain Bedrock path in getRemoteLLM_NoCheck.
                conn2.ensureDecrypted(authCtx);
                return new BedrockClient(authCtx, conn2, projectKey, fineTunedModelHandle2);
            case SAVED_MODEL_FINETUNED_VERTEX:
                // Fine-tuned models of this type always end in this Error.
                throw new Error("unimplemented");
            // Same lookup steps as the other fine-tuned branches. Here the credential is resolved
            // with projectKey in the context, and its password becomes the client's key.
            case SAVED_MODEL_FINETUNED_OPENAI:
                sm = null;
                try (Transaction t = ts.retrieveOrBeginRead(IsolationLevel.YOLO)) {
                    var loc = AnyLoc.resolveSmart(projectKey, identifier.savedModelSmartId);
                    sm = SpringUtils.getBean(SavedModelsDAO.class).getMandatory(loc);
                }
                vh = LLMSMMgmtService.getStatus_NT(sm).versions.stream()
                        .filter(v -> identifier.savedModelVersionId.equals(v.versionId)).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("SMV not found"));
                logger.info("Working on fine-tuned OpenAI model with version " + identifier.savedModelVersionId);
                logger.info("OpenAI connection: " + ((LLMModelSnippetData) vh.snippet).llmSMInfo.connection);
                OpenAIConnection conn3;
                try (Transaction t = ts.retrieveOrBeginRead(IsolationLevel.YOLO)) {
                    conn3 = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx,
                            ((LLMModelSnippetData) vh.snippet).llmSMInfo.connection,
                            OpenAIConnection.class);
                    if (!conn3.isFreelyUsableBy(authCtx)) {
                        throw new UnauthorizedException("You may not use this connection", "denied");
                    }
                }
                var creds = conn3.
                        getFullyResolvedCredentials_fsLike(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, projectKey), ICredentialsService.BasicCredential.class);
                OpenAIConnection.OpenAIModel originalModel3 = (OpenAIConnection.OpenAIModel) conn3
                        .getLLMModel(authCtx,
                                LLMStructuredRef.decodeId(((LLMModelSnippetData) vh.snippet).llmSMInfo.originalLLMId))
                        .getModel();
                var fineTunedModelHandle3 = new SavedLLMModelHandle<OpenAIConnection.OpenAIModel, OpenAIConnection.OpenAIModel>(
                        identifier, vh.snippet, originalModel3);
                return new OpenAIClient(conn3, fineTunedModelHandle3,
                        creds.password, projectKey, authCtx);
            // Unlike the other fine-tuned branches, the connection here comes from
            // identifier.connection, and it is decrypted inside the transaction. The base model is
            // rebuilt from llmSMInfo through getLLMModelFromSMInfo, and the client comes from the
            // HuggingFaceKernelPool bean rather than being constructed directly.
            case SAVED_MODEL_FINETUNED_HUGGINGFACE_TRANSFORMER:
                sm = null;
                try (Transaction t = ts.retrieveOrBeginRead(IsolationLevel.YOLO)) {
                    var loc = AnyLoc.resolveSmart(projectKey, identifier.savedModelSmartId);
                    sm = SpringUtils.getBean(SavedModelsDAO.class).getMandatory(loc);
                }
                vh = LLMSMMgmtService.getStatus_NT(sm).versions.stream()
                        .filter(v -> identifier.savedModelVersionId.equals(v.versionId)).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("SMV not found"));
                HuggingFaceLocalConnection localHfConnection = null;
                try (Transaction t = ts.retrieveOrBeginRead(IsolationLevel.YOLO)) {
                    localHfConnection = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx,
                            identifier.connection,
                            HuggingFaceLocalConnection.class);
                    if (!localHfConnection.isFreelyUsableBy(authCtx)) {
                        throw new UnauthorizedException("You may not use this connection", "denied");
                    }
                    localHfConnection.ensureDecrypted(authCtx);
                }
                var originalModel4 = localHfConnection.getLLMModelFromSMInfo(authCtx,
                        ((LLMModelSnippetData) vh.snippet).llmSMInfo);
                var fineTunedModelHandle4 = new SavedLLMModelHandle<HuggingFaceLocalConnection.HFLocalModel, HuggingFaceLocalConnection.HFLocalModel>(
                        identifier, vh.snippet, originalModel4);
                return SpringUtils.getBean(HuggingFaceKernelPool.class).getClient(authCtx, localHfConnection, projectKey, fineTunedModelHandle4);
            // Loads the local connection, checks permission and decrypts it, then confirms the
            // model is listed on the connection before asking the kernel pool for a client.
            case HUGGINGFACE_TRANSFORMER_LOCAL:
                HuggingFaceLocalConnection llmConn = null;
                try (Transaction t = ts.retrieveOrBeginRead(IsolationLevel.YOLO)) {
                    llmConn = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx,
                            identifier.connection,
                            HuggingFaceLocalConnection.class);
                    if (!llmConn.isFreelyUsableBy(authCtx)) {
                        throw new UnauthorizedException("You may not use this connection", "denied");
                    }
                    llmConn.ensureDecrypted(authCtx);
                }
                checkLLMAvailableInConnection(authCtx, identifier, llmConn);
                var modelHandle = llmConn.getLLMModel(authCtx, identifier);
                return SpringUtils.getBean(HuggingFaceKernelPool.class).getClient(authCtx, llmConn, projectKey, modelHandle);
            // All remote provider types share this branch. The connection is loaded as a generic
            // connection, checked for permission and confirmed to be an LLM connection. Because
            // getRemoteLLM_NoCheck dispatches on the connection's type string, the availability
            // check that follows is what rejects a ref whose type the connection never lists.
            case AZURE_OPENAI_DEPLOYMENT:
            case AZURE_OPENAI_MODEL:
            case AZURE_AI_FOUNDRY_DEPLOYMENT:
            case OPENAI:
            case MISTRALAI:
            case COHERE:
            case ANTHROPIC:
            case BEDROCK:
            case VERTEX:
            case DATABRICKS:
            case STABILITYAI:
            case NVIDIA_NIM:
            case SNOWFLAKE_CORTEX:
            case SAGEMAKER_GENERICLLM:
            case AZURE_LLM:
                AbstractLLMConnection llmConn1;
                try (Transaction t = ts.retrieveOrBeginRead(IsolationLevel.YOLO)) {
                    DSSConnection dssConn = ConnectionsDAO.get().getMandatoryConnection(authCtx, identifier.connection);
                    if (!dssConn.isFreelyUsableBy(authCtx)) {
                        throw new UnauthorizedException("You may not use this connection", "denied");
                    }
                    // This explicit instanceof test turns a non-LLM connection into an
                    // IllegalArgumentException that names the connection, rather than a failed
                    // cast.
                    if (!(dssConn instanceof AbstractLLMConnection)) {
                        throw new IllegalArgumentException(String.format("Connection %s is not a LLM connection", dssConn.name));
                    }
                    llmConn1 = (AbstractLLMConnection) dssConn;
                }
                // The availability check and the client construction both run after the
                // transaction has closed.
                checkLLMAvailableInConnection(authCtx, identifier, llmConn1);
                return getRemoteLLM_NoCheck(authCtx, projectKey, identifier, llmConn1);
            // Custom connections get the permission check and are then handed to
            // getCustomLLMClient_NoCheck with forTest set to false. This path skips
            // checkLLMAvailableInConnection.
            case CUSTOM:
                CustomLLMConnection customConn;
                try (Transaction t = ts.retrieveOrBeginRead(IsolationLevel.YOLO)) {
                    customConn = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx,
                            identifier.connection,
                            CustomLLMConnection.class);
                    if (!customConn.isFreelyUsableBy(authCtx)) {
                        throw new UnauthorizedException("You may not use this connection", "denied");
                    }
                }
                return getCustomLLMClient_NoCheck(authCtx, projectKey, identifier, customConn, false);
        }
        // Every case either returns or throws, so only an LLMType value without a case above can
        // reach this Error.
        throw new Error("unreachable");
    }

    /**
     * Asks the custom connection for the model handle of the identifier, then passes the model and
     * the handle's enriched ref to CustomLLMTypesRegistry, which returns the client; forTest is
     * forwarded unchanged. No permission check is made here, so callers must do it, as the CUSTOM
     * case of get_NoCostLimiting does.
     */
    public static AbstractLLMClient<?> getCustomLLMClient_NoCheck(AuthCtx authCtx, String projectKey,
                                   LLMStructuredRef identifier,
                                   CustomLLMConnection customConn,
                                   boolean forTest) {
        final LLMModelHandle<CustomLLMConnection.LLMModel> modelHandle = customConn.getLLMModel(authCtx, identifier);
        final CustomLLMConnection.LLMModel customModel = modelHandle.getModel();

        return CustomLLMTypesRegistry.getClient(authCtx, customConn, projectKey, customModel, modelHandle.getEnrichedRef(), forTest);
    }

    /**
     * Returns the connection a ref finally relies on. For a retrieval-augmented ref without a
     * connection, it follows the saved model to its underlying LLM. For example, an RA ref with a
     * null connection and a null version id reads the active version's ragllmSettings.llmId,
     * decodes it, and uses that ref's connection. The method returns null when no connection name
     * results, such as when the underlying ref has none or the ref is another type with no
     * connection.
     */
    public static AbstractLLMConnection getFinalConnectionForGovernance(
            AuthCtx authCtx, String contextProjectKey, LLMStructuredRef llmRef) throws IOException, DKUSecurityException {
        var connectionToUse = llmRef.connection;
        if(llmRef.connection == null && llmRef.type == LLMStructuredRef.LLMType.RETRIEVAL_AUGMENTED) {
            var loc = AnyLoc.resolveSmart(contextProjectKey, llmRef.savedModelSmartId);
            var sm = SpringUtils.getBean(SavedModelsDAO.class).getMandatory(loc);
            // Guards the reference against a saved model of a different type, since only RA-LLM
            // versions carry the ragllmSettings read below.
            if (sm.savedModelType != SavedModel.SavedModelType.RETRIEVAL_AUGMENTED_LLM) {
                throw new IllegalArgumentException("LLM is a RA-LLM but the underlying saved model type is not RA-LLM: " + sm.savedModelType);
            }
            // Same precedence as loadSavedModelContext: an explicit version id wins over the saved
            // model's active version.
            var activeVersion = (llmRef.savedModelVersionId == null) ? sm.activeVersion : llmRef.savedModelVersionId;
            var smiv = sm.getVersion(activeVersion).orElseThrow(() -> new IllegalArgumentException("SMV not found"));
            var underlyingLLMId = smiv.ragllmSettings.llmId;
            connectionToUse = LLMStructuredRef.decodeId(underlyingLLMId).connection;
            logger.info("Underlying LLM: " + underlyingLLMId);
            logger.info("Underlying connection: " + connectionToUse);
        }
        if(connectionToUse != null) {
            // The looked-up connection is cast to AbstractLLMConnection, so a name that points to
            // a non-LLM connection would fail with ClassCastException.
            return (AbstractLLMConnection) ConnectionsDAO.get().getMandatoryConnection(authCtx, connectionToUse);
        } else {
            return null;
        }
    }

    /**
     * The logger is shared by the fine-tuned branches and the governance lookup. Being a static
     * field, it is initialised when the class loads, before any of the static methods above can
     * run.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.client.factory");
}

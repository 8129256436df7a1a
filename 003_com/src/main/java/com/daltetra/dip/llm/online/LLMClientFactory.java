/*
 * Builds an LLMClient for an LLMStructuredRef. The public get method sends the ref to
 * get_NoCostLimiting, which chooses a path by ref type. That path loads the connection or saved
 * model inside a read transaction and checks that the caller may use the connection. It then hands
 * off to getRemoteLLM_NoCheck for hosted-provider connections, to the custom type registry, or to
 * a kernel pool for local or retrieval-augmented models, or it builds a fine-tuned model handle
 * over the original model. get may then wrap the result for cost limiting. The _NoCheck methods
 * skip the permission checks, so callers must run those first, and the only static state is the
 * logger.
 */
package com.daltetra.dip.llm.online;

import static com.daltetra.dip.transactions.ifaces.IsolationLevel.YOLO;

import com.daltetra.dip.analysis.ml.llm.LLMSMMgmtService;
import com.daltetra.dip.analysis.ml.llm.SavedLLMModelHandle;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.AnthropicConnection;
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
import com.daltetra.dip.connections.HuggingFaceInferenceAPIConnection;
import com.daltetra.dip.connections.HuggingFaceLocalConnection;
import com.daltetra.dip.connections.MistralAIConnection;
import com.daltetra.dip.connections.OpenAIConnection;
import com.daltetra.dip.connections.SageMakerGenericLLMConnection;
import com.daltetra.dip.connections.SnowflakeCortexLLMConnection;
import com.daltetra.dip.connections.StabilityAIConnection;
import com.daltetra.dip.connections.VertexAILLMConnection;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModel.SavedModelInlineVersion;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.LLMStructuredRef.LLMType;
import com.daltetra.dip.llm.custom.CustomJavaLLMClientWrapper;
import com.daltetra.dip.llm.custom.CustomLLMTypesRegistry;
import com.daltetra.dip.llm.custom.CustomLLMTypesRegistry.RegisteredLLMType;
import com.daltetra.dip.llm.langchain.PluginAgentLLMClient;
import com.daltetra.dip.llm.langchain.PythonAgentLLMClient;
import com.daltetra.dip.llm.langchain.ToolsUsingAgentLLMClient;
import com.daltetra.dip.llm.local.HuggingFaceKernelPool;
import com.daltetra.dip.llm.online.anthropic.AnthropicClient;
import com.daltetra.dip.llm.online.azuremlgeneric.AzureLLMClient;
import com.daltetra.dip.llm.online.bedrock.BedrockClient;
import com.daltetra.dip.llm.online.cohere.CohereClient;
import com.daltetra.dip.llm.online.databricks.DatabricksLLMClient;
import com.daltetra.dip.llm.online.huggingface.HuggingFaceInferenceAPIClient;
import com.daltetra.dip.llm.online.mistralai.MistralAIClient;
import com.daltetra.dip.llm.online.openai.AzureOpenAIClient;
import com.daltetra.dip.llm.online.openai.OpenAIClient;
import com.daltetra.dip.llm.online.sagemakergeneric.SageMakerLLMClient;
import com.daltetra.dip.llm.online.snowflakecortex.SnowflakeCortexLLMClient;
import com.daltetra.dip.llm.online.stabilityai.StabilityAIClient;
import com.daltetra.dip.llm.online.vertex.VertexClient;
import com.daltetra.dip.llm.retrieval.RAGKernelPool;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.javax.annotation.Nullable;

import java.io.IOException;
import java.util.Objects;

/**
 * Static-only factory with no instance state; every entry point resolves its inputs afresh on each
 * call, so each call returns a new or pooled client.
 */
public class LLMClientFactory {

    /**
     * Rejects a ref whose exact (type, id) pair is not among the refs the connection lists. For
     * example, a connection listing only (OPENAI, "a") rejects (OPENAI, "b") and also
     * (AZURE_OPENAI_MODEL, "a").
     */
    private static void checkLLMAvailableInConnection(LLMStructuredRef identifier, AbstractLLMConnection<?,?,?> connection) {
        // Objects.equals keeps a null type or id from throwing, so two nulls count as a match.
        if (connection.listAvailableLLMStructuredRefs(null).stream()
                .noneMatch(ref -> Objects.equals(ref.type, identifier.type)
                        && Objects.equals(ref.id, identifier.id))) {
            // The message names only the id and the connection, not the type that failed to match.
            throw new IllegalArgumentException(String.format("LLM %s is not available for connection %s", identifier.id, connection.name));
        }
    }
    
    /**
     * Takes an already loaded connection and switches on its string type, not on the ref's
     * LLMType. It does no permission or availability check, which is why get_NoCostLimiting runs
     * both before calling it.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static LLMClient getRemoteLLM_NoCheck(AuthCtx authCtx, @Nullable String projectKey, LLMStructuredRef identifier, AbstractLLMConnection connection) throws Exception {
        // Shared credential context built with a null project key, so every branch here resolves
        // credentials without project scope.
        ConnectionWithBasicCredential.CredentialResolutionContext ctx = new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null);
        // Each case casts to the concrete connection class; a connection whose type string does
        // not match its class would throw ClassCastException.
        switch (connection.type) {
            case "AzureOpenAI"  : {
                AzureOpenAIConnection azureConnection = (AzureOpenAIConnection) connection;
                // Azure OpenAI and several branches below resolve no credential here; they pass
                // authCtx or the connection to the client and let it authenticate.
                return new AzureOpenAIClient(azureConnection, azureConnection.getLLMModel(identifier), authCtx);
            }
            case "OpenAI"  : {
                OpenAIConnection openAIConnection = (OpenAIConnection) connection;
                // API-key providers resolve a BasicCredential and pass only its password field to
                // the client, as the key.
                ICredentialsService.BasicCredential openAICreds = connection.getFullyResolvedCredentials_fsLike(ctx, ICredentialsService.BasicCredential.class);
                return new OpenAIClient(openAIConnection, openAIConnection.getLLMModel(identifier), openAICreds.password);
            }
            case "HuggingFaceInferenceAPI" : {
                HuggingFaceInferenceAPIConnection hfConnection = (HuggingFaceInferenceAPIConnection) connection;
                ICredentialsService.BasicCredential hfCreds = hfConnection.getFullyResolvedCredentials_fsLike(ctx, ICredentialsService.BasicCredential.class);
                return new HuggingFaceInferenceAPIClient(hfConnection, hfConnection.getLLMModel(identifier), hfCreds.password);
            }
            case "Cohere" : {
                CohereConnection cohereConnection = (CohereConnection) connection;
                ICredentialsService.BasicCredential cohereCreds = cohereConnection.getFullyResolvedCredentials_fsLike(ctx, ICredentialsService.BasicCredential.class);
                return new CohereClient(cohereConnection, cohereConnection.getLLMModel(identifier), cohereCreds.password);
            }
            case "Anthropic" : {
                AnthropicConnection anthropicConnection = (AnthropicConnection) connection;
                ICredentialsService.BasicCredential anthropicCreds = anthropicConnection.getFullyResolvedCredentials_fsLike(ctx, ICredentialsService.BasicCredential.class);
                return new AnthropicClient(anthropicConnection, anthropicConnection.getLLMModel(identifier), anthropicCreds.password);
            }
            case "MistralAI": {
                MistralAIConnection mistralAIConnection = (MistralAIConnection) connection;
                ICredentialsService.BasicCredential mistralAICreds = mistralAIConnection.getFullyResolvedCredentials_fsLike(ctx, ICredentialsService.BasicCredential.class);
                return new MistralAIClient(mistralAIConnection, mistralAIConnection.getLLMModel(identifier), mistralAICreds.password);
            }
            case "Bedrock": {
                BedrockConnection bedrockConnection = (BedrockConnection) connection;
                return new BedrockClient(authCtx, bedrockConnection, bedrockConnection.getLLMModel(identifier));
            }
            // The MOSAICML ref type still reaches this method through get_NoCostLimiting, and it
            // ends here with UnsupportedOperationException.
            case "MosaicML" : throw new UnsupportedOperationException("MosaicML connection is no longer available. Please use a Databricks Mosaic AI connection instead.");
            case "DatabricksLLM" : {
                DatabricksLLMConnection databricksLLMConnection = (DatabricksLLMConnection) connection;
                return new DatabricksLLMClient(authCtx, databricksLLMConnection, databricksLLMConnection.getLLMModel(identifier));
            }
            case "SnowflakeCortex" : {
                SnowflakeCortexLLMConnection sfcxConnection = (SnowflakeCortexLLMConnection) connection;
                return new SnowflakeCortexLLMClient(
                        authCtx,
                        projectKey,
                        sfcxConnection,
                        sfcxConnection.getLLMModel(identifier)
                );
            }
            case "StabilityAI" : {
                StabilityAIConnection stabilityAIConnection = (StabilityAIConnection) connection;
                // These connections call ensureDecrypted before the client is built, so encrypted
                // connection fields are readable when the client uses them.
                stabilityAIConnection.ensureDecrypted();
                return new StabilityAIClient(authCtx, stabilityAIConnection, stabilityAIConnection.getLLMModel(identifier));
            }
            case "VertexAILLM": {
                VertexAILLMConnection vertexAILLMConnection = (VertexAILLMConnection) connection;
                // Vertex resolves Google auth credentials and turns them into a Google credential,
                // then passes project and region from the connection params.
                ConnectionWithGoogleAuthCredentials.SerializableGoogleAuthCredentials vertexAICreds = vertexAILLMConnection.getFullyResolvedCredentials_fsLike(ctx, ConnectionWithGoogleAuthCredentials.SerializableGoogleAuthCredentials.class);
                return new VertexClient(vertexAILLMConnection, vertexAICreds.toGoogleCredential(ctx, vertexAILLMConnection), vertexAILLMConnection.params.project, vertexAILLMConnection.params.region, vertexAILLMConnection.getLLMModel(identifier));
            }
            case "SageMaker-GenericLLM": {
                SageMakerGenericLLMConnection smGenericLLMConnection = (SageMakerGenericLLMConnection) connection;
                smGenericLLMConnection.ensureDecrypted();
                return new SageMakerLLMClient(authCtx, smGenericLLMConnection, smGenericLLMConnection.getLLMModel(identifier));
            }
            case "AzureLLM": {
                AzureLLMConnection azureLLMConnection = (AzureLLMConnection) connection;
                azureLLMConnection.ensureDecrypted();
                return new AzureLLMClient(authCtx, azureLLMConnection, azureLLMConnection.getLLMModel(identifier));
            }
            // Reached for any connection type outside this list, including non-LLM connection
            // types.
            default                     : throw new IllegalArgumentException("Not a remote LLM connection");
        }
    }
    
    /**
     * Main entry point. The cost-limiting wrapper is added only when all three hold: the feature
     * is enabled, the process is the BACKEND, and the client itself asks for cost limiting.
     * Otherwise the bare client is returned.
     */
    public static LLMClient get(AuthCtx authCtx, String projectKey, LLMStructuredRef identifier) throws Exception {
        LLMClient llmClient = get_NoCostLimiting(authCtx, projectKey, identifier);
        if (LLMCostLimitingService.isFeatureEnabled() &&
            ClusterSelector.getContext() == MainLoggingConfigurator.ProcessType.BACKEND &&
            llmClient.requiresCostLimiting()) {
            return new LLMClientCostLimitingWrapper(llmClient, authCtx, projectKey, identifier);
        } else {
            return llmClient;
        }
    }
    
    /**
     * Loads the knowledge bank named by a RAG version's settings and checks read access before
     * returning it; both steps run in one read transaction.
     */
    private static RetrievableKnowledge getValidRK(AuthCtx authCtx, String projectKey, SavedModelInlineVersion smiv) throws Exception {
        TransactionService ts = SpringUtils.getBean(TransactionService.class);
        // kbRef is resolved relative to the project key passed in. The RAG caller passes the saved
        // model's own project, not the request's project.
        AnyLoc locRK = AnyLoc.resolveSmart(projectKey, smiv.ragllmSettings.kbRef);
        RetrievableKnowledge rk;
        // The try-with-resources closes the read transaction before rk is returned; checkRKAccess
        // may make a network call while the transaction is still open.
        try (var ignored = ts.retrieveOrBeginRead(YOLO)) {
            rk = SpringUtils.getBean(RetrievableKnowledgeDAO.class).getMandatory(locRK);         
            checkRKAccess(authCtx, projectKey, rk);
        }
        return rk;
    }

    // No cost limiting is happening in here.
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static LLMClient get_NoCostLimiting(AuthCtx authCtx, String projectKey, LLMStructuredRef identifier) throws Exception {
        // Every lookup below runs inside its own short retrieveOrBeginRead block, and client
        // construction happens after the block closes.
        TransactionService ts = SpringUtils.getBean(TransactionService.class);

        // Unlisted LLMType values reach the default case and throw Error.
        switch (identifier.type) {
            case OPENAI:
            case AZURE_OPENAI_MODEL:
            case AZURE_OPENAI_DEPLOYMENT:
            case HUGGINGFACE_API:
            case MISTRALAI:
            case COHERE:
            case ANTHROPIC:
            case BEDROCK:
            case MOSAICML:
            case VERTEX:
            case DATABRICKS :
            case STABILITYAI :
            case SNOWFLAKE_CORTEX:
            case SAGEMAKER_GENERICLLM :
            case AZURE_LLM:
                // All hosted-provider ref types share one path: load the connection by
                // identifier.connection, check it, then let getRemoteLLM_NoCheck pick the client
                // by connection type.
                AbstractLLMConnection llmConn = null;
                try (var t = ts.retrieveOrBeginRead(YOLO)) {
                    DSSConnection conn = ConnectionsDAO.get().getMandatoryConnection(authCtx, identifier.connection);
                    // Access check runs before the type check, so a caller without use rights gets
                    // UnauthorizedException even for a non-LLM connection.
                    if (!conn.isFreelyUsableBy(authCtx)) {
                        throw new UnauthorizedException("You may not use this connection", "denied");
                    }
                    // getMandatoryConnection returns a generic connection, hence the instanceof
                    // test instead of the typed getMandatoryConnectionAs used elsewhere.
                    if (conn instanceof AbstractLLMConnection) {
                        llmConn = (AbstractLLMConnection<?,?,?>) conn;
                    } else {
                        throw new IllegalArgumentException(String.format("Connection %s is not a LLM connection", conn.name));
                    }
                }
                // The availability check runs outside the transaction, on the connection object
                // already loaded.
                checkLLMAvailableInConnection(identifier, llmConn);
                return getRemoteLLM_NoCheck(authCtx, projectKey, identifier, llmConn);
            // Custom connections get the use-rights check but no checkLLMAvailableInConnection;
            // the model is looked up directly by getCustomLLMClient_NoCheck.
            case CUSTOM:
                CustomLLMConnection customConn;
                try (var t = ts.retrieveOrBeginRead(YOLO)) {
                    customConn = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, identifier.connection, CustomLLMConnection.class);
                    if (!customConn.isFreelyUsableBy(authCtx)) {
                        throw new UnauthorizedException("You may not use this connection", "denied");
                    }
                }
                return getCustomLLMClient_NoCheck(authCtx, projectKey, identifier, customConn);
            case SAVED_MODEL_FINETUNED_VERTEX:
                throw new Error("unimplemented");
            case HUGGINGFACE_TRANSFORMER_LOCAL:
                // Local Hugging Face models are served by HuggingFaceKernelPool rather than built
                // here; the connection is decrypted inside the transaction before being handed on.
                HuggingFaceLocalConnection llmConn2 = null;
                try (var t = ts.retrieveOrBeginRead(YOLO)) {
                    llmConn2 = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, identifier.connection, HuggingFaceLocalConnection.class);
                    if (!llmConn2.isFreelyUsableBy(authCtx)) {
                        throw new UnauthorizedException("You may not use this connection", "denied");
                    }
                    llmConn2.ensureDecrypted();
                }
                checkLLMAvailableInConnection(identifier, llmConn2);
                return SpringUtils.getBean(HuggingFaceKernelPool.class).getClient(authCtx, llmConn2, projectKey, llmConn2.getLLMModel(identifier));
            case SAVED_MODEL_FINETUNED_HUGGINGFACE_TRANSFORMER:
                // Fine-tuned path: load the saved model, find the version matching
                // identifier.savedModelVersionId, then wrap the original model in a
                // SavedLLMModelHandle.
                SavedModel sm2 = null;
                try (var t = ts.retrieveOrBeginRead(YOLO)) {
                    AnyLoc loc = AnyLoc.resolveSmart(projectKey, identifier.savedModelSmartId);
                    sm2 = SpringUtils.getBean(SavedModelsDAO.class).getMandatory(loc); 
                }
                // savedModelVersionId must be set: .equals is called on it, so null throws
                // NullPointerException. A version id that is absent from the status list throws
                // IllegalArgumentException.
                var vh2 = LLMSMMgmtService.getStatus_NT(sm2).versions.stream()
                        .filter(v -> identifier.savedModelVersionId.equals(v.versionId)).findFirst()
                        .orElseThrow((() -> new IllegalArgumentException("SMV not found")));
                // Unlike the Bedrock and OpenAI fine-tuned cases, the connection here comes from
                // identifier.connection and not from the version snippet.
                HuggingFaceLocalConnection localHfConnection = null;
                try (var t = ts.retrieveOrBeginRead(YOLO)) {
                    localHfConnection = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, identifier.connection, HuggingFaceLocalConnection.class);
                    if (!localHfConnection.isFreelyUsableBy(authCtx)) {
                        throw new UnauthorizedException("You may not use this connection", "denied");
                    }
                    localHfConnection.ensureDecrypted();
                }
                // The base model is recovered from the version snippet's llmSMInfo; the handle
                // pairs the snippet with that base model for the kernel pool.
                HuggingFaceLocalConnection.HFLocalModel originalModel2 = localHfConnection.getLLMModelFromSMInfo(vh2.snippet.llmSMInfo);
                var fineTunedModelHandle = new SavedLLMModelHandle<HuggingFaceLocalConnection.HFLocalModel, HuggingFaceLocalConnection.HFLocalModel>(identifier, vh2.snippet, originalModel2);
                return SpringUtils.getBean(HuggingFaceKernelPool.class).getClient(authCtx, localHfConnection, projectKey, fineTunedModelHandle);
            case SAVED_MODEL_FINETUNED_BEDROCK:
                SavedModel sm = null;
                try (var t = ts.retrieveOrBeginRead(YOLO)) {
                    AnyLoc loc = AnyLoc.resolveSmart(projectKey, identifier.savedModelSmartId);
                    sm = SpringUtils.getBean(SavedModelsDAO.class).getMandatory(loc); 
                }
                // Same version lookup as above, against the status returned by
                // LLMSMMgmtService.getStatus_NT.
                var vh = LLMSMMgmtService.getStatus_NT(sm).versions.stream()
                        .filter(v -> identifier.savedModelVersionId.equals(v.versionId)).findFirst()
                        .orElseThrow((() -> new IllegalArgumentException("SMV not found")));
                BedrockConnection conn;
                logger.info("Working on fine-tuned AWS Bedrock model with version " + identifier.savedModelVersionId);
                logger.info("AWS Bedrock connection: " + vh.snippet.llmSMInfo.connection);
                try (var t = ts.retrieveOrBeginRead(YOLO)) {
                    // The connection name comes from the saved model version's llmSMInfo, not from
                    // the ref. The use-rights check applies to that stored connection.
                    conn = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, vh.snippet.llmSMInfo.connection, BedrockConnection.class);
                    if (!conn.isFreelyUsableBy(authCtx)) {
                        throw new UnauthorizedException("You may not use this connection", "denied");
                    }
                }
                // originalLLMId is an encoded ref; it is decoded and resolved on the connection to
                // get the base model, then cast to the provider's model class.
                var originalModel = (BedrockConnection.BedrockModel) conn.getLLMModel(LLMStructuredRef.decodeId(vh.snippet.llmSMInfo.originalLLMId)).getModel();
                var fineTunedModelHandle1 = new SavedLLMModelHandle<BedrockConnection.BedrockModel, BedrockConnection.BedrockModel>(identifier, vh.snippet, originalModel);
                return new BedrockClient(authCtx, conn, fineTunedModelHandle1);
            // Agents and RAG models share a loader: an explicit savedModelVersionId is used when
            // given, otherwise the saved model's activeVersion.
            case SAVED_MODEL_AGENT:
            case RETRIEVAL_AUGMENTED:
                SavedModel sm3;
                SavedModelInlineVersion smiv;
                try (var t = ts.retrieveOrBeginRead(YOLO)) {
                    AnyLoc loc = AnyLoc.resolveSmart(projectKey, identifier.savedModelSmartId);
                    sm3 = SpringUtils.getBean(SavedModelsDAO.class).getMandatory(loc);
                    String smVersion;
                    if (identifier.savedModelVersionId != null) {
                        smVersion = identifier.savedModelVersionId;
                    } else {
                        smVersion = sm3.activeVersion;
                    }
                    smiv = sm3.getVersion(smVersion)
                            .orElseThrow((() -> new IllegalArgumentException("SMV not found")));
                }
                // The client class is chosen by the saved model's own type, not by the ref type.
                switch(sm3.savedModelType) {
                    case PROXY_MODEL:
                    case LLM_GENERIC:
                    case DSS_MANAGED:
                    case MLFLOW_PYFUNC:
                        // Non-agent saved model types are rejected with Error.
                        throw new Error("should not be here: " + sm3.savedModelType);
                    case PLUGIN_AGENT:
                        // The agent clients require a DSSAuthCtx; any other AuthCtx subtype fails
                        // the cast.
                        return new PluginAgentLLMClient((DSSAuthCtx) authCtx, sm3, smiv);
                    case PYTHON_AGENT:
                        return new PythonAgentLLMClient((DSSAuthCtx) authCtx, sm3, smiv);
                    case TOOLS_USING_AGENT:
                        // The tools-using agent is the only one that also receives the smart id
                        // from the ref.
                        return new ToolsUsingAgentLLMClient((DSSAuthCtx) authCtx, identifier.savedModelSmartId, sm3, smiv);
                    case RETRIEVAL_AUGMENTED_LLM:
                        // The knowledge bank is resolved against sm3.projectKey, while the pool
                        // client still receives the request's projectKey.
                        RetrievableKnowledge rk = getValidRK(authCtx, sm3.projectKey, smiv);
                        return SpringUtils.getBean(RAGKernelPool.class).getClient(authCtx, projectKey, identifier, rk, smiv);
                    // With no break or return, a saved model type not listed above continues into
                    // the SAVED_MODEL_FINETUNED_AZURE_OPENAI case below.
                    default:
                        // fallthrough
                }
            // Same pattern as the fine-tuned Bedrock case: connection and base model come from the
            // version snippet, and the result is a normal provider client over a
            // SavedLLMModelHandle.
            case SAVED_MODEL_FINETUNED_AZURE_OPENAI:
                SavedModel sm5 = null;
                try (var t = ts.retrieveOrBeginRead(YOLO)) {
                    AnyLoc loc = AnyLoc.resolveSmart(projectKey, identifier.savedModelSmartId);
                    sm5 = SpringUtils.getBean(SavedModelsDAO.class).getMandatory(loc);
                }
                // Throws NullPointerException when savedModelVersionId is null, and
                // IllegalArgumentException when no version matches.
                var vh5 = LLMSMMgmtService.getStatus_NT(sm5).versions.stream()
                        .filter(v -> identifier.savedModelVersionId.equals(v.versionId)).findFirst()
                        .orElseThrow((() -> new IllegalArgumentException("SMV not found")));
                AzureOpenAIConnection conn5;
                logger.info("Working on fine-tuned Azure OpenAI model with version " + identifier.savedModelVersionId);
                logger.info("Azure OpenAI connection: " + vh5.snippet.llmSMInfo.connection);
                try (var t = ts.retrieveOrBeginRead(YOLO)) {
                    conn5 = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, vh5.snippet.llmSMInfo.connection, AzureOpenAIConnection.class);
                    if (!conn5.isFreelyUsableBy(authCtx)) {
                        throw new UnauthorizedException("You may not use this connection", "denied");
                    }
                }
                // The base model is resolved on the stored connection and cast to
                // AzureOpenAIModel; the Azure client resolves its own authentication from authCtx.
                var originalModel5 = (AzureOpenAIConnection.AzureOpenAIModel) conn5.getLLMModel(LLMStructuredRef.decodeId(vh5.snippet.llmSMInfo.originalLLMId)).getModel();
                var fineTunedModelHandle5 = new SavedLLMModelHandle<AzureOpenAIConnection.AzureOpenAIModel, AzureOpenAIConnection.AzureOpenAIModel>(identifier, vh5.snippet, originalModel5);
                return new AzureOpenAIClient(conn5, fineTunedModelHandle5, authCtx);
            case SAVED_MODEL_FINETUNED_OPENAI:
                SavedModel sm4 = null;
                try (var t = ts.retrieveOrBeginRead(YOLO)) {
                    AnyLoc loc = AnyLoc.resolveSmart(projectKey, identifier.savedModelSmartId);
                    sm4 = SpringUtils.getBean(SavedModelsDAO.class).getMandatory(loc); 
                }
                var vh4 = LLMSMMgmtService.getStatus_NT(sm4).versions.stream()
                        .filter(v -> identifier.savedModelVersionId.equals(v.versionId)).findFirst()
                        .orElseThrow((() -> new IllegalArgumentException("SMV not found")));
                // Fine-tuned OpenAI follows the same flow but also resolves an API key.
                OpenAIConnection conn4;
                logger.info("Working on fine-tuned OpenAI model with version " + identifier.savedModelVersionId);
                logger.info("OpenAI connection: " + vh4.snippet.llmSMInfo.connection);
                try (var t = ts.retrieveOrBeginRead(YOLO)) {
                    conn4 = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, vh4.snippet.llmSMInfo.connection, OpenAIConnection.class);
                    if (!conn4.isFreelyUsableBy(authCtx)) {
                        throw new UnauthorizedException("You may not use this connection", "denied");
                    }
                }
                // Unlike getRemoteLLM_NoCheck, this credential context carries the request's
                // projectKey.
                var creds = conn4.getFullyResolvedCredentials_fsLike(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, projectKey), ICredentialsService.BasicCredential.class);
                var originalModel4 = (OpenAIConnection.OpenAIModel) conn4.getLLMModel(LLMStructuredRef.decodeId(vh4.snippet.llmSMInfo.originalLLMId)).getModel();
                var fineTunedModelHandle4 = new SavedLLMModelHandle<OpenAIConnection.OpenAIModel, OpenAIConnection.OpenAIModel>(identifier, vh4.snippet, originalModel4);
                return new OpenAIClient(conn4, fineTunedModelHandle4, creds.password);
            // Throws Error for any ref type not handled above.
            default:
                throw new Error("unreachable");
        }
    }

    /**
     * Resolves the model entry on the custom connection, finds the registered type named by the
     * model's type field, and lets that type build the client from the model's customConfig and
     * the enriched ref. No permission or availability check is done here.
     */
    public static CustomJavaLLMClientWrapper getCustomLLMClient_NoCheck(AuthCtx authCtx, String projectKey, LLMStructuredRef identifier, CustomLLMConnection customConn) {
        LLMModelHandle<CustomLLMConnection.LLMModel> modelHandle = customConn.getLLMModel(identifier);
        CustomLLMConnection.LLMModel customModel = modelHandle.getModel();
        // The registry lookup is keyed by customModel.type; what an unregistered type returns or
        // throws depends on CustomLLMTypesRegistry.
        RegisteredLLMType rclt = CustomLLMTypesRegistry.get(customModel.type);
        return rclt.buildClient(authCtx, customConn, projectKey, customModel.customConfig, modelHandle.getEnrichedRef());
    }

    /**
     * Knowledge-bank read access is checked differently per process. The BACKEND asks
     * ProjectsService directly, and a JEK process posts the check to the local intercom API. Any
     * other process type throws.
     */
    private static void checkRKAccess(AuthCtx authCtx, String contextProjectKey, RetrievableKnowledge rk) throws Exception {
        switch (ClusterSelector.getContext()) {
            case BACKEND:
                SpringUtils.getBean(ProjectsService.class).failIfNoReadAccess(authCtx, rk.getRef(), contextProjectKey);
                return;
            case JEK:
                // Takes a single-use API ticket; its secret authenticates the local intercom
                // client, and both are closed by the try-with-resources.
                APITicketService ticketService = SpringUtils.getBean(APITicketService.class);
                try (var tu = ticketService.getAndUseSingleTicket();
                     TicketBasedIntercomAPIClient apiClient = TicketBasedIntercomAPIClient.forLocalHost(tu.getTicket().getSecret())
                ) {
                    // The response body is ignored (Void). A denial surfaces as an exception
                    // thrown by postFormToJSON, which stops the RAG client from being built.
                    apiClient.postFormToJSON("/dip/api/tintercom/permissions/check-taggable-object-read-use-privilege", Void.class,"taggableObjectRef", rk.getRef(), "contextProjectKey", contextProjectKey);
                }
                return;
            default:
                throw new IllegalArgumentException("Cannot check access of Knowledge Bank on process " +  ClusterSelector.getContext());
        }
    }

    /**
     * Entry point for callers with no project context; it passes a null projectKey through get, so
     * project-scoped lookups get no project.
     */
    public static LLMClient getRemoteClient(AuthCtx authCtx, LLMStructuredRef identifier) throws Exception {
        // Local transformer refs are excluded here, but only when assertions are enabled;
        // otherwise they flow through get like any other ref.
        assert identifier.type != LLMType.HUGGINGFACE_TRANSFORMER_LOCAL;
        return get(authCtx, null, identifier);
    }

    /**
     * Return the final connection used for this LLM, taking into account RAG LLMs.
     */
    public static AbstractLLMConnection getFinalConnectionForGovernance(AuthCtx authCtx, String contextProjectKey, LLMStructuredRef llmRef) throws IOException, DKUSecurityException {
        // By default the governance connection is the one named in the ref.
        String connectionToUse = llmRef.connection;
        // A RAG ref carries no connection of its own, so the connection is taken from the
        // underlying LLM id stored in the version's ragllmSettings. For example, a RAG ref with
        // version null uses the activeVersion, decodes its llmId, and returns that ref's
        // connection.
        if (llmRef.connection == null && llmRef.type == LLMType.RETRIEVAL_AUGMENTED) {
            AnyLoc loc = AnyLoc.resolveSmart(contextProjectKey, llmRef.savedModelSmartId);
            SavedModel sm = SpringUtils.getBean(SavedModelsDAO.class).getMandatory(loc);
            String activeVersion = llmRef.savedModelVersionId == null ? sm.activeVersion : llmRef.savedModelVersionId;
            SavedModelInlineVersion smiv = sm.getVersion(activeVersion)
                    .orElseThrow(() -> new IllegalArgumentException("SMV not found"));
            // Only one level is followed: if the underlying id is itself a connection-less ref,
            // connectionToUse stays null.
            String underlyingLLMId = smiv.ragllmSettings.llmId;
            connectionToUse = LLMStructuredRef.decodeId(underlyingLLMId).connection;
            logger.info("Underlying LLM: " + underlyingLLMId);
            logger.info("Underlying connection: " + connectionToUse);
        }
        // Returns null rather than throwing when no connection can be determined, for example for
        // agent saved models without a connection.
        if (connectionToUse != null) {
            return (AbstractLLMConnection) ConnectionsDAO.get().getMandatoryConnection(authCtx, connectionToUse);
        } else {
            return null;
        }
    }

    /**
     * Declared after the methods, but as a static field it is set at class initialization, before
     * any static method here can run.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.client.factory");

}

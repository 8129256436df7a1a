/*
 * Serves HTTP endpoints that list the embedding models, LLMs and LLM connections available to the
 * requesting user, return the default evaluation settings, and expose a Hugging Face local
 * connection's parameters with some fields cleared. Every handler opens a read transaction with
 * try-with-resources and resolves the mandatory user from the request before doing anything else,
 * so unauthenticated calls fail first. The two embedding endpoints close the transaction before
 * consulting license enforcement, and then flag connection models as disabled rather than dropping
 * them. Connection refs and code-env resource models are mapped onto the shared DTO classes
 * declared here, and those DTOs are what the client receives.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.model.preprocessing.SentenceEmbeddingModelMeta;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.HuggingFaceLocalConnection;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.PretrainedModelsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PretrainedModelsController extends DIPInternalControllerBase {

    @Autowired
    private ConnectionsDAO connectionsDAO;
    
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private PretrainedModelsService pretrainedModelsService;

    @Autowired
    private ConnectionsService connectionsService;

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    /**
     * Response DTO for one embedding model; modelType holds a display label rather than an enum,
     * and disabled tells the client the model is listed but not usable by this user.
     */
    public static class EmbeddingModel {

        public String modelRefId;

        public String modelFriendlyName;

        public String modelType;

        public Integer embeddingSize;

        public boolean disabled;

        /**
         * Copies the ref's id, friendly name and embedding size, and stores the ref's type via
         * toString(); the disabled value is decided by the caller from the license check.
         */
        public static EmbeddingModel fromStructuredRef(EnrichedLLMStructuredRef structuredRef, boolean disabled) {
            final EmbeddingModel embeddingModel = new EmbeddingModel();
            embeddingModel.modelRefId = structuredRef.id;
            embeddingModel.modelFriendlyName = structuredRef.friendlyName;
            embeddingModel.modelType = structuredRef.type.toString();
            embeddingModel.embeddingSize = structuredRef.embeddingSize;
            embeddingModel.disabled = disabled;
            return embeddingModel;
        }
    }

    /**
     * Extends the base DTO so that models coming from connections and models found in a code env's
     * resources can be returned in a single list.
     */
    private static class SentenceEmbeddingModel extends EmbeddingModel {

        public Integer maxTokensLimit;

        public boolean compat;

        public String type;

        /**
         * True only for instances built by fromStructuredRef, which lets the client tell
         * connection models apart from code-env resource models.
         */
        public boolean isStructuredRef;

        /**
         * The meta name serves as both id and friendly name, and modelType is a label built from
         * the env, e.g. env "py39" gives "Resources models (code env: 'py39')"; the embedding size
         * is left null and the model is never marked disabled.
         */
        public static SentenceEmbeddingModel fromSentenceEmbeddingModelMeta(SentenceEmbeddingModelMeta modelMeta, String envName) {
            SentenceEmbeddingModel model = new SentenceEmbeddingModel();
            model.modelRefId = modelMeta.name;
            model.modelFriendlyName = modelMeta.name;
            model.modelType = "Resources models (code env: '"+envName+"')";
            model.maxTokensLimit = modelMeta.maxPositionEmbeddings;
            model.compat = modelMeta.compat;
            model.type = modelMeta.type;
            model.isStructuredRef = false;
            model.embeddingSize = null;
            model.disabled = false;
            return model;
        }

        /**
         * Connection models are always reported as compat with an empty type string, and their
         * token limit and embedding size come from the ref.
         */
        public static SentenceEmbeddingModel fromStructuredRef(EnrichedLLMStructuredRef structuredRef, boolean disabled) {
            SentenceEmbeddingModel model = new SentenceEmbeddingModel();
            model.modelRefId = structuredRef.id;
            model.modelFriendlyName = structuredRef.friendlyName;
            model.modelType = structuredRef.type.toString();
            model.maxTokensLimit = structuredRef.maxTokensLimit;
            model.compat = true;
            model.type = "";
            model.isStructuredRef = true;
            model.embeddingSize = structuredRef.embeddingSize;
            model.disabled = disabled;
            return model;
        }
    }

    /**
     * A single selector instance is created with the controller and reused by every
     * sentence-embedding request to turn a CodeEnvSelection into an env name.
     */
    private final CodeEnvSelector codeEnvSelector = new CodeEnvSelector();


    /**
     * Carries the four default evaluation settings to the client; each may be null when the
     * corresponding setting is absent.
     */
    @UIModel
    public static class DefaultEvaluationParameters {
        public @Nullable String defaultEvalTextEmbeddingModelId;
        public @Nullable String defaultEvalImageEmbeddingModelId;
        public @Nullable String defaultEvalLLMCompletionModelId;
        public @Nullable String defaultLLMEvalCodeEnv;
        public DefaultEvaluationParameters(@Nullable String defaultEvalTextEmbeddingModelId, @Nullable String defaultEvalImageEmbeddingModelId, @Nullable String defaultEvalLLMCompletionModelId, @Nullable String defaultLLMEvalCodeEnv) {
            this.defaultEvalTextEmbeddingModelId = defaultEvalTextEmbeddingModelId;
            this.defaultEvalImageEmbeddingModelId = defaultEvalImageEmbeddingModelId;
            this.defaultEvalLLMCompletionModelId = defaultEvalLLMCompletionModelId;
            this.defaultLLMEvalCodeEnv = defaultLLMEvalCodeEnv;
        }
    }

    @AuditedCall({ "msgType", "get-image-embeddings-pretrained-models" })
    @RequestMapping(value = "/api/pretrained-models/image-embedding", method = RequestMethod.GET)
    public @ResponseBody List<EmbeddingModel> getImageEmbeddingModels(HttpServletRequest req) throws IOException {
        final AuthCtx authCtx;
        final List<EnrichedLLMStructuredRef> structuredRefsFromConnections;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            structuredRefsFromConnections = connectionsService.listAvailableConnectionLLMs(authCtx,
                    AbstractLLMConnection.LLMUsagePurpose.IMAGE_EMBEDDING_EXTRACTION);
        }
        // Evaluated after the read transaction has closed, using the AuthCtx captured inside it.
        final boolean canUseModelFromConnections = licenseEnforcementService.getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayAdvancedVisualML;

        return structuredRefsFromConnections
                .stream()
                .map(ref -> EmbeddingModel.fromStructuredRef(ref, !canUseModelFromConnections))
                .collect(Collectors.toList());
    }

    @AuditedCall({ "msgType", "get-sentence-embeddings-pretrained-models" })
    @RequestMapping(value = "/api/pretrained-models/sentence-embedding", method = RequestMethod.GET)
    public @ResponseBody List<SentenceEmbeddingModel> getSentenceEmbeddingsModels(HttpServletRequest req,
                                                                                  @RequestParam CodeEnvSelection envSelection,
                                                                                  @RequestParam String projectKey) throws Exception {
        final AuthCtx authCtx;
        final List<EnrichedLLMStructuredRef> structuredRefsFromConnections;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            structuredRefsFromConnections = connectionsService.listAvailableConnectionLLMs(authCtx,
                    AbstractLLMConnection.LLMUsagePurpose.TEXT_EMBEDDING_EXTRACTION);
        }

        final boolean canUseModelFromConnections = licenseEnforcementService.getUserProfileByNameOrFallback(authCtx.getUserProfile()).mayAdvancedVisualML;
        // The env name is resolved from both the project and the selection, so the same selection
        // can yield different envs for different projects.
        String envName = codeEnvSelector.selectForDoctor(projectKey, envSelection);
        // A null result or the "__BUILTIN_ENV__" marker means no code env is scanned, and only
        // connection models are returned.
        if (envName == null || "__BUILTIN_ENV__".equals(envName)) {
            return structuredRefsFromConnections
                    .stream()
                    .map(ref -> SentenceEmbeddingModel.fromStructuredRef(ref, !canUseModelFromConnections))
                    .collect(Collectors.toList());
        } else {
            // Only the values of the returned map are used, so its keys are discarded; the
            // connection models come first in the merged list and the resource models follow.
            Collection<SentenceEmbeddingModelMeta> resourcesModel = pretrainedModelsService.getCodeEnvResourcesSentenceEmbeddingModels(authCtx, envName, projectKey).values();
            return Stream.concat(
                    structuredRefsFromConnections
                            .stream()
                            .map(ref -> SentenceEmbeddingModel.fromStructuredRef(ref, !canUseModelFromConnections)),
                    resourcesModel
                            .stream()
                            .map(modelMeta -> SentenceEmbeddingModel.fromSentenceEmbeddingModelMeta(modelMeta, envName))
            ).collect(Collectors.toList());
        }
    }

    @AuditedCall({"msgType", "llm-mesh-llms-list",
            "projectKey", "${projectKey}",
            "purpose", "${purpose}"
    })
    @RequestMapping("/api/llm/list-available-llms")
    public @ResponseBody PretrainedModelsService.ModelsList listAvailableLLMs(HttpServletRequest req,
                                                                              @RequestParam(required = false) String projectKey,
                                                                              @RequestParam String purpose,
                                                                              @RequestParam(required = false, defaultValue = "false") boolean ignoreProjectKeyIfNotAllowed) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            if (StringUtils.isNotBlank(projectKey)) {
                if (ignoreProjectKeyIfNotAllowed) {
                    if (!projectsService.hasPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF)) {
                        projectKey = null;
                    }
                } else {
                    projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
                }
            }
            return pretrainedModelsService.listAvailableLLMs(authCtx, projectKey, AbstractLLMConnection.LLMUsagePurpose.valueOf(purpose));
        }
    }

    @AuditedCall({"msgType", "llm-mesh-default-evaluation-parameters-get"})
    @RequestMapping(value = "/api/llm/default-evaluation-parameters", method = RequestMethod.GET)
    public @ResponseBody DefaultEvaluationParameters getDefaultEvaluationParameters(HttpServletRequest req)
            throws IOException, DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            // Called only to require an authenticated user; the returned context is not needed
            // because the settings are global.
            authService.getMandatoryUser(req);
            GeneralSettingsDAO.GenerativeAISettings generativeAISettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().generativeAISettings;
            return new DefaultEvaluationParameters(generativeAISettings.defaultEvalTextEmbeddingModelId,
                    generativeAISettings.defaultEvalImageEmbeddingModelId,
                    generativeAISettings.defaultEvalLLMCompletionModelId,
                    generativeAISettings.defaultLLMEvalCodeEnv);
        }
    }

    /**
     * Minimal per-connection entry containing only name and type, so no other connection settings
     * reach the response.
     */
    static class BasicLLMConnectionInfo {
        String type;
        String name;
    }

    @AuditedCall({"msgType", "connections-list" })
    @RequestMapping("/api/llm/list-available-llm-connections")
    public @ResponseBody List<BasicLLMConnectionInfo> listAvailableLLMConnections(HttpServletRequest req) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            List<BasicLLMConnectionInfo> ret = new ArrayList<>();
            // Keeps only LLM connections that isFreelyUsableBy reports as usable for this user;
            // every other connection is skipped silently.
            for (DSSConnection  connection: connectionsDAO.listUnsafe().values()) {
                if (connection instanceof AbstractLLMConnection && connection.isFreelyUsableBy(authCtx)) {
                    BasicLLMConnectionInfo bc = new BasicLLMConnectionInfo();
                    bc.name = connection.name;
                    bc.type = connection.type;
                    ret.add(bc);
                }
            }
            return ret;
        }
    }

    @AuditedCall({"msgType", "llm-mesh-llms-list",
            "purpose", "${purpose}"
    })
    @RequestMapping("/api/llm/list-available-connection-llms")
    public @ResponseBody PretrainedModelsService.ModelsList listAvailableConnectionLLMs(HttpServletRequest req,
                                                                              @RequestParam String purpose) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            return pretrainedModelsService.listAvailableConnectionLLMs(authCtx, AbstractLLMConnection.LLMUsagePurpose.valueOf(purpose));
        }
    }


    @AuditedCall({"msgType", "connection-get-info",
            "connectionName", "${connectionName}",
    })
    @RequestMapping("/api/llm/get-huggingface-connection-non-sensitive-params")
    public @ResponseBody HuggingFaceLocalConnection.HuggingFaceLocalConnectionParams getHFConnectionParams(HttpServletRequest req,
                                                 @RequestParam String connectionName) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // Access is checked before the connection's type, so a user without access gets
            // "Access to connection denied" even when the named connection is not a Hugging Face
            // one.
            DSSConnection connection =  connectionsDAO.getMandatoryConnectionUnsafeUnexpanded(authCtx, connectionName);
            if (!connection.isFreelyUsableBy(authCtx)) {
                throw new DKUSecurityException("Access to connection denied");
            }
            if (!(connection instanceof HuggingFaceLocalConnection)) {
                throw new DKUSecurityException("Invalid connection");
            }
            // The three fields are nulled on the object returned by JSON.deepCopy and not on the
            // connection's params field, so the response omits the API key, the properties and the
            // guardrails settings.
            HuggingFaceLocalConnection.HuggingFaceLocalConnectionParams hp = (HuggingFaceLocalConnection.HuggingFaceLocalConnectionParams) JSON.deepCopy(((HuggingFaceLocalConnection) connection).params);
            hp.apiKey = null;
            hp.dkuProperties = null;
            hp.guardrailsPipelineSettings = null;
            return hp;
        }
    }
}

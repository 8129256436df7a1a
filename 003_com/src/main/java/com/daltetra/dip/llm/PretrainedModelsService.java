/*
 * Lists the models a caller may use: sentence-embedding models bundled in a Python code env's
 * resources, and LLMs gathered from connections and, for a project, from saved models. The code
 * env lookup first checks the USE privilege on the env. It then takes the design or automation
 * path according to the configured node type. On automation it resolves the env version linked to
 * the project's active bundle when the env is versioned. Each code env lookup, successful or
 * failed, is written to the audit trail with the env name and, when resolved, the version id. The
 * LLM listing joins connection and saved-model entries and lets custom policy hooks rewrite the
 * combined list.
 */
package com.daltetra.dip.llm;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ApplicationConfigurator.DSSNodeType;
import com.daltetra.dip.analysis.model.preprocessing.SentenceEmbeddingModelMeta;
import com.daltetra.dip.code.AutomationNodeCodeEnvsService;
import com.daltetra.dip.code.AutomationNodeManagedEnvUtils;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvModel.AutomationEnvRootDef;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvDeploymentMode;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.EnvVersionRef;
import com.daltetra.dip.code.DesignNodeCodeEnvsService;
import com.daltetra.dip.connections.AbstractLLMConnection.LLMUsagePurpose;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.projects.importexport.CommonBundleUtils;
import com.daltetra.dip.savedmodels.SavedModelsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.j2ts.annotations.UIModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PretrainedModelsService {
    @Autowired private IPermissionsService permissionsService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private SavedModelsService savedModelsService;
    @Autowired private ConnectionsService connectionsService;
    @Autowired private CustomPolicyHooksRegistry customPolicyHooksRegistry;

    /**
     * Wrapper returned to callers; the list starts empty and mutable so the listing methods can
     * append to it, and policy hooks may replace it as a whole.
     */
    @UIModel
    public static class ModelsList {
        public List<EnrichedLLMStructuredRef> identifiers = new ArrayList<>();
    }

    /**
     * Returns the sentence_transformers entry of the env's resource-model metadata. Any exception
     * raised inside the try, a privilege check failure included, is audited as a failure and then
     * rethrown.
     */
    public Map<String, SentenceEmbeddingModelMeta> getCodeEnvResourcesSentenceEmbeddingModels(AuthCtx authCtx, String envName, String projectKey) throws Exception {
        // Declared outside the try so the catch block can add the version to the failure audit. It
        // stays null on the design node and whenever no versioned bundle link is found.
        String versionId = null;
        try {
            permissionsService.checkCodeEnvPrivileges(authCtx, CodeEnvModel.EnvLang.PYTHON, envName, Privileges.CodeEnvLevelPrivilegeType.USE);
            CodeEnvModel.CodeEnvResourcesModelsMeta modelsMeta;
            DSSNodeType nodeType = ApplicationConfigurator.getNodeType();
            switch(nodeType) {
                case AUTOMATION -> {
                    // The automation path needs a project to find its bundle; the exception thrown
                    // here is audited as a failure by the catch below.
                    if (projectKey == null) {
                        throw new IllegalArgumentException("Project key must be specified for code env based models on the Automation node.");
                    }
                    String bundleId = null;
                    // Without an active bundle the id stays null, which skips the versioned lookup
                    // below.
                    if (CommonBundleUtils.hasActiveBundle(projectKey)) {
                        bundleId = CommonBundleUtils.getActiveBundleId(projectKey);
                    }
                    AutomationNodeCodeEnvsService automationNodeEnvsService = SpringUtils.getBean(AutomationNodeCodeEnvsService.class);
                    AutomationEnvRootDef env = automationNodeEnvsService.getEnvRootDef(EnvLang.PYTHON, envName);
                    // Only versioned envs resolve a per-bundle version: an env in another
                    // deployment mode, or a versioned env with a blank bundle id or no bundle
                    // link, keeps versionId null.
                    if (env.deploymentMode == CodeEnvDeploymentMode.AUTOMATION_VERSIONED && StringUtils.isNotBlank(bundleId)) {
                        EnvVersionRef versionRef = AutomationNodeManagedEnvUtils.getNamedBundleLink(EnvLang.PYTHON, envName, projectKey, bundleId);
                        if (versionRef != null) {
                            versionId = versionRef.envVersion;
                        }
                    }
                    modelsMeta = automationNodeEnvsService.getResourcesModelsMeta(EnvLang.PYTHON, envName, versionId);
                    // The success audit carries versionId only when it is non-blank, matching the
                    // failure audit in the catch.
                    if (StringUtils.isBlank(versionId)) {
                        auditTrailService.generic("admin-code-env-get-resources-models-meta")
                            .with("envName", envName)
                            .emit();
                    } else {
                        auditTrailService.generic("admin-code-env-get-resources-models-meta")
                                .with("envName", envName)
                                .with("versionId", versionId)
                                .emit();
                    }
                }
                case DESIGN -> {
                    DesignNodeCodeEnvsService designNodeEnvsService = SpringUtils.getBean(DesignNodeCodeEnvsService.class);
                    modelsMeta = designNodeEnvsService.getResourcesModelsMeta(envName);
                    auditTrailService.generic("admin-code-env-get-resources-models-meta")
                        .with("envName", envName)
                        .emit();
                }
                // Node types other than automation and design are rejected; this exception is
                // audited like any other failure.
                default -> throw new UnsupportedOperationException("Unreachable. This should never be called on '" + nodeType + "' node.");
            }
            return modelsMeta.sentence_transformers;
        } catch (Exception e) {
            if (StringUtils.isBlank(versionId)) {
                auditTrailService.failure("admin-code-env-get-resources-models-meta", e)
                        .with("envName", envName)
                        .emit();
            } else {
                auditTrailService.failure("admin-code-env-get-resources-models-meta", e)
                        .with("envName", envName)
                        .with("versionId", versionId)
                        .emit();
            }
            // Rethrows the original exception after auditing, so callers see the same type and
            // message.
            throw e;
        }
    }

    /**
     * Connection LLMs come first, then the project's saved-model LLMs. The custom policy hooks
     * receive the combined list, and their return value becomes the result, so they decide the
     * final contents and order.
     */
    public ModelsList listAvailableLLMs(AuthCtx authCtx, String projectKey, LLMUsagePurpose purpose) throws IOException, DKUSecurityException, CodedException {
        ModelsList modelsList = new ModelsList();

        modelsList.identifiers.addAll(connectionsService.listAvailableConnectionLLMs(authCtx, purpose));
        // A null or blank project key skips saved-model LLMs, so the list then holds connection
        // LLMs only, still passed through the hooks.
        if (StringUtils.isNotBlank(projectKey)) {
            modelsList.identifiers.addAll(savedModelsService.listAvailableSMLLMs(authCtx, projectKey, purpose));
        }
        modelsList.identifiers = customPolicyHooksRegistry.postListAvailableLLMs(authCtx, projectKey, modelsList.identifiers);
        return modelsList;
    }

    /**
     * Connection LLMs only: no project lookup and, unlike listAvailableLLMs, no pass through the
     * custom policy hooks.
     */
    public ModelsList listAvailableConnectionLLMs(AuthCtx ctx, LLMUsagePurpose purpose) throws IOException {
        ModelsList modelsList = new ModelsList();
        modelsList.identifiers.addAll(connectionsService.listAvailableConnectionLLMs(ctx, purpose));
        return modelsList;
    }
}

/*
 * Serves the admin REST endpoints for code environments: listing, reading, creating, modifying and
 * deleting them, updating packages, rebuilding images, switching Jupyter support, and reading
 * usages, bundle-linked versions and logs. Each handler first resolves the caller's AuthCtx inside
 * a short read transaction, usually checks a privilege there, and then dispatches on the node type
 * to the automation-node or design-node service. Any other node type raises
 * IllegalArgumentException. Long operations come back as a FutureResponse, and the handler blocks
 * on futureService.waitForFinalResponse after its transaction has closed, then writes the final
 * result as JSON. Modification is read-modify-write: the stored env is loaded, selected fields
 * from the request body are copied onto it, and it is saved back.
 */
package com.daltetra.dip.server.api.admin;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ApplicationConfigurator.DSSNodeType;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.code.AutomationNodeCodeEnvsService;
import com.daltetra.dip.code.AutomationNodeManagedEnvUtils;
import com.daltetra.dip.code.CodeEnvCodes;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvModel.AbstractAutomationUIEnvVersion;
import com.daltetra.dip.code.CodeEnvModel.AbstractDesignUIEnv;
import com.daltetra.dip.code.CodeEnvModel.AutomationEnvRootDef;
import com.daltetra.dip.code.CodeEnvModel.AutomationNewEnvSpec;
import com.daltetra.dip.code.CodeEnvModel.AutomationUIEnv;
import com.daltetra.dip.code.CodeEnvModel.AutomationUIPythonEnv;
import com.daltetra.dip.code.CodeEnvModel.AutomationUIPythonEnvVersion;
import com.daltetra.dip.code.CodeEnvModel.AutomationUIREnv;
import com.daltetra.dip.code.CodeEnvModel.AutomationUIREnvVersion;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvDeploymentMode;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvUpdateSettings;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvUsage;
import com.daltetra.dip.code.CodeEnvModel.ContainerConfBearingDesc;
import com.daltetra.dip.code.CodeEnvModel.DesignNewPythonEnvSpec;
import com.daltetra.dip.code.CodeEnvModel.DesignNewREnvSpec;
import com.daltetra.dip.code.CodeEnvModel.DesignUIPythonEnv;
import com.daltetra.dip.code.CodeEnvModel.DesignUIREnv;
import com.daltetra.dip.code.CodeEnvModel.EnvCreationResult;
import com.daltetra.dip.code.CodeEnvModel.EnvDeletionResult;
import com.daltetra.dip.code.CodeEnvModel.EnvImageRebuildResult;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.EnvUpdateResult;
import com.daltetra.dip.code.CodeEnvModel.EnvUsage;
import com.daltetra.dip.code.CodeEnvModel.UsedCodeEnvRef;
import com.daltetra.dip.code.CodeEnvUsagesService;
import com.daltetra.dip.code.DesignNodeCodeEnvsService;
import com.daltetra.dip.code.StandardPythonInterpreter;
import com.daltetra.dip.codestudio.CodeStudioCodes;
import com.daltetra.dip.codestudio.template.CodeStudioTemplatesService;
import com.daltetra.dip.codestudio.template.CodeStudioTemplatesService.CodeStudioTemplateBuildResults;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.projects.importexport.CommonBundleUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.CodeEnvLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Holds no per-request state; every field is an injected service except the static logger. Only
 * list and get skip a code-env privilege check, and get still computes the caller's privilege
 * flags for its response.
 */
@Controller
@RequestMapping("/publicapi/admin/code-envs")
public class PublicAPICodeEnvsController extends PublicAPIControllerBase {

    /**
     * Resolves the caller's AuthCtx from the request; every handler calls it inside a read
     * transaction opened just for that purpose.
     */
    @Autowired
    private MetaAuthService authService;
    @Autowired
    private IPermissionsService permissionsService;
    /**
     * Opens the read transactions that wrap authentication and permission checks; handlers that
     * wait on a future close their transaction before waiting.
     */
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private AutomationNodeCodeEnvsService automationNodeCodeEnvsService;
    @Autowired
    private DesignNodeCodeEnvsService designNodeCodeEnvsService;
    /**
     * Used by the usage endpoints and by rebuildLinkedCodeStudioTemplate to find Code Studio
     * templates that depend on an env.
     */
    @Autowired
    private CodeEnvUsagesService codeEnvUsagesService;
    /**
     * Blocks on a started operation until its final response, so every mutating endpoint answers
     * synchronously with the finished result.
     */
    @Autowired
    private FutureService futureService;
    /**
     * Only add uses it, emitting its own success and failure audit events instead of relying on an
     * annotation-driven audit.
     */
    @Autowired
    private AuditTrailService auditTrailService;
    /**
     * Only used to start the mass rebuild of Code Studio templates after a package update.
     */
    @Autowired
    private CodeStudioTemplatesService codeStudioTemplatesService;

    /**
     * Lists every code env of the node with its kernel spec names; any authenticated caller may
     * use it, because no code-env privilege is checked.
     */
    @AuditedCall({"msgType", "admin-code-envs-list"})
    @RequestMapping(value = "/", method = RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp) throws Exception {

        try (Transaction t = transactionService.beginRead()) {
            // The returned AuthCtx is discarded; the call is made only so that the request is
            // authenticated before anything is listed.
            authService.getTicketOrKey(req);
        }

        // Automation and design nodes keep code envs in separate services with the same listing
        // method, so the node type alone selects the source.
        switch (ApplicationConfigurator.getNodeType()) {
        case AUTOMATION:
            writeJSON(resp, automationNodeCodeEnvsService.listCodeEnvsWithKernelSpecNames_NT());
            break;
        case DESIGN:
            writeJSON(resp, designNodeCodeEnvsService.listCodeEnvsWithKernelSpecNames_NT());
            break;
        default:
            throw new IllegalArgumentException("No code envs on nodes of type " + ApplicationConfigurator.getNodeType());
        }
    }

    /**
     * The {envName:.+} pattern makes the path variable keep everything after the slash, including
     * dots, so a name such as my.env is not cut at its last dot.
     */
    @AuditedCall({"msgType", "admin-code-envs-get"})
    @RequestMapping(value = "/{envLang}/{envName:.+}", method = RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp,
                    @PathVariable String envLang,
                    @PathVariable String envName) throws Exception {

        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }

        // The language segment is case-insensitive: "python" and "Python" both become PYTHON. An
        // unknown language makes valueOf throw IllegalArgumentException before any node dispatch.
        EnvLang el = EnvLang.valueOf(envLang.toUpperCase());
        switch (ApplicationConfigurator.getNodeType()) {
            case AUTOMATION:
                // The returned env carries canManageUsersCodeEnv and canUpdateCodeEnv computed for
                // this caller, so clients can tell what they may do with it.
                writeJSON(resp, getAutomationUIEnv(authCtx, el, envName));
                break;
            case DESIGN:
                writeJSON(resp, getDesignUIEnv(authCtx, el, envName));
                break;
            default:
                throw new IllegalArgumentException("No code envs on nodes of type " + ApplicationConfigurator.getNodeType());
        }
    }

    /**
     * Deletion needs the MANAGE_USERS privilege on the env, which is stronger than the UPDATE
     * privilege that modification needs.
     */
    @AuditedCall({"msgType", "admin-code-envs-delete", "envLang", "$"+"{envLang}", "envName", "$"+"{envName}"})
    @RequestMapping(value = "/{envLang}/{envName:.+}", method = RequestMethod.DELETE)
    public void delete(HttpServletRequest req, HttpServletResponse resp,
                       @PathVariable String envLang,
                       @PathVariable String envName) throws Exception {

        // The language is parsed before authentication, so a bad language segment fails even for
        // an unauthenticated request.
        EnvLang el = EnvLang.valueOf(envLang.toUpperCase());
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkCodeEnvPrivileges(authCtx, el, envName, CodeEnvLevelPrivilegeType.MANAGE_USERS);
        }

        logger.info("Deleting " + envName + " of type " + el);
        FutureResponse<EnvDeletionResult> fr;
        switch (ApplicationConfigurator.getNodeType()) {
            case AUTOMATION:
                fr = automationNodeCodeEnvsService.startEnvDelete(authCtx, el, envName);
                break;
            case DESIGN:
                fr = designNodeCodeEnvsService.startEnvDelete(authCtx, el, envName);
                break;
            default:
                throw new IllegalArgumentException("No code envs on nodes of type " + ApplicationConfigurator.getNodeType());
        }
        // Deletion runs as a background operation; waiting here makes the response carry the
        // finished EnvDeletionResult and not a pending state.
        fr = futureService.waitForFinalResponse(fr);
        writeJSON(resp, fr.result);
    }

    /**
     * Audited by hand in its body, so that both the success event and the failure event carry
     * envName and envLang. The shape of the JSON body depends on the node type and, on design
     * nodes, on the language.
     */
    @AuditInline
    @RequestMapping(value = "/{envLang}/{envName:.+}", method = RequestMethod.POST)
    public void add(HttpServletRequest req, HttpServletResponse resp,
                    @PathVariable String envLang,
                    @PathVariable String envName) throws Exception {

        EnvLang el = EnvLang.valueOf(envLang.toUpperCase());
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkCreateCodeEnvPrivilege(authCtx);
        }

        // Defaults to false. In that state a spec asking for DSS_INTERNAL deployment is rejected;
        // for example, a design Python body with deploymentMode DSS_INTERNAL throws at the check
        // below, is caught by the catch block, audited as a failure and rethrown.
        boolean allowDssInternalFromPublicApi = DKUApp.getParams().getBoolParam("dku.codeEnvs.allowInternalFromPublicApi", false);

        try {

            FutureResponse<EnvCreationResult> fr;
            switch (ApplicationConfigurator.getNodeType()) {
                case AUTOMATION:
                    AutomationNewEnvSpec spec = getRequestBodyAs(req, AutomationNewEnvSpec.class);
                    // equals is called on the constant, so a body without a deploymentMode passes
                    // this check and no NullPointerException is raised.
                    if (!allowDssInternalFromPublicApi && CodeEnvDeploymentMode.DSS_INTERNAL.equals(spec.deploymentMode)) {
                        throw new IllegalArgumentException("Manual creation of a DSS_INTERNAL code environment is disabled.");
                    }
                    // The language and name from the path overwrite whatever the body contained,
                    // so the URL decides which env is created.
                    spec.envLang = el;
                    spec.envName = envName;
                    logger.info("Creating " + envName + " of type " + el + " with spec " + JSON.json(spec));
                    fr = automationNodeCodeEnvsService.startCreateEnv(authCtx, spec);
                    break;
                case DESIGN:
                    // Design nodes use a separate spec class and a separate start method per
                    // language, so the body is parsed only after the language is known.
                    switch (el) {
                        case PYTHON:
                            DesignNewPythonEnvSpec specPy = getRequestBodyAs(req, DesignNewPythonEnvSpec.class);
                            if (!allowDssInternalFromPublicApi && CodeEnvDeploymentMode.DSS_INTERNAL.equals(specPy.deploymentMode)) {
                                throw new IllegalArgumentException("Manual creation of a DSS_INTERNAL code environment is disabled.");
                            }
                            specPy.envName = envName;
                            // Runs after the body is parsed, so the core package set follows the
                            // interpreter chosen in the request body.
                            specPy.initializeCorePackageSetBasedOnInterpreter();
                            logger.info("Creating " + envName + " of type " + el + " with spec " + JSON.json(specPy));
                            fr = designNodeCodeEnvsService.startCreatePythonEnv(authCtx, specPy);
                            break;
                        case R:
                            DesignNewREnvSpec specR = getRequestBodyAs(req, DesignNewREnvSpec.class);
                            if (!allowDssInternalFromPublicApi && CodeEnvDeploymentMode.DSS_INTERNAL.equals(specR.deploymentMode)) {
                                throw new IllegalArgumentException("Manual creation of a DSS_INTERNAL code environment is disabled.");
                            }
                            specR.envName = envName;
                            logger.info("Creating " + envName + " of type " + el + " with spec " + JSON.json(specR));
                            fr = designNodeCodeEnvsService.startCreateREnv(authCtx, specR);
                            break;
                        default:
                            // EnvLang is handled only for PYTHON and R; any other value ends here
                            // as an Error, which the catch block does not catch because it catches
                            // only Exception.
                            throw new Error("unreachable");
                    }
                    break;
                default:
                    throw new IllegalArgumentException("No code envs on nodes of type " + ApplicationConfigurator.getNodeType());
            }
            // The success audit event is emitted only after creation has finished and the result
            // has been written. A failure while writing therefore also produces a failure event.
            fr = futureService.waitForFinalResponse(fr);
            writeJSON(resp, fr.result);

            auditTrailService.generic("admin-code-envs-create")
                             .with("envName", envName)
                             .with("envLang", el.name())
                             .emit();
        } catch (Exception e) {
            auditTrailService.failure("admin-code-envs-create", e)
                             .with("envName", envName)
                             .with("envLang", el.name())
                             .emit();
            throw e;
        }
    }

    /**
     * Requires the UPDATE privilege. MANAGE_USERS only decides whether owner, usableByAll and
     * permissions from the body are applied; without it those fields are ignored and no error is
     * raised.
     */
    @AuditedCall({"msgType", "admin-code-envs-update", "envLang", "$"+"{envLang}", "envName", "$"+"{envName}"})
    @RequestMapping(value = "/{envLang}/{envName:.+}", method = RequestMethod.PUT)
    public void modify(HttpServletRequest req, HttpServletResponse resp,
                       @PathVariable String envLang,
                       @PathVariable String envName) throws Exception {

        EnvLang el = EnvLang.valueOf(envLang.toUpperCase());

        // Starts false, so the ownership fields stay untouched unless the permission lookup below
        // succeeds and grants MANAGE_USERS.
        boolean canManagePermissions = false;
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkCodeEnvPrivileges(authCtx, el, envName, CodeEnvLevelPrivilegeType.UPDATE);
            // Looked up in the same transaction as the UPDATE check, so both answers come from one
            // consistent read of the permissions.
            canManagePermissions = permissionsService.hasCodeEnvPrivilege(authCtx, el, envName, CodeEnvLevelPrivilegeType.MANAGE_USERS);
        }

        logger.info("Updating " + envName + " of type " + el);
        switch (ApplicationConfigurator.getNodeType()) {
            case AUTOMATION:
                final AutomationUIEnv uiEnv;
                // The body is read into the UI class that matches the language, so the
                // language-specific casts in modifyAutomationEnv hold for both the stored env and
                // the body.
                switch (el) {
                    case PYTHON:
                        uiEnv = getRequestBodyAs(req, AutomationUIPythonEnv.class);
                        break;
                    case R:
                        uiEnv = getRequestBodyAs(req, AutomationUIREnv.class);
                        break;
                    default:
                        throw new Error("unreachable");
                }
                // The stored env is the base of the update; fields that modifyAutomationEnv does
                // not copy keep their stored values, whatever the body says about them.
                final AutomationUIEnv currentEnv = automationNodeCodeEnvsService.getEnvForUI(el, envName, true);

                modifyAutomationEnv(currentEnv, uiEnv, authCtx, canManagePermissions);

                // The response is re-read after saving, with the caller's privilege flags, so it
                // reflects what was actually persisted.
                writeJSON(resp, getAutomationUIEnv(authCtx, el, envName));
                break;
            case DESIGN:
                final  AbstractDesignUIEnv uiEnvDes;
                switch (el) {
                    case PYTHON:
                        uiEnvDes = getRequestBodyAs(req, DesignUIPythonEnv.class);
                        break;
                    case R:
                        uiEnvDes = getRequestBodyAs(req, DesignUIREnv.class);
                        break;
                    default:
                        throw new Error("unreachable");
                }
                // Loads the stored design env so that modifyDesignEnv can overwrite only the
                // editable fields and save the rest as it was.
                final AbstractDesignUIEnv currentDesEnv = designNodeCodeEnvsService.getEnvForUI(el, envName, true);

                modifyDesignEnv(currentDesEnv, uiEnvDes, authCtx, canManagePermissions);

                writeJSON(resp, getDesignUIEnv(authCtx, el, envName));
                break;
            default:
                throw new IllegalArgumentException("No code envs on nodes of type " + ApplicationConfigurator.getNodeType());
        }
    }

    /**
     * Copies the editable fields from uiEnv onto currentEnv and saves currentEnv. The casts assume
     * both objects have the same language, which holds because modify built both from the same
     * EnvLang. Owner is stored on the language-specific desc, which is why even the permission
     * branch needs a switch.
     */
    private void modifyDesignEnv(AbstractDesignUIEnv currentEnv, AbstractDesignUIEnv uiEnv, AuthCtx authCtx, boolean mayUpdatePermissions) throws IOException {
        if (mayUpdatePermissions) {
            switch (currentEnv.envLang) {
                case PYTHON:
                    ((DesignUIPythonEnv) currentEnv).desc.owner = ((DesignUIPythonEnv) uiEnv).desc.owner;
                    break;
                case R:
                    ((DesignUIREnv) currentEnv).desc.owner = ((DesignUIREnv) uiEnv).desc.owner;
                    break;
                default:
                    throw new Error("unreachable");
            }
            // Visibility and permissions change only together with the owner, and only when the
            // caller holds MANAGE_USERS.
            currentEnv.usableByAll = uiEnv.usableByAll;
            currentEnv.permissions = uiEnv.permissions;
        }

        // These fields are assigned unconditionally, so whatever the body holds for them replaces
        // the stored value; a client must send back the full env, not a partial patch.
        currentEnv.specCondaEnvironment = uiEnv.specCondaEnvironment;
        currentEnv.specPackageList = uiEnv.specPackageList;
        currentEnv.allContainerConfs = uiEnv.allContainerConfs;
        currentEnv.containerConfs = uiEnv.containerConfs;
        currentEnv.allSparkKubernetesConfs = uiEnv.allSparkKubernetesConfs;
        currentEnv.sparkKubernetesConfs = uiEnv.sparkKubernetesConfs;
        currentEnv.rebuildDependentCodeStudioTemplates = uiEnv.rebuildDependentCodeStudioTemplates;

        // The language-specific settings live on each type's own desc, so each language copies its
        // own field set. R envs have no reference-spec, core-package-set, Docker resource or
        // API-node fields to copy.
        switch (currentEnv.envLang) {
            case PYTHON:
                ((DesignUIPythonEnv) currentEnv).desc.externalCondaEnvName = uiEnv.externalCondaEnvName;
                ((DesignUIPythonEnv) currentEnv).desc.useReferenceSpec = ((DesignUIPythonEnv) uiEnv).desc.useReferenceSpec;
                ((DesignUIPythonEnv) currentEnv).desc.installCorePackages = ((DesignUIPythonEnv) uiEnv).desc.installCorePackages;
                ((DesignUIPythonEnv) currentEnv).desc.corePackagesSet = ((DesignUIPythonEnv) uiEnv).desc.corePackagesSet;
                ((DesignUIPythonEnv) currentEnv).desc.installJupyterSupport = ((DesignUIPythonEnv) uiEnv).desc.installJupyterSupport;
                ((DesignUIPythonEnv) currentEnv).desc.yarnPythonBin = ((DesignUIPythonEnv) uiEnv).desc.yarnPythonBin;
                ((DesignUIPythonEnv) currentEnv).desc.envSettings = ((DesignUIPythonEnv) uiEnv).desc.envSettings;
                ((DesignUIPythonEnv) currentEnv).desc.dockerImageResources = ((DesignUIPythonEnv) uiEnv).desc.dockerImageResources;
                ((DesignUIPythonEnv) currentEnv).desc.updateResourcesApiNode = ((DesignUIPythonEnv) uiEnv).desc.updateResourcesApiNode;
                ((DesignUIPythonEnv) currentEnv).resourcesInitScript = ((DesignUIPythonEnv) uiEnv).resourcesInitScript;
                break;
            case R:
                ((DesignUIREnv) currentEnv).desc.externalCondaEnvName = uiEnv.externalCondaEnvName;
                ((DesignUIREnv) currentEnv).desc.installCorePackages = ((DesignUIREnv) uiEnv).desc.installCorePackages;
                ((DesignUIREnv) currentEnv).desc.installJupyterSupport = ((DesignUIREnv) uiEnv).desc.installJupyterSupport;
                ((DesignUIREnv) currentEnv).desc.yarnRBin = ((DesignUIREnv) uiEnv).desc.yarnRBin;
                ((DesignUIREnv) currentEnv).desc.envSettings = ((DesignUIREnv) uiEnv).desc.envSettings;
                break;

            default:
                throw new Error("unreachable");
        }

        // Saves the merged env under its stored language and name, not under values taken from the
        // body, so the body cannot rename or retarget the env.
        designNodeCodeEnvsService.saveEnvForUI(authCtx, currentEnv.envLang, currentEnv.envName, currentEnv, true);
    }

    /**
     * Copies env-level settings, then the ownership fields when allowed, then per-version specs
     * matched by key between the stored env and the body, and finally saves the whole stored env.
     */
    private void modifyAutomationEnv(AutomationUIEnv currentEnv, AutomationUIEnv uiEnv, AuthCtx authCtx, boolean mayUpdatePermissions) throws Exception {
        currentEnv.envSettings = uiEnv.envSettings;
        currentEnv.allContainerConfs = uiEnv.allContainerConfs;
        currentEnv.containerConfs = uiEnv.containerConfs;
        currentEnv.allSparkKubernetesConfs = uiEnv.allSparkKubernetesConfs;
        currentEnv.sparkKubernetesConfs = uiEnv.sparkKubernetesConfs;
        currentEnv.rebuildDependentCodeStudioTemplates = uiEnv.rebuildDependentCodeStudioTemplates;

        // Same rule as on design nodes: without MANAGE_USERS the owner, visibility and permissions
        // in the body are ignored.
        if (mayUpdatePermissions) {
            currentEnv.owner = uiEnv.owner;
            currentEnv.usableByAll = uiEnv.usableByAll;
            currentEnv.permissions = uiEnv.permissions;
        }

        // Both maps key versions the same way: "current" for currentVersion, "no" for noVersion,
        // and each listed version by its versionId. For example, a stored env with a current
        // version and versions v1 and v2 gives keys {current, v1, v2}.
        Map<String, AbstractAutomationUIEnvVersion> currentVersions = new HashMap<>();
        Map<String, AbstractAutomationUIEnvVersion> uiVersions = new HashMap<>();
        // Each language's env class has its own version fields, so the same collection is repeated
        // per language with the matching casts.
        switch (currentEnv.envLang) {
            case PYTHON:
                if (((AutomationUIPythonEnv) currentEnv).currentVersion != null) {
                    currentVersions.put("current", ((AutomationUIPythonEnv) currentEnv).currentVersion);
                }
                if (((AutomationUIPythonEnv) currentEnv).noVersion != null) {
                    currentVersions.put("no", ((AutomationUIPythonEnv) currentEnv).noVersion);
                }
                if (((AutomationUIPythonEnv) currentEnv).versions != null) {
                    for (AutomationUIPythonEnvVersion version : ((AutomationUIPythonEnv) currentEnv).versions) {
                        currentVersions.put(version.versionId, version);
                    }
                }

                if (((AutomationUIPythonEnv) uiEnv).currentVersion != null) {
                    uiVersions.put("current", ((AutomationUIPythonEnv) uiEnv).currentVersion);
                }
                if (((AutomationUIPythonEnv) uiEnv).noVersion != null) {
                    uiVersions.put("no", ((AutomationUIPythonEnv) uiEnv).noVersion);
                }
                if (((AutomationUIPythonEnv) uiEnv).versions != null) {
                    for (AutomationUIPythonEnvVersion version : ((AutomationUIPythonEnv) uiEnv).versions) {
                        uiVersions.put(version.versionId, version);
                    }
                }
                break;
            case R:
                if (((AutomationUIREnv) currentEnv).currentVersion != null) {
                    currentVersions.put("current", ((AutomationUIREnv) currentEnv).currentVersion);
                }
                if (((AutomationUIREnv) currentEnv).noVersion != null) {
                    currentVersions.put("no", ((AutomationUIREnv) currentEnv).noVersion);
                }
                if (((AutomationUIREnv) currentEnv).versions != null) {
                    for (AutomationUIREnvVersion version : ((AutomationUIREnv) currentEnv).versions) {
                        currentVersions.put(version.versionId, version);
                    }
                }

                if (((AutomationUIREnv) uiEnv).currentVersion != null) {
                    uiVersions.put("current", ((AutomationUIREnv) uiEnv).currentVersion);
                }
                if (((AutomationUIREnv) uiEnv).noVersion != null) {
                    uiVersions.put("no", ((AutomationUIREnv) uiEnv).noVersion);
                }
                if (((AutomationUIREnv) uiEnv).versions != null) {
                    for (AutomationUIREnvVersion version : ((AutomationUIREnv) uiEnv).versions) {
                        uiVersions.put(version.versionId, version);
                    }
                }
                break;
            default:
                throw new Error("unreachable");
        }
        // The body may name only versions that already exist. With stored keys {current, v1, v2},
        // a body with {current, v1} passes, while a body containing v3 is rejected here before
        // anything is saved.
        if (!currentVersions.keySet().containsAll(uiVersions.keySet())) {
            throw new IllegalArgumentException("Trying to update non existing code env versions");
        }

        for (Entry<String, AbstractAutomationUIEnvVersion> currentVersionWithId: currentVersions.entrySet()) {
            AbstractAutomationUIEnvVersion currentVersion = currentVersionWithId.getValue();
            AbstractAutomationUIEnvVersion envVersion = uiVersions.get(currentVersionWithId.getKey());
            // A stored version missing from the body is left exactly as stored; only a warning is
            // logged, so omitting a version never clears it.
            if (envVersion == null) {
                logger.warn("Trying to update a version with empty, skipping");
                continue;
            }
            // Spec fields are overwritten per version, so a version present in the body must carry
            // its full spec, not only the changed parts.
            currentVersion.specCondaEnvironment = envVersion.specCondaEnvironment;
            currentVersion.specPackageList = envVersion.specPackageList;

            switch (currentEnv.envLang) {
                case PYTHON:
                    ((AutomationUIPythonEnvVersion) currentVersion).desc.externalCondaEnvName = ((AutomationUIPythonEnvVersion) envVersion).desc.externalCondaEnvName;
                    ((AutomationUIPythonEnvVersion) currentVersion).desc.useReferenceSpec = ((AutomationUIPythonEnvVersion) envVersion).desc.useReferenceSpec;
                    ((AutomationUIPythonEnvVersion) currentVersion).desc.installCorePackages = ((AutomationUIPythonEnvVersion) envVersion).desc.installCorePackages;
                    ((AutomationUIPythonEnvVersion) currentVersion).desc.corePackagesSet = ((AutomationUIPythonEnvVersion) envVersion).desc.corePackagesSet;
                    ((AutomationUIPythonEnvVersion) currentVersion).desc.installJupyterSupport = ((AutomationUIPythonEnvVersion) envVersion).desc.installJupyterSupport;
                    ((AutomationUIPythonEnvVersion) currentVersion).desc.yarnPythonBin = ((AutomationUIPythonEnvVersion) envVersion).desc.yarnPythonBin;
                    ((AutomationUIPythonEnvVersion) currentVersion).desc.dockerImageResources = ((AutomationUIPythonEnvVersion) envVersion).desc.dockerImageResources;
                    ((AutomationUIPythonEnvVersion) currentVersion).desc.updateResourcesApiNode = ((AutomationUIPythonEnvVersion) envVersion).desc.updateResourcesApiNode;
                    ((AutomationUIPythonEnvVersion) currentVersion).resourcesInitScript = ((AutomationUIPythonEnvVersion) envVersion).resourcesInitScript;
                    // continue moves on to the next stored version; it also keeps the PYTHON case
                    // from falling through into the R case.
                    continue;
                case R:
                    ((AutomationUIREnvVersion) currentVersion).desc.externalCondaEnvName = ((AutomationUIREnvVersion) envVersion).desc.externalCondaEnvName;
                    ((AutomationUIREnvVersion) currentVersion).desc.installCorePackages = ((AutomationUIREnvVersion) envVersion).desc.installCorePackages;
                    ((AutomationUIREnvVersion) currentVersion).desc.installJupyterSupport = ((AutomationUIREnvVersion) envVersion).desc.installJupyterSupport;
                    ((AutomationUIREnvVersion) currentVersion).desc.yarnRBin = ((AutomationUIREnvVersion) envVersion).desc.yarnRBin;
                    continue;
                default:
                    throw new Error("unreachable");
            }
        }

        // A single save persists the env-level and per-version changes together; nothing is saved
        // if a check earlier in the method failed.
        automationNodeCodeEnvsService.saveEnvForUI(authCtx, currentEnv.envLang, currentEnv.envName, currentEnv, true);
    }

    /**
     * Creates or updates a Python env from a named preset, and only on design nodes. allowUpdate
     * defaults to true; interpreter and prefix are optional and are passed on as null when absent.
     */
    @AuditedCall({"msgType", "admin-code-envs-from-preset", "preset", "$"+"{preset}"})
    @RequestMapping(value = "/from-python-preset/{preset}", method = RequestMethod.POST)
    public void addFromPreset(HttpServletRequest req, HttpServletResponse resp,
                              @PathVariable String preset,
                              @RequestParam(defaultValue = "true") boolean allowUpdate,
                              @RequestParam(required = false) StandardPythonInterpreter interpreter,
                              @RequestParam(required = false) String prefix) throws Exception {

        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkCreateCodeEnvPrivilege(authCtx);
        }

        switch (ApplicationConfigurator.getNodeType()) {
            case DESIGN:
                // The spec is built here and not read from the body, so preset envs are always
                // created with DESIGN_MANAGED deployment.
                DesignNewPythonEnvSpec spec = new DesignNewPythonEnvSpec();
                spec.deploymentMode = CodeEnvDeploymentMode.DESIGN_MANAGED;
                writeJSON(resp, designNodeCodeEnvsService.handlePythonCodeEnvFromPreset(authCtx, spec, preset, allowUpdate, interpreter, prefix));
                break;
            default:
                throw new IllegalArgumentException("Not available for nodes of type " + ApplicationConfigurator.getNodeType());
        }
    }

    /**
     * Requires the UPDATE privilege. forceRebuildEnv defaults to false and is the only setting the
     * caller controls here.
     */
    @AuditedCall({"msgType", "admin-code-envs-update", "envLang", "$"+"{envLang}", "envName", "$"+"{envName}"})
    @RequestMapping(value = "/{envLang}/{envName}/packages", method = RequestMethod.POST)
    public void updatePackages(HttpServletRequest req, HttpServletResponse resp,
                               @PathVariable String envLang,
                               @PathVariable String envName,
                               @RequestParam(defaultValue = "false") boolean forceRebuildEnv) throws Exception {

        EnvLang el = EnvLang.valueOf(envLang.toUpperCase());

        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkCodeEnvPrivileges(authCtx, el, envName, CodeEnvLevelPrivilegeType.UPDATE);
        }

        logger.info("Updating packages of " + envName + " of type " + el);
        CodeEnvUpdateSettings updateSettings = new CodeEnvUpdateSettings();
        updateSettings.forceRebuildEnv = forceRebuildEnv;

        // The env is read before the update starts, and only its
        // rebuildDependentCodeStudioTemplates setting is used afterwards. It holds either a design
        // or an automation UI env, depending on the node.
        Object automationUIEnv;
        FutureResponse<EnvUpdateResult> fr;
        switch (ApplicationConfigurator.getNodeType()) {
            case AUTOMATION:
                automationUIEnv = getAutomationUIEnv(authCtx, el, envName);
                fr = automationNodeCodeEnvsService.startUpdateEnvAccordingToSpec(authCtx, el, envName, updateSettings);
                break;
            case DESIGN:
                automationUIEnv = getDesignUIEnv(authCtx, el, envName);
                fr = designNodeCodeEnvsService.startUpdateEnvAccordingToSpec(authCtx, el, envName, updateSettings);
                break;
            default:
                throw new IllegalArgumentException("No code envs on nodes of type " + ApplicationConfigurator.getNodeType());
        }
        // Blocks until the package update finishes, so dependent templates are rebuilt only
        // against the updated env.
        fr = futureService.waitForFinalResponse(fr);
        // The cast assumes both UI env types implement ContainerConfBearingDesc; a type that did
        // not would fail here with ClassCastException after the update had already run.
        rebuildLinkedCodeStudioTemplate(authCtx, fr.result, (ContainerConfBearingDesc) automationUIEnv, el, envName);
        // Written after the template rebuild, so any warnings it added to the result's messages
        // are part of the response.
        writeJSON(resp, fr.result);
    }

    /**
     * Rebuilds the Code Studio templates that use the env, only when its setting is ALL. Problems
     * never fail the call: a non-admin caller or a failing rebuild only adds a warning to
     * result.messages.
     */
    private void rebuildLinkedCodeStudioTemplate(AuthCtx authCtx, EnvUpdateResult result,
                                                 ContainerConfBearingDesc containerConfBearingDesc,
                                                 EnvLang el, String envName) throws UnauthorizedException {
        // equals is called on the stored setting, so any value other than ALL ends the method
        // without rebuilding anything.
        if (!containerConfBearingDesc.rebuildDependentCodeStudioTemplates.equals(ContainerConfBearingDesc.RebuildDependentCodeStudioTemplates.ALL)) {
            return;
        }
        // Listing usages across projects needs admin rights; a non-admin with UPDATE privilege
        // gets the package update plus a warning, not an error.
        if (!permissionsService.isAdmin(authCtx)) {
            String msg = "You are no authorized to list code env usages and thus can not built linked Code Studio templates.";
            logger.warn(msg);
            result.messages.withWarning(CodeEnvCodes.ERR_CODEENV_NO_LIST_USAGES_PERMISSION, msg);
            return;
        }
        try {
            // Only usages of kind CODE_STUDIO_TEMPLATE are kept, and their objectId is taken as
            // the template id; other usage kinds are ignored.
            List<CodeEnvUsage> usages = codeEnvUsagesService.listUsages_AT(new UsedCodeEnvRef(el, envName), "__DKU_ANY_PROJECT__");
            List<String> templateIds = new ArrayList<>();
            for (CodeEnvUsage usage : usages) {
                if (usage.envUsage.equals(EnvUsage.CODE_STUDIO_TEMPLATE)) {
                    String templateId = usage.objectId;
                    templateIds.add(templateId);
                }
            }
            // With no dependent templates, no build is started and the result is left unchanged.
            if (!templateIds.isEmpty()) {
                FutureResponse<CodeStudioTemplateBuildResults> fr;
                // The mass build is started inside a read transaction, but the wait below happens
                // after it closes, so the transaction is not held for the whole build.
                try (Transaction t = transactionService.beginRead()) {
                    fr = codeStudioTemplatesService.startMassBuild(authCtx, templateIds);
                }
                fr = futureService.waitForFinalResponse(fr);
                // The build's messages are merged into the package update result, so template
                // build errors appear in the same response.
                result.messages.mergeFrom(fr.result.messages);
            }
        } catch (Exception e) {
            String msg = "Failed to build the Code Studio templates in which the Code Env " + envName + " is used.";
            logger.error(msg, e);
            result.messages.withWarning(CodeStudioCodes.ERR_CODE_STUDIO_CONTAINER_IMAGE_BUILD_FAILED, msg);
        }
    }

    /**
     * Rebuilds the env's container images; this needs admin rights, not a code-env privilege.
     * envVersion is optional and is null when omitted.
     */
    @AuditedCall({"msgType", "admin-code-envs-update", "envLang", "$"+"{envLang}", "envName", "$"+"{envName}"})
    @RequestMapping(value = "/{envLang}/{envName}/images", method = RequestMethod.POST)
    public void updateImages(HttpServletRequest req, HttpServletResponse resp,
                               @PathVariable String envLang,
                               @PathVariable String envName,
                               @RequestParam(required=false) String envVersion) throws Exception {

        EnvLang el = EnvLang.valueOf(envLang.toUpperCase());

        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }

        logger.info("Rebuild image packages of " + envName + " of type " + el);
        CodeEnvUpdateSettings updateSettings = new CodeEnvUpdateSettings();
        updateSettings.versionToUpdate = envVersion;

        FutureResponse<EnvImageRebuildResult> fr;
        switch (ApplicationConfigurator.getNodeType()) {
            case AUTOMATION:
                // Only automation nodes take a version argument; the design call has no version
                // parameter, so envVersion plays no part there.
                fr = automationNodeCodeEnvsService.startRebuildImage(authCtx, el, envName, envVersion, new SmartLogTailBuilder());
                break;
            case DESIGN:
                fr = designNodeCodeEnvsService.startRebuildImage(authCtx, el, envName, new SmartLogTailBuilder());
                break;
            default:
                throw new IllegalArgumentException("No code envs on nodes of type " + ApplicationConfigurator.getNodeType());
        }
        // Waits for the rebuild so the response carries the final EnvImageRebuildResult.
        fr = futureService.waitForFinalResponse(fr);
        writeJSON(resp, fr.result);
    }

    /**
     * Installs or removes Jupyter support depending on the required active parameter; requires the
     * UPDATE privilege on the env.
     */
    @AuditedCall({"msgType", "admin-code-envs-update", "envLang", "$"+"{envLang}", "envName", "$"+"{envName}", "active", "$"+"{active}"})
    @RequestMapping(value = "/{envLang}/{envName}/jupyter", method = RequestMethod.POST)
    public void setJupyterSupport(HttpServletRequest req, HttpServletResponse resp,
                                  @PathVariable String envLang,
                                  @PathVariable String envName,
                                  @RequestParam boolean active) throws Exception {

        EnvLang el = EnvLang.valueOf(envLang.toUpperCase());

        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkCodeEnvPrivileges(authCtx, el, envName, CodeEnvLevelPrivilegeType.UPDATE);
        }
        
        logger.info("Set jupyter support of " + envName + " of type " + el + " to " + active);

        FutureResponse<EnvUpdateResult> fr;
        switch (ApplicationConfigurator.getNodeType()) {
            case AUTOMATION:
                AutomationEnvRootDef env = automationNodeCodeEnvsService.getEnvRootDef(el, envName);
                // Versioned automation envs are rejected before any work starts, so their Jupyter
                // support can only change through their versions.
                if (env.deploymentMode == CodeEnvDeploymentMode.AUTOMATION_VERSIONED) {
                    throw new IllegalArgumentException("Cannot alter jupyter support for versioned envs");
                }
                // true installs support and false removes it; both calls return an EnvUpdateResult
                // future that is awaited below.
                if (active) {
                    fr = automationNodeCodeEnvsService.startInstallJupyterSupport(authCtx, el, envName, null);
                } else {
                    fr = automationNodeCodeEnvsService.startRemoveJupyterSupport(authCtx, el, envName, null);
                }
                break;
            case DESIGN:
                if (active) {
                    fr = designNodeCodeEnvsService.startInstallJupyterSupport(authCtx, el, envName);
                } else {
                    fr = designNodeCodeEnvsService.startRemoveJupyterSupport(authCtx, el, envName);
                }
                break;
            default:
                throw new IllegalArgumentException("No code envs on nodes of type " + ApplicationConfigurator.getNodeType());
        }
        fr = futureService.waitForFinalResponse(fr);
        writeJSON(resp, fr.result);
    }

    /**
     * Returns the usages of all code envs; admin only.
     */
    @AuditedCall({"msgType", "admin-code-envs-usages"})
    @RequestMapping(value = "/usages", method = RequestMethod.GET)
    public void getAllUsages(HttpServletRequest req, HttpServletResponse resp) throws Exception {

        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }

        logger.info("Get all code env usages");
        // The cast chooses the single-argument listUsages_AT overload that takes a UsedCodeEnvRef,
        // and passes null as that reference.
        writeJSON(resp, codeEnvUsagesService.listUsages_AT((UsedCodeEnvRef) null));
    }

    /**
     * Returns the usages of one env, identified by language and name; admin only.
     */
    @AuditedCall({"msgType", "admin-code-envs-usages", "envLang", "$"+"{envLang}", "envName", "$"+"{envName}"})
    @RequestMapping(value = "/{envLang}/{envName}/usages", method = RequestMethod.GET)
    public void getUsages(HttpServletRequest req, HttpServletResponse resp,
                               @PathVariable String envLang,
                               @PathVariable String envName) throws Exception {

        EnvLang el = EnvLang.valueOf(envLang.toUpperCase());

        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }

        logger.info("Get usages of " + envName + " of type " + el);
        writeJSON(resp, codeEnvUsagesService.listUsages_AT(new UsedCodeEnvRef(el, envName)));
    }

    /**
     * Response body of getEnvVersion. lang, name and projectKey echo the request; bundleId and
     * version are only ever set on automation nodes, so on design nodes both stay null.
     */
    public static class FullCodeEnvRef {
        public EnvLang lang;
        public String name;
        public String version;
        public String projectKey;
        public String bundleId;
    }


    /**
     * Reports which env version a project uses through its active bundle. Unlike the other
     * handlers, the whole body, including the JSON write, runs inside the read transaction.
     */
    @AuditedCall({"msgType", "admin-code-envs-version", "envLang", "$"+"{envLang}", "envName", "$"+"{envName}", "projectKey", "$"+"{projectKey}"})
    @RequestMapping(value = "/{envLang}/{envName}/{projectKey}/version", method = RequestMethod.GET)
    public void getEnvVersion(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String envLang,
            @PathVariable String envName,
            @PathVariable String projectKey 
            ) throws Exception {

        EnvLang el = EnvLang.valueOf(envLang.toUpperCase());

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);

            logger.info("Get env version of " + envName + " of type " + el + " for " + projectKey);
            FullCodeEnvRef ret = new FullCodeEnvRef();
            ret.name = envName;
            ret.lang = el;
            ret.projectKey = projectKey;

            // Bundles and versioned envs exist only on automation nodes; on any other node the
            // reference is returned with just the echoed fields.
            if (ApplicationConfigurator.getNodeType() == DSSNodeType.AUTOMATION) {
                String bundleId = null;
                // bundleId stays null when the project has no active bundle, and that null is what
                // the response carries.
                if (CommonBundleUtils.hasActiveBundle(projectKey)) {
                    bundleId = CommonBundleUtils.getActiveBundleId(projectKey);
                }
                ret.bundleId = bundleId;

                CodeEnvModel.AutomationEnvRootDef env = automationNodeCodeEnvsService.getEnvRootDef(el, envName);
                // A version is looked up only for AUTOMATION_VERSIONED envs with a non-blank
                // bundle id; otherwise version stays null.
                if (env.deploymentMode == CodeEnvModel.CodeEnvDeploymentMode.AUTOMATION_VERSIONED && StringUtils.isNotBlank(bundleId)) {
                    CodeEnvModel.EnvVersionRef versionRef = AutomationNodeManagedEnvUtils.getNamedBundleLink(el, envName, projectKey, bundleId);
                    // A missing bundle link is not an error: the version is simply left null in
                    // the response.
                    if (versionRef != null ) {
                        ret.version = versionRef.envVersion;
                    }
                }
            }
            writeJSON(resp, ret);
        }
    }

    /**
     * Lists the env's log names; admin only. Dispatches by node type like the other handlers.
     */
    @AuditedCall({"msgType", "admin-code-envs-log", "envLang", "$"+"{envLang}", "envName", "$"+"{envName}"})
    @RequestMapping(value = "/{envLang}/{envName}/logs", method = RequestMethod.GET)
    public void listLogs(HttpServletRequest req, HttpServletResponse resp,
                         @PathVariable String envLang,
                         @PathVariable String envName) throws Exception {

        EnvLang el = EnvLang.valueOf(envLang.toUpperCase());

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }

        switch (ApplicationConfigurator.getNodeType()) {
            case AUTOMATION:
                writeJSON(resp, automationNodeCodeEnvsService.listLogs(el, envName));
                break;
            case DESIGN:
                writeJSON(resp, designNodeCodeEnvsService.listLogs(el, envName));
                break;
            default:
                throw new IllegalArgumentException("No code envs on nodes of type " + ApplicationConfigurator.getNodeType());
        }
    }

    /**
     * Streams one log file as plain text; admin only. The {logName:.+} pattern keeps dots in the
     * name, so a name such as install.log reaches the service whole.
     */
    @AuditedCall({"msgType", "admin-code-envs-log", "envLang", "$"+"{envLang}", "envName", "$"+"{envName}"})
    @RequestMapping(value = "/{envLang}/{envName}/logs/{logName:.+}", method = RequestMethod.GET)
    public void getLog(HttpServletRequest req, HttpServletResponse resp,
                         @PathVariable String envLang,
                         @PathVariable String envName,
                         @PathVariable String logName) throws Exception {

        EnvLang el = EnvLang.valueOf(envLang.toUpperCase());

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }

        File log;
        switch (ApplicationConfigurator.getNodeType()) {
            case AUTOMATION:
                log = automationNodeCodeEnvsService.getLogFile(el, envName, logName);
                break;
            case DESIGN:
                log = designNodeCodeEnvsService.getLogFile(el, envName, logName);
                break;
            default:
                throw new IllegalArgumentException("No code envs on nodes of type " + ApplicationConfigurator.getNodeType());
        }
        // A log the service cannot find comes back as null and is turned into an IOException
        // naming the requested log.
        if (log == null) {
            throw new IOException("No log " + logName);
        }
        writeFile(resp, log, "text/plain");
    }

    /**
     * Loads the design env for display and sets the caller's MANAGE_USERS and UPDATE flags on it.
     * The env is loaded outside the transaction; only the permission lookups run inside it. Used
     * by get, modify and updatePackages.
     */
    private AbstractDesignUIEnv getDesignUIEnv(AuthCtx authCtx, EnvLang el, String envName) throws IOException, DKUSecurityException {
        AbstractDesignUIEnv designEnv = designNodeCodeEnvsService.getEnvForUI(el, envName, true);
        try (Transaction t = transactionService.beginRead()) {
            designEnv.canManageUsersCodeEnv = permissionsService.hasCodeEnvPrivilege(authCtx, el, envName, CodeEnvLevelPrivilegeType.MANAGE_USERS);
            designEnv.canUpdateCodeEnv = permissionsService.hasCodeEnvPrivilege(authCtx, el, envName, CodeEnvLevelPrivilegeType.UPDATE);
        }
        return designEnv;
    }

    /**
     * The automation counterpart of getDesignUIEnv, with the same two privilege flags set from one
     * read transaction.
     */
    private AutomationUIEnv getAutomationUIEnv(AuthCtx authCtx, EnvLang el, String envName) throws Exception {
       AutomationUIEnv automationEnv = automationNodeCodeEnvsService.getEnvForUI(el, envName, true);
        try (Transaction t = transactionService.beginRead()) {
            automationEnv.canManageUsersCodeEnv = permissionsService.hasCodeEnvPrivilege(authCtx, el, envName, CodeEnvLevelPrivilegeType.MANAGE_USERS);
            automationEnv.canUpdateCodeEnv = permissionsService.hasCodeEnvPrivilege(authCtx, el, envName, CodeEnvLevelPrivilegeType.UPDATE);
        }

        return automationEnv;
    }


    /**
     * A single named logger shared by every handler in the controller.
     */
    private static Logger logger = Logger.getLogger("dip.public.code-envs");
}

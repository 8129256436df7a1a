/*
 * Exposes administration of code environments over HTTP under /publicapi/admin/code-envs: listing,
 * reading, creating, updating and deleting envs, rebuilding packages and images, toggling Jupyter
 * support, and reading usages, versions and logs. Each handler first resolves the caller's auth
 * context inside a short read transaction and checks a permission. It then picks the
 * automation-node or design-node service from the configured node type and rejects any other node
 * type with IllegalArgumentException. Long operations return a FutureResponse; when it holds no
 * result yet, the handler blocks on the future service until the job ends, so those responses
 * carry the final result as JSON. Updates load the stored env, copy selected fields from the
 * request body onto it, and save that merged object.
 */
package com.daltetra.dip.server.api.admin;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ApplicationConfigurator.DSSNodeType;
import com.daltetra.dip.code.AutomationNodeCodeEnvsService;
import com.daltetra.dip.code.AutomationNodeManagedEnvUtils;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvModel.AbstractAutomationUIEnv;
import com.daltetra.dip.code.CodeEnvModel.AbstractAutomationUIEnvVersion;
import com.daltetra.dip.code.CodeEnvModel.AbstractDesignUIEnv;
import com.daltetra.dip.code.CodeEnvModel.AutomationEnvRootDef;
import com.daltetra.dip.code.CodeEnvModel.AutomationNewEnvSpec;
import com.daltetra.dip.code.CodeEnvModel.AutomationUIPythonEnv;
import com.daltetra.dip.code.CodeEnvModel.AutomationUIPythonEnvVersion;
import com.daltetra.dip.code.CodeEnvModel.AutomationUIREnv;
import com.daltetra.dip.code.CodeEnvModel.AutomationUIREnvVersion;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvDeploymentMode;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvUpdateSettings;
import com.daltetra.dip.code.CodeEnvModel.DesignNewPythonEnvSpec;
import com.daltetra.dip.code.CodeEnvModel.DesignNewREnvSpec;
import com.daltetra.dip.code.CodeEnvModel.DesignUIPythonEnv;
import com.daltetra.dip.code.CodeEnvModel.DesignUIREnv;
import com.daltetra.dip.code.CodeEnvModel.EnvCreationResult;
import com.daltetra.dip.code.CodeEnvModel.EnvDeletionResult;
import com.daltetra.dip.code.CodeEnvModel.EnvImageRebuildResult;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.EnvUpdateResult;
import com.daltetra.dip.code.CodeEnvModel.EnvVersionRef;
import com.daltetra.dip.code.CodeEnvModel.UsedCodeEnvRef;
import com.daltetra.dip.code.CodeEnvUsagesService;
import com.daltetra.dip.code.DesignNodeCodeEnvsService;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.projects.importexport.CommonBundleUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Map;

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
 * Handlers return nothing and write their results straight to the servlet response through
 * writeJSON and writeFile, inherited from the base class, so each method is void and the response
 * body is whatever those helpers emit.
 */
@Controller
@RequestMapping(value="/publicapi/admin/code-envs")
public class PublicAPICodeEnvsController extends PublicAPIControllerBase {

    /**
     * The auth and permission services resolve and check the caller on every request; both
     * node-type services are injected, and the choice between them is made per request from
     * ApplicationConfigurator.getNodeType().
     */
    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private TransactionService transactionService;
    @Autowired private AutomationNodeCodeEnvsService automationNodeCodeEnvsService;
    @Autowired private DesignNodeCodeEnvsService designNodeCodeEnvsService;
    /**
     * Usage lookups go through this service on every node type, with no node-type dispatch.
     */
    @Autowired private CodeEnvUsagesService codeEnvUsagesService;
    /**
     * Used only to block on a job when a started operation returns a job id instead of a ready
     * result.
     */
    @Autowired private FutureService futureService;
    /**
     * Used only by add, which audits inline; the other handlers rely on their AuditedCall
     * annotation.
     */
    @Autowired private AuditTrailService auditTrailService;

    /**
     * Lists all code envs of this node with their kernel spec names. The read transaction covers
     * only authentication and the admin check; it is closed before the listing is fetched, so the
     * listing runs outside it.
     */
    @AuditedCall({"msgType", "admin-code-envs-list"})
    @RequestMapping(value = "/", method=RequestMethod.GET) 
    public void list(HttpServletRequest req, HttpServletResponse resp) throws Exception{
        // Try-with-resources closes the transaction even when the admin check throws, and that
        // exception ends the request before any env data is read.
        try (Transaction t = transactionService.beginRead()){
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }

        // The node type decides which service owns the envs; for example an automation node reads
        // from automationNodeCodeEnvsService, a design node from designNodeCodeEnvsService.
        switch (ApplicationConfigurator.getNodeType()) {
        case AUTOMATION:
            writeJSON(resp, automationNodeCodeEnvsService.listCodeEnvsWithKernelSpecNames_NT());
            break;
        case DESIGN:
            writeJSON(resp, designNodeCodeEnvsService.listCodeEnvsWithKernelSpecNames_NT());
            break;
        default:
            // Any node type other than automation or design has no code envs, so the request fails
            // here after the caller has already passed the admin check.
            throw new IllegalArgumentException("No code envs on nodes of type " + ApplicationConfigurator.getNodeType());
        }
    }

    /**
     * Returns one env in the UI form of its language. The ".+" pattern keeps a dot inside the env
     * name, which Spring would otherwise cut off as a file extension.
     */
    @AuditedCall({"msgType", "admin-code-envs-get"})
    @RequestMapping(value = "/{envLang}/{envName:.+}", method=RequestMethod.GET) 
    public void get(HttpServletRequest req, HttpServletResponse resp,
                      @PathVariable String envLang, @PathVariable String envName) throws Exception{
        try (Transaction t = transactionService.beginRead()){
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        // The path segment is upper-cased to match the enum constant, so "python" and "Python"
        // both map to PYTHON; an unknown language makes valueOf throw IllegalArgumentException.
        EnvLang el = EnvLang.valueOf(envLang.toUpperCase());

        switch (ApplicationConfigurator.getNodeType()) {
        case AUTOMATION:
            writeJSON(resp, automationNodeCodeEnvsService.getEnvForUI(el, envName, true));
            break;
        case DESIGN:
            writeJSON(resp, designNodeCodeEnvsService.getEnvForUI(el, envName, true));
            break;
        default:
            throw new IllegalArgumentException("No code envs on nodes of type " + ApplicationConfigurator.getNodeType());
        }
    }


    /**
     * Deletes an env and answers only once the deletion job has finished. The audit annotation
     * names the language and env from the path.
     */
    @AuditedCall({"msgType", "admin-code-envs-delete",
                  "envLang", "${envLang}",
                  "envName", "${envName}"})
    @RequestMapping(value = "/{envLang}/{envName:.+}", method=RequestMethod.DELETE) 
    public void delete(HttpServletRequest req, HttpServletResponse resp,
                      @PathVariable String envLang, @PathVariable String envName) throws Exception{
        // Declared outside the transaction block because the auth context is needed again to start
        // the job after the transaction has closed.
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()){
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        EnvLang el = EnvLang.valueOf(envLang.toUpperCase());
        // The parsed enum is logged, so the log shows PYTHON or R whatever case the URL used.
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

        // The service may finish at once and put the result in its first response; otherwise only
        // a job id comes back and this call blocks until the job ends, so the client receives the
        // final EnvDeletionResult rather than a job handle.
        if (!fr.hasResult) {
            fr = futureService.waitForFinalResponse(fr.jobId);
        }
        writeJSON(resp, fr.result);
    }

    /**
     * Creates an env from a JSON body whose class depends on node type and language. It requires
     * the create-code-env privilege rather than admin, and it audits inline instead of through
     * AuditedCall so that the event can mark success or failure.
     */
    @AuditInline()
    @RequestMapping(value = "/{envLang}/{envName:.+}", method=RequestMethod.POST) 
    public void add(HttpServletRequest req, HttpServletResponse resp,
                      @PathVariable String envLang, @PathVariable String envName) throws Exception{
        // The language is parsed before authentication and outside the audit try block, so an
        // unknown language fails with no audit event and before any permission check.
        EnvLang el = EnvLang.valueOf(envLang.toUpperCase());
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()){
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkCreateCodeEnvPrivilege(authCtx);
        }
        // Everything after the permission check sits in this try, so any later failure, including
        // a failed job wait or response write, is audited before being rethrown.
        try {
            FutureResponse<EnvCreationResult> fr;
            switch (ApplicationConfigurator.getNodeType()) {
            case AUTOMATION: {
                // On automation nodes a single spec class serves both languages; the language and
                // name are taken from the URL and overwrite whatever the body carried.
                AutomationNewEnvSpec spec = getRequestBodyAs(req, AutomationNewEnvSpec.class);
                spec.envLang = el;
                spec.envName = envName;

                logger.info("Creating " + envName + " of type " + el + " with spec " + JSON.json(spec));
                fr = automationNodeCodeEnvsService.startCreateEnv(authCtx, spec);
                break;
            }
            case DESIGN: {
                switch (el) {
                case PYTHON: {
                    // The name comes from the URL, and the core package set is derived only after
                    // parsing, so it follows the interpreter chosen in the body.
                    DesignNewPythonEnvSpec spec = getRequestBodyAs(req, DesignNewPythonEnvSpec.class);
                    spec.envName = envName;
                    spec.initializeCorePackageSetBasedOnInterpreter();

                    logger.info("Creating " + envName + " of type " + el + " with spec " + JSON.json(spec));
                    fr = designNodeCodeEnvsService.startCreatePythonEnv(authCtx, spec);
                    break;
                }
                case R: {
                    // For R only the name is overridden from the URL; no core package set is
                    // derived.
                    DesignNewREnvSpec spec = getRequestBodyAs(req, DesignNewREnvSpec.class);
                    spec.envName = envName;

                    logger.info("Creating " + envName + " of type " + el + " with spec " + JSON.json(spec));
                    fr = designNodeCodeEnvsService.startCreateREnv(authCtx, spec);
                    break;
                }
                default:
                    throw new Error("unreachable");
                }
                break;
            }
            default:
                throw new IllegalArgumentException("No code envs on nodes of type " + ApplicationConfigurator.getNodeType());
            }
    
            // Same wait as in delete: a ready result is used as is, otherwise the call blocks on
            // the job id until the final EnvCreationResult is available.
            if (!fr.hasResult) {
                fr = futureService.waitForFinalResponse(fr.jobId);
            }
            writeJSON(resp, fr.result);
            // The success event is emitted only after the result has been written; if writing
            // throws, the catch records a failure instead of a success.
            auditTrailService.generic("admin-code-envs-create")
                             .with("envName", envName)
                             .with("envLang", el.name())
                             .emit();
        } catch (Exception e) {
            // The failure event carries the exception and the same name and language keys as the
            // success event.
            auditTrailService.failure("admin-code-envs-create", e)
                             .with("envName", envName)
                             .with("envLang", el.name())
                             .emit();
            // Rethrown unchanged, so the caller sees the original error after its failure event is
            // emitted.
            throw e;
        }
    }


    /**
     * Updates an env's settings from a full UI-shaped body. The stored env is loaded first and
     * only the editable fields are copied from the body onto it, so other body fields are ignored;
     * the env is reloaded after saving so the response shows what was stored.
     */
    @AuditedCall({"msgType", "admin-code-envs-update",
                  "envLang", "${envLang}",
                  "envName", "${envName}"})
    @RequestMapping(value = "/{envLang}/{envName:.+}", method=RequestMethod.PUT) 
    public void modify(HttpServletRequest req, HttpServletResponse resp,
                      @PathVariable String envLang, @PathVariable String envName) throws Exception{
        // Parsed before authentication, so an unknown language fails before the admin check runs.
        EnvLang el = EnvLang.valueOf(envLang.toUpperCase());
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()){
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }

        logger.info("Updating " + envName + " of type " + el);
        switch (ApplicationConfigurator.getNodeType()) {
        case AUTOMATION: {
            AbstractAutomationUIEnv uiEnv;
            switch (el) {
            case PYTHON:
                // The body class is chosen from the language so that the casts in
                // modifyAutomationEnv match the runtime type of both objects.
                uiEnv = getRequestBodyAs(req, AutomationUIPythonEnv.class);
                break;
            case R:
                uiEnv = getRequestBodyAs(req, AutomationUIREnv.class);
                break;
            default:
                throw new Error("unreachable");
            }
            // The stored env is the base of the merge; fields the merge does not touch keep their
            // stored values.
            AbstractAutomationUIEnv currentEnv = automationNodeCodeEnvsService.getEnvForUI(el, envName, true);
            modifyAutomationEnv(envName, el, currentEnv, uiEnv, authCtx);
            writeJSON(resp, automationNodeCodeEnvsService.getEnvForUI(el, envName, true));
            break;
        } 
        case DESIGN: {
            AbstractDesignUIEnv uiEnv;
            switch (el) {
            case PYTHON:
                // As on automation nodes, the body class follows the language so the casts in
                // modifyDesignEnv succeed.
                uiEnv = getRequestBodyAs(req, DesignUIPythonEnv.class);
                break;
            case R:
                uiEnv = getRequestBodyAs(req, DesignUIREnv.class);
                break;
            default:
                throw new Error("unreachable");
            }
            AbstractDesignUIEnv currentEnv = designNodeCodeEnvsService.getEnvForUI(el, envName, true);
            modifyDesignEnv(envName, el, currentEnv, uiEnv, authCtx);
            writeJSON(resp, designNodeCodeEnvsService.getEnvForUI(el, envName, true));
            break;
        }
        default:
            throw new IllegalArgumentException("No code envs on nodes of type " + ApplicationConfigurator.getNodeType());
        }
    }

    /** Copies the editable settings of uiEnv onto currentEnv and saves it */
    private void modifyDesignEnv(String envName, EnvLang el, AbstractDesignUIEnv currentEnv, AbstractDesignUIEnv uiEnv, AuthCtx authCtx) throws IOException {
        // First pass copies who may use the env: the usable-by-all flag, the owner and the
        // permissions. The owner sits in desc, which is read through the concrete class, hence the
        // casts on both sides.
        switch (el) {
        case PYTHON:
            ((DesignUIPythonEnv)currentEnv).usableByAll = uiEnv.usableByAll;
            ((DesignUIPythonEnv)currentEnv).desc.owner = ((DesignUIPythonEnv)uiEnv).desc.owner;
            ((DesignUIPythonEnv)currentEnv).permissions = uiEnv.permissions;
            break;
        case R:
            ((DesignUIREnv)currentEnv).usableByAll = uiEnv.usableByAll;
            ((DesignUIREnv)currentEnv).desc.owner = ((DesignUIREnv)uiEnv).desc.owner;
            ((DesignUIREnv)currentEnv).permissions = uiEnv.permissions;
            break;
        default:
            break;
        }
        // Second pass copies spec and install options. Python also copies the core package set and
        // the yarn Python binary, which the R case leaves as stored; the conda env name is read
        // from the abstract body and written into the concrete desc.
        switch (el) {
        case PYTHON:
            ((DesignUIPythonEnv)currentEnv).desc.externalCondaEnvName = uiEnv.externalCondaEnvName;
            ((DesignUIPythonEnv)currentEnv).specCondaEnvironment = uiEnv.specCondaEnvironment;
            ((DesignUIPythonEnv)currentEnv).specPackageList = uiEnv.specPackageList;
            ((DesignUIPythonEnv)currentEnv).desc.installCorePackages = ((DesignUIPythonEnv)uiEnv).desc.installCorePackages;
            ((DesignUIPythonEnv)currentEnv).desc.corePackagesSet = ((DesignUIPythonEnv)uiEnv).desc.corePackagesSet;
            ((DesignUIPythonEnv)currentEnv).desc.installJupyterSupport = ((DesignUIPythonEnv)uiEnv).desc.installJupyterSupport;
            ((DesignUIPythonEnv)currentEnv).desc.yarnPythonBin = ((DesignUIPythonEnv)uiEnv).desc.yarnPythonBin;
            break;
        case R:
            ((DesignUIREnv)currentEnv).desc.externalCondaEnvName = uiEnv.externalCondaEnvName;
            ((DesignUIREnv)currentEnv).specCondaEnvironment = uiEnv.specCondaEnvironment;
            ((DesignUIREnv)currentEnv).specPackageList = uiEnv.specPackageList;
            ((DesignUIREnv)currentEnv).desc.installCorePackages = ((DesignUIREnv)uiEnv).desc.installCorePackages;
            ((DesignUIREnv)currentEnv).desc.installJupyterSupport = ((DesignUIREnv)uiEnv).desc.installJupyterSupport;
            break;
        default:
            break;
        }
        // Saved even when the language matched neither case, in which case the stored env is
        // written back as loaded.
        designNodeCodeEnvsService.saveEnvForUI(authCtx, el, envName, currentEnv, true);
    }

    /** Copies the editable settings of uiEnv and of its versions onto currentEnv and saves it */
    private void modifyAutomationEnv(String envName, EnvLang el, AbstractAutomationUIEnv currentEnv, AbstractAutomationUIEnv uiEnv, AuthCtx authCtx) throws
            Exception {
        // Top-level fields are replaced wholesale by the body's values, so a field the body leaves
        // out becomes null on the stored env.
        switch (el) {
        case PYTHON:
            ((AutomationUIPythonEnv)currentEnv).usableByAll = uiEnv.usableByAll;
            ((AutomationUIPythonEnv)currentEnv).owner = uiEnv.owner;
            ((AutomationUIPythonEnv)currentEnv).permissions = uiEnv.permissions;
            ((AutomationUIPythonEnv)currentEnv).envSettings = uiEnv.envSettings;
            break;
        case R:
            ((AutomationUIREnv)currentEnv).usableByAll = uiEnv.usableByAll;
            ((AutomationUIREnv)currentEnv).owner = uiEnv.owner;
            ((AutomationUIREnv)currentEnv).permissions = uiEnv.permissions;
            ((AutomationUIREnv)currentEnv).envSettings = uiEnv.envSettings;
            break;
        default:
            break;
        }

        // Both sides are flattened into maps keyed the same way: "current" for the current
        // version, "no" for the noVersion entry, and the version id for each listed version. Body
        // versions are thus matched to stored ones by key, and null slots or null lists add no
        // entries.
        Map<String, AbstractAutomationUIEnvVersion> currentVersions = Maps.newHashMap();
        Map<String, AbstractAutomationUIEnvVersion> uiVersions = Maps.newHashMap();
        switch (el) {
        case PYTHON:
            if (((AutomationUIPythonEnv)currentEnv).currentVersion != null) {
                currentVersions.put("current", ((AutomationUIPythonEnv)currentEnv).currentVersion);
            }
            if (((AutomationUIPythonEnv)currentEnv).noVersion != null) {
                currentVersions.put("no", ((AutomationUIPythonEnv)currentEnv).noVersion);
            }
            if (((AutomationUIPythonEnv)currentEnv).versions != null) {
                for (AutomationUIPythonEnvVersion version : ((AutomationUIPythonEnv)currentEnv).versions) {
                    currentVersions.put(version.versionId, version);
                }
            }
            if (((AutomationUIPythonEnv)uiEnv).currentVersion != null) {
                uiVersions.put("current", ((AutomationUIPythonEnv)uiEnv).currentVersion);
            }
            if (((AutomationUIPythonEnv)uiEnv).noVersion != null) {
                uiVersions.put("no", ((AutomationUIPythonEnv)uiEnv).noVersion);
            }
            if (((AutomationUIPythonEnv)uiEnv).versions != null) {
                for (AutomationUIPythonEnvVersion version : ((AutomationUIPythonEnv)uiEnv).versions) {
                    uiVersions.put(version.versionId, version);
                }
            }
            break;
        case R:
            if (((AutomationUIREnv)currentEnv).currentVersion != null) {
                currentVersions.put("current", ((AutomationUIREnv)currentEnv).currentVersion);
            }
            if (((AutomationUIREnv)currentEnv).noVersion != null) {
                currentVersions.put("no", ((AutomationUIREnv)currentEnv).noVersion);
            }
            if (((AutomationUIREnv)currentEnv).versions != null) {
                for (AutomationUIREnvVersion version : ((AutomationUIREnv)currentEnv).versions) {
                    currentVersions.put(version.versionId, version);
                }
            }
            if (((AutomationUIREnv)uiEnv).currentVersion != null) {
                uiVersions.put("current", ((AutomationUIREnv)uiEnv).currentVersion);
            }
            if (((AutomationUIREnv)uiEnv).noVersion != null) {
                uiVersions.put("no", ((AutomationUIREnv)uiEnv).noVersion);
            }
            if (((AutomationUIREnv)uiEnv).versions != null) {
                for (AutomationUIREnvVersion version : ((AutomationUIREnv)uiEnv).versions) {
                    uiVersions.put(version.versionId, version);
                }
            }
            break;
        default:
            break;
        }
        // Every key in the body must exist in the stored env. With stored keys {current, v1} and
        // body keys {current, v2} this throws before saving, although the top-level fields were
        // already copied onto the in-memory currentEnv. Stored versions missing from the body are
        // allowed.
        if (!currentVersions.keySet().containsAll(uiVersions.keySet())) {
            throw new IllegalArgumentException("Trying to update non existing code env versions");
        }

        // update the existing versions from the matching ui versions
        for (Map.Entry<String, AbstractAutomationUIEnvVersion> currentVersionWithId : currentVersions.entrySet()) {
            AbstractAutomationUIEnvVersion currentVersion = currentVersionWithId.getValue();
            AbstractAutomationUIEnvVersion envVersion = uiVersions.get(currentVersionWithId.getKey());
            // A stored version with no counterpart in the body is left as stored and the loop
            // moves on.
            if (envVersion == null) {
                logger.warn("Trying to update a version with empty, skipping");
                continue;
            }

            // Python versions copy the core package set and the yarn Python binary; R versions
            // copy the yarn R binary instead. Both copy the conda env name, spec lists and install
            // flags.
            switch (el) {
            case PYTHON:
                ((AutomationUIPythonEnvVersion)currentVersion).desc.externalCondaEnvName = ((AutomationUIPythonEnvVersion)envVersion).desc.externalCondaEnvName;
                ((AutomationUIPythonEnvVersion)currentVersion).specCondaEnvironment = envVersion.specCondaEnvironment;
                ((AutomationUIPythonEnvVersion)currentVersion).specPackageList = envVersion.specPackageList;
                ((AutomationUIPythonEnvVersion)currentVersion).desc.installCorePackages = ((AutomationUIPythonEnvVersion)envVersion).desc.installCorePackages;
                ((AutomationUIPythonEnvVersion)currentVersion).desc.corePackagesSet = ((AutomationUIPythonEnvVersion)envVersion).desc.corePackagesSet;
                ((AutomationUIPythonEnvVersion)currentVersion).desc.installJupyterSupport = ((AutomationUIPythonEnvVersion)envVersion).desc.installJupyterSupport;
                ((AutomationUIPythonEnvVersion)currentVersion).desc.yarnPythonBin = ((AutomationUIPythonEnvVersion)envVersion).desc.yarnPythonBin;
                break;
            case R:
                ((AutomationUIREnvVersion)currentVersion).desc.externalCondaEnvName = ((AutomationUIREnvVersion)envVersion).desc.externalCondaEnvName;
                ((AutomationUIREnvVersion)currentVersion).specCondaEnvironment = envVersion.specCondaEnvironment;
                ((AutomationUIREnvVersion)currentVersion).specPackageList = envVersion.specPackageList;
                ((AutomationUIREnvVersion)currentVersion).desc.installCorePackages = ((AutomationUIREnvVersion)envVersion).desc.installCorePackages;
                ((AutomationUIREnvVersion)currentVersion).desc.installJupyterSupport = ((AutomationUIREnvVersion)envVersion).desc.installJupyterSupport;
                ((AutomationUIREnvVersion)currentVersion).desc.yarnRBin = ((AutomationUIREnvVersion)envVersion).desc.yarnRBin;
                break;
            default:
                break;
            }
        }

        // A single save after all versions are merged writes the top-level fields and every
        // version together.
        automationNodeCodeEnvsService.saveEnvForUI(authCtx, el, envName, currentEnv, true);
    }

    /**
     * Reinstalls packages according to the env's stored spec; the request body is not read.
     * forceRebuildEnv defaults to false when the query parameter is absent, and it is the only
     * update setting this handler sets.
     */
    @AuditedCall({"msgType", "admin-code-envs-update",
                  "envLang", "${envLang}",
                  "envName", "${envName}"})
    @RequestMapping(value = "/{envLang}/{envName}/packages", method=RequestMethod.POST)
    public void updatePackages(HttpServletRequest req, HttpServletResponse resp,
                      @PathVariable String envLang, @PathVariable String envName, @RequestParam(defaultValue="false") boolean forceRebuildEnv) throws Exception{
        EnvLang el = EnvLang.valueOf(envLang.toUpperCase());
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()){
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }

        logger.info("Updating packages of " + envName + " of type " + el);
        CodeEnvUpdateSettings updateSettings = new CodeEnvUpdateSettings();
        updateSettings.forceRebuildEnv = forceRebuildEnv;
        FutureResponse<EnvUpdateResult> fr;
        switch (ApplicationConfigurator.getNodeType()) {
        case AUTOMATION:
            // Both node services take the same arguments here, unlike the image rebuild and
            // Jupyter handlers.
            fr = automationNodeCodeEnvsService.startUpdateEnvAccordingToSpec(authCtx, el, envName, updateSettings);
            break;
        case DESIGN:
            fr = designNodeCodeEnvsService.startUpdateEnvAccordingToSpec(authCtx, el, envName, updateSettings);
            break;
        default:
            throw new IllegalArgumentException("No code envs on nodes of type " + ApplicationConfigurator.getNodeType());
        }

        // Blocks until the update job ends when the first response carries no result, so the
        // client gets the final EnvUpdateResult.
        if (!fr.hasResult) {
            fr = futureService.waitForFinalResponse(fr.jobId);
        }
        writeJSON(resp, fr.result);
    }

    /**
     * Rebuilds the images of an env. envVersion is optional and may be null.
     */
    @AuditedCall({"msgType", "admin-code-envs-update",
            "envLang", "${envLang}",
            "envName", "${envName}"})
    @RequestMapping(value = "/{envLang}/{envName}/images", method=RequestMethod.POST)
    public void updateImages(HttpServletRequest req, HttpServletResponse resp,
                              @PathVariable String envLang, @PathVariable String envName,
                              @RequestParam(required=false) String envVersion) throws Exception{
        EnvLang el = EnvLang.valueOf(envLang.toUpperCase());
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()){
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }

        logger.info("Rebuild image packages of " + envName + " of type " + el);
        CodeEnvUpdateSettings updateSettings = new CodeEnvUpdateSettings();
        updateSettings.versionToUpdate = envVersion;
        FutureResponse<EnvImageRebuildResult> fr;
        switch (ApplicationConfigurator.getNodeType()) {
            case AUTOMATION:
                // Automation nodes receive the requested version, which is null when the parameter
                // was omitted.
                fr = automationNodeCodeEnvsService.startRebuildImage(authCtx, el, envName, envVersion);
                break;
            case DESIGN:
                // Design nodes are called with no version argument, so a supplied envVersion has
                // no effect on them.
                fr = designNodeCodeEnvsService.startRebuildImage(authCtx, el, envName);
                break;
            default:
                throw new IllegalArgumentException("No code envs on nodes of type " + ApplicationConfigurator.getNodeType());
        }

        if (!fr.hasResult) {
            fr = futureService.waitForFinalResponse(fr.jobId);
        }
        writeJSON(resp, fr.result);
    }

    /**
     * Installs Jupyter support when the required active parameter is true and removes it when
     * false; the value is also recorded in the audit event.
     */
    @AuditedCall({"msgType", "admin-code-envs-update",
                  "envLang", "${envLang}",
                  "envName", "${envName}",
                  "active", "${active}"})
    @RequestMapping(value = "/{envLang}/{envName}/jupyter", method=RequestMethod.POST)
    public void setJupyterSupport(HttpServletRequest req, HttpServletResponse resp,
                              @PathVariable String envLang, @PathVariable String envName, @RequestParam boolean active
    ) throws Exception{
        EnvLang el = EnvLang.valueOf(envLang.toUpperCase());
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()){
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }

        logger.info("Set jupyter support of " + envName + " of type " + el + " to " + active);
        FutureResponse<EnvUpdateResult> fr;
        switch (ApplicationConfigurator.getNodeType()) {
        case AUTOMATION:
            // On automation nodes the root definition is read first because envs in
            // AUTOMATION_VERSIONED deployment mode are refused; other modes go on to start the
            // job.
            AutomationEnvRootDef env = automationNodeCodeEnvsService.getEnvRootDef(el, envName);
            if (env.deploymentMode == CodeEnvDeploymentMode.AUTOMATION_VERSIONED) {
                throw new IllegalArgumentException("Cannot alter jupyter support for versioned envs");
            }
            if (active) {
                fr = automationNodeCodeEnvsService.startInstallJupyterSupport(authCtx, el, envName, null);
            } else {
                fr = automationNodeCodeEnvsService.startRemoveJupyterSupport(authCtx, el, envName, null);
            }
            break;
        // Design nodes start the job directly, with no deployment-mode check.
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

        // As elsewhere, a pending job is awaited so the response holds the final EnvUpdateResult.
        if (!fr.hasResult) {
            fr = futureService.waitForFinalResponse(fr.jobId);
        }
        writeJSON(resp, fr.result);
    }

    /**
     * Lists usages across all code envs; the null reference, cast to select the right overload,
     * asks for every env rather than one.
     */
    @AuditedCall({"msgType", "admin-code-envs-usages"})
    @RequestMapping(value = "/usages", method=RequestMethod.GET) 
    public void getAllUsages(HttpServletRequest req, HttpServletResponse resp) throws Exception{
        try (Transaction t = transactionService.beginRead()){
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        logger.info("Get all code env usages");
        writeJSON(resp, codeEnvUsagesService.listUsages((UsedCodeEnvRef)null/*list all */, new String[]{}));
    }

    /**
     * Same usage listing, narrowed to the one env named by language and name in the path.
     */
    @AuditedCall({"msgType", "admin-code-envs-usages",
                  "envLang", "${envLang}",
                  "envName", "${envName}"})
    @RequestMapping(value = "/{envLang}/{envName}/usages", method=RequestMethod.GET) 
    public void getUsages(HttpServletRequest req, HttpServletResponse resp,
                      @PathVariable String envLang, @PathVariable String envName) throws Exception{
        EnvLang el = EnvLang.valueOf(envLang.toUpperCase());
        try (Transaction t = transactionService.beginRead()){
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        logger.info("Get usages of " + envName + " of type " + el);
        writeJSON(resp, codeEnvUsagesService.listUsages(new UsedCodeEnvRef(el, envName), new String[]{}));
    }

    /**
     * Response of getEnvVersion. lang, name and projectKey echo the request; bundleId and version
     * are filled only on automation nodes and stay null otherwise.
     */
    public static class FullCodeEnvRef {
        public EnvLang lang;
        public String name;
        public String version;
        public String projectKey;
        public String bundleId;
    }

    /**
     * Reports which version of an env a project uses. Unlike the other handlers, the whole lookup
     * and the response write run inside the read transaction, not only the permission check.
     */
    @AuditedCall({"msgType", "admin-code-envs-version",
            "envLang", "${envLang}",
            "envName", "${envName}",
            "projectKey", "${projectKey}"})
    @RequestMapping(value = "/{envLang}/{envName}/{projectKey}/version", method=RequestMethod.GET)
    public void getEnvVersion(HttpServletRequest req, HttpServletResponse resp,
                          @PathVariable String envLang, @PathVariable String envName, @PathVariable String projectKey) throws Exception{
        EnvLang el = EnvLang.valueOf(envLang.toUpperCase());
        try (Transaction t = transactionService.beginRead()){
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            logger.info("Get env version of " + envName + " of type " + el + " for " + projectKey);
            FullCodeEnvRef ret = new FullCodeEnvRef();
            ret.name = envName;
            ret.lang = el;
            ret.projectKey = projectKey;

            // On a design node this block is skipped and the response holds only lang, name and
            // projectKey.
            if (ApplicationConfigurator.getNodeType() == DSSNodeType.AUTOMATION) {
                String bundleId = null;
                // bundleId stays null when the project has no active bundle.
                if (CommonBundleUtils.hasActiveBundle(projectKey)) {
                    bundleId = CommonBundleUtils.getActiveBundleId(projectKey);
                }
                ret.bundleId = bundleId;
                CodeEnvModel.AutomationEnvRootDef env = automationNodeCodeEnvsService.getEnvRootDef(el, envName);
                // A version is looked up only for versioned deployment with a non-blank bundle id;
                // for example a non-versioned env, or a project without an active bundle, yields a
                // null version. A missing bundle link also leaves it null.
                if (env.deploymentMode == CodeEnvModel.CodeEnvDeploymentMode.AUTOMATION_VERSIONED && StringUtils.isNotBlank(bundleId)) {
                    EnvVersionRef versionRef = AutomationNodeManagedEnvUtils.getNamedBundleLink(el, envName, projectKey, bundleId);
                    if (versionRef != null) {
                        ret.version = versionRef.envVersion;
                    }
                }
            }
            writeJSON(resp, ret);
        }
    }

    /**
     * Lists the env's logs from the service that owns envs on this node type.
     */
    @AuditedCall({"msgType", "admin-code-envs-log",
                  "envLang", "${envLang}",
                  "envName", "${envName}"})
    @RequestMapping(value = "/{envLang}/{envName}/logs", method=RequestMethod.GET) 
    public void listLogs(HttpServletRequest req, HttpServletResponse resp,
                      @PathVariable String envLang, @PathVariable String envName, @RequestParam(required=false) String envVersion) throws Exception{
        EnvLang el = EnvLang.valueOf(envLang.toUpperCase());
        try (Transaction t = transactionService.beginRead()){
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
     * Sends one log file as plain text. The ".+" pattern keeps a dotted suffix such as ".log" in
     * logName instead of Spring dropping it as an extension.
     */
    @AuditedCall({"msgType", "admin-code-envs-log",
                  "envLang", "${envLang}",
                  "envName", "${envName}"})
    @RequestMapping(value = "/{envLang}/{envName}/logs/{logName:.+}", method=RequestMethod.GET) 
    public void getLog(HttpServletRequest req, HttpServletResponse resp,
                      @PathVariable String envLang, @PathVariable String envName, @PathVariable String logName) throws Exception{
        EnvLang el = EnvLang.valueOf(envLang.toUpperCase());
        try (Transaction t = transactionService.beginRead()){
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
        // A null file from the service is turned into an IOException, so the request fails rather
        // than sending an empty body.
        if (log == null) {
            throw new IOException("No log " + logName);
        }
        writeFile(resp, log, "text/plain");
    }

    /**
     * One static logger with a fixed category serves every handler in this controller.
     */
    private static Logger logger = Logger.getLogger("dip.public.code-envs");
}

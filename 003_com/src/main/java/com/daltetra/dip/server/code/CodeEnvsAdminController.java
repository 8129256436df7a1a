/*
 * Serves the HTTP endpoints that list, create, inspect, save, update, delete, import, export and
 * diagnose code environments on design and automation nodes, along with the envs attached to
 * plugins and business applications. Most handlers follow the same order. They open a short read
 * transaction, resolve the caller from the request, check a global or per-env right, close the
 * transaction, and then pass the parsed parameters to the design or automation env service and
 * write its result as JSON. Long operations go through start* service methods, whose
 * FutureResponse result (as the business-app handlers show by type) is serialised for the client.
 * Auditing is either declared with @AuditedCall and templated fields, or emitted inline as a
 * success event after the work and a failure event in a catch that rethrows. The plugin and
 * business-app endpoints are not tied to one node kind, so they pick the service from
 * ApplicationConfigurator.getNodeType().
 */
package com.daltetra.dip.server.code;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.businessapps.BusinessAppCodeEnvUtils;
import com.daltetra.dip.businessapps.BusinessAppsDAO;
import com.daltetra.dip.businessapps.BusinessAppsService;
import com.daltetra.dip.businessapps.model.BusinessApp;
import com.daltetra.dip.code.AutomationNodeCodeEnvsService;
import com.daltetra.dip.code.AvailablePythonInterpretersService;
import com.daltetra.dip.code.CodeEnvImportUtils;
import com.daltetra.dip.code.CodeEnvModel.AbstractAutomationUIEnvVersion;
import com.daltetra.dip.code.CodeEnvModel.AbstractDesignUIEnv;
import com.daltetra.dip.code.CodeEnvModel.AbstractEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.AutomationNewEnvSpec;
import com.daltetra.dip.code.CodeEnvModel.AutomationUIEnv;
import com.daltetra.dip.code.CodeEnvModel.AutomationUIPythonEnv;
import com.daltetra.dip.code.CodeEnvModel.AutomationUIPythonEnvVersion;
import com.daltetra.dip.code.CodeEnvModel.AutomationUIREnv;
import com.daltetra.dip.code.CodeEnvModel.AutomationUIREnvVersion;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvDeploymentMode;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvListItem;
import com.daltetra.dip.code.CodeEnvModel.CodeEnvUpdateSettings;
import com.daltetra.dip.code.CodeEnvModel.DesignNewPythonEnvSpec;
import com.daltetra.dip.code.CodeEnvModel.DesignNewREnvSpec;
import com.daltetra.dip.code.CodeEnvModel.DesignUIPythonEnv;
import com.daltetra.dip.code.CodeEnvModel.DesignUIREnv;
import com.daltetra.dip.code.CodeEnvModel.EnvCreationResult;
import com.daltetra.dip.code.CodeEnvModel.EnvLang;
import com.daltetra.dip.code.CodeEnvModel.EnvUpdateResult;
import com.daltetra.dip.code.CodeEnvModel.PythonBusinessAppEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.PythonEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.PythonPluginEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.REnvDesc;
import com.daltetra.dip.code.CodeEnvModel.UsedCodeEnvRef;
import com.daltetra.dip.code.CodeEnvUsagesService;
import com.daltetra.dip.code.CodeEnvUtilsBase;
import com.daltetra.dip.code.DesignNodeCodeEnvPackagePresets;
import com.daltetra.dip.code.DesignNodeCodeEnvPackagePresets.CodeEnvPackagePreset;
import com.daltetra.dip.code.DesignNodeCodeEnvsService;
import com.daltetra.dip.code.DesignNodeCodeEnvsService.CodeEnvDraft;
import com.daltetra.dip.code.StandardPythonInterpreter;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.requestcenter.Request;
import com.daltetra.dip.requestcenter.Request.CodeEnvRequestDetails;
import com.daltetra.dip.requestcenter.Request.RequestObjectType;
import com.daltetra.dip.requestcenter.Request.RequestStatus;
import com.daltetra.dip.requestcenter.RequestsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges.CodeEnvLevelPrivilegeType;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class CodeEnvsAdminController extends DIPInternalControllerBase {
    /**
     * Opens the read transactions that the handlers wrap around user lookup and permission checks.
     * Most service calls happen after that transaction is closed.
     */
    @Autowired private TransactionService transactionService;
    /**
     * Resolves the caller from the request. It has two variants: getMandatoryUser for JSON calls,
     * and getMandatoryUserNoXSRF for the endpoints that write a file attachment.
     */
    @Autowired private UIAuthService authService;
    @Autowired private AuditTrailService auditTrailService;
    /**
     * Backs the list-usages endpoints through listUsages, the only caller of this service.
     */
    @Autowired private CodeEnvUsagesService codeEnvUsagesService;
    /**
     * The design and automation env services expose mirrored methods. URL prefix (design or
     * automation) fixes which one a handler uses; for plugin and business-app endpoints the node
     * type decides.
     */
    @Autowired private DesignNodeCodeEnvsService designNodeEnvsService;
    @Autowired private AutomationNodeCodeEnvsService automationNodeEnvsService;
    /**
     * Supplies the Python interpreters present on this instance. It is used to choose a default
     * interpreter and to prepare plugin or business-app env imports.
     */
    @Autowired private AvailablePythonInterpretersService availablePythonInterpretersService;
    @Autowired private IPluginsRegistryService pluginsRegistryService;
    @Autowired private BusinessAppsService businessAppsService;
    /**
     * Answers per-env rights. checkCodeEnvPrivileges throws when a right is missing;
     * hasCodeEnvPrivilege and hasAnyCodeEnvAccess only return a boolean.
     */
    @Autowired private IPermissionsService permissionsService;
    @Autowired private FutureService futureService;
    /**
     * Looks up stored requests for designPrepareEnvFromRequest.
     */
    @Autowired private RequestsService requestService;
    @Autowired private GeneralSettingsService generalSettingsService;

    /**
     * Lists the design-node envs the caller may see. The env list is built outside any
     * transaction, then one read transaction covers every permission lookup in the loop. Each item
     * gets its update and manage-users flags before the visibility test. Only items that pass
     * hasAnyCodeEnvAccess are written, so an env where the caller has no access at all is dropped
     * even though its flags were computed.
     */
    @AuditedCall({"msgType", "admin-code-envs-list"})
    @RequestMapping("/api/code-envs/design/list")
    public void designListEnvs(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Declared before the try so the resolved caller is still usable after the transaction
        // that produced it has closed.
        AuthCtx authCtx;
        // The transaction spans only the user lookup; listCodeEnvsWithKernelSpecNames_NT below
        // runs with none open.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        List<CodeEnvListItem> envs = designNodeEnvsService.listCodeEnvsWithKernelSpecNames_NT();

        List<CodeEnvListItem> accessibleEnvs = Lists.newArrayList();
        // A single transaction for the whole loop, rather than one per env, keeps all lookups for
        // this response in one read.
        try (Transaction t = transactionService.beginRead()) {
            for (CodeEnvListItem env : envs) {
                // These two flags travel with each returned item in the JSON and are computed
                // independently of the visibility check that follows.
                env.canUpdateCodeEnv = permissionsService.hasCodeEnvPrivilege(authCtx, env.envLang, env.envName, CodeEnvLevelPrivilegeType.UPDATE);
                env.canManageUsersCodeEnv = permissionsService.hasCodeEnvPrivilege(authCtx, env.envLang, env.envName, CodeEnvLevelPrivilegeType.MANAGE_USERS);

                // Visibility rests on any access at all, not on UPDATE: a caller with only a
                // use-level right still sees the env, with both flags false.
                if (permissionsService.hasAnyCodeEnvAccess(authCtx, env.envLang, env.envName)) {
                    accessibleEnvs.add(env);
                }
            }
        }

        writeJSON(resp, accessibleEnvs);
    }

    /**
     * Returns plain env names, not list items, for envs of one language that the caller can
     * access. It calls listCodeEnvs rather than the kernel-spec listing used by the full list
     * endpoints, and it sets no permission flags.
     */
    @AuditedCall({"msgType", "admin-code-envs-list"})
    @RequestMapping("/api/code-envs/design/list-names")
    public void anyListEnvs(HttpServletRequest req, HttpServletResponse resp, @RequestParam String envLang) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        List<CodeEnvListItem> items = designNodeEnvsService.listCodeEnvs();
        List<String> ret = Lists.newArrayList();
        try (Transaction t = transactionService.beginRead()) {
            for (CodeEnvListItem item : items) {
                // EnvLang.valueOf runs once per item and matches constant names exactly. An
                // unknown or lower-case envLang such as python therefore throws
                // IllegalArgumentException on the first item. With an empty env list it is never
                // evaluated, and an empty array is returned. The language is tested first, so the
                // permission lookup is skipped for envs of other languages.
                if (item.envLang == EnvLang.valueOf(envLang) && permissionsService.hasAnyCodeEnvAccess(authCtx, item.envLang, item.envName)) {
                    ret.add(item.envName);
                }
            }
        }

        writeJSON(resp, ret);
    }

    /**
     * Lists the log files of one design env. Only an authenticated caller is required; the listing
     * comes directly from listLogs on the design service.
     */
    @AuditedCall({"msgType", "admin-code-envs-list-logs", "envLang", "${envLang}", "envName", "${envName}"})
    @RequestMapping("/api/code-envs/design/list-logs")
    public void listDesignLogs(HttpServletRequest req, HttpServletResponse resp, @RequestParam String envLang, @RequestParam String envName) throws IOException {
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }

        // envLang is resolved inside the call, so an unknown language throws
        // IllegalArgumentException after authentication rather than before.
        writeJSON(resp, designNodeEnvsService.listLogs(EnvLang.valueOf(envLang), envName));
    }

    /**
     * Sends one design env log as a file download. Like the other endpoints here that write an
     * attachment (the other log stream, export and both diagnostic zips), it uses
     * getMandatoryUserNoXSRF for the caller lookup.
     */
    @AuditedCall({"msgType", "admin-code-envs-stream-log", "envLang", "${envLang}", "envName", "${envName}", "logName", "${logName}"})
    @RequestMapping("/api/code-envs/design/stream-log")
    public void streamDesignLog(HttpServletRequest req, HttpServletResponse resp, @RequestParam String envLang, @RequestParam String envName, @RequestParam String logName) throws IOException {
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUserNoXSRF(req);
        }
        // The download name is derived from logName by getCompressedLogFileName, while streamLog
        // still receives the original logName to locate the file.
        String dlName = DKUtils.getCompressedLogFileName(logName);
        // The header is set before streamLog writes anything, because once the servlet response is
        // committed later header changes are ignored.
        resp.setHeader("Content-Disposition", String.format("attachment; filename=\"%s\"", dlName));
        // The service writes straight into the servlet output stream, so the log is never fully
        // buffered in this method.
        designNodeEnvsService.streamLog(EnvLang.valueOf(envLang), envName, logName, resp.getOutputStream());
    }

    /**
     * Returns one design log as JSON through getLog instead of as a download. Unlike the streaming
     * variant it uses the XSRF-checking user lookup.
     */
    @AuditedCall({"msgType", "admin-code-envs-get-log", "envLang", "${envLang}", "envName", "${envName}", "logName", "${logName}"})
    @RequestMapping("/api/code-envs/design/get-log")
    public void getDesignLog(HttpServletRequest req, HttpServletResponse resp, @RequestParam String envLang, @RequestParam String envName, @RequestParam String logName) throws IOException {
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }

        writeJSON(resp, designNodeEnvsService.getLog(EnvLang.valueOf(envLang), envName, logName));
    }

    /**
     * Automation counterpart of the design log listing: same authentication, same response shape,
     * automation service.
     */
    @AuditedCall({"msgType", "admin-code-envs-list-logs", "envLang", "${envLang}", "envName", "${envName}"})
    @RequestMapping("/api/code-envs/automation/list-logs")
    public void listAutomationLogs(HttpServletRequest req, HttpServletResponse resp, @RequestParam String envLang, @RequestParam String envName) throws IOException {
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }

        writeJSON(resp, automationNodeEnvsService.listLogs(EnvLang.valueOf(envLang), envName));
    }

    /**
     * Automation counterpart of the log stream. Headers are set before the service writes to the
     * output stream, for the same reason as in the design version.
     */
    @AuditedCall({"msgType", "admin-code-envs-stream-log", "envLang", "${envLang}", "envName", "${envName}", "logName", "${logName}"})
    @RequestMapping("/api/code-envs/automation/stream-log")
    public void streamAutomationLog(HttpServletRequest req, HttpServletResponse resp, @RequestParam String envLang, @RequestParam String envName, @RequestParam String logName) throws IOException {
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUserNoXSRF(req);
        }

        String dlName = DKUtils.getCompressedLogFileName(logName);
        resp.setHeader("Content-Disposition", String.format("attachment; filename=\"%s\"", dlName));
        automationNodeEnvsService.streamLog(EnvLang.valueOf(envLang), envName, logName, resp.getOutputStream());
    }

    /**
     * Automation counterpart of getDesignLog, returning the log content as JSON.
     */
    @AuditedCall({"msgType", "admin-code-envs-get-log", "envLang", "${envLang}", "envName", "${envName}", "logName", "${logName}"})
    @RequestMapping("/api/code-envs/automation/get-log")
    public void getAutomationLog(HttpServletRequest req, HttpServletResponse resp, @RequestParam String envLang, @RequestParam String envName, @RequestParam String logName) throws IOException {
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }

        writeJSON(resp, automationNodeEnvsService.getLog(EnvLang.valueOf(envLang), envName, logName));
    }

    /**
     * Turns a pending code-env request into a CodeEnvDraft without creating the env yet. Checks
     * run in this order: the caller may create code envs, the request exists, it is a CODE_ENV
     * request, and it is still PENDING. The draft is built from the request's stored details, with
     * the request's objectId as env name. Auditing is done by hand: a generic event after success,
     * and a failure event with the exception before rethrowing.
     */
    @RequestMapping("/api/code-envs/design/prepare-from-request")
    public void designPrepareEnvFromRequest(HttpServletRequest req, HttpServletResponse resp, @RequestParam String requestId) throws Exception {
        try {
            // Null-initialised so it is definitely assigned after the inner try-with-resources.
            // The cast to DSSAuthCtx gives access to getPermissions and the global create right.
            DSSAuthCtx authCtx = null;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = (DSSAuthCtx)authService.getMandatoryUser(req);
                // The refusal is thrown inside the transaction block, so the transaction is closed
                // before the SecurityException reaches the outer catch and is audited.
                if (!authCtx.getPermissions().mayCreateCodeEnvs()) {
                    throw new SecurityException("You may not create new code envs from requests");
                }
            }
            // getRequestOrNull is wrapped in Optional so that an unknown id becomes an
            // IllegalArgumentException naming that id. The lookup itself runs outside the read
            // transaction.
            Request request = Optional.ofNullable(requestService.getRequestOrNull(requestId))
                    .orElseThrow(() -> new IllegalArgumentException("No request found for id :" + requestId));

            if (request.objectType != RequestObjectType.CODE_ENV) {
                throw new IllegalArgumentException("The request " + requestId + " is not a code env request");
            }

            // Only PENDING requests are accepted. Any other status is rejected with a message
            // saying the request has already been processed.
            if (request.status != RequestStatus.PENDING) {
                throw new IllegalArgumentException("The code env cannot be created from request " + requestId + " since it has been already processed");
            }

            // The cast relies on the CODE_ENV objectType test above. If the details are of another
            // class, a ClassCastException is thrown, audited as a failure and rethrown.
            final CodeEnvRequestDetails codeEnvRequestDetails = (CodeEnvRequestDetails) request.requestDetails;

            // objectId fills the env-name position of prepareCodeEnv, alongside the stored
            // description, language, environment spec and package list. The project-import variant
            // passes its envName in the same position.
            CodeEnvDraft response = designNodeEnvsService.prepareCodeEnv(authCtx, request.objectId, codeEnvRequestDetails.desc, codeEnvRequestDetails.envLang,
                    codeEnvRequestDetails.specCondaEnvironment, codeEnvRequestDetails.specPackagesList);
            writeJSON(resp, response);

            // The success event is emitted only after the JSON is written, so an exception from
            // writeJSON lands in the failure branch instead.
            auditTrailService.generic("admin-code-env-prepare-from-request").with("requestId", requestId).emit();
        } catch(Exception e) {
            // The failure event records the exception and the requestId. The original exception is
            // then rethrown unchanged, so the HTTP call still fails.
            auditTrailService.failure("admin-code-env-prepare-from-request", e).with("requestId", requestId).emit();;
            throw e;
        }
    }

    /**
     * Builds a draft from values supplied directly as request parameters rather than from a stored
     * request. It needs the same global create right as the request-based variant. The desc JSON
     * is parsed into the description class that matches envLang, and the result is passed to
     * prepareCodeEnv with the given name, environment spec and package list.
     */
    @RequestMapping("/api/code-envs/design/prepare-from-project-import")
    public void designPrepareEnvFromProjectImport(HttpServletRequest req, HttpServletResponse resp, @RequestParam String envLang, @RequestParam String envName, @RequestParam String desc, @RequestParam String specCondaEnvironment, @RequestParam String specPackageList) throws Exception {
        try {
            DSSAuthCtx authCtx = null;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = (DSSAuthCtx)authService.getMandatoryUser(req);
                if (!authCtx.getPermissions().mayCreateCodeEnvs()) {
                    throw new SecurityException("You may not create new code envs from requests");
                }
            }

            // valueOf rejects unknown names with IllegalArgumentException, which the catch below
            // audits as a failure before rethrowing.
            EnvLang lang = EnvLang.valueOf(envLang);

            AbstractEnvDesc envDesc;
            // Only PYTHON and R descriptions are supported here. Any other EnvLang constant, such
            // as JULIA, raises NotImplementedException.
            if (lang == EnvLang.PYTHON) {
                envDesc = JSON.parse(desc, PythonEnvDesc.class);
            } else if (lang == EnvLang.R) {
                envDesc = JSON.parse(desc, REnvDesc.class);
            } else {
                throw new NotImplementedException();
            }

            CodeEnvDraft response = designNodeEnvsService.prepareCodeEnv(authCtx, envName, envDesc, lang, specCondaEnvironment, specPackageList);
            writeJSON(resp, response);

            // Both the success and the failure event record only envLang, not the env name.
            auditTrailService.generic("admin-code-env-prepare-from-project-import").with("envLang", envLang).emit();
        } catch(Exception e) {
            auditTrailService.failure("admin-code-env-prepare-from-project-import", e).with("envLang", envLang).emit();;
            throw e;
        }
    }

    /**
     * Returns a stored draft by id to callers allowed to create code envs. No audit event is
     * emitted on success or on failure, and the catch only rethrows.
     */
    @RequestMapping("/api/code-envs/design/draft/{codeEnvDraftId}")
    public void getCodeEnvDraft(HttpServletRequest req, HttpServletResponse resp, @PathVariable String codeEnvDraftId) throws Exception {
        try {
            DSSAuthCtx authCtx = null;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = (DSSAuthCtx)authService.getMandatoryUser(req);
                if (!authCtx.getPermissions().mayCreateCodeEnvs()) {
                    throw new SecurityException("You may not create new code envs from requests");
                }
            }
            // getCodeEnvDraft is called after the transaction has closed; the draft id comes
            // straight from the URL path.
            writeJSON(resp,designNodeEnvsService.getCodeEnvDraft(codeEnvDraftId));
        } catch(Exception e) {
            throw e;
        }
    }

    /**
     * Starts env creation from an existing draft. envLang and envSpec are passed through to
     * startCreateEnvFromDraft as raw strings, so parsing and validation happen in the service. The
     * success event records language and draft id; the failure event records only the language.
     */
    @RequestMapping("/api/code-envs/design/draft/{codeEnvDraftId}/create")
    public void designCreateEnvFromDraft(HttpServletRequest req, HttpServletResponse resp, @PathVariable String codeEnvDraftId, @RequestParam String envLang, @RequestParam String envSpec)
            throws Exception {
        try {
            DSSAuthCtx authCtx = null;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = (DSSAuthCtx)authService.getMandatoryUser(req);
                if (!authCtx.getPermissions().mayCreateCodeEnvs()) {
                    throw new SecurityException("You may not create new code envs");
                }
            }
            // The service result, typically the handle of the started job, is written before the
            // success event, as in the other manually audited handlers.
            writeJSON(resp, designNodeEnvsService.startCreateEnvFromDraft(authCtx, codeEnvDraftId, envLang, envSpec));

            auditTrailService.generic("admin-code-env-create-from-draft").with("envLang", envLang).with("draftId", codeEnvDraftId).emit();;
        } catch(Exception e) {
            auditTrailService.failure("admin-code-env-create-from-draft", e).with("envLang", envLang).emit();;
            throw e;
        }

    }

    /**
     * Creates a design env from a JSON spec. envLang is compared with the toString values of the
     * PYTHON and R constants, and anything else throws NotImplementedException. For both languages
     * the owner is overwritten with the caller's identifier, and the name goes through
     * validateEnvName before the create job is started.
     */
    @RequestMapping("/api/code-envs/design/create")
    public void designCreateEnv(HttpServletRequest req, HttpServletResponse resp, @RequestParam String envLang, @RequestParam String envSpec)
            throws Exception {
        try {
            DSSAuthCtx authCtx = null;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = (DSSAuthCtx)authService.getMandatoryUser(req);
                if (!authCtx.getPermissions().mayCreateCodeEnvs()) {
                    throw new SecurityException("You may not create new code envs");
                }
            }

            if (EnvLang.PYTHON.toString().equals(envLang)) {
                DesignNewPythonEnvSpec newEnvSpec = JSON.parse(envSpec, DesignNewPythonEnvSpec.class);
                // Python specs derive their core package set from the chosen interpreter before
                // anything else reads the spec; the R branch has no such step.
                newEnvSpec.initializeCorePackageSetBasedOnInterpreter();
                // The owner always comes from the authenticated caller; any owner value in the
                // posted JSON is replaced.
                newEnvSpec.owner = authCtx.getIdentifier();
                // Validation happens after parsing but before startCreatePythonEnv, so a blank,
                // duplicate or badly formed name fails before any work starts.
                validateEnvName(newEnvSpec.envName);
                writeJSON(resp, designNodeEnvsService.startCreatePythonEnv(authCtx, newEnvSpec));

                auditTrailService.generic("admin-code-env-create").with("envLang", envLang).with("envName", newEnvSpec.envName).emit();;
            } else if (EnvLang.R.toString().equals(envLang)) {
                DesignNewREnvSpec newEnvSpec = JSON.parse(envSpec, DesignNewREnvSpec.class);
                newEnvSpec.owner = authCtx.getIdentifier();
                validateEnvName(newEnvSpec.envName);
                // R creation takes the same path as Python apart from the spec class and the
                // missing package-set step.
                writeJSON(resp, designNodeEnvsService.startCreateREnv(authCtx, newEnvSpec));

                auditTrailService.generic("admin-code-env-create").with("envLang", envLang).with("envName", newEnvSpec.envName).emit();;
            } else {
                throw new NotImplementedException();
            }
        } catch(Exception e) {
            // The failure event carries only envLang, because newEnvSpec and its name are scoped
            // to the language branches above.
            auditTrailService.failure("admin-code-env-create", e).with("envLang", envLang).emit();;
            throw e;
        }
    }

    /**
     * Checks an env name in three steps: not blank, not already in
     * CodeEnvUtilsBase.getEnvNamesSet(), and made only of ASCII letters, digits, underscore and
     * hyphen. For example, my_env-2 passes if unused, an all-space name fails the first step, and
     * my env fails the last because of the space. The existence check runs before the character
     * check, so an existing name is reported as used. An IOException from reading the name set
     * propagates.
     */
    private void validateEnvName(String envName) throws IOException {
        if(StringUtils.isBlank(envName)) {
            throw new IllegalArgumentException("Name not defined");
        } else if(CodeEnvUtilsBase.getEnvNamesSet().contains(envName)) {
            throw new IllegalArgumentException("Name already used");
        } else if (!Pattern.matches("[_A-Za-z0-9-]+" , envName)) {
            throw new IllegalArgumentException("Name contains illegal characters (only a-Z, 0-9, _ and - allowed))");
        }
    }

    @AuditedCall({"msgType", "admin-code-env-package-presets-python", "interpreter", "${interpreter}", "useConda", "${useConda}"})
    @RequestMapping("/api/code-envs/design/package-presets/python")
    public @ResponseBody List<CodeEnvPackagePreset> designListPythonPackagePresets(HttpServletRequest req, @RequestParam StandardPythonInterpreter interpreter, @RequestParam(defaultValue = "false") boolean useConda, @RequestParam(defaultValue = "") String corePackageSet) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }
        return DesignNodeCodeEnvPackagePresets.forPython(interpreter, useConda, corePackageSet);
    }

    /**
     * Sends a package list text and an interpreter to updatePackagesRequirements and returns its
     * string result. Only an authenticated caller is required.
     */
    @AuditedCall({"msgType", "admin-code-env-update-package-presets-python", "interpreter", "${interpreter}"})
    @RequestMapping("/api/code-envs/design/update-package-presets/python")
    public void designUpdatePythonPackagePresets(HttpServletRequest req, HttpServletResponse resp, @RequestParam String specPackageList, @RequestParam StandardPythonInterpreter interpreter) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }

        // The content type with charset is set before getWriter is called, because a servlet
        // writer picks its encoding when it is first obtained. The result goes out as plain UTF-8
        // text, not JSON.
        resp.setContentType("text/plain; charset=UTF-8");
        resp.getWriter().write(designNodeEnvsService.updatePackagesRequirements(specPackageList, interpreter));
    }

    /**
     * Fetches the UI model of one design env, then records the caller's manage-users and update
     * rights on it in a second read transaction. The env fetch runs between the two transactions.
     * Any authenticated caller may read the env; the flags only describe what that caller may
     * change.
     */
    @AuditedCall({"msgType", "admin-code-env-get", "envLang", "${envLang}", "envName", "${envName}"})
    @RequestMapping("/api/code-envs/design/get")
    public void designGetEnv(HttpServletRequest req, HttpServletResponse resp, @RequestParam String envLang, @RequestParam String envName) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        EnvLang el = EnvLang.valueOf(envLang);
        AbstractDesignUIEnv<?> env = designNodeEnvsService.getEnvForUI(el, envName, true);

        try (Transaction t = transactionService.beginRead()) {
            env.canManageUsersCodeEnv = permissionsService.hasCodeEnvPrivilege(authCtx, el, envName, CodeEnvLevelPrivilegeType.MANAGE_USERS);
            env.canUpdateCodeEnv = permissionsService.hasCodeEnvPrivilege(authCtx, el, envName, CodeEnvLevelPrivilegeType.UPDATE);
        }

        writeJSON(resp, env);
    }

    /**
     * Saves the UI form of a design env. UPDATE is enforced by checkCodeEnvPrivileges, which
     * throws; MANAGE_USERS is only probed. The resulting boolean is logged and passed to
     * saveEnvForUI with the parsed env.
     */
    @AuditedCall({"msgType", "admin-code-env-save", "envLang", "${envLang}", "envName", "${envName}"})
    @RequestMapping("/api/code-envs/design/save")
    public void designSaveEnv(HttpServletRequest req, HttpServletResponse resp, @RequestParam String envLang, @RequestParam String envName, @RequestParam String data) throws Exception {
        // envLang is resolved before authentication, so an unknown language fails with
        // IllegalArgumentException before the caller is even looked up.
        EnvLang el = EnvLang.valueOf(envLang);

        AuthCtx authCtx = null;
        boolean canManageUsers = false;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkCodeEnvPrivileges(authCtx, el, envName, CodeEnvLevelPrivilegeType.UPDATE);
            canManageUsers = permissionsService.hasCodeEnvPrivilege(authCtx, el, envName, CodeEnvLevelPrivilegeType.MANAGE_USERS);
        }

        // The log line records only the env name and the manage-users flag, not the posted data.
        logger.infoV("Saving code env name=%s canManageUsers=%s", envName, canManageUsers);

        AbstractDesignUIEnv<?> env;
        // The data JSON is parsed into the design class for the language. Any EnvLang other than
        // PYTHON or R ends in Error("unreachable").
        switch (el) {
        case PYTHON:
            env = JSON.parse(data, DesignUIPythonEnv.class);
            break;
        case R:
            env = JSON.parse(data, DesignUIREnv.class);
            break;
        default:
            throw new Error("unreachable");
        }

        designNodeEnvsService.saveEnvForUI(authCtx, el, envName, env, canManageUsers);
    }

    /**
     * Saves the UI form of an automation env. It has the same rights logic as the design save:
     * UPDATE is enforced and MANAGE_USERS is probed and passed on.
     */
    @AuditedCall({"msgType", "admin-code-env-save", "envLang", "${envLang}", "envName", "${envName}"})
    @RequestMapping("/api/code-envs/automation/save")
    public void automationSaveEnv(HttpServletRequest req, HttpServletResponse resp, @RequestParam String envLang, @RequestParam String envName, @RequestParam String data) throws Exception {
        EnvLang el = EnvLang.valueOf(envLang);

        AuthCtx authCtx = null;
        boolean canManageUsers = false;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkCodeEnvPrivileges(authCtx, el, envName, CodeEnvLevelPrivilegeType.UPDATE);
            canManageUsers = permissionsService.hasCodeEnvPrivilege(authCtx, el, envName, CodeEnvLevelPrivilegeType.MANAGE_USERS);
        }

        logger.infoV("Saving code env name=%s canManageUsers=%s", envName, canManageUsers);

        AutomationUIEnv<?> env;
        // Every language other than PYTHON is parsed as the R form; this handler has no separate
        // branch for other languages.
        if (el == EnvLang.PYTHON) {
            env = JSON.parse(data, AutomationUIPythonEnv.class);
        } else {
            env = JSON.parse(data, AutomationUIREnv.class);
        }

        automationNodeEnvsService.saveEnvForUI(authCtx, el, envName, env, canManageUsers);
    }

    /**
     * Saves one version of an automation env. Instead of checkCodeEnvPrivileges it probes UPDATE
     * itself and throws UnauthorizedException tagged codeenv-authorization-failure, with
     * requiredPrivileges set to UPDATE. The version data is parsed like the automation save,
     * PYTHON into its class and everything else into the R version class.
     */
    @AuditedCall({"msgType", "admin-code-env-save", "envLang", "${envLang}", "envName", "${envName}"})
    @RequestMapping("/api/code-envs/automation/save-version")
    public void automationSaveEnvVersion(HttpServletRequest req, HttpServletResponse resp, @RequestParam String envLang, @RequestParam String envName, @RequestParam String data) throws Exception {
        EnvLang el = EnvLang.valueOf(envLang);

        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            boolean canUpdate = permissionsService.hasCodeEnvPrivilege(authCtx, el, envName, CodeEnvLevelPrivilegeType.UPDATE);
            if (!canUpdate) {
                throw new UnauthorizedException("Action forbidden", "codeenv-authorization-failure").with("requiredPrivileges", "UPDATE");
            }
        }

        AbstractAutomationUIEnvVersion<?> env;
        if (el == EnvLang.PYTHON) {
            env = JSON.parse(data, AutomationUIPythonEnvVersion.class);
        } else {
            env = JSON.parse(data, AutomationUIREnvVersion.class);
        }

        automationNodeEnvsService.saveEnvVersionForUI(authCtx, el, envName, env);
    }

    /**
     * Starts updating a design env to match its spec. updateSettings is parsed before the caller
     * is identified, so malformed JSON fails even for a caller without rights. The UPDATE check
     * then gates the start call, and the job's result is written as JSON.
     */
    @AuditedCall({"msgType", "admin-code-env-update", "envLang", "${envLang}", "envName", "${envName}"})
    @RequestMapping("/api/code-envs/design/update")
    public void designUpdateEnv(HttpServletRequest req, HttpServletResponse resp, @RequestParam String envLang, @RequestParam String envName, @RequestParam String updateSettings) throws Exception {
        EnvLang el = EnvLang.valueOf(envLang);

        AuthCtx authCtx = null;
        CodeEnvUpdateSettings updateSettingsObj = JSON.parse(updateSettings, CodeEnvUpdateSettings.class);

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkCodeEnvPrivileges(authCtx, el, envName, CodeEnvLevelPrivilegeType.UPDATE);
        }

        writeJSON(resp, designNodeEnvsService.startUpdateEnvAccordingToSpec(authCtx, el, envName, updateSettingsObj));
    }

    /**
     * Starts rebuilding a design env from its spec. It needs UPDATE and takes no update settings,
     * unlike designUpdateEnv.
     */
    @AuditedCall({"msgType", "admin-code-env-recreate", "envLang", "${envLang}", "envName", "${envName}"})
    @RequestMapping("/api/code-envs/design/recreate")
    public void designRecreateEnv(HttpServletRequest req, HttpServletResponse resp, @RequestParam String envLang, @RequestParam String envName) throws Exception {
        EnvLang el = EnvLang.valueOf(envLang);

        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkCodeEnvPrivileges(authCtx, el, envName, CodeEnvLevelPrivilegeType.UPDATE);
        }

        writeJSON(resp, designNodeEnvsService.startRecreateEnvAccordingToSpec(authCtx, el, envName));
    }

    /**
     * Inspects what a design env actually contains and returns it as JSON. It requires UPDATE.
     * Progress is logged to fetchDetails.log inside the env's logs directory, with a
     * SmartLogTailBuilder passed alongside the file.
     */
    @AuditedCall({"msgType", "admin-code-env-get-details", "envLang", "${envLang}", "envName", "${envName}"})
    @RequestMapping("/api/code-envs/design/fetch-non-managed-env-details")
    public void fetchNonManagedEnvDetails(HttpServletRequest req, HttpServletResponse resp, @RequestParam String envLang, @RequestParam String envName) throws Exception {
        EnvLang el = EnvLang.valueOf(envLang);

        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkCodeEnvPrivileges(authCtx, el, envName, CodeEnvLevelPrivilegeType.UPDATE);
        }

        File log = ApplicationConfigurator.getFile(designNodeEnvsService.getEnvLogsDir(el, envName), "fetchDetails.log");
        // mkdirsParent makes sure the logs directory exists before the file is handed to the
        // compute call.
        DKUFileUtils.mkdirsParent(log);
        SmartLogTailBuilder logTailBuilder = new SmartLogTailBuilder();

        // Python and R use separate compute methods; any other language ends in
        // Error("unreachable").
        switch (el) {
        case PYTHON:
            writeJSON(resp,  designNodeEnvsService.computePyEnvActualData(authCtx, envName, logTailBuilder, log));
            break;
        case R:
            writeJSON(resp,  designNodeEnvsService.computeREnvActualData(authCtx, envName, logTailBuilder, log));
            break;
        default:
            throw new Error("unreachable");
        }
    }

    /**
     * Starts the install-jupyter-support job for a design env after an UPDATE check, and writes
     * the service result as JSON.
     */
    @AuditedCall({"msgType", "admin-code-env-install-jupyter", "envLang", "${envLang}", "envName", "${envName}"})
    @RequestMapping("/api/code-envs/design/install-jupyter-support")
    public void installDesignJupyterSupport(HttpServletRequest req, HttpServletResponse resp, @RequestParam String envLang, @RequestParam String envName) throws Exception {
        EnvLang el = EnvLang.valueOf(envLang);

        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkCodeEnvPrivileges(authCtx, el, envName, CodeEnvLevelPrivilegeType.UPDATE);
        }

        writeJSON(resp, designNodeEnvsService.startInstallJupyterSupport(authCtx, el, envName));
    }

    /**
     * Same as the design variant, but also passes the optional versionId to the automation
     * service. The permission check is made on the env as a whole, whatever version is targeted.
     */
    @AuditedCall({"msgType", "admin-code-env-install-jupyter", "envLang", "${envLang}", "envName", "${envName}"})
    @RequestMapping("/api/code-envs/automation/install-jupyter-support")
    public void installAutomationJupyterSupport(HttpServletRequest req, HttpServletResponse resp, @RequestParam String envLang, @RequestParam String envName, @RequestParam(required=false) String versionId) throws Exception {
        EnvLang el = EnvLang.valueOf(envLang);

        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkCodeEnvPrivileges(authCtx, el, envName, CodeEnvLevelPrivilegeType.UPDATE);
        }

        writeJSON(resp, automationNodeEnvsService.startInstallJupyterSupport(authCtx, el, envName, versionId));
    }

    /**
     * Starts the remove-jupyter-support job for a design env after an UPDATE check.
     */
    @AuditedCall({"msgType", "admin-code-env-remove-jupyter", "envLang", "${envLang}", "envName", "${envName}"})
    @RequestMapping("/api/code-envs/design/remove-jupyter-support")
    public void removeDesignJupyterSupport(HttpServletRequest req, HttpServletResponse resp, @RequestParam String envLang, @RequestParam String envName) throws Exception {
        EnvLang el = EnvLang.valueOf(envLang);

        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkCodeEnvPrivileges(authCtx, el, envName, CodeEnvLevelPrivilegeType.UPDATE);
        }

        writeJSON(resp, designNodeEnvsService.startRemoveJupyterSupport(authCtx, el, envName));
    }

    /**
     * Automation variant of the removal, with the optional versionId passed through as for
     * installation.
     */
    @AuditedCall({"msgType", "admin-code-env-remove-jupyter", "envLang", "${envLang}", "envName", "${envName}"})
    @RequestMapping("/api/code-envs/automation/remove-jupyter-support")
    public void removeAutomationJupyterSupport(HttpServletRequest req, HttpServletResponse resp, @RequestParam String envLang, @RequestParam String envName, @RequestParam(required=false) String versionId) throws Exception {
        EnvLang el = EnvLang.valueOf(envLang);

        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkCodeEnvPrivileges(authCtx, el, envName, CodeEnvLevelPrivilegeType.UPDATE);
        }

        writeJSON(resp, automationNodeEnvsService.startRemoveJupyterSupport(authCtx, el, envName, versionId));
    }

    /**
     * Automation counterpart of designListEnvs. Flags are set on every item, and only items the
     * caller can access in some way are returned.
     */
    @AuditedCall({"msgType", "admin-code-envs-list"})
    @RequestMapping("/api/code-envs/automation/list")
    public void automationListEnvs(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        // Built outside any transaction, like the design list; permission lookups follow in a
        // single read transaction.
        List<CodeEnvListItem> envs = automationNodeEnvsService.listCodeEnvsWithKernelSpecNames_NT();

        List<CodeEnvListItem> accessibleEnvs = Lists.newArrayList();
        try (Transaction t = transactionService.beginRead()) {
            for (CodeEnvListItem env : envs) {
                env.canUpdateCodeEnv = permissionsService.hasCodeEnvPrivilege(authCtx, env.envLang, env.envName, CodeEnvLevelPrivilegeType.UPDATE);
                env.canManageUsersCodeEnv = permissionsService.hasCodeEnvPrivilege(authCtx, env.envLang, env.envName, CodeEnvLevelPrivilegeType.MANAGE_USERS);

                if (permissionsService.hasAnyCodeEnvAccess(authCtx, env.envLang, env.envName)) {
                    accessibleEnvs.add(env);
                }
            }
        }

        writeJSON(resp, accessibleEnvs);
    }

    /**
     * Creates an automation env from a single spec class for all languages. The owner is forced to
     * the caller, the name is validated, and then envLang from the request parameter overwrites
     * the spec's language before the create job starts. Auditing is done by hand, like the design
     * create.
     */
    @RequestMapping("/api/code-envs/automation/create")
    public void automationCreateEnv(HttpServletRequest req, HttpServletResponse resp, @RequestParam String envLang, @RequestParam String envSpec) throws Exception {
        try {
            DSSAuthCtx authCtx = null;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = (DSSAuthCtx)authService.getMandatoryUser(req);
                if (!authCtx.getPermissions().mayCreateCodeEnvs()) {
                    throw new SecurityException("You may not create new code envs");
                }
            }

            AutomationNewEnvSpec newEnvSpec = JSON.parse(envSpec, AutomationNewEnvSpec.class);
            newEnvSpec.owner = authCtx.getIdentifier();
            validateEnvName(newEnvSpec.envName);
            // Set after validation, so an unknown envLang fails with IllegalArgumentException only
            // once the name checks have passed.
            newEnvSpec.envLang = EnvLang.valueOf(envLang);

            writeJSON(resp, automationNodeEnvsService.startCreateEnv(authCtx, newEnvSpec));

            // The success event records language and name; the failure event below records only
            // the language.
            auditTrailService.generic("admin-code-env-create").with("envLang", envLang).with("envName", newEnvSpec.envName).emit();;
        } catch(Exception e) {
            auditTrailService.failure("admin-code-env-create", e).with("envLang", envLang).emit();;
            throw e;
        }
    }


    /**
     * Fetches the UI model of one automation env and records the caller's update and manage-users
     * rights on it. It mirrors designGetEnv, with the env fetch between the two transactions.
     */
    @AuditedCall({"msgType", "admin-code-env-get", "envLang", "${envLang}", "envName", "${envName}"})
    @RequestMapping("/api/code-envs/automation/get")
    public void automationGetEnv(HttpServletRequest req, HttpServletResponse resp, @RequestParam String envLang, @RequestParam String envName) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        EnvLang el = EnvLang.valueOf(envLang);
        AutomationUIEnv<?> env = automationNodeEnvsService.getEnvForUI(el, envName, true);

        try (Transaction t = transactionService.beginRead()) {
            env.canUpdateCodeEnv = permissionsService.hasCodeEnvPrivilege(authCtx, el, envName, CodeEnvLevelPrivilegeType.UPDATE);
            env.canManageUsersCodeEnv = permissionsService.hasCodeEnvPrivilege(authCtx, el, envName, CodeEnvLevelPrivilegeType.MANAGE_USERS);
        }

        writeJSON(resp, env);
    }

    /**
     * Returns one version of an automation env. Only an authenticated caller is required, and
     * unlike automationGetEnv no permission flags are attached.
     */
    @AuditedCall({"msgType", "admin-code-env-get", "envLang", "${envLang}", "envName", "${envName}"})
    @RequestMapping("/api/code-envs/automation/get-version")
    public void automationGetEnvVersion(HttpServletRequest req, HttpServletResponse resp, @RequestParam String envLang, @RequestParam String envName, @RequestParam String versionId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }

        EnvLang el = EnvLang.valueOf(envLang);
        AbstractAutomationUIEnvVersion<?> env = automationNodeEnvsService.getEnvVersionForUI(el, envName, versionId);

        writeJSON(resp, env);
    }

    /**
     * Starts updating an automation env to match its spec. As in the design variant, the settings
     * JSON is parsed before the UPDATE check.
     */
    @AuditedCall({"msgType", "admin-code-env-update", "envLang", "${envLang}", "envName", "${envName}"})
    @RequestMapping("/api/code-envs/automation/update")
    public void automationUpdateEnv(HttpServletRequest req, HttpServletResponse resp, @RequestParam String envLang, @RequestParam String envName, @RequestParam String updateSettings) throws Exception {
        EnvLang el = EnvLang.valueOf(envLang);

        AuthCtx authCtx = null;
        CodeEnvUpdateSettings updateSettingsObj = JSON.parse(updateSettings, CodeEnvUpdateSettings.class);

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkCodeEnvPrivileges(authCtx, el, envName, CodeEnvLevelPrivilegeType.UPDATE);
        }

        writeJSON(resp, automationNodeEnvsService.startUpdateEnvAccordingToSpec(authCtx, el, envName, updateSettingsObj));
    }

    /**
     * Streams a zip holding the automation env's root directory under def/ and its logs directory
     * under log/, for callers with UPDATE. The third argument to zipDirectoriesToStream is a
     * pattern matching the names env and links, with or without a trailing slash. Content type,
     * attachment name and status are set before any bytes are written.
     */
    @AuditedCall({"msgType", "admin-code-env-export", "envLang", "${envLang}", "envName", "${envName}"})
    @RequestMapping("/api/code-envs/automation/download-diagnostic")
    public void automationDiagEnv(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String envLang, @RequestParam String envName) throws IOException, DKUSecurityException {
        EnvLang el = EnvLang.valueOf(envLang);

        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            // The NoXSRF lookup is used here as in the other attachment endpoints, while the
            // UPDATE check still applies.
            authCtx = authService.getMandatoryUserNoXSRF(req);
            permissionsService.checkCodeEnvPrivileges(authCtx, el, envName, CodeEnvLevelPrivilegeType.UPDATE);
        }

        try {
            // Keys are the path prefixes inside the zip; values are the directories stored under
            // them.
            Map<String, File> exported = Maps.newHashMap();
            exported.put("def/", AutomationNodeCodeEnvsService.getEnvRootDir(el, envName));
            exported.put("log/", automationNodeEnvsService.getEnvLogsDir(el, envName));
            resp.setContentType("application/zip");
            // envName is inserted verbatim between a fixed prefix and _diag.zip in the attachment
            // name.
            resp.setHeader("Content-Disposition", "attachment; filename=\"dss_" + envName + "_diag.zip\"");
            resp.setStatus(HttpServletResponse.SC_OK);

            // The servlet output stream is wrapped in a BufferedOutputStream so the zip writer's
            // many small writes are grouped.
            ZipUnzipDir.zipDirectoriesToStream(exported, new BufferedOutputStream(resp.getOutputStream()),
                    Pattern.compile("^(env|links)/?$"));
        } catch (FileNotFoundException e) {
            logger.error("Export failed", e);
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            resp.getWriter().write("Code env not found");
        }
    }

    /**
     * Automation counterpart of fetchNonManagedEnvDetails. It needs UPDATE, writes to
     * fetchDetails.log in the automation env's logs directory, and uses per-language compute
     * methods.
     */
    @AuditedCall({"msgType", "admin-code-env-get-details", "envLang", "${envLang}", "envName", "${envName}"})
    @RequestMapping("/api/code-envs/automation/fetch-non-managed-env-details")
    public void automationFetchNonManagedEnvDetails(HttpServletRequest req, HttpServletResponse resp, @RequestParam String envLang, @RequestParam String envName) throws Exception {
        EnvLang el = EnvLang.valueOf(envLang);

        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkCodeEnvPrivileges(authCtx, el, envName, CodeEnvLevelPrivilegeType.UPDATE);
        }

        File log = ApplicationConfigurator.getFile(automationNodeEnvsService.getEnvLogsDir(el, envName),
                "fetchDetails.log");
        // The parent directory is created first so the log file can be opened in a logs directory
        // that may not exist yet.
        DKUFileUtils.mkdirsParent(log);
        SmartLogTailBuilder logTailBuilder = new SmartLogTailBuilder();

        switch (el) {
            case PYTHON:
                writeJSON(resp,  automationNodeEnvsService.computePyEnvActualData(authCtx, envName, logTailBuilder, log));
                break;
            case R:
                writeJSON(resp,  automationNodeEnvsService.computeREnvActualData(authCtx, envName, logTailBuilder, log));
                break;
            default:
                throw new Error("unreachable");
        }
    }

    /**
     * Lists where a design env is used. Both usages endpoints call listUsages and differ only in
     * URL and audit context.
     */
    @AuditedCall({"msgType", "admin-code-env-usages", "envLang", "${envLang}", "envName", "${envName}", "globalOnly", "${globalOnly}"})
    @RequestMapping("/api/code-envs/design/list-usages")
    public void listDesignUsages(HttpServletRequest req, HttpServletResponse resp, @RequestParam String envLang, @RequestParam String envName, @RequestParam(defaultValue="false") boolean globalOnly) throws Exception {
        listUsages(req, resp, envLang, envName, globalOnly);
    }

    /**
     * Automation URL for the same usages lookup; the usages service is not split by node kind.
     */
    @AuditedCall({"msgType", "admin-code-env-usages", "envLang", "${envLang}", "envName", "${envName}", "globalOnly", "${globalOnly}"})
    @RequestMapping("/api/code-envs/automation/list-usages")
    public void listAutomationUsages(HttpServletRequest req, HttpServletResponse resp, @RequestParam String envLang, @RequestParam String envName, @RequestParam(defaultValue="false") boolean globalOnly) throws Exception {
        listUsages(req, resp, envLang, envName, globalOnly);
    }

    /**
     * Requires UPDATE on the env, then asks the usages service for the env identified by language
     * and name. The call runs after the transaction has closed, and its JSON result is written as
     * is.
     */
    private void listUsages(HttpServletRequest req, HttpServletResponse resp, String envLang, String envName, boolean globalOnly) throws IOException, DKUSecurityException {
        EnvLang el = EnvLang.valueOf(envLang);
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkCodeEnvPrivileges(authCtx, el, envName, CodeEnvLevelPrivilegeType.UPDATE);
        }

        // With globalOnly the service receives a single sentinel project key; otherwise it
        // receives an empty array. How each is read is up to listUsagesAnonymize_NT.
        String[] projectKeys = globalOnly ? new String[] {"__DKU_ANY_PROJECT__"} : new String[] {};
        writeJSON(resp, codeEnvUsagesService.listUsagesAnonymize_NT(authCtx, new UsedCodeEnvRef(el, envName), projectKeys));
    }

    /**
     * Starts deleting a design env. The check here is MANAGE_USERS, not UPDATE, so a caller able
     * to edit an env is not thereby able to delete it.
     */
    @AuditedCall({"msgType", "admin-code-env-delete", "envLang", "${envLang}", "envName", "${envName}"})
    @RequestMapping("/api/code-envs/design/delete")
    public void deleteDesign(HttpServletRequest req, HttpServletResponse resp, @RequestParam String envLang, @RequestParam String envName) throws Exception {
        EnvLang el = EnvLang.valueOf(envLang);

        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkCodeEnvPrivileges(authCtx, el, envName, CodeEnvLevelPrivilegeType.MANAGE_USERS);
        }

        writeJSON(resp, designNodeEnvsService.startEnvDelete(authCtx, el, envName));
    }

    /**
     * Automation counterpart of the delete, with the same MANAGE_USERS requirement.
     */
    @AuditedCall({"msgType", "admin-code-env-delete", "envLang", "${envLang}", "envName", "${envName}"})
    @RequestMapping("/api/code-envs/automation/delete")
    public void deleteAutomation(HttpServletRequest req, HttpServletResponse resp, @RequestParam String envLang, @RequestParam String envName) throws Exception {
        EnvLang el = EnvLang.valueOf(envLang);

        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkCodeEnvPrivileges(authCtx, el, envName, CodeEnvLevelPrivilegeType.MANAGE_USERS);
        }

        writeJSON(resp, automationNodeEnvsService.startEnvDelete(authCtx, el, envName));
    }

    /**
     * Lists the envs that belong to one plugin, on whichever node kind this instance is. The full
     * list is taken from the node's service and filtered by deployment mode and name prefix. Each
     * kept item is then passed to checkPluginEnvUptodateWithDefinition before the list is written.
     * Only an authenticated caller is required.
     */
    @AuditedCall({"msgType", "admin-code-envs-list"})
    @RequestMapping("/api/code-envs/plugin/list")
    public void listForPlugins(HttpServletRequest req, HttpServletResponse resp, @RequestParam String pluginId) throws IOException {
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }

        List<CodeEnvListItem> items = null;
        // Only AUTOMATION and DESIGN nodes are handled; any other node type, such as API, ends in
        // Error("unreachable").
        switch(ApplicationConfigurator.getNodeType()) {
        case AUTOMATION:
            items = automationNodeEnvsService.listCodeEnvsWithKernelSpecNames_NT();
            break;
        case DESIGN:
            items = designNodeEnvsService.listCodeEnvsWithKernelSpecNames_NT();
            break;
        default:
            throw new Error("unreachable");
        }

        List<CodeEnvListItem> ret = Lists.newArrayList();

        for (CodeEnvListItem item : items) {
            // Both plugin deployment modes qualify; envs of any other mode are skipped even if
            // their name matches.
            if (item.deploymentMode == CodeEnvDeploymentMode.PLUGIN_MANAGED || item.deploymentMode == CodeEnvDeploymentMode.PLUGIN_NON_MANAGED) {
                // Prefix match against plugin_ plus the pluginId. With pluginId geo, the names
                // plugin_geo_managed and plugin_geo_non_managed built by pluginCreateEnv both
                // start with plugin_geo.
                if (item.envName.startsWith("plugin_" + pluginId)) {
                    ret.add(item);
                }
            }
        }

        // The node type is read a second time for the check pass. Both passes run outside any
        // transaction, after filtering, so only the plugin's own envs are checked.
        switch(ApplicationConfigurator.getNodeType()) {
        case AUTOMATION:
            for (CodeEnvListItem item : ret) {
                automationNodeEnvsService.checkPluginEnvUptodateWithDefinition(pluginId, item);
            }
            break;
        case DESIGN:
            for (CodeEnvListItem item : ret) {
                designNodeEnvsService.checkPluginEnvUptodateWithDefinition(pluginId, item);
            }
            break;
        default:
            throw new Error("unreachable");
        }

        writeJSON(resp, ret);
    }

    /**
     * Chooses the default Python interpreter for a plugin's env, from the interpreters available
     * here and those the plugin's spec accepts, through CodeEnvUtilsBase.getDefaultInterpreter.
     * The plugin must exist and declare a PYTHON env with a PythonPluginEnvDesc spec; otherwise
     * IllegalArgumentException is thrown. No audit is recorded, as the annotation declares.
     */
    @AuditNotNeeded
    @RequestMapping("/api/code-envs/get-plugin-default-available-interpreter")
    public @ResponseBody StandardPythonInterpreter pluginDefaultAvailableInterpreter(HttpServletRequest req, @RequestParam String pluginId) throws IOException {
        DSSAuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx)authService.getMandatoryUser(req);
            // The caller is refused only when holding neither the create nor the manage code env
            // right; either one is enough.
            if (!authCtx.getPermissions().mayCreateCodeEnvs() && !authCtx.getPermissions().mayManageCodeEnvs()) {
                throw new SecurityException("You may not get default code env info");
            }
        }

        InstalledPluginDesc installedDesc = pluginsRegistryService.getInstalledDesc(pluginId);
        if (installedDesc == null) {
            throw new IllegalArgumentException("Plugin " + pluginId + " not found");
        }
        EnvLang envLang = installedDesc.codeEnvLang;
        // Both tests are needed: the declared language, and the spec's runtime class, on which the
        // cast below depends.
        if (envLang != EnvLang.PYTHON || !(installedDesc.codeEnvSpec instanceof PythonPluginEnvDesc)) {
            throw new IllegalArgumentException("Plugin " + pluginId + " env is not a python env");
        }
        List<StandardPythonInterpreter> acceptedPythonInterpreters = ((PythonPluginEnvDesc) installedDesc.codeEnvSpec).acceptedPythonInterpreters;

        List<StandardPythonInterpreter> availablePythonInterpreters = availablePythonInterpretersService.getAvailablePythonInterpreters();

        StandardPythonInterpreter defaultInterpreter = CodeEnvUtilsBase.getDefaultInterpreter(availablePythonInterpreters,
                acceptedPythonInterpreters);

        return defaultInterpreter;
    }

    /**
     * Business-app counterpart of the plugin default-interpreter lookup. A missing app raises
     * NotFoundException instead of IllegalArgumentException, and the spec must be a
     * PythonBusinessAppEnvDesc.
     */
    @AuditNotNeeded
    @RequestMapping("/api/code-envs/get-business-app-default-available-interpreter")
    public @ResponseBody StandardPythonInterpreter businessAppDefaultAvailableInterpreter(HttpServletRequest req, @RequestParam String businessAppId) throws Exception {
        // The caller context is checked and then discarded, so it never leaves the transaction
        // block.
        try (Transaction ignored = transactionService.beginRead()) {
            DSSAuthCtx authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
            if (!authCtx.getPermissions().mayCreateCodeEnvs() && !authCtx.getPermissions().mayManageCodeEnvs()) {
                throw new SecurityException("You may not get default code env info");
            }
        }

        BusinessApp installedApp = businessAppsService.getOrNull(businessAppId);
        if (installedApp == null) {
            throw new NotFoundException("Business Application " + businessAppId + " not found");
        }

        EnvLang envLang = installedApp.codeEnvLang;
        if (envLang != EnvLang.PYTHON || !(installedApp.codeEnvSpec instanceof PythonBusinessAppEnvDesc)) {
            throw new IllegalArgumentException("Business Application " + businessAppId + " code environment is not a python env");
        }
        List<StandardPythonInterpreter> acceptedPythonInterpreters = ((PythonBusinessAppEnvDesc) installedApp.codeEnvSpec).acceptedPythonInterpreters;

        List<StandardPythonInterpreter> availablePythonInterpreters = availablePythonInterpretersService.getAvailablePythonInterpreters();

        return CodeEnvUtilsBase.getDefaultInterpreter(availablePythonInterpreters, acceptedPythonInterpreters);
    }

    /**
     * Creates the env a plugin ships with. The steps are: check the create right, load the plugin,
     * parse desc for the plugin's language, build an env name that avoids existing ones, prepare
     * an import directory from the plugin's code-env folder, and start an import on the node's env
     * service. Auditing is inline: success records language, name and plugin id, failure records
     * the plugin id only.
     */
    @AuditInline
    @RequestMapping("/api/code-envs/plugin/create")
    public void pluginCreateEnv(HttpServletRequest req, HttpServletResponse resp, @RequestParam String pluginId, @RequestParam String desc, @RequestParam(required=false) boolean associateToPlugin) throws Exception {
        try {
            DSSAuthCtx authCtx = null;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = (DSSAuthCtx)authService.getMandatoryUser(req);
                if (!authCtx.getPermissions().mayCreateCodeEnvs()) {
                    throw new SecurityException("You may not create new code envs");
                }
            }

            InstalledPluginDesc installedDesc = pluginsRegistryService.getInstalledDesc(pluginId);
            if (installedDesc == null) {
                throw new IllegalArgumentException("Plugin " + pluginId + " not found");
            }
            EnvLang envLang = installedDesc.codeEnvLang;

            AbstractEnvDesc envDesc;
            // The language comes from the installed plugin, not from the request, so desc must be
            // JSON for that language's description class.
            if (envLang == EnvLang.PYTHON) {
                envDesc = JSON.parse(desc, PythonEnvDesc.class);
            } else if (envLang == EnvLang.R) {
                envDesc = JSON.parse(desc, REnvDesc.class);
            } else {
                throw new Error("unreachable");
            }

            // The base name is plugin_<pluginId>_managed when the parsed deploymentMode is
            // PLUGIN_MANAGED, and plugin_<pluginId>_non_managed for any other mode. For example,
            // pluginId geo with PLUGIN_MANAGED gives plugin_geo_managed.
            String initialEnvName = "plugin_" + pluginId + "_" + ((envDesc.deploymentMode == CodeEnvDeploymentMode.PLUGIN_MANAGED) ? "managed" : "non_managed");

            // Every existing env name is registered with the transmogrifier before envName is
            // derived from the base name, so the derivation sees the current set of names.
            StringTransmogrifier st = new StringTransmogrifier();
            for (String name : CodeEnvUtilsBase.getEnvNamesSet()) {
              st.addAlreadyTransmogrified(name);
            }
            String envName = st.transmogrify(initialEnvName);

            // The folder is <plugin folder>/code-env/<language folder name>. preparePluginImport
            // turns it, the description and the available interpreters into the directory passed
            // as both source arguments of the import.
            File envFolder = new File(new File(pluginsRegistryService.getActualPluginFolder(pluginId), "code-env"), envLang.getFolderName());
            File unzipDir = CodeEnvUtilsBase.preparePluginImport(envFolder, envLang, envDesc, availablePythonInterpretersService.getAvailablePythonInterpreters());

            CodeEnvUpdateSettings updateSettings = new CodeEnvUpdateSettings();
            // The node type picks the service; any type other than AUTOMATION or DESIGN ends in
            // Error("unreachable").
            switch(ApplicationConfigurator.getNodeType()) {
            case AUTOMATION:
                // After the two unzipDir arguments and the default settings come pluginId and
                // associateToPlugin, then null and false. The business-app create fills these
                // positions with null, false, businessAppId and true.
                writeJSON(resp, automationNodeEnvsService.startImportEnv(
                        authCtx, authCtx.getIdentifier(),
                        envDesc.deploymentMode,
                        envName, envLang,
                        unzipDir, unzipDir, updateSettings,
                        pluginId, associateToPlugin, null, false));
                break;
            case DESIGN:
                writeJSON(resp, designNodeEnvsService.startImportEnv(
                        authCtx, authCtx.getIdentifier(),
                        envDesc.deploymentMode,
                        envName, envLang,
                        unzipDir, unzipDir, updateSettings,
                        pluginId, associateToPlugin, null, false));
                break;
            default:
                throw new Error("unreachable");
            }

            auditTrailService.generic("admin-code-env-create").with("envLang", envLang.name()).with("envName", envName).with("pluginId", pluginId).emit();;
        } catch(Exception e) {
            auditTrailService.failure("admin-code-env-create", e).with("pluginId", pluginId).emit();;
            throw e;
        }
    }

    /**
     * Refreshes a plugin env from the plugin's current definition. It requires an admin caller
     * rather than a per-env right. On each node kind, updateSpecFromPlugin rewrites the stored
     * spec from the plugin's code-env folder before startUpdateEnvAccordingToSpec is called with
     * default settings, the pluginId and false.
     */
    @AuditInline
    @RequestMapping("/api/code-envs/plugin/update")
    public void pluginUpdateEnv(HttpServletRequest req, HttpServletResponse resp, @RequestParam String pluginId, @RequestParam String envName) throws Exception {
        try {
            AuthCtx authCtx = null;
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
                // failIfNotAdmin throws for non-admin callers while the transaction is still open.
                authService.failIfNotAdmin(authCtx);
            }

            InstalledPluginDesc installedDesc = pluginsRegistryService.getInstalledDesc(pluginId);
            if (installedDesc == null) {
                throw new IllegalArgumentException("Plugin " + pluginId + " not found");
            }
            // The language is read from the plugin, not from the existing env, and selects the
            // language folder under code-env.
            EnvLang envLang = installedDesc.codeEnvLang;

            File envFolder = new File(new File(pluginsRegistryService.getActualPluginFolder(pluginId), "code-env"), envLang.getFolderName());
            CodeEnvUpdateSettings updateSettings = new CodeEnvUpdateSettings();
            switch(ApplicationConfigurator.getNodeType()) {
            case AUTOMATION:
                automationNodeEnvsService.updateSpecFromPlugin(authCtx, envLang, envName, envFolder);
                writeJSON(resp, automationNodeEnvsService.startUpdateEnvAccordingToSpec(authCtx, envLang, envName, updateSettings, pluginId, false));
                break;
            case DESIGN:
                designNodeEnvsService.updateSpecFromPlugin(authCtx, envLang, envName, envFolder);
                writeJSON(resp, designNodeEnvsService.startUpdateEnvAccordingToSpec(authCtx, envLang, envName, updateSettings, pluginId, false));
                break;
            default:
                throw new Error("unreachable");
            }

            auditTrailService.generic("admin-code-env-update").with("envLang", envLang.name()).with("envName", envName).with("pluginId", pluginId).emit();;
        } catch(Exception e) {
            auditTrailService.failure("admin-code-env-update", e).with("pluginId", pluginId).emit();;
            throw e;
        }
    }
    /**
     * Returns the env named envName if it exists on this node with a business-app deployment mode,
     * after checking it against the app's definition. A blank envName or no matching env writes a
     * JSON null. Only an authenticated caller is required.
     */
    @AuditedCall({"msgType", "admin-code-envs-list"})
    @RequestMapping("/api/code-envs/business-app/get")
    public void getForBusinessApp(HttpServletRequest req, HttpServletResponse resp, @RequestParam String businessAppId, @RequestParam String envName) throws IOException {
        try (Transaction ignored = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }

        CodeEnvListItem codeEnv = null;
        if (!StringUtils.isBlank(envName)) {
            List<CodeEnvListItem> items;
            // API nodes get the shared IllegalStateException, and any unlisted node type raises
            // IncompatibleClassChangeError.
            switch (ApplicationConfigurator.getNodeType()) {
                case AUTOMATION:
                    items = automationNodeEnvsService.listCodeEnvsWithKernelSpecNames_NT();
                    break;
                case DESIGN:
                    items = designNodeEnvsService.listCodeEnvsWithKernelSpecNames_NT();
                    break;
                case API:
                    // Business Applications are not supported on API nodes
                    throw businessAppsDoNotSupportAPINodes();
                default:
                    throw new IncompatibleClassChangeError();
            }

            // Exact name match, then deployment mode; findFirst keeps the first item passing both.
            // An env with the same name but another deployment mode yields null.
            codeEnv = items.stream()
                    .filter(item -> item.envName.equals(envName))
                    .filter(item -> BusinessAppCodeEnvUtils.isBusinessAppCodeEnv(item.deploymentMode))
                    .findFirst()
                    .orElse(null);
        }

        // The up-to-date check runs only for a found env, on the service of the current node kind.
        if (codeEnv != null) {
            switch (ApplicationConfigurator.getNodeType()) {
                case AUTOMATION:
                    automationNodeEnvsService.checkBusinessAppEnvUptodateWithDefinition(businessAppId, codeEnv);
                    break;
                case DESIGN:
                    designNodeEnvsService.checkBusinessAppEnvUptodateWithDefinition(businessAppId, codeEnv);
                    break;
                case API:
                    // Business Applications are not supported on API nodes
                    throw businessAppsDoNotSupportAPINodes();
            }
        }

        writeJSON(resp, codeEnv);
    }

    /**
     * Creates a business app's env from the description JSON in desc. The env name is fixed by the
     * app's descriptor and must not exist yet. The language comes from the app, with JULIA
     * rejected explicitly. The prepared import is started on the node's service, and its
     * FutureResponse is written as JSON. Auditing is inline, like the plugin create.
     */
    @AuditInline
    @RequestMapping("/api/code-envs/business-app/create")
    public void businessAppCreateEnv(HttpServletRequest req, HttpServletResponse resp, @RequestParam String businessAppId, @RequestParam String desc) throws Exception {
        try {
            DSSAuthCtx authCtx;
            try (Transaction ignored = transactionService.beginRead()) {
                authCtx = (DSSAuthCtx) authService.getMandatoryUser(req);
                if (!authCtx.getPermissions().mayCreateCodeEnvs()) {
                    throw new SecurityException("You may not create new code envs");
                }
            }

            BusinessApp installedDesc = businessAppsService.getOrNull(businessAppId);
            if (installedDesc == null) {
                throw new NotFoundException("Business Application " + businessAppId + " not found");
            }
            String envName = installedDesc.desc.codeEnvName;
            // Unlike the plugin path, no alternative name is derived: an existing env with the
            // descriptor's name stops the request with IllegalArgumentException.
            if (CodeEnvUtilsBase.getEnvNamesSet().contains(envName)) {
                throw new IllegalArgumentException(
                        String.format("Code env %s already exists, it cannot be created.", envName));
            }

            EnvLang envLang = installedDesc.codeEnvLang;
            AbstractEnvDesc envDesc;
            // PYTHON and R map to their description classes, JULIA gets IllegalStateException, and
            // any other constant raises IncompatibleClassChangeError.
            switch (envLang) {
                case PYTHON:
                    envDesc = JSON.parse(desc, PythonEnvDesc.class);
                    break;
                case R:
                    envDesc = JSON.parse(desc, REnvDesc.class);
                    break;
                case JULIA:
                    throw new IllegalStateException("Julia is not supported as code environment for Business Applications");
                default:
                    throw new IncompatibleClassChangeError();
            }

            // Same layout as for plugins, rooted at the business app folder: <app
            // folder>/code-env/<language folder name>.
            File envFolder = new File(new File(businessAppsService.getFolder(businessAppId), "code-env"), envLang.getFolderName());
            // prepareBusinessAppImport plays the role of preparePluginImport and gets the same
            // inputs: folder, language, description and available interpreters.
            File unzipDir = CodeEnvUtilsBase.prepareBusinessAppImport(envFolder, envLang, envDesc, availablePythonInterpretersService.getAvailablePythonInterpreters());

            CodeEnvUpdateSettings updateSettings = new CodeEnvUpdateSettings();
            FutureResponse<EnvCreationResult> future;
            switch(ApplicationConfigurator.getNodeType()) {
                case AUTOMATION:
                    // The pluginId position is null and the plugin association false;
                    // businessAppId and true take the last two positions.
                    future = automationNodeEnvsService.startImportEnv(
                            authCtx, authCtx.getIdentifier(),
                            envDesc.deploymentMode,
                            envName, envLang,
                            unzipDir, unzipDir, updateSettings,
                            null, false, businessAppId, true);
                    break;
                case DESIGN:
                    future = designNodeEnvsService.startImportEnv(
                            authCtx, authCtx.getIdentifier(),
                            envDesc.deploymentMode,
                            envName, envLang,
                            unzipDir, unzipDir, updateSettings,
                            null, false, businessAppId, true);
                    break;
                case API:
                    // Business Applications are not supported on API nodes
                    throw businessAppsDoNotSupportAPINodes();
                default:
                    throw new IncompatibleClassChangeError();
            }
            writeJSON(resp, future);

            auditTrailService.generic("admin-code-env-create")
                    .with("envLang", envLang.name())
                    .with("envName", envName)
                    .with("businessAppId", businessAppId).emit();
        } catch (Exception e) {
            auditTrailService.failure("admin-code-env-create", e).with("businessAppId", businessAppId).emit();
            throw e;
        }
    }

    /**
     * Admin-only update of a business app's env. The app is read with descriptor and code-env
     * data, and its env must already exist. The spec is rewritten from the app's code-env folder,
     * then an update is started with default settings, the businessAppId and false.
     */
    @AuditInline
    @RequestMapping("/api/code-envs/business-app/update")
    public void businessAppUpdateEnv(HttpServletRequest req, HttpServletResponse resp, @RequestParam String businessAppId) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction ignored = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
                authService.failIfNotAdmin(authCtx);
            }

            // The two ReadOption values request the descriptor, which supplies codeEnvName, and
            // the code-env data, which supplies codeEnvLang.
            BusinessApp installedApp = businessAppsService.getOrNull(
                    businessAppId,
                    BusinessAppsDAO.ReadOption.READ_DESCRIPTOR,
                    BusinessAppsDAO.ReadOption.READ_CODEENV
            );
            if (installedApp == null) {
                throw new NotFoundException("Business Application " + businessAppId + " not found");
            }

            String envName = installedApp.desc.codeEnvName;
            // The inverse of the create check: a name missing from getEnvNamesSet stops the update
            // with IllegalArgumentException.
            if (!CodeEnvUtilsBase.getEnvNamesSet().contains(envName)) {
                throw new IllegalArgumentException(
                        String.format("Cannot update code env %s because it cannot be found.", envName));
            }

            EnvLang envLang = installedApp.codeEnvLang;

            File envFolder = new File(new File(businessAppsService.getFolder(businessAppId), "code-env"), envLang.getFolderName());
            CodeEnvUpdateSettings updateSettings = new CodeEnvUpdateSettings();
            FutureResponse<EnvUpdateResult> future;
            // On each node kind, updateSpecFromBusinessApp runs before the update job is started.
            // API nodes and unlisted types throw as in the create handler.
            switch (ApplicationConfigurator.getNodeType()) {
                case AUTOMATION:
                    automationNodeEnvsService.updateSpecFromBusinessApp(authCtx, envLang, envName, envFolder);
                    future = automationNodeEnvsService.startUpdateEnvAccordingToSpec(authCtx, envLang, envName, updateSettings, businessAppId, false);
                    break;
                case DESIGN:
                    designNodeEnvsService.updateSpecFromBusinessApp(authCtx, envLang, envName, envFolder);
                    future = designNodeEnvsService.startUpdateEnvAccordingToSpec(authCtx, envLang, envName, updateSettings, businessAppId, false);
                    break;
                case API:
                    // Business Applications are not supported on API nodes
                    throw businessAppsDoNotSupportAPINodes();
                default:
                    throw new IncompatibleClassChangeError();
            }
            writeJSON(resp, future);

            auditTrailService.generic("admin-code-env-update").with("envLang", envLang.name()).with("envName", envName).with("businessAppId", businessAppId).emit();
        } catch (Exception e) {
            auditTrailService.failure("admin-code-env-update", e).with("businessAppId", businessAppId).emit();
            throw e;
        }
    }

    /**
     * Exports a design env definition as a zip download. The definition is written into a temp
     * folder named after envName and zipped straight into the response. The folder is handed back
     * to AutoDelete's close when the try ends, whether the export succeeds or fails. Only an
     * authenticated caller is required.
     */
    @AuditedCall({"msgType", "admin-code-env-export", "envLang", "${envLang}", "envName", "${envName}"})
    @RequestMapping("/api/code-envs/design/export")
    public void designExportEnv(HttpServletRequest req, HttpServletResponse resp, @RequestParam String envLang, @RequestParam String envName) throws IOException {
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUserNoXSRF(req);
        }

        EnvLang el = EnvLang.valueOf(envLang);

        try (AutoDelete exportDir = DSSTempUtils.getTempFolder("codeenv-export", envName)) {
            designNodeEnvsService.exportEnvDefStandalone(el, envName, exportDir);
            resp.setContentType("application/zip");
            // The attachment name is the env name followed by .zip, inserted verbatim between
            // quotes.
            resp.setHeader("Content-Disposition", "attachment; filename=\"" + envName + ".zip\"");
            resp.setStatus(HttpServletResponse.SC_OK);

            ZipUnzipDir.zipDirectoryToStream(exportDir, new BufferedOutputStream(resp.getOutputStream()));
        } catch (FileNotFoundException e) {
            logger.error("Export failed", e);
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            resp.getWriter().write("Code env not found");
        }
    }

    /**
     * Diagnostic zip for a design env: the exported definition's language subfolder goes under
     * desc/ and the env's logs under log/. It requires UPDATE, and unlike the automation variant
     * it passes no name pattern.
     */
    @AuditedCall({"msgType", "admin-code-env-export", "envLang", "${envLang}", "envName", "${envName}"})
    @RequestMapping("/api/code-envs/design/download-diagnostic")
    public void designDiagEnv(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String envLang, @RequestParam String envName) throws IOException, DKUSecurityException {
        EnvLang el = EnvLang.valueOf(envLang);

        try (Transaction t = transactionService.beginRead()) {
            // The caller context exists only inside the transaction, since nothing after the check
            // uses it.
            AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
            permissionsService.checkCodeEnvPrivileges(authCtx, el, envName, CodeEnvLevelPrivilegeType.UPDATE);
        }

        try (AutoDelete exportDir = DSSTempUtils.getTempFolder("codeenv-diag", envName)) {
            designNodeEnvsService.exportEnvDefStandalone(el, envName, exportDir);
            Map<String, File> exported = Maps.newHashMap();
            // Only the language subfolder of the export is zipped, i.e. exportDir followed by the
            // folder name of el, not the whole temp folder.
            exported.put("desc/", new File(exportDir, el.getFolderName()));
            exported.put("log/", designNodeEnvsService.getEnvLogsDir(el, envName));
            resp.setContentType("application/zip");
            resp.setHeader("Content-Disposition", "attachment; filename=\"dss_" + envName + "_diag.zip\"");
            resp.setStatus(HttpServletResponse.SC_OK);

            ZipUnzipDir.zipDirectoriesToStream(exported, new BufferedOutputStream(resp.getOutputStream()), null);
        } catch (FileNotFoundException e) {
            logger.error("Export failed", e);
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            resp.getWriter().write("Code env not found");
        }
    }

    /**
     * Imports a design env from an uploaded zip. It needs the create right. The upload is copied
     * into a temp folder created from the original filename, at a path vetted by getImportZipFile,
     * and the import is started with updateResources turned off.
     */
    @AuditedCall({"msgType", "admin-code-env-import", "envLang", "${envLang}", "envName", "${envName}"})
    @RequestMapping("/api/code-envs/design/import")
    public void designImportEnv(HttpServletRequest req, HttpServletResponse resp, @RequestParam(value = "file") MultipartFile filePart) throws Exception {
        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx)authService.getMandatoryUser(req);
            if (!authCtx.getPermissions().mayCreateCodeEnvs()) {
                throw new SecurityException("You may not create new code envs");
            }
        }
        logger.info("Uploading new code env from file " + filePart.getOriginalFilename());

        try (AutoDelete importDir = CodeEnvImportUtils.getTempImportFolder(filePart.getOriginalFilename())) {
            // getImportZipFile rejects original filenames that would resolve outside the temp
            // folder, before any bytes are copied.
            File importZip = getImportZipFile(importDir, filePart.getOriginalFilename());
            FileUtils.copyInputStreamToFile(filePart.getInputStream(), importZip);

            logger.info("Code env received, installing it");

            CodeEnvUpdateSettings updateSettings = new CodeEnvUpdateSettings();
            // Resources are left untouched; each of the three upload-based import endpoints sets
            // this to false.
            updateSettings.updateResources = false;
            writeJSON(resp, designNodeEnvsService.startImportEnvDefStandalone(authCtx, authCtx.getIdentifier(), importZip, updateSettings));
        }
    }

    /**
     * Automation counterpart of designImportEnv. The temp folder is named from the multipart field
     * name rather than the original filename, while the zip inside it still uses the original
     * filename.
     */
    @AuditedCall({"msgType", "admin-code-env-import", "envLang", "${envLang}", "envName", "${envName}"})
    @RequestMapping("/api/code-envs/automation/import")
    public void automationImportEnv(HttpServletRequest req, HttpServletResponse resp, @RequestParam(value = "file") MultipartFile filePart) throws Exception {
        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx)authService.getMandatoryUser(req);
            if (!authCtx.getPermissions().mayCreateCodeEnvs()) {
                throw new SecurityException("You may not create new code envs");
            }
        }
        logger.info("Uploading new code env from file " + filePart.getOriginalFilename());

        // getName returns the form field name, here file, bound through @RequestParam(value =
        // "file").
        try (AutoDelete importDir = CodeEnvImportUtils.getTempImportFolder(filePart.getName())) {
            File importZip = getImportZipFile(importDir, filePart.getOriginalFilename());
            FileUtils.copyInputStreamToFile(filePart.getInputStream(), importZip);

            logger.info("Code env received, installing it");

            CodeEnvUpdateSettings updateSettings = new CodeEnvUpdateSettings();
            updateSettings.updateResources = false;
            writeJSON(resp, automationNodeEnvsService.startImportEnvDefStandalone(authCtx, authCtx.getIdentifier(), importZip, updateSettings));
        }
    }

    /**
     * Overload bound to import-version: imports an uploaded zip as a new version of an existing
     * automation env. It requires both the global create right and UPDATE on the target env,
     * checked in one transaction, before the upload is copied.
     */
    @AuditedCall({"msgType", "admin-code-env-import", "envLang", "${envLang}", "envName", "${envName}"})
    @RequestMapping("/api/code-envs/automation/import-version")
    public void automationImportEnv(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String envLang, @RequestParam String envName,
            @RequestParam(value = "file") MultipartFile filePart) throws Exception {
        EnvLang el = EnvLang.valueOf(envLang);

        DSSAuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = (DSSAuthCtx)authService.getMandatoryUser(req);
            if (!authCtx.getPermissions().mayCreateCodeEnvs()) {
                throw new SecurityException("You may not create new code envs");
            }

            // This per-env check runs only after the global right has been confirmed, inside the
            // same transaction.
            permissionsService.checkCodeEnvPrivileges(authCtx, el, envName, CodeEnvLevelPrivilegeType.UPDATE);
        }
        logger.info("Uploading new code env version from file " + filePart.getOriginalFilename() + " into " + envName);

        try (AutoDelete importDir = CodeEnvImportUtils.getTempImportFolder(filePart.getName())) {
            File importZip = getImportZipFile(importDir, filePart.getOriginalFilename());
            FileUtils.copyInputStreamToFile(filePart.getInputStream(), importZip);

            logger.info("Code env received, installing it");

            CodeEnvUpdateSettings updateSettings = new CodeEnvUpdateSettings();
            updateSettings.updateResources = false;
            // The target env's language and name come from the request parameters, not from the
            // zip.
            writeJSON(resp, automationNodeEnvsService.startImportEnvVersion(authCtx, authCtx.getIdentifier(), importZip, el, envName, updateSettings));
        }
    }

    /**
     * Lists the resources directory of a design env at relativePath, optionally with directory
     * sizes. USE is enough. The listing is computed and written while the read transaction is
     * still open, unlike the handlers that close it first.
     */
    @AuditedCall({"msgType", "admin-code-env-browse-resources", "envLang", "${envLang}", "envName", "${envName}", "relativePath", "${relativePath}", "withDirectoriesSize", "${withDirectoriesSize}"})
    @RequestMapping("/api/code-envs/design/browse-resources")
    public void browseResourcesDesign(HttpServletRequest req, HttpServletResponse resp,
                    @RequestParam String envLang, @RequestParam String envName, @RequestParam String relativePath,
                    @RequestParam boolean withDirectoriesSize) throws Exception {
        EnvLang el = EnvLang.valueOf(envLang);

        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkCodeEnvPrivileges(authCtx, el, envName, CodeEnvLevelPrivilegeType.USE);

            writeJSON(resp, designNodeEnvsService.browseResourcesDir(el, envName, relativePath, withDirectoriesSize));
        }
    }

    /**
     * Automation variant of the resource browser with an optional versionId, audited inline. One
     * try covers authentication, the permission check and the listing, so a refused caller also
     * produces a failure event. When versionId is blank the events omit it; otherwise it is
     * recorded.
     */
    @AuditInline
    @RequestMapping("/api/code-envs/automation/browse-resources")
    public void browseResourcesAutomation(HttpServletRequest req, HttpServletResponse resp,
                                        @RequestParam String envLang, @RequestParam String envName, @RequestParam(required = false) String versionId,
                                        @RequestParam String relativePath,
                                        @RequestParam boolean withDirectoriesSize) throws Exception {
        EnvLang el = EnvLang.valueOf(envLang);
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkCodeEnvPrivileges(authCtx, el, envName, CodeEnvLevelPrivilegeType.USE);

            writeJSON(resp, automationNodeEnvsService.browseResourcesDir(el, envName, versionId, relativePath, withDirectoriesSize));
            // isBlank treats null, empty and whitespace-only versionId the same, so all three
            // produce the event without a versionId field.
            if (StringUtils.isBlank(versionId)) {
                auditTrailService.generic("admin-code-env-browse-resources").with("envLang", envLang)
                        .with("envName", envName)
                        .with("relativePath", relativePath).with("withDirectoriesSize", withDirectoriesSize)
                        .emit();
            } else {
                auditTrailService.generic("admin-code-env-browse-resources").with("envLang", envLang)
                        .with("envName", envName).with("versionId", versionId)
                        .with("relativePath", relativePath).with("withDirectoriesSize", withDirectoriesSize)
                        .emit();
            }
        } catch (Exception e) {
            if (StringUtils.isBlank(versionId)) {
                auditTrailService.failure("admin-code-env-browse-resources", e).with("envLang", envLang)
                        .with("envName", envName)
                        .with("relativePath", relativePath)
                        .with("withDirectoriesSize", withDirectoriesSize)
                        .emit();
            } else {
                auditTrailService.failure("admin-code-env-browse-resources", e).with("envLang", envLang)
                        .with("envName", envName)
                        .with("versionId", versionId)
                        .with("relativePath", relativePath)
                        .with("withDirectoriesSize", withDirectoriesSize)
                        .emit();
            }
            // The exception is rethrown after auditing, and the transaction has already been
            // closed by the try-with-resources at that point.
            throw e;
        }
    }

    /**
     * Sends an uploaded file's stream, its original filename and the overwrite flag to
     * uploadResourcesZip for relativePath inside a design env. It requires UPDATE, and the result
     * is written while the transaction is open.
     */
    @AuditedCall({"msgType", "admin-code-env-upload-resources", "envLang", "${envLang}", "envName", "${envName}", "relativePath", "${relativePath}", "withDirectoriesSize", "${withDirectoriesSize}"})
    @RequestMapping("/api/code-envs/design/upload-resources")
    public void uploadResourcesDesign(HttpServletRequest req, HttpServletResponse resp,
                                      @RequestParam String envLang, @RequestParam String envName, @RequestParam String relativePath,
                                      @RequestParam(value = "file") MultipartFile filePart, @RequestParam boolean overwrite) throws Exception {
        EnvLang el = EnvLang.valueOf(envLang);
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkCodeEnvPrivileges(authCtx, el, envName, CodeEnvLevelPrivilegeType.UPDATE);

            writeJSON(resp, designNodeEnvsService.uploadResourcesZip(el, envName, relativePath, filePart.getInputStream(), filePart.getOriginalFilename(), overwrite));
        }
    }

    /**
     * Automation variant of the resource upload, with optional versionId and inline auditing.
     * Every event records the original filename and the overwrite flag.
     */
    @AuditInline
    @RequestMapping("/api/code-envs/automation/upload-resources")
    public void uploadResourcesAutomation(HttpServletRequest req, HttpServletResponse resp,
                                      @RequestParam String envLang, @RequestParam String envName, @RequestParam(required = false) String versionId,
                                      @RequestParam String relativePath,
                                      @RequestParam(value = "file") MultipartFile filePart, @RequestParam boolean overwrite) throws Exception {
        EnvLang el = EnvLang.valueOf(envLang);
        AuthCtx authCtx = null;
        // The outer try exists for the failure audit. Java closes the inner try-with-resources
        // transaction before this catch runs.
        try {
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
                permissionsService.checkCodeEnvPrivileges(authCtx, el, envName, CodeEnvLevelPrivilegeType.UPDATE);

                writeJSON(resp, automationNodeEnvsService.uploadResourcesZip(el, envName, versionId, relativePath, filePart.getInputStream(), filePart.getOriginalFilename(), overwrite));
                if (StringUtils.isBlank(versionId)) {
                    auditTrailService.generic("admin-code-env-upload-resources").with("envLang", envLang).with("envName", envName)
                            .with("relativePath", relativePath).with("filename", filePart.getOriginalFilename())
                            .with("overwrite", overwrite)
                            .emit();
                } else {
                    auditTrailService.generic("admin-code-env-upload-resources").with("envLang", envLang)
                            .with("envName", envName).with("versionId", versionId).with("relativePath", relativePath)
                            .with("filename", filePart.getOriginalFilename()).with("overwrite", overwrite)
                            .emit();
                }
            }
        } catch (Exception e) {
            // The failure event uses the same isBlank test on versionId as the success event, so
            // both take the same shape for the same request.
            if (StringUtils.isBlank(versionId)) {
                auditTrailService.failure("admin-code-env-upload-resources", e).with("envLang", envLang).with("envName", envName)
                        .with("relativePath", relativePath).with("filename", filePart.getOriginalFilename())
                        .with("overwrite", overwrite)
                        .emit();
            } else {
                auditTrailService.failure("admin-code-env-upload-resources", e).with("envLang", envLang)
                        .with("envName", envName).with("versionId", versionId).with("relativePath", relativePath)
                        .with("filename", filePart.getOriginalFilename()).with("overwrite", overwrite)
                        .emit();
            }
            throw e;
        }
    }

    /**
     * Clears the resources directory of a design env after an UPDATE check. Nothing is written to
     * the response body.
     */
    @AuditedCall({"msgType", "admin-code-env-clear-resources", "envLang", "${envLang}", "envName", "${envName}"})
    @RequestMapping("/api/code-envs/design/clear-resources")
    public void clearResourcesDesign(HttpServletRequest req, HttpServletResponse resp,
                                     @RequestParam String envLang, @RequestParam String envName) throws Exception {
        EnvLang el = EnvLang.valueOf(envLang);
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkCodeEnvPrivileges(authCtx, el, envName, CodeEnvLevelPrivilegeType.UPDATE);

            designNodeEnvsService.clearResourcesDir(el, envName);
        }
    }

    /**
     * Automation variant of clearing resources, with optional versionId. The events record only
     * language, name and, when present, versionId.
     */
    @AuditInline
    @RequestMapping("/api/code-envs/automation/clear-resources")
    public void clearResourcesAutomation(HttpServletRequest req, HttpServletResponse resp,
                                     @RequestParam String envLang, @RequestParam String envName, @RequestParam(required = false) String versionId) throws Exception {
        EnvLang el = EnvLang.valueOf(envLang);
        AuthCtx authCtx = null;
        try {
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
                permissionsService.checkCodeEnvPrivileges(authCtx, el, envName, CodeEnvLevelPrivilegeType.UPDATE);

                // Clearing runs inside the read transaction, right after the UPDATE check it
                // depends on.
                automationNodeEnvsService.clearResourcesDir(el, envName, versionId);
                if (StringUtils.isBlank(versionId)) {
                    auditTrailService.generic("admin-code-env-clear-resources").with("envLang", envLang).with("envName", envName).emit();
                } else {
                    auditTrailService.generic("admin-code-env-clear-resources").with("envLang", envLang).with("envName", envName)
                            .with("versionId", versionId).emit();
                }

            }
        } catch (Exception e) {
            if (StringUtils.isBlank(versionId)) {
                auditTrailService.failure("admin-code-env-clear-resources", e).with("envLang", envLang).with("envName", envName).emit();
            } else {
                auditTrailService.failure("admin-code-env-clear-resources", e).with("envLang", envLang)
                        .with("envName", envName).with("versionId", versionId).emit();
            }
            throw e;
        }
    }

    /**
     * Deletes one resource at path inside a design env after an UPDATE check, and writes the
     * service result as JSON.
     */
    @AuditedCall({"msgType", "admin-code-env-delete-resource", "envLang", "${envLang}", "envName", "${envName}", "path", "${path}"})
    @RequestMapping("/api/code-envs/design/delete-resource")
    public void deleteResourceDesign(HttpServletRequest req, HttpServletResponse resp,
                            @RequestParam String envLang, @RequestParam String envName, @RequestParam String path) throws Exception {
        EnvLang el = EnvLang.valueOf(envLang);
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkCodeEnvPrivileges(authCtx, el, envName, CodeEnvLevelPrivilegeType.UPDATE);

            writeJSON(resp, designNodeEnvsService.deleteResource(el, envName, path));
        }
    }

    /**
     * Automation variant of deleting a resource, with optional versionId. Events record the path,
     * plus the versionId when present.
     */
    @AuditInline
    @RequestMapping("/api/code-envs/automation/delete-resource")
    public void deleteResourceAutomation(HttpServletRequest req, HttpServletResponse resp,
                                         @RequestParam String envLang, @RequestParam String envName, @RequestParam String path, @RequestParam(required = false) String versionId) throws Exception {
        EnvLang el = EnvLang.valueOf(envLang);
        AuthCtx authCtx = null;
        try {
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
                permissionsService.checkCodeEnvPrivileges(authCtx, el, envName, CodeEnvLevelPrivilegeType.UPDATE);

                writeJSON(resp, automationNodeEnvsService.deleteResource(el, envName, path, versionId));
                if (StringUtils.isBlank(versionId)) {
                    auditTrailService.generic("admin-code-env-delete-resource").with("envLang", envLang)
                            .with("envName", envName).with("path", path).emit();
                } else {
                    auditTrailService.generic("admin-code-env-delete-resource").with("envLang", envLang)
                            .with("envName", envName).with("path", path).with("versionId", versionId).emit();
                }
            }
        } catch (Exception e) {
            if (StringUtils.isBlank(versionId)) {
                auditTrailService.failure("admin-code-env-delete-resource", e).with("envLang", envLang)
                        .with("envName", envName).with("path", path).emit();
            } else {
                auditTrailService.failure("admin-code-env-delete-resource", e).with("envLang", envLang)
                        .with("envName", envName).with("path", path).with("versionId", versionId).emit();
            }
            throw e;
        }
    }

    /**
     * Renames the resource at renamePath to newName in a design env after an UPDATE check.
     */
    @AuditedCall({"msgType", "admin-code-env-rename-resource", "envLang", "${envLang}", "envName", "${envName}", "renamePath", "${renamePath}", "newName", "${newName}"})
    @RequestMapping("/api/code-envs/design/rename-resource")
    public void renameResourceDesign(HttpServletRequest req, HttpServletResponse resp,
                            @RequestParam String envLang, @RequestParam String envName, @RequestParam String renamePath, @RequestParam String newName) throws Exception {
        EnvLang el = EnvLang.valueOf(envLang);
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkCodeEnvPrivileges(authCtx, el, envName, CodeEnvLevelPrivilegeType.UPDATE);

            writeJSON(resp, designNodeEnvsService.renameResource(el, envName, renamePath, newName));
        }
    }

    /**
     * Automation variant of renaming a resource. Both paths of the audit record the old path and
     * the new name.
     */
    @AuditInline
    @RequestMapping("/api/code-envs/automation/rename-resource")
    public void renameResourceAutomation(HttpServletRequest req, HttpServletResponse resp,
                                     @RequestParam String envLang, @RequestParam String envName, @RequestParam String renamePath, @RequestParam String newName,
                                     @RequestParam(required = false) String versionId) throws Exception {
        EnvLang el = EnvLang.valueOf(envLang);
        AuthCtx authCtx = null;
        try {
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
                permissionsService.checkCodeEnvPrivileges(authCtx, el, envName, CodeEnvLevelPrivilegeType.UPDATE);

                writeJSON(resp, automationNodeEnvsService.renameResource(el, envName, renamePath, newName, versionId));
                if (StringUtils.isBlank(versionId)) {
                    auditTrailService.generic("admin-code-env-rename-resource").with("envLang", envLang)
                            .with("envName", envName).with("renamePath", renamePath).with("newName", newName).emit();
                } else {
                    auditTrailService.generic("admin-code-env-rename-resource").with("envLang", envLang)
                            .with("envName", envName).with("renamePath", renamePath).with("newName", newName)
                            .with("versionId", versionId).emit();
                }
            }
        } catch (Exception e) {
            if (StringUtils.isBlank(versionId)) {
                auditTrailService.failure("admin-code-env-rename-resource", e).with("envLang", envLang)
                        .with("envName", envName).with("renamePath", renamePath).with("newName", newName).emit();
            } else {
                auditTrailService.failure("admin-code-env-rename-resource", e).with("envLang", envLang)
                        .with("envName", envName).with("renamePath", renamePath).with("newName", newName)
                        .with("versionId", versionId).emit();
            }
            throw e;
        }
    }

    /**
     * Moves a resource from sourcePath to destPath in a design env after an UPDATE check.
     */
    @AuditedCall({"msgType", "admin-code-env-move-resource", "envLang", "${envLang}", "envName", "${envName}", "sourcePath", "${sourcePath}", "destPath", "${destPath}"})
    @RequestMapping("/api/code-envs/design/move-resource")
    public void moveResourceDesign(HttpServletRequest req, HttpServletResponse resp,
                            @RequestParam String envLang, @RequestParam String envName, @RequestParam String sourcePath, @RequestParam String destPath) throws Exception {
        EnvLang el = EnvLang.valueOf(envLang);
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkCodeEnvPrivileges(authCtx, el, envName, CodeEnvLevelPrivilegeType.UPDATE);

            writeJSON(resp, designNodeEnvsService.moveResource(el, envName, sourcePath, destPath));
        }
    }

    /**
     * Automation variant of moving a resource, with the same inline audit shape as the other
     * resource operations.
     */
    @AuditInline
    @RequestMapping("/api/code-envs/automation/move-resource")
    public void moveResourceAutomation(HttpServletRequest req, HttpServletResponse resp,
                                   @RequestParam String envLang, @RequestParam String envName, @RequestParam String sourcePath, @RequestParam String destPath,
                                   @RequestParam(required = false) String versionId) throws Exception {
        EnvLang el = EnvLang.valueOf(envLang);
        AuthCtx authCtx = null;
        try {
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
                permissionsService.checkCodeEnvPrivileges(authCtx, el, envName, CodeEnvLevelPrivilegeType.UPDATE);

                writeJSON(resp, automationNodeEnvsService.moveResource(el, envName, sourcePath, destPath, versionId));
                if (StringUtils.isBlank(versionId)) {
                    auditTrailService.generic("admin-code-env-move-resource").with("envLang", envLang)
                            .with("envName", envName).with("sourcePath", sourcePath).with("destPath", destPath).emit();
                } else {
                    auditTrailService.generic("admin-code-env-move-resource").with("envLang", envLang)
                            .with("envName", envName).with("sourcePath", sourcePath).with("destPath", destPath)
                            .with("versionId", versionId).emit();
                }
            }
        } catch (Exception e) {
            if (StringUtils.isBlank(versionId)) {
                auditTrailService.failure("admin-code-env-move-resource", e).with("envLang", envLang)
                        .with("envName", envName).with("sourcePath", sourcePath).with("destPath", destPath).emit();
            } else {
                auditTrailService.failure("admin-code-env-move-resource", e).with("envLang", envLang)
                        .with("envName", envName).with("sourcePath", sourcePath).with("destPath", destPath)
                        .with("versionId", versionId).emit();
            }
            throw e;
        }
    }

    /**
     * Returns the environment variables tied to a design env's resources. As with browsing, USE is
     * enough for this read.
     */
    @AuditedCall({"msgType", "admin-code-env-get-resources-env-vars", "envLang", "${envLang}", "envName", "${envName}"})
    @RequestMapping("/api/code-envs/design/resources-env-vars")
    public void getResourcesEnvVarsDesign(HttpServletRequest req, HttpServletResponse resp, @RequestParam String envLang, @RequestParam String envName) throws Exception {
        EnvLang el = EnvLang.valueOf(envLang);
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkCodeEnvPrivileges(authCtx, el, envName, CodeEnvLevelPrivilegeType.USE);

            writeJSON(resp, designNodeEnvsService.getResourcesEnvVars(el, envName));
        }
    }

    /**
     * Automation variant of reading resource env vars, with optional versionId. It needs USE and
     * is audited inline with the same blank-versionId rule.
     */
    @AuditInline
    @RequestMapping("/api/code-envs/automation/resources-env-vars")
    public void getResourcesEnvVarsAutomation(HttpServletRequest req, HttpServletResponse resp,
                                        @RequestParam String envLang, @RequestParam String envName, @RequestParam(required = false) String versionId) throws Exception {
        EnvLang el = EnvLang.valueOf(envLang);
        AuthCtx authCtx = null;
        try {
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getMandatoryUser(req);
                permissionsService.checkCodeEnvPrivileges(authCtx, el, envName, CodeEnvLevelPrivilegeType.USE);

                writeJSON(resp, automationNodeEnvsService.getResourcesEnvVars(el, envName, versionId));
                if (StringUtils.isBlank(versionId)) {
                    auditTrailService.generic("admin-code-env-get-resources-env-vars").with("envLang", envLang).with("envName", envName).emit();
                } else {
                    auditTrailService.generic("admin-code-env-get-resources-env-vars").with("envLang", envLang)
                            .with("envName", envName).with("versionId", versionId).emit();
                }

            }
        } catch (Exception e) {
            if (StringUtils.isBlank(versionId)) {
                auditTrailService.failure("admin-code-env-get-resources-env-vars", e).with("envLang", envLang).with("envName", envName).emit();
            } else {
                auditTrailService.failure("admin-code-env-get-resources-env-vars", e).with("envLang", envLang)
                        .with("envName", envName).with("versionId", versionId).emit();
            }
            throw e;
        }
    }

    /**
     * Resolves fileName inside importDir and rejects any name whose canonical path leaves that
     * directory. Canonical paths resolve .. segments and existing symbolic links. The appended
     * separator makes the file lie strictly inside: without it, a sibling such as /tmp/imp2/x.zip
     * would pass a prefix test for /tmp/imp. For example, with importDir /tmp/imp, ../x.zip gives
     * /tmp/x.zip and is refused, while env.zip gives /tmp/imp/env.zip and is accepted.
     */
    private static File getImportZipFile(File importDir, String fileName) throws IOException {
        File importZip = new File(importDir, fileName);
        if (!importZip.getCanonicalPath().startsWith(importDir.getCanonicalPath() + File.separator)) {
            throw new IllegalArgumentException("Invalid file name: " + fileName);
        }
        return importZip;
    }

    /**
     * Builds the IllegalStateException shared by the three business-app handlers for API nodes.
     * Returning it instead of throwing lets callers write throw before the call, which the
     * compiler treats as ending the switch case.
     */
    private static IllegalStateException businessAppsDoNotSupportAPINodes() {
        return new IllegalStateException("Business Applications code environments are not supported on API nodes");
    }

    /**
     * Logger named dip.codeenv.admin. It records the env save traces, the upload progress lines of
     * the import endpoints, and the export or diagnostic failures.
     */
    private static final DKULogger logger = DKULogger.getLogger("dip.codeenv.admin");
}

/*
 * Serves the HTTP API for Code Studio templates and for the Code Studio objects that live in
 * projects. Template endpoints cover listing, creating, saving, deleting, building, build logs,
 * usage scans, container settings, zip export and import, and export to a plugin. Object endpoints
 * cover editing the definition, runtime control, commands, run logs, container files, pulling
 * changes back and access checks for proxied views. Nearly every handler authenticates the caller
 * and checks privileges inside a transaction, reads what it needs there, and then delegates to the
 * template, object or runtime services. It writes JSON or streams a file, often after the
 * transaction has closed. Write handlers commit with a message and then emit an audit event from
 * inside the same try block.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.codestudio.CodeStudioCodes;
import com.daltetra.dip.codestudio.CodeStudioMeta;
import com.daltetra.dip.codestudio.CodeStudioRegistry;
import com.daltetra.dip.codestudio.component.LoadedPythonPluginCodeStudioTemplate;
import com.daltetra.dip.codestudio.component.PythonPluginCodeStudioTemplateService;
import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.codestudio.object.CodeStudioObjectsService;
import com.daltetra.dip.codestudio.runtime.CodeStudioRuntime;
import com.daltetra.dip.codestudio.runtime.CodeStudioRuntimeManager;
import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.codestudio.template.CodeStudioTemplatesService;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.dev.DevPluginsService;
import com.daltetra.dip.remoterun.RemoteRunNetworkingUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DiagConfigRedactionUtils;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.NotLoggedInException;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.TagFilterUtils;
import com.daltetra.dip.server.services.InterestsService;
import com.daltetra.dip.server.services.NavigatorService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.transactions.fs.ZipWriteFS;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.RunLogsUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppMeta;
import com.daltetra.dip.webapps.WebAppRegistry;
import com.daltetra.dip.webapps.WebAppsDAO;
import com.daltetra.dip.webapps.codestudio.CodeStudioWebAppMeta;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class CodeStudiosController extends DIPInternalControllerBase {

    /**
     * Collaborators injected by Spring. The controller keeps no per-request data in fields, so
     * every value a handler needs after its transaction closes is held in locals declared before
     * the try block.
     */
    @Autowired private CodeStudioObjectsService codeStudioObjectsService;
    @Autowired private CodeStudioTemplatesService codeStudioTemplatesService;
    @Autowired private CodeStudioRuntimeManager codeStudioRuntimeManager;
    @Autowired private TransactionService transactionService;
    @Autowired private UIAuthService authService;
    @Autowired private ProjectsService projectsService;
    @Autowired private PermissionsService permissionsService;
    @Autowired private InterestsService interestsService;
    @Autowired private NavigatorService navigatorService;
    @Autowired private TimelinesService timelinesService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private IPluginsRegistryService pluginsRegistryService;
    @Autowired private DevPluginsService devPluginsService;
    @Autowired private PythonPluginCodeStudioTemplateService pythonPluginCodeStudioTemplateService;
    /**
     * Used only by canEditInCodeStudio, to load a webapp and read its type.
     */
    @Autowired
    private WebAppsDAO webAppsDAO;
    
    /**
     * The template id is used only for the UPDATE privilege check, because listBlockTypes takes no
     * argument. A caller must therefore name a template they can update to see the block types,
     * even though the result does not depend on which one.
     */
    @AuditedCall({"msgType", "code-studio-blocks-list-types"})
    @RequestMapping("/api/code-studio-blocks/list-types")
    public void listBlockTypes(HttpServletRequest req, HttpServletResponse resp, @RequestParam String codeStudioTemplateId) throws Exception {
        // The read transaction stays open while the JSON is written. Try-with-resources closes it
        // on every path, including when the security exception is thrown.
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            if (!permissionsService.hasCodeStudioTemplatePrivilege(authCtx, codeStudioTemplateId, Privileges.CodeStudioTemplatePrivilegeType.UPDATE)) {
                throw new DKUSecurityException("User is not allowed to update Code Studio template " + codeStudioTemplateId);
            }
            writeJSON(resp, codeStudioTemplatesService.listBlockTypes());
        }
    }

    /**
     * The admin check is the only gate. The full list from listUnsafe is returned with no
     * per-template privilege filtering, unlike list-heads below.
     */
    @AuditedCall({"msgType", "code-studio-templates-list"})
    @RequestMapping("/api/code-studio-templates/list")
    public void listTemplates(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            permissionsService.checkAdmin(user);
            
            writeJSON(resp, codeStudioTemplatesService.listUnsafe());
        }
    }


    @AuditedCall({"msgType", "code-studio-templates-list-types"})
    @RequestMapping("/api/code-studio-templates/list-types")
    public void listTemplateTypes(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required=false) String all) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            
            permissionsService.checkCreateCodeStudioTemplatePrivilege(user);
            // Only a case-insensitive match of "true" enables the full listing. For example,
            // "TRUE" gives true, while "yes", an empty string or an absent parameter all give
            // false.
            writeJSON(resp, codeStudioTemplatesService.listTypes("true".equalsIgnoreCase(all)));
        }
    }
    
    /**
     * Splits the template heads into visible items and two counters. The UPDATE privilege is
     * tested before the tag filter, so a head the user cannot update counts as notAccessible even
     * if its tags would also have excluded it. filteredOut therefore counts only accessible heads.
     */
    @AuditedCall({"msgType", "code-studio-templates-list"})
    @RequestMapping("/api/code-studio-templates/list-heads")
    public void listTemplateHeads(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required=false) String tagFilter) throws Exception {
        CodeStudioTemplate.FilteredListItems heads = new CodeStudioTemplate.FilteredListItems();
        // The filter is parsed before any transaction opens, so malformed filter JSON fails the
        // request before authentication is attempted.
        TagFilterUtils.TagFilter tf = JSON.parse(tagFilter, TagFilterUtils.TagFilter.class);

        try(Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);

            for (CodeStudioTemplate.ListItem head : codeStudioTemplatesService.listHeads()) {
                if (!permissionsService.hasCodeStudioTemplatePrivilege(user, head.id, Privileges.CodeStudioTemplatePrivilegeType.UPDATE)) {
                    heads.notAccessible ++;
                    continue;
                }
                if (!TagFilterUtils.matches(tf, head.tags)) {
                    heads.filteredOut++;
                    continue;
                }
                heads.items.add(head);
            }
        }
        
        // The response is written after the read transaction closes. All data has already been
        // copied into heads.
        writeJSON(resp, heads);
    }
    
    /**
     * Returns a one-key map {"canEdit": boolean}. It is true only when the user can read the
     * project's configuration and the template service allows Code Studio editing. In addition,
     * when the object is a WEBAPP with a non-blank id, the webapp must be a coding webapp that is
     * not itself a Code Studio webapp.
     */
    @AuditedCall({"msgType", "code-studio-templates-can-edit"})
    @RequestMapping("api/code-studio-templates/can-edit-in-code-studio")
    public void canEditInCodeStudio(HttpServletRequest req, HttpServletResponse resp, String projectKey, @RequestParam(required=false) String objectType, @RequestParam(required=false) String objectId) throws Exception {
        HashMap<String, Boolean> ret = new HashMap<>();

        try(Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);

            if (projectsService.hasPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF)) {
                if (codeStudioTemplatesService.canEditInCodeStudio()) {
                    // Without both a WEBAPP type and a non-blank id, no per-object check is done
                    // and the answer falls to the true branch. For example, objectType "RECIPE",
                    // or "WEBAPP" with a blank id, both yield canEdit true once the two outer
                    // gates pass.
                    if("WEBAPP".equals(objectType) && StringUtils.isNotBlank(objectId)) {
                        try {
                            WebApp webApp = webAppsDAO.getMandatoryUnsafe(projectKey, objectId);
                            WebAppMeta meta = WebAppRegistry.getMeta(webApp.type);
                            ret.put("canEdit", meta.isCodingWebApp() && !(meta instanceof CodeStudioWebAppMeta));
                        } catch(Exception e) {
                            logger.warn("Unable to get webapp, assume not editable in code studios", e);
                            ret.put("canEdit", false);
                        }
                    } else {
                        ret.put("canEdit", true);
                    }
                } else {
                    ret.put("canEdit", false);
                }
            } else {
                ret.put("canEdit", false);
            }
        }
        writeJSON(resp, ret);
    }
    
    /**
     * Needs only some access to the template, not UPDATE. The user is passed on so the service can
     * shape the full info for that caller.
     */
    @AuditedCall({"msgType", "code-studio-template-get", "codeStudioTemplateId", "${codeStudioTemplateId}"})
    @RequestMapping("/api/code-studio-templates/get-full-info")
    public void getTemplateFullInfo(HttpServletRequest req, HttpServletResponse resp, @RequestParam String codeStudioTemplateId) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx u = authService.getMandatoryUser(req);
            if (!permissionsService.hasAnyCodeStudioTemplateAccess(u, codeStudioTemplateId)) {
                throw new DKUSecurityException("User is not allowed to access Code Studio template " + codeStudioTemplateId);
            }
            
            writeJSON(resp, codeStudioTemplatesService.getFullInfo(u, codeStudioTemplateId));
        }
    }
    
    /**
     * Creation, commit and audit all happen inside the write transaction. The audit event is
     * emitted only after commitV returns, so a failing commit produces no audit entry. The created
     * template is serialized after the transaction closes.
     */
    @AuditInline
    @RequestMapping("/api/code-studio-templates/create")
    public void createTemplate(HttpServletRequest req, HttpServletResponse resp,
                                    @RequestParam String label,
                                    @RequestParam String type) throws Exception {
        CodeStudioTemplate codeStudioTemplate;
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkCreateCodeStudioTemplatePrivilege(authCtx);
        
            codeStudioTemplate = codeStudioTemplatesService.create(authCtx, type, label);
            
            t.commitV("Created Code Studio template %s (%s)", codeStudioTemplate.getLabel(), codeStudioTemplate.id);
            auditTrailService.generic("code-studio-template-create").with("codeStudioTemplateId", codeStudioTemplate.id)
                .emit();
        }

        writeJSON(resp, codeStudioTemplate);
    }
    
    @AuditInline
    @RequestMapping("/api/code-studio-templates/save")
    public void saveTemplate(HttpServletRequest req, HttpServletResponse resp,
                                    @RequestParam String codeStudioData,
                                    @RequestParam(required=false) String commitMessage) throws Exception {
        // The payload is parsed and its params validated before the write transaction opens. An
        // invalid template is therefore rejected without taking a write transaction.
        CodeStudioTemplate codeStudioTemplate = JSON.parse(codeStudioData, CodeStudioTemplate.class);
        
        // The variables context is derived from the id carried in the payload, so validation runs
        // against the variables of the template being saved.
        VariablesContext templateVariablesContext = CodeStudioTemplatesService.getTemplateVariablesContext(codeStudioTemplate.id);
        codeStudioTemplate.params.checkParamsValid(templateVariablesContext);
        
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // The privilege is checked against the id taken from the submitted JSON. That id
            // decides which stored template is overwritten.
            if (!permissionsService.hasCodeStudioTemplatePrivilege(authCtx, codeStudioTemplate.id, Privileges.CodeStudioTemplatePrivilegeType.UPDATE)) {
                throw new DKUSecurityException("User is not allowed to update Code Studio template " + codeStudioTemplate.id);
            }

            // Fails if the template does not exist
            codeStudioTemplatesService.getMandatoryUnsafe(codeStudioTemplate.id);
            
            // A null label is normalised to an empty string. The commit message then reads "Saved
            // Code Studio template  (id)" rather than containing "null".
            if (codeStudioTemplate.label == null) {
                codeStudioTemplate.label = "";
            }
            
            // The instance returned by the service replaces the parsed one. The commit message and
            // the response both use the saved version.
            codeStudioTemplate = codeStudioTemplatesService.save(codeStudioTemplate);
            t.commit(String.format("Saved Code Studio template %s (%s)", codeStudioTemplate.label, codeStudioTemplate.id), 0, MinimalRWTransaction.TransactionGitCommitPolicy.IF_AUTO);
            auditTrailService.generic("code-studio-template-save").with("codeStudioTemplateId", codeStudioTemplate.id)
                .emit();
        }
        writeJSON(resp, codeStudioTemplate);
    }


    /**
     * The privilege check runs in a read transaction that closes before delete is called, so
     * deletion itself runs outside this transaction. authCtx starts as null only so it is
     * definitely assigned. Any exception inside the try leaves the method before delete is
     * reached.
     */
    @AuditedCall({"msgType", "code-studio-template-delete", "codeStudioTemplateId", "${codeStudioTemplateId}"})
    @RequestMapping("/api/code-studio-templates/delete")
    public void deleteTemplate(HttpServletRequest req, HttpServletResponse resp, @RequestParam String codeStudioTemplateId, @RequestParam boolean deleteRuntimes, @RequestParam boolean deleteImages) throws Exception {
        AuthCtx authCtx = null;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            if (!permissionsService.hasCodeStudioTemplatePrivilege(authCtx, codeStudioTemplateId, Privileges.CodeStudioTemplatePrivilegeType.UPDATE)) {
                throw new DKUSecurityException("User is not allowed to delete Code Studio template " + codeStudioTemplateId);
            }
        }
        InfoMessage.InfoMessages messages = codeStudioTemplatesService.delete(authCtx, codeStudioTemplateId, deleteRuntimes, deleteImages);
        writeJSON(resp, messages);
    }
    
    /**
     * The privilege check is all-or-nothing. If any listed template lacks UPDATE, the whole
     * request is rejected before anything is deleted.
     */
    @AuditedCall({"msgType", "code-studio-template-delete", "codeStudioTemplateIds", "${codeStudioTemplateIds}"})
    @RequestMapping("/api/code-studio-templates/mass-delete")
    public void massDeleteTemplate(HttpServletRequest req, HttpServletResponse resp, @RequestParam List<String> codeStudioTemplateIds, @RequestParam boolean deleteRuntimes, @RequestParam boolean deleteImages) throws Exception {
        AuthCtx authCtx = null;
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
        
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            checkPrivilegeOnAllTemplates(codeStudioTemplateIds, authCtx, "delete", Privileges.CodeStudioTemplatePrivilegeType.UPDATE);
        }
        
        // Once authorised, each deletion is isolated. An exception becomes a fatal message for
        // that id and the loop continues. For example, with ids [a, b, c] where b's delete throws,
        // the messages of a and c are merged and a fatal entry is added for b.
        for (String codeStudioTemplateId : codeStudioTemplateIds) {
            try {
                InfoMessage.InfoMessages messages = codeStudioTemplatesService.delete(authCtx, codeStudioTemplateId, deleteRuntimes, deleteImages);
                ret.mergeFrom(messages);
            } catch(Exception e) {
                ret.withFatal(CodeStudioCodes.ERR_CODE_STUDIO_TEMPLATE_DELETE_FAILED, "Failed to delete template " + codeStudioTemplateId + ": " + ExceptionUtils.getMessageWithCauses(e));
            }
        }

        // summarize runs once after all deletions, so the summary covers the merged messages of
        // every template.
        ret.summarize();
        writeJSON(resp, ret);
    }
    
    /**
     * Collects every id that lacks the privilege and throws once with all of them joined by
     * commas. For example, action "delete" with t2 and t5 missing gives "User is not allowed to
     * delete Code Studio templates t2,t5". An empty id list passes, and so does a list where every
     * id is allowed. The action text is used only in the message.
     */
    private void checkPrivilegeOnAllTemplates(List<String> codeStudioTemplateIds, AuthCtx authCtx, String action, Privileges.CodeStudioTemplatePrivilegeType privilege) throws DKUSecurityException {
        List<String> missingPrivilegeTemplateIds = Lists.newArrayList();
        for(String codeStudioTemplateId : codeStudioTemplateIds) {
            if (!permissionsService.hasCodeStudioTemplatePrivilege(authCtx, codeStudioTemplateId, privilege)) {
                missingPrivilegeTemplateIds.add(codeStudioTemplateId);
            }
        }
        if (!missingPrivilegeTemplateIds.isEmpty()) {
            throw new DKUSecurityException("User is not allowed to " + action + " Code Studio templates " + Joiner.on(",").join(missingPrivilegeTemplateIds));
        }
    }
    
    /**
     * withNoCache defaults to false when omitted. Whatever startBuild returns is written while the
     * read transaction is still open.
     */
    @AuditedCall({"msgType", "code-studio-template-build", "codeStudioTemplateId", "${codeStudioTemplateId}", "withNoCache", "${withNoCache}"})
    @RequestMapping("/api/code-studio-templates/build")
    public void buildTemplate(HttpServletRequest req, HttpServletResponse resp, @RequestParam String codeStudioTemplateId, @RequestParam(required=false, defaultValue="false") boolean withNoCache) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            if (!permissionsService.hasCodeStudioTemplatePrivilege(authCtx, codeStudioTemplateId, Privileges.CodeStudioTemplatePrivilegeType.UPDATE)) {
                throw new DKUSecurityException("User is not allowed to build Code Studio template " + codeStudioTemplateId);
            }
            writeJSON(resp, codeStudioTemplatesService.startBuild(authCtx, codeStudioTemplateId, withNoCache));
        }
    }
    
    /**
     * Every id must pass the UPDATE check before startMassBuild is called. That call and the
     * response happen after the read transaction has closed.
     */
    @AuditedCall({"msgType", "code-studio-template-build", "codeStudioTemplateId", "${codeStudioTemplateId}"})
    @RequestMapping("/api/code-studio-templates/mass-build")
    public void massBuildTemplate(HttpServletRequest req, HttpServletResponse resp, @RequestParam List<String> codeStudioTemplateIds) throws Exception {
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            checkPrivilegeOnAllTemplates(codeStudioTemplateIds, authCtx, "build", Privileges.CodeStudioTemplatePrivilegeType.UPDATE);
        }

        writeJSON(resp, codeStudioTemplatesService.startMassBuild(authCtx, codeStudioTemplateIds));
    }
    
    /**
     * Build logs are restricted to users who can update the template, not just use it.
     */
    @AuditedCall({"msgType", "code-studio-template-logs", "codeStudioTemplateId", "${codeStudioTemplateId}"})
    @RequestMapping("/api/code-studio-templates/list-logs")
    public void listTemplateLogs(HttpServletRequest req, HttpServletResponse resp, @RequestParam String codeStudioTemplateId) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            if (!permissionsService.hasCodeStudioTemplatePrivilege(authCtx, codeStudioTemplateId, Privileges.CodeStudioTemplatePrivilegeType.UPDATE)) {
                throw new DKUSecurityException("Insufficient permissions on template " + codeStudioTemplateId);
            }
            writeJSON(resp, codeStudioTemplatesService.listLogs(codeStudioTemplateId));
        }
    }
    
    /**
     * Same UPDATE gate as list-logs. buildId is passed through unchecked here, so the service
     * alone decides how it maps to a log.
     */
    @AuditedCall({"msgType", "code-studio-template-logs", "codeStudioTemplateId", "${codeStudioTemplateId}"})
    @RequestMapping("/api/code-studio-templates/get-log-info")
    public void getTemplateLogInfo(HttpServletRequest req, HttpServletResponse resp, @RequestParam String codeStudioTemplateId, @RequestParam String buildId) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            if (!permissionsService.hasCodeStudioTemplatePrivilege(authCtx, codeStudioTemplateId, Privileges.CodeStudioTemplatePrivilegeType.UPDATE)) {
                throw new DKUSecurityException("Insufficient permissions on template " + codeStudioTemplateId);
            }
            writeJSON(resp, codeStudioTemplatesService.getLogInfo(codeStudioTemplateId, buildId));
        }
    }

    /**
     * Authenticates with the NoXSRF variant of the user lookup. The diagnostic is sent to the
     * response by the service after the read transaction has closed.
     */
    @AuditedCall({"msgType", "code-studio-template-logs", "codeStudioTemplateId", "${codeStudioTemplateId}", "buildId", "${buildId}"})
    @RequestMapping("/api/code-studio-templates/download-build-diagnosis")
    public void downloadBuildTemplateDiagnosis(HttpServletRequest req, HttpServletResponse resp, @RequestParam String codeStudioTemplateId, @RequestParam String buildId) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
            if (!permissionsService.hasCodeStudioTemplatePrivilege(authCtx, codeStudioTemplateId, Privileges.CodeStudioTemplatePrivilegeType.UPDATE)) {
                throw new DKUSecurityException("Insufficient permissions on template " + codeStudioTemplateId);
            }
        }
        codeStudioTemplatesService.sendBuildDiagnostic(resp, codeStudioTemplateId, buildId);
    }
    
    /**
     * Streams build.log from the build directory for the given build id. The download name joins
     * the two ids, so template "t1" with build "b7" is offered as "t1_b7.log".
     */
    @AuditedCall({"msgType", "code-studio-template-logs", "codeStudioTemplateId", "${codeStudioTemplateId}", "buildId", "${buildId}"})
    @RequestMapping("/api/code-studio-templates/build-log")
    public void downloadBuildLog(HttpServletRequest req, HttpServletResponse resp, @RequestParam String codeStudioTemplateId, @RequestParam String buildId) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
            if (!permissionsService.hasCodeStudioTemplatePrivilege(authCtx, codeStudioTemplateId, Privileges.CodeStudioTemplatePrivilegeType.UPDATE)) {
                throw new DKUSecurityException("Insufficient permissions on template " + codeStudioTemplateId);
            }
        }
        
        File buildDir = CodeStudioTemplatesService.getBuildDir(codeStudioTemplateId, buildId);
        File logFile = new File(buildDir, "build.log");
        writeLog(resp, logFile, codeStudioTemplateId + "_" + buildId);
    }
    
    /**
     * If the file is a readable regular file, it is streamed inline as UTF-8 text, with ".log"
     * appended to the given name. Otherwise the response becomes a 404 whose body names the
     * absolute path that was looked for.
     */
    private void writeLog(HttpServletResponse resp, File logFile, String filename) throws IOException {
        if (logFile.isFile() && logFile.canRead()) {
            // Content type, disposition and status are all set before the output stream is
            // obtained and written, because headers cannot change once body bytes are sent.
            resp.setContentType("text/plain; charset=UTF-8");
            resp.setHeader("Content-Disposition", "inline; filename=\"" + filename +".log\"");
            resp.setStatus(HttpServletResponse.SC_OK);
            FileInputStream input = null;
            // Try-with-resources closes the buffered stream first, which flushes it into the
            // response. The finally block then closes the file input, even when the copy throws.
            try(BufferedOutputStream bos = new BufferedOutputStream(resp.getOutputStream())) {
                input = new FileInputStream(logFile);
                IOUtils.copy(input, bos);
            } finally {
                if(input != null) {
                    input.close();
                }
            }
        } else {
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            resp.getWriter().write("run log not found " + logFile.getAbsolutePath());
        }
    }
    
    /**
     * USE is enough to see usages. The template and the list of all project keys are captured
     * inside the read transaction, and the usage scan runs after it closes, using only those
     * captured values.
     */
    @AuditedCall({"msgType", "code-studio-template-usage", "codeStudioTemplateId", "${codeStudioTemplateId}"})
    @RequestMapping("/api/code-studio-templates/get-usage")
    public void getTemplateUsage(HttpServletRequest req, HttpServletResponse resp
            , @RequestParam String codeStudioTemplateId, @RequestParam(required=false, defaultValue="false") boolean withCurrentUses) throws Exception {
        AuthCtx u;
        CodeStudioTemplate template;
        List<String> projectKeys;
        try(Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            if (!permissionsService.hasCodeStudioTemplatePrivilege(u, codeStudioTemplateId, Privileges.CodeStudioTemplatePrivilegeType.USE)) {
                throw new DKUSecurityException("Cannot list usages of Code Studio template " + codeStudioTemplateId);
            }
            template = codeStudioTemplatesService.getMandatoryUnsafe(codeStudioTemplateId);
            projectKeys = projectsService.listProjectKeys();
        }
        
        writeJSON(resp, codeStudioTemplatesService.listUsages_NT(u, template, projectKeys, withCurrentUses));
    }
    
    /**
     * A null or empty id list means every template. Ids that match no existing template are
     * silently dropped, because filtering runs over the stored templates rather than over the
     * request.
     */
    @AuditedCall({"msgType", "code-studio-template-usage", "codeStudioTemplateId", "${codeStudioTemplateId}"})
    @RequestMapping("/api/code-studio-templates/mass-get-usage")
    public void massGetTemplateUsage(HttpServletRequest req, HttpServletResponse resp
            , @RequestParam(required=false) List<String> codeStudioTemplateIds, @RequestParam(required=false, defaultValue="false") boolean withCurrentUses) throws Exception {
        List<CodeStudioTemplate> codeStudioTemplates = Lists.newArrayList();
        List<String> nonCheckableCodeStudioTemplateIds = Lists.newArrayList();
        
        AuthCtx u;
        List<String> projectKeys;
        try(Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            
            List<CodeStudioTemplate> requestedTemplates = codeStudioTemplatesService.listUnsafe();
            if ((codeStudioTemplateIds != null) && (codeStudioTemplateIds.size() > 0)) {
                requestedTemplates = requestedTemplates.stream().filter(cst -> codeStudioTemplateIds.contains(cst.id)).collect(Collectors.toList());
            }
            
            // Templates the user cannot USE are not scanned. Their ids are set aside so they can
            // still be reported.
            for (CodeStudioTemplate codeStudioTemplate : requestedTemplates) {
                if (!permissionsService.hasCodeStudioTemplatePrivilege(u, codeStudioTemplate, Privileges.CodeStudioTemplatePrivilegeType.USE)) {
                    nonCheckableCodeStudioTemplateIds.add(codeStudioTemplate.id);
                } else {
                        codeStudioTemplates.add(codeStudioTemplate);
                }
            }
            projectKeys = projectsService.listProjectKeys();
        }
        
        // The scan runs after the read transaction closes, with the user, the permitted templates
        // and the captured project keys.
        List<CodeStudioTemplatesService.Usages> usagesList = codeStudioTemplatesService.massListUsages_NT(u, codeStudioTemplates, projectKeys, withCurrentUses);
 
        // Each skipped template is appended after the scanned results as an entry with
        // cannotCheckUsages true. For example, with ids [a, b] and USE only on a, the response
        // holds a's usages followed by {b, cannotCheckUsages: true}.
        for (String codeStudioTemplateId : nonCheckableCodeStudioTemplateIds) {
            CodeStudioTemplatesService.Usages usages = new CodeStudioTemplatesService.Usages();
            usages.codeStudioTemplateId = codeStudioTemplateId;
            usages.cannotCheckUsages = true;
            usagesList.add(usages);
        }
        writeJSON(resp, usagesList);
    }
    
    @AuditedCall({"msgType", "code-studio-template-save", "codeStudioTemplateId", "${codeStudioTemplateId}"})
    @RequestMapping(value = "/api/code-studio-templates/mass-set-container-conf" )
    public void massSetContainerConf(HttpServletRequest req, HttpServletResponse resp, @RequestParam List<String> codeStudioTemplateIds, @RequestParam("codeStudioTemplate") String codeStudioTemplateStr) throws Exception {

        // The parsed template serves only as a carrier for the four container-configuration
        // fields. No other field of it is applied.
        CodeStudioTemplate codeStudioTemplate = JSON.parse(codeStudioTemplateStr, CodeStudioTemplate.class);
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            checkPrivilegeOnAllTemplates(codeStudioTemplateIds, authCtx, "change container config on", Privileges.CodeStudioTemplatePrivilegeType.UPDATE);
            
            // massSave applies the callback to each listed template. The four container settings
            // are overwritten, and every other field of the stored templates is left as it was.
            List<CodeStudioTemplate> saved = codeStudioTemplatesService.massSave(codeStudioTemplateIds, x -> {
                x.defaultContainerConf = codeStudioTemplate.defaultContainerConf;
                x.allowContainerConfOverride = codeStudioTemplate.allowContainerConfOverride;
                x.allContainerConfs = codeStudioTemplate.allContainerConfs;
                x.containerConfs = codeStudioTemplate.containerConfs;
            });
            
            // The commit message names at most five templates. For example, seven saved templates
            // give "A, B, C, D, E, (2 more)", while exactly five give the five labels with no
            // suffix.
            String nameList = saved.stream().limit(5).map(x -> x.getLabel()).collect(Collectors.joining(", "))
                    + (saved.size() <= 5 ? "" : ", (" + (saved.size() - 5) + " more)");
            t.commit(String.format("Updated Code Studio templates %s", nameList), 0, MinimalRWTransaction.TransactionGitCommitPolicy.IF_AUTO);
        }

    }
    
    /**
     * The template is loaded inside the read transaction. The export is written to the response by
     * the service after the transaction closes.
     */
    @AuditedCall({"msgType", "code-studio-template-export", "codeStudioTemplateId", "${codeStudioTemplateId}"})
    @RequestMapping("/api/code-studio-templates/export")
    public void exportTemplate(HttpServletRequest req, HttpServletResponse resp, @RequestParam String codeStudioTemplateId) throws Exception {
        AuthCtx authCtx;
        CodeStudioTemplate template;
        
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUserNoXSRF(req);
            if (!permissionsService.hasCodeStudioTemplatePrivilege(authCtx, codeStudioTemplateId, Privileges.CodeStudioTemplatePrivilegeType.UPDATE)) {
                throw new DKUSecurityException("Insufficient permissions on template " + codeStudioTemplateId);
            }
            
            template = codeStudioTemplatesService.getMandatoryUnsafe(codeStudioTemplateId);
        }
        codeStudioTemplatesService.exportTemplate(authCtx, resp, template);
    }
    
    @AuditedCall({"msgType", "code-studio-template-import"})
    @RequestMapping("/api/code-studio-templates/import")
    public void importTemplate(HttpServletRequest req, HttpServletResponse resp, @RequestParam("file") MultipartFile filePart, @RequestParam String label, @RequestParam(required=false, value="importSpec") String importSpecStr) throws Exception {
        logger.info("Uploading new template from file " + filePart.getOriginalFilename());
        
        // A blank or absent importSpec is replaced by "{}", so parsing always yields a spec object
        // with default values.
        CodeStudioMeta.TemplateImportSpec importSpec = JSON.parse(StringUtils.defaultIfBlank(importSpecStr, "{}"), CodeStudioMeta.TemplateImportSpec.class);
        
        AuthCtx authCtx;
        // The create privilege is checked before the upload is copied to disk, so an unauthorised
        // caller never gets a temporary folder made for them.
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUserNoXSRF(req);
            permissionsService.checkCreateCodeStudioTemplatePrivilege(authCtx);
        }
        
        // The temporary folder is tagged with the uploaded file's original name. AutoDelete
        // removes it when the try block exits, whether or not the import succeeds.
        try(AutoDelete tmpDir = DSSTempUtils.getTempFolder("code-studio-template-import-upload", filePart.getOriginalFilename())) {
            File zipFile = new File(tmpDir, "template.zip");
            FileUtils.copyInputStreamToFile(filePart.getInputStream(), zipFile);

            logger.info("Template received, importing it");
            writeJSON(resp, codeStudioTemplatesService.importTemplate(authCtx, zipFile, label, importSpec));
        }
    }
    
    /**
     * POST only. The caller needs UPDATE on the template and the plugin-development privilege. The
     * template is read in the transaction, and plugin creation and conversion happen after it
     * closes.
     */
    @AuditedCall({"msgType", "code-studio-template-import", "codeStudioTemplateId", "${codeStudioTemplateId}", "pluginId", "${pluginId}"})
    @RequestMapping(value = "/api/code-studio-templates/export-to-plugin", method = RequestMethod.POST)
    public void exportToPlugin(HttpServletRequest req, HttpServletResponse resp
            , @RequestParam String codeStudioTemplateId, @RequestParam String pluginId, @RequestParam String label
            , @RequestParam(required=false, defaultValue="false") boolean overwrite) throws Exception {
        AuthCtx authCtx;
        CodeStudioTemplate template;
        
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUserNoXSRF(req);
            if (!permissionsService.hasCodeStudioTemplatePrivilege(authCtx, codeStudioTemplateId, Privileges.CodeStudioTemplatePrivilegeType.UPDATE)) {
                throw new DKUSecurityException("Insufficient permissions on template " + codeStudioTemplateId);
            }
            permissionsService.checkDevelopPluginPrivilege(authCtx);
            
            template = codeStudioTemplatesService.getMandatoryUnsafe(codeStudioTemplateId);
        }
        
        // If the target plugin is not loaded, an empty dev plugin is created and waited for. If it
        // is loaded but not installed as a dev plugin, the export is refused, because templates
        // can only be added to dev plugins.
        if (!pluginsRegistryService.getLoadedPluginIds().contains(pluginId)) {
            devPluginsService.createEmptyPluginAndWait(pluginId, authCtx);
        } else if (!pluginsRegistryService.isPluginInstalledAsDev(pluginId)) {
            throw new IllegalArgumentException("Cannot create template in non-dev plugin");
        }
        
        // An existing plugin template is looked up by the label alone. If one is found and
        // overwrite is false, the export aborts with an error that names the plugin and the label.
        LoadedPythonPluginCodeStudioTemplate loadedDesc = pythonPluginCodeStudioTemplateService.getLoadedDescById(label);
        if (loadedDesc != null && !overwrite) {
            throw new IllegalArgumentException("Template already exists in plugin " + pluginId + " with name " + label);
        }
        // Resources are staged in a temporary folder named after the template id, which AutoDelete
        // removes on exit. prepareForPlugin returns the template instance that is then handed to
        // the conversion, replacing the stored one.
        try (AutoDelete resourcesStageDir = DSSTempUtils.getTempFolder("code-studio-template-export-to-plugin", template.id)) {
            template = codeStudioTemplatesService.prepareForPlugin(authCtx, label, template, resourcesStageDir);

            DevPluginsService.RecipeConversionResult result = devPluginsService.addNewCodeStudioTemplateToDevPlugin(
                    pluginId, label, authCtx, template, resourcesStageDir);
            
            writeJSON(resp, result);
        }
    }
    
    /**
     * Only READ_CONF on the project is required. The full list from listUnsafe is returned.
     */
    @AuditedCall({"msgType", "code-studio-objects-list", "projectKey", "${projectKey}"})
    @RequestMapping("/api/code-studio-objects/list")
    public void list(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            
            writeJSON(resp, codeStudioObjectsService.listUnsafe(projectKey));
        }
    }

    /**
     * No privilege beyond being logged in is checked here. The user is passed on so the service
     * can decide which types to offer.
     */
    @AuditedCall({"msgType", "code-studio-objects-list-types"})
    @RequestMapping("/api/code-studio-objects/list-types")
    public void listTypes(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);

            writeJSON(resp, codeStudioObjectsService.listTypes(user));
        }
    }
    
    /**
     * The service lists the heads with the user, inside the read transaction. Tag filtering,
     * runtime-state lookup and interest enrichment all run after the transaction closes.
     */
    @AuditedCall({"msgType", "code-studio-objects-list", "projectKey", "${projectKey}"})
    @RequestMapping("/api/code-studio-objects/list-heads")
    public void listHeads(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam(required=false) String tagFilter) throws Exception {
        TaggableObjectsService.FilteredTaggableItems<CodeStudioObject.ListItem> heads = new TaggableObjectsService.FilteredTaggableItems<>();
        TagFilterUtils.TagFilter tf = JSON.parse(tagFilter, TagFilterUtils.TagFilter.class);

        AuthCtx user;
        List<CodeStudioObject.ListItem> allHeads;
        
        try(Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            
            allHeads = codeStudioObjectsService.listHeads(user, projectKey);
        }
        
        for (CodeStudioObject.ListItem head : allHeads) {
            if (!TagFilterUtils.matches(tf, head.tags)) {
                heads.filteredOut++;
                continue;
            }
            // Runtime state is fetched only for heads that passed the tag filter, so filtered-out
            // heads cost no state lookup.
            head.uiState = codeStudioRuntimeManager.getState(user, head.projectKey, head.id);
            
            heads.items.add(head);
        }

        // Interest data is keyed by the login of the user linked to the authentication context,
        // and is added only to the kept items.
        interestsService.enrichHeads(user.getAssociatedDSSUser(), projectKey, heads.items);

        writeJSON(resp, heads);
    }
    
    /**
     * Project READ_CONF plus partial access to the object is enough. addInfo_NT enriches the info
     * for the user after the transaction has closed.
     */
    @AuditedCall({"msgType", "code-studio-object-get", "projectKey", "${projectKey}", "codeStudioObjectId", "${codeStudioObjectId}"})
    @RequestMapping("/api/code-studio-objects/get-full-info")
    public void getFullInfo(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String codeStudioObjectId) throws Exception {
        AuthCtx u;
        NavigatorService.CodeStudioObjectFullInfo info;
        try(Transaction t = transactionService.beginRead()) {
            u = authService.getMandatoryUser(req);
            projectsService.checkPerm(u, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            if (!codeStudioObjectsService.hasPartialAccess(u, projectKey, codeStudioObjectId)) {
                throw new UnauthorizedException("Not owner of the Code Studio", "code-studio-object-read");
            }
            info = navigatorService.getCodeStudioFullInfo(projectKey, codeStudioObjectId);
        }

        navigatorService.addInfo_NT(info, u);
        writeJSON(resp, info);
    }
    
    @AuditedCall({"msgType", "code-studio-object-get", "projectKey", "${projectKey}", "codeStudioObjectId", "${codeStudioObjectId}"})
    @RequestMapping("/api/code-studio-objects/get-summary")
    public void getSummary(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String codeStudioObjectId) throws Exception {
        CodeStudioObject.ObjectSummary summary = new CodeStudioObject.ObjectSummary();

        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            if (!codeStudioObjectsService.hasPartialAccess(authCtx, projectKey, codeStudioObjectId)) {
                throw new UnauthorizedException("Not owner of the Code Studio", "code-studio-object-read");
            }
            
            CodeStudioObject codeStudioObject = codeStudioObjectsService.getMandatoryUnsafe(projectKey, codeStudioObjectId);
            summary.object = codeStudioObject;
            
            // A template that no longer exists yields null. The summary then marks
            // templateWasDeleted and leaves templateType and desc unset.
            CodeStudioTemplate codeStudioTemplate = codeStudioTemplatesService.getOrNullUnsafe(codeStudioObject.templateId);
                if (codeStudioTemplate != null) {
                    summary.templateType = codeStudioTemplate.type;
                // desc is filled only when the registry knows a meta for the template, so a known
                // template type can still come back without a description.
                if (CodeStudioRegistry.hasMeta(codeStudioTemplate)) {
                    summary.desc = CodeStudioRegistry.getMeta(codeStudioTemplate).getCodeStudioType(codeStudioTemplate);
                }
            } else {
                summary.templateWasDeleted = true;
            }
        }
        
        // The timeline and interest are read after the read transaction closes, using the object
        // captured inside it.
        summary.timeline = timelinesService.getObjectTimeline_NT(summary.object, 0, 100);
        summary.interest = interestsService.getObjectAndUserInterest_noFail(authCtx, summary.object);
        
        writeJSON(resp, summary);
    }
    
    /**
     * Response of the create endpoint. messages starts as an empty collection so postCreate_NT
     * always has a non-null target to add to.
     */
    public static class CodeStudioObjectCreateResponse {
        public CodeStudioObject codeStudio;
        public InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
    }
    
    /**
     * Creating a Code Studio requires WRITE_CONF with permission to create web content, the
     * ability to run code ("failIfNoSafeCode"), and USE on the chosen template. These checks run
     * in this order, so the first one that fails is the one reported.
     */
    @AuditInline
    @RequestMapping("/api/code-studio-objects/create")
    public void create(HttpServletRequest req, HttpServletResponse resp,
                                    @RequestParam String projectKey,
                                    @RequestParam String name,
                                    @RequestParam String templateId
            ) throws Exception {
        CodeStudioObjectCreateResponse ret = new CodeStudioObjectCreateResponse();
        AuthCtx authCtx;
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPermAndCanCreateWebContent(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            authCtx.failIfNoSafeCode("Code Studios");
            
            if (!permissionsService.hasCodeStudioTemplatePrivilege(authCtx, templateId, Privileges.CodeStudioTemplatePrivilegeType.USE)) {
                throw new UnauthorizedException("User is not allowed to use template " + templateId, "code-studio-template-use");
            }
            
            // The object is built without saving and then saved explicitly. The saved instance
            // goes into the response, while the commit message and audit use the built one's name,
            // key and id.
            CodeStudioObject codeStudioObject = codeStudioObjectsService.createNoSave(authCtx, projectKey, null, name, templateId);
            ret.codeStudio = codeStudioObjectsService.save(codeStudioObject, true);
            t.commitV("Created Code Studio %s (%s.%s)", codeStudioObject.name, codeStudioObject.projectKey, codeStudioObject.id);
            
            auditTrailService.generic("code-studio-object-create").with("projectKey", projectKey).with("codeStudioObjectId", codeStudioObject.id).emit();
        }
        
        // Post-creation steps run after the write transaction closes. Their outcome is reported
        // through ret.messages instead of failing the request.
        codeStudioObjectsService.postCreate_NT(authCtx, ret.codeStudio, ret.messages);
        
        writeJSON(resp, ret);
    }
    
    @AuditInline
    @RequestMapping("/api/code-studio-objects/save")
    public void save(HttpServletRequest req, HttpServletResponse resp,
                                    @RequestParam String codeStudioData
            ) throws Exception {
        // The project key and id used for every check below come from the submitted JSON, so they
        // decide which stored Code Studio is overwritten.
        CodeStudioObject codeStudioObject = JSON.parse(codeStudioData, CodeStudioObject.class);
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPermAndCanCreateWebContent(authCtx, codeStudioObject.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            authCtx.failIfNoSafeCode("Code Studios");
            if (!codeStudioObjectsService.hasPartialAccess(authCtx, codeStudioObject.projectKey, codeStudioObject.id)) {
                throw new UnauthorizedException("Not owner of the Code Studio", "code-studio-object-read");
            }
            // Fails if the Code Studio does not exist
            codeStudioObjectsService.getMandatoryUnsafe(codeStudioObject.projectKey, codeStudioObject.id);

            // The saved instance returned by the service replaces the parsed one, for both the
            // commit message and the response.
            codeStudioObject = codeStudioObjectsService.save(codeStudioObject, false);
            t.commit(String.format("Saved Code Studio %s (%s.%s)", codeStudioObject.name, codeStudioObject.projectKey, codeStudioObject.id), 0, MinimalRWTransaction.TransactionGitCommitPolicy.IF_AUTO);
            auditTrailService.generic("code-studio-object-save").with("projectKey", codeStudioObject.projectKey).with("codeStudioObjectId", codeStudioObject.id).emit();
        }
        writeJSON(resp, codeStudioObject);
    }
    
    /**
     * The current owner may hand the object over to another user. Anyone else must be an admin,
     * otherwise checkAdmin fails with the message given. Ownership is read from the stored object,
     * not from the request.
     */
    @AuditInline
    @RequestMapping("/api/code-studio-objects/change-owner")
    public void changeOwner(HttpServletRequest req, HttpServletResponse resp,
                                    @RequestParam String projectKey,
                                    @RequestParam String codeStudioObjectId,
                                    @RequestParam String newOwner
            ) throws Exception {
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            CodeStudioObject codeStudio = codeStudioObjectsService.getMandatory(projectKey, codeStudioObjectId);
            if (!StringUtils.equals(codeStudio.getOwner(), authCtx.getAssociatedDSSUser())) {
                permissionsService.checkAdmin(authCtx, "You need to be either admin or owner of the Code Studio to change its owner.");    
            }

            CodeStudioObject codeStudioObject = codeStudioObjectsService.changeOwner(authCtx, projectKey, codeStudioObjectId, newOwner);
            // This commit uses the one-argument form, unlike the other saves in this controller.
            // The response is written before the transaction closes.
            t.commit(String.format("Saved Code Studio %s (%s.%s)", codeStudioObject.name, codeStudioObject.projectKey, codeStudioObject.id));
            auditTrailService.generic("code-studio-object-change-owner").with("projectKey", codeStudioObject.projectKey).with("codeStudioObjectId", codeStudioObject.id)
                .with("newOwner", newOwner)
                .emit();
            writeJSON(resp, codeStudioObject);
        }
    }

    /**
     * Runs the same checks and save as the save endpoint but writes no body; the annotation makes
     * the reply 204 No Content. Here the payload is parsed inside the write transaction.
     */
    @AuditInline
    @RequestMapping("/api/code-studio-objects/save-metadata")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void saveMetadata(HttpServletRequest req, @RequestParam String codeStudioData) throws Exception {
        try(RWTransaction t = transactionService.beginWriteForUI(req)) {
            CodeStudioObject codeStudioObject = JSON.parse(codeStudioData, CodeStudioObject.class);

            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPermAndCanCreateWebContent(user, codeStudioObject.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            user.failIfNoSafeCode("Code Studios");
            if (!codeStudioObjectsService.hasPartialAccess(user, codeStudioObject.projectKey, codeStudioObject.id)) {
                throw new UnauthorizedException("Not owner of the Code Studio", "code-studio-object-read");
            }

            // Fails if the Code Studio does not exist
            codeStudioObjectsService.getMandatoryUnsafe(codeStudioObject.projectKey, codeStudioObject.id);
            
            codeStudioObjectsService.save(codeStudioObject, false);
            t.commit(String.format("Saved Code Studio %s (%s.%s)", codeStudioObject.name, codeStudioObject.projectKey, codeStudioObject.id), 0, MinimalRWTransaction.TransactionGitCommitPolicy.IF_AUTO);
            auditTrailService.generic("code-studio-object-save").with("projectKey", codeStudioObject.projectKey).with("codeStudioObjectId", codeStudioObject.id).emit();
        }
    }
    
    /**
     * Copying needs partial access to the source and USE on the source's template, because the
     * copy keeps that template. The copy is created in the same project, as the audit's
     * fromProjectKey equal to projectKey records.
     */
    @AuditInline
    @RequestMapping("/api/code-studio-objects/copy")
    public void copy(HttpServletRequest req, HttpServletResponse resp,
                 @RequestParam String projectKey,
                 @RequestParam String codeStudioObjectId,
                 @RequestParam String newCodeStudioName
                 ) throws Exception {
        
        CodeStudioObject codeStudioObject;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPermAndCanCreateWebContent(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            user.failIfNoSafeCode("Code Studios");
            if (!codeStudioObjectsService.hasPartialAccess(user, projectKey, codeStudioObjectId)) {
                throw new UnauthorizedException("Not owner of the Code Studio", "code-studio-object-read");
            }

            CodeStudioObject originalCodeStudio = codeStudioObjectsService.getMandatory(projectKey, codeStudioObjectId);
            if (!permissionsService.hasCodeStudioTemplatePrivilege(user, originalCodeStudio.templateId, Privileges.CodeStudioTemplatePrivilegeType.USE)) {
                throw new UnauthorizedException("User is not allowed to use template " + originalCodeStudio.templateId, "code-studio-template-use");
            }
            
            codeStudioObject = codeStudioObjectsService.copy(user, projectKey, codeStudioObjectId, newCodeStudioName);
            t.commitV("Copied Code Studio %s into %s (%s.%s into %s.%s)", originalCodeStudio.name, newCodeStudioName, projectKey, codeStudioObjectId, projectKey, codeStudioObject.id);
            
            auditTrailService.generic("code-studio-object-create").with("projectKey", projectKey).with("codeStudioObjectId", codeStudioObject.id)
                .with("fromProjectKey", projectKey)
                .with("fromCodeStudioObjectId", codeStudioObjectId)
                .emit();
        }
        
        writeJSON(resp, codeStudioObject);
    }
    
    /**
     * Partial access allows reading the state. The runtime manager is queried after the read
     * transaction closes.
     */
    @AuditedCall({"msgType", "code-studio-object-state", "projectKey", "${projectKey}", "codeStudioObjectId", "${codeStudioObjectId}"})
    @RequestMapping("/api/code-studio-objects/get-state")
    public void getState(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String codeStudioObjectId) throws Exception {
        AuthCtx authCtx;
        CodeStudioObject codeStudio;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            if (!codeStudioObjectsService.hasPartialAccess(authCtx, projectKey, codeStudioObjectId)) {
                throw new UnauthorizedException("Not owner of the Code Studio", "code-studio-object-read");
            }
            codeStudio = codeStudioObjectsService.getMandatory(projectKey, codeStudioObjectId);
        }
        
        writeJSON(resp, codeStudioRuntimeManager.getState(authCtx, codeStudio));
    }
    
    /**
     * exposedLabel is required. It is passed to the runtime manager to pick which exposed server
     * to restart.
     */
    @AuditedCall({"msgType", "code-studio-object-try-restart-server", "projectKey", "${projectKey}", "codeStudioObjectId", "${codeStudioObjectId}"})
    @RequestMapping("/api/code-studio-objects/try-restart-server")
    public void tryRestartServer(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String codeStudioObjectId, @RequestParam(required=true) String exposedLabel) throws Exception {
        AuthCtx authCtx;
        CodeStudioObject codeStudio;
        try(Transaction t = transactionService.beginRead()) {
            
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            if (!codeStudioObjectsService.hasPartialAccess(authCtx, projectKey, codeStudioObjectId)) {
                throw new UnauthorizedException("Not owner of the Code Studio", "code-studio-object-read");
            }
            codeStudio = codeStudioObjectsService.getMandatory(projectKey, codeStudioObjectId);
        }
        
        writeJSON(resp, codeStudioRuntimeManager.tryRestartServer(authCtx, codeStudio, exposedLabel));
    }
    
    /**
     * Fails with "Code Studio is not running" when there is no runtime. Otherwise the requested
     * file name is first rewritten by the runtime for the zone, inside the transaction, and the
     * open request uses that rewritten name.
     */
    @AuditedCall({"msgType", "code-studio-object-open-file", "projectKey", "${projectKey}", "codeStudioObjectId", "${codeStudioObjectId}"})
    @RequestMapping("/api/code-studio-objects/open-file")
    public void openfile(HttpServletRequest req, HttpServletResponse resp
            , @RequestParam String projectKey, @RequestParam String codeStudioObjectId
            , @RequestParam(required=true) String zone, @RequestParam(required=true)  String fileToOpen) throws Exception {
        AuthCtx authCtx;
        CodeStudioObject codeStudio;
        CodeStudioRuntime runtime;
        try(Transaction t = transactionService.beginRead()) {
            
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            if (!codeStudioObjectsService.hasPartialAccess(authCtx, projectKey, codeStudioObjectId)) {
                throw new UnauthorizedException("Not owner of the Code Studio", "code-studio-object-read");
            }
            codeStudio = codeStudioObjectsService.getMandatory(projectKey, codeStudioObjectId);

            runtime = codeStudioRuntimeManager.getRuntimeOrNull(authCtx, codeStudio);
            if (runtime == null) {
                throw new IllegalStateException("Code Studio is not running");
            }
            fileToOpen = runtime.getUserFacingFileName(fileToOpen, zone);
        }
        
        writeJSON(resp, codeStudioRuntimeManager.openFile(authCtx, runtime, codeStudio, zone, fileToOpen));
    }
    
    /**
     * Restarting needs WRITE_CONF, the ability to run code and full access, which is stricter than
     * stop. The restart runs and its result is written while the read transaction is still open.
     */
    @AuditedCall({"msgType", "code-studio-object-restart", "projectKey", "${projectKey}", "codeStudioObjectId", "${codeStudioObjectId}"})
    @RequestMapping("/api/code-studio-objects/restart")
    public void restart(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String codeStudioObjectId) throws Exception {
        
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            authCtx.failIfNoSafeCode("Code Studios");
            if (!codeStudioObjectsService.hasFullAccess(authCtx, projectKey, codeStudioObjectId)) {
                throw new UnauthorizedException("Not owner of the Code Studio", "code-studio-object-read");
            }
            
            CodeStudioObject codeStudio = codeStudioObjectsService.getMandatory(projectKey, codeStudioObjectId);
            
            writeJSON(resp, codeStudioRuntimeManager.restart(authCtx, codeStudio));
        }
    }
    
    /**
     * Stop needs WRITE_CONF but only partial access, and no run-code check. The result is written
     * inside the read transaction.
     */
    @AuditedCall({"msgType", "code-studio-object-stop", "projectKey", "${projectKey}", "codeStudioObjectId", "${codeStudioObjectId}"})
    @RequestMapping("/api/code-studio-objects/stop")
    public void stop(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String codeStudioObjectId) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            if (!codeStudioObjectsService.hasPartialAccess(authCtx, projectKey, codeStudioObjectId)) {
                throw new UnauthorizedException("Not owner of the Code Studio", "code-studio-object-read");
            }
            
            CodeStudioObject codeStudio = codeStudioObjectsService.getMandatory(projectKey, codeStudioObjectId);

            writeJSON(resp, codeStudioRuntimeManager.stop(authCtx, codeStudio, null));
        }
    }

    
    /**
     * Sends a command to a running Code Studio and returns either the command's outcome or only
     * its enqueue result, depending on behavior. When behavior is omitted it is FIRE_AND_FORGET.
     */
    @AuditedCall({"msgType", "code-studio-object-command", "projectKey", "${projectKey}", "codeStudioObjectId", "${codeStudioObjectId}"})
    @RequestMapping("/api/code-studio-objects/issue-command")
    public void issueCommand(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String codeStudioObjectId, @RequestParam String commandType, @RequestParam(required=false) String commandParams, @RequestParam(required=false, defaultValue="FIRE_AND_FORGET") CodeStudioMeta.CodeStudioCommandBehavior behavior) throws Exception {
        // Blank or absent commandParams give null params rather than an empty object.
        JsonObject params = StringUtils.isNotBlank(commandParams) ? JSON.parse(commandParams, JsonObject.class) : null;
        
        AuthCtx authCtx;
        CodeStudioRuntime runtime;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);

            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            authCtx.failIfNoSafeCode("Code Studios");
            if (!codeStudioObjectsService.hasFullAccess(authCtx, projectKey, codeStudioObjectId)) {
                throw new UnauthorizedException("Not owner of the Code Studio", "code-studio-object-read");
            }
            
            CodeStudioObject codeStudio = codeStudioObjectsService.getMandatory(projectKey, codeStudioObjectId);
            
            runtime = codeStudioRuntimeManager.getRuntimeOrNull(authCtx, codeStudio);
            if (runtime == null) {
                throw new IllegalStateException("Code Studio is not running");
            }
            
            // If commandType names a custom command of the runtime, it is rewritten into
            // run_command_line with the command string run through a shell. Any caller params are
            // discarded. For example, a custom command "check" defined as "make check" is sent as
            // run_command_line {useShell: true, commandString: "make check"}.
            CodeStudioMeta.CodeStudioCustomCommand customAction = runtime.getCustomCommand(commandType);
            if (customAction == null) {
                // Only built-in command types go through the per-command permission check. Custom
                // commands are allowed by full access alone.
                codeStudioObjectsService.checkCommandPerm(authCtx, codeStudio, commandType);
            } else {
                // Custom commands are run as a shell command line
                commandType = "run_command_line";
                params = new JsonObject();
                params.addProperty("useShell", true);
                params.addProperty("commandString", customAction.command);
            }
        }
        
        // Waiting behaviors use enqueueCommandAndWait, which also receives the user. Others only
        // enqueue. Both calls run after the read transaction has closed.
        if (behavior.shouldWait()) {
            writeJSON(resp, runtime.enqueueCommandAndWait(authCtx, commandType, params));
        } else {
            writeJSON(resp, runtime.enqueueCommand(commandType, params));
        }
    }

    
    /**
     * Run info requires full access, not partial.
     */
    @AuditedCall({"msgType", "code-studio-object-state", "projectKey", "${projectKey}", "codeStudioObjectId", "${codeStudioObjectId}"})
    @RequestMapping("/api/code-studio-objects/get-run-info")
    public void getRunInfo(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String codeStudioObjectId) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            if (!codeStudioObjectsService.hasFullAccess(authCtx, projectKey, codeStudioObjectId)) {
                throw new UnauthorizedException("Not owner of the Code Studio", "code-studio-object-read");
            }
            
            CodeStudioObject codeStudio = codeStudioObjectsService.getMandatory(projectKey, codeStudioObjectId);
            writeJSON(resp, codeStudioRuntimeManager.getRunInfo(authCtx, codeStudio));
        }
    }
    
    /**
     * Uses the NoXSRF variants. The project check takes the request itself rather than the
     * resolved user.
     */
    @AuditedCall({"msgType", "code-studio-object-list-logs", "projectKey", "${projectKey}", "codeStudioObjectId", "${codeStudioObjectId}"})
    @RequestMapping("/api/code-studio-objects/list-logs")
    public void listLogs(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String codeStudioObjectId) throws Exception {
        RunLogsUtils.RunLogsList runs;
        
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
            projectsService.checkPermNoXSRF(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            if (!codeStudioObjectsService.hasFullAccess(authCtx, projectKey, codeStudioObjectId)) {
                throw new UnauthorizedException("Not owner of the Code Studio", "code-studio-object-read");
            }
            runs = codeStudioObjectsService.listLogs(authCtx, projectKey, codeStudioObjectId);
        }
        writeJSON(resp, runs);
    }
    
    @AuditedCall({"msgType", "code-studio-object-log", "projectKey", "${projectKey}", "codeStudioObjectId", "${codeStudioObjectId}"})
    @RequestMapping("/api/code-studio-objects/get-log-tail")
    public void getCodeStudioLog(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String codeStudioObjectId, @RequestParam String runId, @RequestParam String logFilename) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
            projectsService.checkPermNoXSRF(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            if (!codeStudioObjectsService.hasFullAccess(authCtx, projectKey, codeStudioObjectId)) {
                throw new UnauthorizedException("Not owner of the Code Studio", "code-studio-object-read");
            }
        }
        
        // The run directory comes from the project, object and run ids. getWithin resolves the
        // requested file name against that directory.
        File workingDir = CodeStudioRuntime.getCodeStudioRunWorkingDir(projectKey, codeStudioObjectId, runId);
        File logFile = DKUFileUtils.getWithin(workingDir, logFilename);
        
        SmartLogTail logTail;
        // A missing or zero-length log is answered with a one-line tail reading "Empty file"
        // rather than an error. Otherwise the tail comes from smartTailFile with 500 as its limit.
        if (logFile.exists() && logFile.length() > 0) {
            logTail = DKUtils.smartTailFile(logFile, 500);
        } else {
            logTail = new SmartLogTail();
            logTail.appendLine("Empty file");
        }
        
        // Wrapped so the response has the shape {"logTail": ...}.
        writeJSON(resp, JF.obj().withJSON("logTail", logTail).get());
    }
    
    @AuditedCall({"msgType", "code-studio-object-log", "projectKey", "${projectKey}", "codeStudioObjectId", "${codeStudioObjectId}"})
    @RequestMapping("/api/code-studio-objects/get-raw-log")
    public void getCodeStudioRawLog(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String codeStudioObjectId, @RequestParam String runId, @RequestParam String logFilename) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUserNoXSRF(req);
            projectsService.checkPermNoXSRF(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            if (!codeStudioObjectsService.hasFullAccess(authCtx, projectKey, codeStudioObjectId)) {
                throw new UnauthorizedException("Not owner of the Code Studio", "code-studio-object-read");
            }
        }
        
        File workingDir = CodeStudioRuntime.getCodeStudioRunWorkingDir(projectKey, codeStudioObjectId, runId);
        File logFile = DKUFileUtils.getWithin(workingDir, logFilename);
            
        // Uses the four-argument writeLog, which checks again that the resolved file lies inside
        // the run directory before streaming it.
        writeLog(resp, workingDir, logFile, logFilename);
    }
    
    /**
     * Streams the log only if it lies within runDir, is a regular file and is readable. Any
     * failing condition gives the same 404 text reply. The header ordering and stream closing
     * follow the two-argument writeLog.
     */
    private void writeLog(HttpServletResponse resp, File runDir, File logFile, String filename) throws IOException {
        if (DKUFileUtils.isWithin(runDir, logFile) && logFile.isFile() && logFile.canRead()) {
            resp.setContentType("text/plain; charset=UTF-8");
            resp.setHeader("Content-Disposition", "inline; filename=\"" + filename +".log\"");
            resp.setStatus(HttpServletResponse.SC_OK);
            FileInputStream input = null;
            try(BufferedOutputStream bos = new BufferedOutputStream(resp.getOutputStream())) {
                input = new FileInputStream(logFile);
                IOUtils.copy(input, bos);
            } finally {
                if(input != null) {
                    input.close();
                }
            }
        } else {
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            resp.getWriter().write("run log not found " + logFile.getAbsolutePath());
        }
    }
    
    /**
     * Container file listing requires full access. The runtime manager is called after the read
     * transaction closes.
     */
    @AuditedCall({"msgType", "code-studio-object-files", "projectKey", "${projectKey}", "codeStudioObjectId", "${codeStudioObjectId}"})
    @RequestMapping("/api/code-studio-objects/list-container-files")
    public void listContainerFiles(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String codeStudioObjectId, @RequestParam String path) throws Exception {
        AuthCtx authCtx;
        CodeStudioObject codeStudio;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            if (!codeStudioObjectsService.hasFullAccess(authCtx, projectKey, codeStudioObjectId)) {
                throw new UnauthorizedException("Not owner of the Code Studio", "code-studio-object-read");
            }
            codeStudio = codeStudioObjectsService.getMandatory(projectKey, codeStudioObjectId);
            
        }
        
        writeJSON(resp, codeStudioRuntimeManager.listContainerFiles(authCtx, codeStudio, path));
    }
    
    /**
     * Same gate as list-container-files. The preview is produced by the runtime manager after the
     * transaction closes.
     */
    @AuditedCall({"msgType", "code-studio-object-files", "projectKey", "${projectKey}", "codeStudioObjectId", "${codeStudioObjectId}"})
    @RequestMapping("/api/code-studio-objects/preview-container-file")
    public void previewContainerFile(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String codeStudioObjectId, @RequestParam String path) throws Exception {
        AuthCtx authCtx;
        CodeStudioObject codeStudio;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            if (!codeStudioObjectsService.hasFullAccess(authCtx, projectKey, codeStudioObjectId)) {
                throw new UnauthorizedException("Not owner of the Code Studio", "code-studio-object-read");
            }
            codeStudio = codeStudioObjectsService.getMandatory(projectKey, codeStudioObjectId);
            
        }
        
        writeJSON(resp, codeStudioRuntimeManager.previewContainerFile(authCtx, codeStudio, path));
    }
    
    /**
     * Current usage is visible with partial access and is read inside the transaction.
     */
    @AuditedCall({"msgType", "code-studio-current-users", "projectKey", "${projectKey}", "codeStudioObjectId", "${codeStudioObjectId}"})
    @RequestMapping("/api/code-studio-objects/get-current-usage")
    public void getCurrentUsers(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String codeStudioObjectId) throws Exception {
        CodeStudioObjectsService.CodeStudioObjectUsage usage;
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            if (!codeStudioObjectsService.hasPartialAccess(authCtx, projectKey, codeStudioObjectId)) {
                throw new UnauthorizedException("Not owner of the Code Studio", "code-studio-object-read");
            }
            usage = codeStudioObjectsService.getCurrentUsage(projectKey, codeStudioObjectId);
        }
        writeJSON(resp, usage);
    }
    
    /**
     * The ":.+" pattern makes zone take the whole path segment, so a zone containing a dot is not
     * cut at it by Spring's path matching. force defaults to false.
     */
    @AuditedCall({"msgType", "code-studio-files", "projectKey", "${projectKey}", "codeStudioObjectId", "${codeStudioObjectId}"})
    @RequestMapping("/api/code-studio-objects/pull/{zone:.+}")
    public void pullBundleFromCodeStudio(HttpServletRequest req, HttpServletResponse resp, @PathVariable String zone, @RequestParam String projectKey, @RequestParam String codeStudioObjectId, @RequestParam(required=false, defaultValue="false") boolean force) throws Exception {
        AuthCtx authCtx;
        CodeStudioObject codeStudio;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            
            if (!codeStudioObjectsService.hasFullAccess(authCtx, projectKey, codeStudioObjectId)) {
                throw new UnauthorizedException("Not owner of the Code Studio", "code-studio-object-read");
            }
            codeStudio = codeStudioObjectsService.getMandatory(projectKey, codeStudioObjectId);            
        }
        writeJSON(resp, codeStudioRuntimeManager.pullBundleFromCodeStudio(authCtx, zone, codeStudio, force));
    }
    
    @AuditedCall({"msgType", "code-studio-files", "projectKey", "${projectKey}", "codeStudioObjectId", "${codeStudioObjectId}"})
    @RequestMapping("/api/code-studio-objects/check-conflicts")
    public void checkConflictsFromCodeStudio(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String codeStudioObjectId
            , @RequestParam(value="zones",defaultValue="[]") String zonesStr) throws Exception {
        // Zones arrive as a JSON array string, "[]" by default. This string is parsed and logged
        // before authentication.
        List<String> zones = JSON.parse(zonesStr, new TypeToken<List<String>>() {});
        logger.info("Check conflicts on " + zonesStr);
        AuthCtx authCtx;
        CodeStudioObject codeStudio;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // Unlike pull and get-changes, checking conflicts also requires the ability to run
            // code.
            authCtx.failIfNoSafeCode("Code Studio");

            if (!codeStudioObjectsService.hasFullAccess(authCtx, projectKey, codeStudioObjectId)) {
                throw new UnauthorizedException("Not owner of the Code Studio", "code-studio-object-read");
            }
            codeStudio = codeStudioObjectsService.getMandatory(projectKey, codeStudioObjectId);            
        }
        writeJSON(resp, codeStudioRuntimeManager.checkConflictsFromCodeStudio(authCtx, codeStudio, zones));
    }
    
    /**
     * Full access is required. The changes are computed after the read transaction closes.
     */
    @AuditedCall({"msgType", "code-studio-files", "projectKey", "${projectKey}", "codeStudioObjectId", "${codeStudioObjectId}"})
    @RequestMapping("/api/code-studio-objects/get-changes")
    public void getChangesFromCodeStudio(HttpServletRequest req, HttpServletResponse resp
            , @RequestParam String projectKey, @RequestParam String codeStudioObjectId) throws Exception {
        AuthCtx authCtx;
        CodeStudioObject codeStudio;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            
            if (!codeStudioObjectsService.hasFullAccess(authCtx, projectKey, codeStudioObjectId)) {
                throw new UnauthorizedException("Not owner of the Code Studio", "code-studio-object-read");
            }
            codeStudio = codeStudioObjectsService.getMandatory(projectKey, codeStudioObjectId);            
        }
        writeJSON(resp, codeStudioRuntimeManager.getChangesFromCodeStudio(authCtx, codeStudio));
    }
    
    /**
     * Success is signalled by returning normally with no body. Failure is signalled by throwing,
     * after setting two headers: the studio's external URL and an HTML reason that links to it.
     * The reason tells apart "not logged in", where getUserNoXSRF returns null, from "logged in
     * but without full access".
     */
    @AuditedCall({"msgType", "code-studio-protected-view"})
    @RequestMapping("/api/code-studio-objects/check-access/{projectKey}/{codeStudioObjectId}/")
    public void checkAccess(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String codeStudioObjectId) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getUserNoXSRF(req);
            if (authCtx == null) {
                resp.setHeader("X-DKU-studioUrl", RemoteRunNetworkingUtils.getStudioExternalURL());
                resp.setHeader("X-DKU-accessForbiddenReason", "The Code Studio cannot be accessed without being logged into <a target=\"_parent\" href=\"" + RemoteRunNetworkingUtils.getStudioExternalURL() + "\">DSS</a>.");

                throw new NotLoggedInException("Not logged in DSS");
            }
            
            if (!codeStudioObjectsService.hasFullAccess(authCtx, projectKey, codeStudioObjectId)) {
                resp.setHeader("X-DKU-studioUrl", RemoteRunNetworkingUtils.getStudioExternalURL());
                resp.setHeader("X-DKU-accessForbiddenReason", "The Code Studio cannot be accessed with the current credentials. Use a different <a target=\"_parent\" href=\"" + RemoteRunNetworkingUtils.getStudioExternalURL() + "\">DSS login</a>");
                throw new UnauthorizedException("Not owner of the Code Studio", "code-studio-object-read");
            }
            
        }
    }
    
    /**
     * Checks login and full access, then fills an HTML page read from the application resources
     * and sends it. The file is read and filled after the read transaction closes.
     */
    @AuditedCall({"msgType", "code-studio-standalone-view", "projectKey", "${projectKey}", "codeStudioObjectId", "${codeStudioObjectId}"})
    @RequestMapping("/api/code-studio-objects/standalone-view/{projectKey}/{codeStudioObjectId}/{exposedPort}/")
    public void standaloneView(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String codeStudioObjectId, @PathVariable int exposedPort) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getUserNoXSRF(req);
            if (authCtx == null) {
                throw new NotLoggedInException("Not logged in DSS");
            }

            if (!codeStudioObjectsService.hasFullAccess(authCtx, projectKey, codeStudioObjectId)) {
                throw new UnauthorizedException("Not owner of the Code Studio", "code-studio-object-read");
            }

        }
        
        String template = DKUFileUtils.readFileToStringUTF8(ApplicationConfigurator.getResourceFile("code-studios", "standalone_view.html"));
        // Each placeholder is a literal with letters and underscores only, so replaceAll's regex
        // matching acts as a plain replace. For example, "__DKU_CODE_STUDIO_EXPOSED_PORT__"
        // becomes "8888" when exposedPort is 8888.
        String html = template
                .replaceAll("__DKU_PROJECT_KEY__", projectKey)
                .replaceAll("__DKU_CODE_STUDIO_ID__", codeStudioObjectId)
                .replaceAll("__DKU_CODE_STUDIO_EXPOSED_PORT__", Integer.toString(exposedPort))
                .replaceAll("__DKU_XSRF_COOKIE_NAME__", UIAuthService.getXSRFCookieName());
        writeHTML(resp, html);

    }
    
    /**
     * Builds a zip diagnostic of a run, with the object's definition, versioned files and
     * resources. A template section is added only when the user can also update the template.
     */
    @AuditedCall({"msgType", "code-studio-objects-diagnostic", "projectKey", "${projectKey}", "codeStudioObjectId", "${codeStudioObjectId}"})
    @RequestMapping("/api/code-studio-objects/download-diagnosis")
    public void downloadRuntimeDiagnosis(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String codeStudioObjectId, @RequestParam(required=false) String runId) throws Exception {
        CodeStudioTemplatesService.CodeStudioTemplateFullInfo codeStudioTemplate = null;
        
        AuthCtx authCtx;
        CodeStudioObject codeStudioObject;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUserNoXSRF(req);
            
            if (!codeStudioObjectsService.hasFullAccess(authCtx, projectKey, codeStudioObjectId)) {
                throw new UnauthorizedException("Not owner of the Code Studio", "code-studio-object-read");
            }
            
            codeStudioObject = codeStudioObjectsService.getMandatory(projectKey, codeStudioObjectId);
            
            // Template full info is fetched only with UPDATE on the template. Otherwise
            // codeStudioTemplate stays null and the template section is left out of the zip.
            if (permissionsService.hasCodeStudioTemplatePrivilege(authCtx, codeStudioObject.templateId, Privileges.CodeStudioTemplatePrivilegeType.UPDATE)) {
                codeStudioTemplate = codeStudioTemplatesService.getFullInfo(authCtx, codeStudioObject.templateId);
            }
        }
        
        // A blank or absent runId selects the latest run directory, which may be null when no run
        // exists. A given runId maps straight to its directory, which is then tested for
        // existence.
        File runDir = StringUtils.isBlank(runId) ?
                CodeStudioRuntime.getLatestCodeStudioRunWorkingDir(projectKey, codeStudioObjectId) :
                    CodeStudioRuntime.getCodeStudioRunWorkingDir(projectKey, codeStudioObjectId, runId);
        if(runDir == null) {
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            resp.getWriter().write("no runs found");
            return;
        }
        if (runDir.exists()) {
            String runDirName = runDir.getName();
            String filename = "dss-csio-diag-" + projectKey + "-" + codeStudioObjectId + "_" + runDirName;
            // Content type, attachment name and status are set before the zip stream starts
            // writing to the response output.
            resp.setContentType("application/zip");
            resp.setHeader("Content-Disposition", "attachment; filename=\"" + filename + ".zip\"");
            resp.setStatus(HttpServletResponse.SC_OK);
            
            // Closing the ZipWriteFS at the end of the try block finishes the archive on the
            // response stream, including when an entry fails.
            try(ZipWriteFS zipDiag = new ZipWriteFS(resp.getOutputStream(), 1)) {
                File versionedDir = ApplicationConfigurator.getFile("config", "projects", projectKey, "code_studios", codeStudioObjectId);
                File resourcesDir = ApplicationConfigurator.getFile("lib", "code_studio", projectKey, codeStudioObject.libName);
                File codeStudioDefFile = ApplicationConfigurator.getFile("config", "projects", projectKey, "code_studios", codeStudioObjectId + ".json");
                DiagConfigRedactionUtils.buildCodeStudioDiag(authCtx, zipDiag, runDir, codeStudioDefFile, versionedDir, resourcesDir);

                if (codeStudioTemplate != null) {
                    File templateDefFile = ApplicationConfigurator.getFile("config", "code_studio_templates", codeStudioObject.templateId + ".json");
                    // Any trailing underscore followed by digits is removed from the latest build
                    // id to name the build directory. For example, "b12_3" becomes "b12", "b12_"
                    // becomes "b12", and "b12" is unchanged.
                    File templateBuildDir = ApplicationConfigurator.getFile("tmp", "code-studio-build", codeStudioObject.templateId, codeStudioTemplate.latestBuild.buildId.replaceFirst("_[0-9]*$", ""));
                    File templateBuildLogFile = DKUFileUtils.getWithin(templateBuildDir, "build.log"); 
                    File templateDockerFile = DKUFileUtils.getWithin(templateBuildDir, "image-build", "Dockerfile"); 
                    File templateDockerLogFile = DKUFileUtils.getWithin(templateBuildDir, "docker.log"); 
                    DiagConfigRedactionUtils.appendCodeStudioTemplateDiag(authCtx, zipDiag, templateDefFile, templateBuildLogFile, templateDockerFile, templateDockerLogFile);
                }
            }
        } else {
            resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
            resp.getWriter().write("run dir not found");
        }
    }

    /**
     * A single static logger shared by all handlers, under a named category rather than the class
     * name.
     */
    private static Logger logger = Logger.getLogger("dku.codestudio.controller");
}

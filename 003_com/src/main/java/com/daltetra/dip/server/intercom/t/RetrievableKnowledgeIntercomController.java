/*
 * Exposes internal HTTP endpoints that read and update knowledge bank records, stream one
 * version's folder as a tar archive and create new versions from the request body. The read
 * endpoints resolve the full id to a location, open a read transaction, authenticate the caller,
 * run CheckPermissions and load the record through the DAO. Any work on version data (current
 * version lookup, folder streaming, version creation) runs after that transaction has closed. The
 * write endpoints require WRITE_CONF on the owning project and save and commit inside a write
 * transaction. Every endpoint is audited, and FullIDTransformer adds the project key and id, split
 * from the full id, to each audit record.
 */
package com.daltetra.dip.server.intercom.t;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.retrieval.KnowledgeBankDataService;
import com.daltetra.dip.llm.retrieval.KnowledgeBankManagementService;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFoldersService;
import com.daltetra.dip.remoterun.RemoteRunFileExchangeService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditObj;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditTransformer;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.TrustedObjectPermissionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.commons.io.filefilter.TrueFileFilter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class RetrievableKnowledgeIntercomController extends DIPInternalControllerBase {

    @Autowired private TransactionService transactionService;
    @Autowired private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    @Autowired private MetaAuthService authService;
    @Autowired private ProjectsService projectsService;
    @Autowired private ManagedFoldersService managedFoldersService;
    @Autowired private KnowledgeBankManagementService kbMgmtService;
    @Autowired private KnowledgeBankDataService kbDataService;
    @Autowired private TrustedObjectPermissionService trustedObjectPermissionService;
    /**
     * Used only when a knowledge bank folder is served.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.knowledgebank");

    /**
     * Grants access when the caller has READ_CONF on the project that owns the object. Only if
     * that check throws does it fall back to shared access, which needs a context project key and
     * then either the READ_USE access check or the trusted-object check. An exception from the
     * fallback propagates, so the caller sees the fallback's error rather than the original one.
     */
    private void CheckPermissions(AuthCtx authCtx, AnyLoc objectRef, ITaggingService.TaggableType objectType,
                                  @Nullable String contextProjectKey, TrustedObjectPermissionService.@Nullable TrustedObject trustedObject) throws IOException, DKUSecurityException {
        try {
            // Check regular project-based permissions
            projectsService.checkPerm(authCtx, objectRef.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
        } catch (DKUSecurityException e) {
            // Check for trusted object but still needs to have READ_USE on the current project
            if (contextProjectKey == null) {
                // Shared access is always judged against a consuming project, so without one the
                // request is refused outright.
                throw new DKUSecurityException("Context project key is required to access shared " + objectType);
            }
            if (trustedObject == null) {
                // With no trusted object, the plain retrievable-knowledge READ_USE check against
                // the context project decides.
                projectsService.failIfNoRetrievableKnowledgeReadUseAccess(authCtx, objectRef, contextProjectKey);
            } else {
                // With a trusted object, the decision goes to the trusted-object service, which
                // also receives the object type.
                trustedObjectPermissionService.CheckPermissionsWithTrustedObject(authCtx, objectRef, objectType, contextProjectKey, trustedObject);
            }
        }
    }

    @AuditedCall(value = {"msgType", "knowledge-bank-get", "knowledgeBankFullId", "${knowledgeBankFullId}", "contextProjectKey", "${contextProjectKey}", "trustedObject", "${trustedObject}"}, transformer = FullIDTransformer.class)
    @RequestMapping("/api/tintercom/knowledge-bank/get")
    public @ResponseBody RetrievableKnowledge get(HttpServletRequest req, HttpServletResponse resp,
                                                  @RequestParam String knowledgeBankFullId, @RequestParam(required = false) @Nullable String contextProjectKey,
                                                  @RequestParam(required = false) TrustedObjectPermissionService.@Nullable TrustedObject trustedObject) throws Exception {
        AnyLoc loc = AnyLoc.resolveFull(knowledgeBankFullId);
        // Authentication, the permission check and the load all happen inside one read
        // transaction, and the record is returned before it closes.
        try (Transaction t = transactionService.beginRead()) {
            final AuthCtx authCtx = authService.getTicketOrKey(req);
            CheckPermissions(authCtx, loc, ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE, contextProjectKey, trustedObject);

            return retrievableKnowledgeDAO.getMandatory(loc);
        }
    }

    /**
     * This endpoint is audited under the same message type as get, so audit entries alone do not
     * tell the two calls apart.
     */
    @AuditedCall(value = {"msgType", "knowledge-bank-get", "knowledgeBankFullId", "${knowledgeBankFullId}", "contextProjectKey", "${contextProjectKey}", "trustedObject", "${trustedObject}"}, transformer = FullIDTransformer.class)
    @RequestMapping("/api/tintercom/knowledge-bank/get-current-version")
    public @ResponseBody KnowledgeBankVersion getCurrentVersion(HttpServletRequest req, @RequestParam String knowledgeBankFullId,
                                                                @RequestParam(required = false) @Nullable String contextProjectKey,
                                                                @RequestParam(required = false) TrustedObjectPermissionService.@Nullable TrustedObject trustedObject) throws Exception {
        AnyLoc loc = AnyLoc.resolveFull(knowledgeBankFullId);
        RetrievableKnowledge rk;
        try (Transaction t = transactionService.beginRead()) {
            final AuthCtx authCtx = authService.getTicketOrKey(req);
            CheckPermissions(authCtx, loc, ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE, contextProjectKey, trustedObject);
            rk = retrievableKnowledgeDAO.getMandatory(loc);
        }
        KnowledgeBankVersion kbv = new KnowledgeBankVersion();
        // The current version is looked up from the loaded record after the read transaction has
        // already closed.
        kbv.version = kbMgmtService.getCurrentlyUsedVersion(rk);
        return kbv;
    }

    /**
     * Wraps a version string in an object so the response body carries a named version field. Both
     * getCurrentVersion and createVersion use it.
     */
    public static class KnowledgeBankVersion {
        public String version;
    }

    /**
     * This endpoint requires WRITE_CONF on the knowledge bank's project and has no shared-access
     * path, unlike the read endpoints.
     */
    @AuditedCall(value = {"msgType", "knowledge-bank-set-managed-folder", "knowledgeBankFullId", "${knowledgeBankFullId}", "managedFolderId", "${managedFolderId}"}, transformer = FullIDTransformer.class)
    @RequestMapping("/api/tintercom/knowledge-bank/set-managed-folder")
    public void setManagedFolder(HttpServletRequest req, HttpServletResponse resp,
                                 @RequestParam String knowledgeBankFullId, @RequestParam String managedFolderId) throws Exception {
        AnyLoc kbLoc = AnyLoc.resolveFull(knowledgeBankFullId);
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            final AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, kbLoc.getProjectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            RetrievableKnowledge rk = retrievableKnowledgeDAO.getMandatory(kbLoc);
            // Only the id part of managedFolderId is used, and the lookup always targets the
            // knowledge bank's project. If managedFolderId names another project, the folder with
            // the same id in the knowledge bank's project is used instead.
            ManagedFolder managedFolder = managedFoldersService.getMandatory(kbLoc.getProjectKey(), AnyLoc.resolveFull(managedFolderId).getId());
            // Compares against the folder's resolved full id, so setting the folder that is
            // already stored skips the save, and the transaction ends without a commit.
            if (!managedFolder.getFullId().equals(rk.managedFolderId)) {
                rk.managedFolderId = managedFolder.getFullId();
                retrievableKnowledgeDAO.save(rk);
                t.commit("Set managed folder id of " + knowledgeBankFullId + " to " + managedFolder.id);
            }
        }
    }

    /**
     * Both schema lists are replaced wholesale and committed on every call, even when unchanged.
     * If effectiveMetadataColumnsSchema is omitted, the stored effective schema is overwritten
     * with null.
     */
    @AuditedCall(value = {"msgType", "knowledge-bank-set-metadata-columns-schema", "knowledgeBankFullId", "${knowledgeBankFullId}", "metadataColumnsSchema", "${metadataColumnsSchema}"}, transformer = FullIDTransformer.class)
    @RequestMapping("/api/tintercom/knowledge-bank/set-metadata-columns-schema")
    public void setMetadataColumnsSchema(HttpServletRequest req, HttpServletResponse resp,
                                         @RequestParam String knowledgeBankFullId, @RequestParam List<RetrievableKnowledge.Field> metadataColumnsSchema,
                                         @RequestParam(required = false) List<RetrievableKnowledge.Field> effectiveMetadataColumnsSchema) throws Exception {
        AnyLoc kbLoc = AnyLoc.resolveFull(knowledgeBankFullId);
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            final AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, kbLoc.getProjectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            RetrievableKnowledge rk = retrievableKnowledgeDAO.getMandatory(kbLoc);
            rk.metadataColumnsSchema = metadataColumnsSchema;
            rk.effectiveMetadataColumnsSchema = effectiveMetadataColumnsSchema;
            retrievableKnowledgeDAO.save(rk);
            t.commit("Set metadata columns schema of " + knowledgeBankFullId);
        }
    }

    @AuditedCall(value = {"msgType", "knowledge-bank-download", "knowledgeBankFullId", "${knowledgeBankFullId}", "version", "${version}", "contextProjectKey", "${contextProjectKey}", "trustedObject", "${trustedObject}"}, transformer = FullIDTransformer.class)
    @RequestMapping("/api/tintercom/knowledge-bank/download-vectorstore-folder")
    public void downloadVectorStoreFolder(HttpServletRequest req, HttpServletResponse resp,
                                          @RequestParam String knowledgeBankFullId,
                                          @RequestParam String version,
                                          @RequestParam(required = false) @Nullable String contextProjectKey,
                                          @RequestParam(required = false) TrustedObjectPermissionService.@Nullable TrustedObject trustedObject) throws DKUSecurityException, IOException {
        AnyLoc loc = AnyLoc.resolveFull(knowledgeBankFullId);
        RetrievableKnowledge rk;
        // The transaction covers only authentication, the permission check and loading the record.
        // The folder is read after it closes.
        try (Transaction t = transactionService.beginRead()) {
            final AuthCtx authCtx = authService.getTicketOrKey(req);
            CheckPermissions(authCtx, loc, ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE, contextProjectKey, trustedObject);
            rk = retrievableKnowledgeDAO.getMandatory(loc);
        }
        // The service hands the callback the folder for the requested version. All response
        // writing happens inside the callback.
        kbMgmtService.readKnowledgeBankFolder(rk, version, folderObj -> {
            // The callback receives an untyped object, so anything other than a File here fails
            // with a ClassCastException.
            final File folder = (File) folderObj;
            if (!folder.exists()) {
                // A missing folder raises NotFoundException before any status or header is set on
                // the response.
                throw new NotFoundException(String.format("Knowledge bank folder does not exist: %s", folder.getAbsolutePath()));
            }
            // Status, content type and attachment filename are set before any byte is written,
            // because headers cannot change once the archive body has started.
            resp.setStatus(200);
            resp.setContentType("application/x-tar");
            resp.setHeader("Content-Disposition", String.format("attachment; filename=\"%s\"", folder.getName()));
            logger.info(String.format("Serving knowledge bank folder %s", folder.getAbsolutePath()));

            // TrueFileFilter accepts every file, so the whole folder tree is archived into the
            // response stream.
            RemoteRunFileExchangeService.archiveDirectoryToOutputStream(folder, TrueFileFilter.INSTANCE, resp.getOutputStream());
        });
    }

    /**
     * This endpoint accepts POST only. WRITE_CONF is checked inside a read transaction because
     * only the record is read there.
     */
    @AuditedCall(value = {"msgType", "knowledge-bank-create-version", "knowledgeBankFullId", "${knowledgeBankFullId}"}, transformer = FullIDTransformer.class)
    @RequestMapping(value = "/api/tintercom/knowledge-bank/create-version", method = RequestMethod.POST)
    public @ResponseBody KnowledgeBankVersion createVersion(HttpServletRequest req,
                                                            @RequestParam String knowledgeBankFullId) throws DKUSecurityException, IOException {
        AnyLoc loc = AnyLoc.resolveFull(knowledgeBankFullId);
        RetrievableKnowledge rk;
        try (Transaction t = transactionService.beginRead()) {
            final AuthCtx authCtx = authService.getTicketOrKey(req);
            projectsService.checkPerm(authCtx, loc.getProjectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            rk = retrievableKnowledgeDAO.getMandatory(loc);
        }
        // The raw request body is passed as a stream to create the version once the transaction
        // has closed. The returned version id is sent back wrapped in KnowledgeBankVersion.
        String version = kbDataService.createNewVersion_NT(rk, req.getInputStream());
        KnowledgeBankVersion ret = new KnowledgeBankVersion();
        ret.version = version;
        return ret;
    }

    /**
     * Resolves knowledgeBankFullId from the audit record and adds projectKey and knowledgeBankId,
     * so entries can be filtered by project. Records without that key are left unchanged.
     */
    public static class FullIDTransformer implements AuditTransformer {
        @Override
        public void transform(AuditObj obj) {
            if (obj.has("knowledgeBankFullId")) {
                final AnyLoc loc = AnyLoc.resolveFull(obj.get().get("knowledgeBankFullId").getAsString());
                obj.with("projectKey", loc.getProjectKey());
                obj.with("knowledgeBankId", loc.getId());
            }
        }
    }
}

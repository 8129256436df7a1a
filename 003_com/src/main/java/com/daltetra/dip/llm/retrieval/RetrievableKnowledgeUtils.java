/*
 * Locates the on-disk data of retrievable knowledge and checks access to the knowledge a RAG saved
 * model refers to. Data lives under a folder keyed by project and id. Versions are kept in a
 * subfolder, and a JSON file names the current one. Two sentinel strings stand for "folder
 * missing" and "no versions file", and getVersionFolder maps both back to the root folder. Access
 * checks branch on the process context. The backend calls ProjectsService directly, while a JEK
 * process asks the local backend over a ticket-authenticated HTTP call.
 */
package com.daltetra.dip.llm.retrieval;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.util.Set;

/** Center for all code related to physical bookkeeping of retrievable knowledge */
public class RetrievableKnowledgeUtils {
    /**
     * Subfolder of the knowledge folder holding one folder per version.
     */
    public static final String VERSIONS_FOLDER_NAME = "versions";
    public static final String VERSIONS_FILE_NAME = "versions.json";
    /**
     * Sentinel returned when the data folder exists but has no versions file.
     */
    public static final String NOT_VERSIONED = "not-versioned";
    /**
     * Sentinel returned when the data folder does not exist yet.
     */
    public static final String NOT_BUILT = "not-built";

    public static final String KB_CONNECTION_INFO_ENV = "DKU_KB_CONNECTION_INFO";

    /**
     * Resolves the current version in order. A missing folder returns NOT_BUILT, a missing
     * versions file returns NOT_VERSIONED, and otherwise it returns currentVersion from that file.
     * Example: currentVersion "v3" with versions/v3 present returns "v3". If versions/v3 is absent
     * an IOException is thrown instead.
     */
    public static String getCurrentVersionUnsafe(RetrievableKnowledge kb) throws IOException {
        File kbFolder = getDataFolder(kb.getProjectKey(), kb.getId());
        if (!kbFolder.exists()) return NOT_BUILT;
        File versionsFile = DKUApp.getFile(kbFolder, VERSIONS_FILE_NAME);
        if (!versionsFile.exists()) return NOT_VERSIONED;

        RetrievableKnowledge.RetrievableKnowledgeVersions metadata = JSON.parseFile(versionsFile, RetrievableKnowledge.RetrievableKnowledgeVersions.class);
        File versionFolder = DKUApp.getFile(kbFolder, VERSIONS_FOLDER_NAME, metadata.currentVersion);
        if (!versionFolder.exists()) {
            throw new IOException(String.format("Knowledge bank current version '%s' does not exist", metadata.currentVersion));
        }
        return versionFolder.getName();
    }

    /**
     * Path built by DKUApp.getFile from the fixed "knowledge-banks" segment, then the project key,
     * then the id.
     */
    public static File getDataFolder(String projectKey, String id) {
        return DKUApp.getFile("knowledge-banks", projectKey, id);
    }

    /**
     * Either sentinel yields the root data folder, and any other value yields versions/<version>.
     * A value from getCurrentVersionUnsafe can therefore always be passed here.
     */
    public static File getVersionFolder(RetrievableKnowledge kb, String version) {
        File kbFolder = getDataFolder(kb.getProjectKey(), kb.getId());
        return Set.of(NOT_BUILT, NOT_VERSIONED).contains(version) ? kbFolder : DKUApp.getFile(kbFolder, VERSIONS_FOLDER_NAME, version);
    }

    /**
     * The backend checks read access in-process. A JEK process borrows a single-use API ticket and
     * asks the local backend to do the same check. Any failure there, a denial included, becomes a
     * DKUSecurityException. Any other process context is rejected with IllegalArgumentException.
     */
    private static void checkAccess(AuthCtx authCtx, String contextProjectKey, TaggableObjectsService.TaggableObject taggableObject) throws IOException, DKUSecurityException {
        switch (ClusterSelector.getContext()) {
            case BACKEND:
                ProjectsService projectsService = SpringUtils.getBean(ProjectsService.class);
                projectsService.failIfNoReadAccess(authCtx, taggableObject.getRef(), contextProjectKey);
                return;
            case JEK:
                APITicketService ticketService = SpringUtils.getBean(APITicketService.class);
                // Both the ticket usage and the client are closed on exit, whether the call
                // succeeds or throws.
                try (APITicketService.TicketUsage tu = ticketService.getAndUseSingleTicket();
                     TicketBasedIntercomAPIClient apiClient = TicketBasedIntercomAPIClient.forLocalHost(tu.getTicket().getSecret()))
                {
                    apiClient.postFormToJSON("/dip/api/tintercom/permissions/check-taggable-object-read-use-privilege", Void.class, "taggableObjectRef", taggableObject.getRef(), "contextProjectKey", contextProjectKey);
                } catch (Exception e) {
                    throw new DKUSecurityException("Failed to check access to " + taggableObject.getTaggableType() + " " + taggableObject.getRef(), e);
                }
                return;
            default:
                throw new IllegalArgumentException("Cannot check access of object " + taggableObject.getTaggableType() + " on process " + ClusterSelector.getContext());
        }
    }

    /**
     * Same context branching as checkAccess, but it verifies the object can be used from
     * contextProjectKey rather than checking the user's rights.
     */
    private static void checkTaggableObjectAvailableInProject(TaggableObjectsService.TaggableObject taggableObject, String contextProjectKey) throws IOException, DKUSecurityException {
        switch (ClusterSelector.getContext()) {
            case BACKEND:
                ProjectsService projectsService = SpringUtils.getBean(ProjectsService.class);
                projectsService.failIfLocNotAvailableInProject(taggableObject.getTaggableType(), taggableObject.getRef().getLoc(), contextProjectKey);
                return;
            case JEK:
                APITicketService ticketService = SpringUtils.getBean(APITicketService.class);
                try (APITicketService.TicketUsage tu = ticketService.getAndUseSingleTicket();
                     TicketBasedIntercomAPIClient apiClient = TicketBasedIntercomAPIClient.forLocalHost(tu.getTicket().getSecret()))
                {
                    apiClient.postFormToJSON("/dip/api/tintercom/permissions/check-taggable-object-available-in-project", Void.class, "taggableObjectRef", taggableObject.getRef(), "contextProjectKey", contextProjectKey);
                } catch (Exception e) {
                    throw new DKUSecurityException("Failed to check object available in project " + taggableObject.getTaggableType() + " " + taggableObject.getRef(), e);
                }
                return;
            default:
                throw new IllegalArgumentException("Cannot check object available in project " + taggableObject.getTaggableType() + " on process " + ClusterSelector.getContext());
        }
    }

    /** @throws DKUSecurityException if the current user does not have access to the RAG LLM or to its KB ref. */
    public static RetrievableKnowledge getValidRK(AuthCtx authCtx, String contextProjectKey, SavedModel sm, SavedModel.SavedModelInlineVersion smiv) throws DKUSecurityException, IOException {
        // Reuses an open transaction or begins a read one for the lookups, closed when the method
        // returns.
        TransactionService ts = SpringUtils.getBean(TransactionService.class);
        try (Transaction ignored = ts.retrieveOrBeginRead(IsolationLevel.YOLO)) {

            // The user must be able to read the saved model from the context project before its KB
            // ref is followed.
            checkAccess(authCtx, contextProjectKey, sm);
            // kbRef is resolved relative to the saved model's project, so a bare id points into
            // that project.
            AnyLoc locRK = AnyLoc.resolveSmart(sm.projectKey, smiv.ragllmSettings.kbRef);
            // getMandatory on the DAO resolves the location to the stored knowledge object.
            RetrievableKnowledge rk = SpringUtils.getBean(RetrievableKnowledgeDAO.class).getMandatory(locRK);
            // The knowledge must be usable from the saved model's project, not the caller's
            // context project.
            checkTaggableObjectAvailableInProject(rk, sm.projectKey);
            return rk;
        }
    }
}

/*
 * Stores, copies, deletes and lists dashboard insights, and decides who may see, read or embed
 * them. For each insight, InsightsRegistry builds a handler that persists the type-specific
 * payload and reports the objects the insight depends on as required permissions. Those same
 * requirements drive the read check, the access-state classification, the missing reader
 * authorizations and the search for insights tied to a source object. Save, copy and delete take
 * the user from the current write transaction, so they must run inside one. Each of them queues a
 * TaggableObjectChangedEvent through publishAfterTransaction.
 */
package com.daltetra.dip.dashboards.insights;

import com.daltetra.dip.coremodel.ExposedObject;
import com.daltetra.dip.coremodel.ExposedObject.Rule;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedProject.PermissionsVersion;
import com.daltetra.dip.coremodel.SerializedProject.ReaderAuthorization;
import com.daltetra.dip.coremodel.SerializedProject.ReaderAuthorization.Mode;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.dashboards.insights.InsightHandler.RequiredPermission;
import com.daltetra.dip.dashboards.insights.staticfile.StaticFileInsightMeta.StaticFileInsightHandler;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.ui.EnrichedDashboardPage.InsightAccessState;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.IWorkspacePermissionsService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent.ActionType;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectDiffService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InsightsService {
    @Autowired private InsightsDAO dao;

    @Autowired
    private PubSubService pubSub;

    @Autowired
    private ITaggingService taggingService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private CustomFieldsService customFieldsService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private IWorkspacePermissionsService workspacePermissionsService;

    @Autowired
    private CustomPolicyHooksRegistry customPolicyHooksRegistry;

    /**
     * Used to update taggable-object bookkeeping before an insight is saved: handleUpdate for save
     * and handleCreate for copy.
     */
    @Autowired
    private TaggableObjectsService taggableObjectsService;

    public Insight getMandatory(String projectKey, String id) throws IOException {
        return dao.getMandatory(projectKey, id);
    }

    public Insight getMandatoryUnsafe(String projectKey, String id) throws IOException {
        return dao.getMandatoryUnsafe(projectKey, id);
    }

    public Insight getOrNull(String projectKey, String id) throws IOException {
        return dao.getOrNull(projectKey, id);
    }

    public Insight getOrNullUnsafe(String projectKey, String id) throws IOException {
        return dao.getOrNullUnsafe(projectKey, id);
    }

    public List<Insight> list(String projectKey) throws IOException {
        return dao.list(projectKey);
    }

    public List<Insight> listUnsafe(String projectKey) throws IOException {
        return dao.listUnsafe(projectKey);
    }

    /**
     * Keeps the order of listUnsafe and drops every insight that fails isVisibleToUser. Filter and
     * scenario_run_button insights are dropped for everyone, and unlisted insights are dropped
     * unless the user has the dashboard privilege or owns them.
     */
    public List<Insight> listUnsafeVisible(AuthCtx authCtx, String projectKey) throws IOException, DKUSecurityException {
        List<Insight> result = new ArrayList<>();
        for (Insight insight : listUnsafe(projectKey)) {
            if (isVisibleToUser(insight, authCtx)) {
                result.add(insight);
            }
        }
        return result;
    }

    public int approximateCount(String projectKey) throws IOException {
        return dao.approximateCount(projectKey);
    }

    /**
     * The payload lives behind the type-specific handler rather than on the Insight itself, so
     * reading it means building the handler first.
     */
    public String getPayload(Insight insight) throws IOException {
        return InsightsRegistry.buildHandler(insight).getPayload();
    }

    /**
     * The DAO is passed in so the handler writes its payload through the same store that holds the
     * insight metadata.
     */
    public void savePayload(Insight insight, String payload) throws IOException {
        InsightsRegistry.buildHandler(insight).savePayload(payload, dao);
    }

    /**
     * Callers pass creation=true only for new insights; that flag alone selects INSIGHT_CREATE and
     * default custom fields. For edits, the event type is picked from the differences against the
     * stored copy.
     */
    public void save(Insight insight, boolean creation, String payload) throws IOException, UnauthorizedException, CodedException {
        // Requires an open write transaction; its user is used for the permission check, the
        // policy hook and the event.
        RWTransactionRef t = TransactionContext.retrieveWrite();

        // Read before anything is written, so it holds the stored state used by handleUpdate, the
        // save-permission check and the change detection below. It is null for a new id.
        Insight existing = getOrNullUnsafe(insight.projectKey, insight.id);
        taggableObjectsService.handleUpdate(insight, existing);
        if (StringUtils.isBlank(insight.name)) {
            throw new IllegalArgumentException("Insight name is required");
        }
        // Defaults are applied only on creation so that an edit never overwrites custom field
        // values the user already set.
        if (creation) {
            customFieldsService.enrichWithDefaultCustomFieldsForTaggableObject(insight);
        }
        InsightHandler handler = InsightsRegistry.buildHandler(insight);

        // Runs before dao.save and savePayload, so a check that throws leaves nothing written.
        handler.checkSavePermissions(t.getUser(), existing);
        customPolicyHooksRegistry.onPreObjectSave(t.getUser(), getOrNull(insight.projectKey, insight.id), insight);

        // Metadata is written first; the handler then writes the payload, which may be null when
        // called from makeListed.
        dao.save(insight);
        handler.savePayload(payload, dao);

        JsonObject details = new JsonObject();
        details.addProperty("objectDisplayName", insight.name);

        // The checks run in order and the first match wins. Example: an edit renaming "A" to "B"
        // that also flips listed is reported only as INSIGHT_RENAME with oldName A and newName B.
        // A listed flip with the same name gives INSIGHT_LISTED or INSIGHT_UNLISTED.
        ActionType action;
        if (creation) {
            action = ActionType.INSIGHT_CREATE;
        } else if (insight.name != null && existing != null && !insight.name.equals(existing.name)) {
            action = ActionType.INSIGHT_RENAME;
            details.addProperty("newName", insight.name);
            details.addProperty("oldName", existing.name);
        } else if (existing != null && insight.listed != existing.listed) {
            if (insight.listed) {
                action = ActionType.INSIGHT_LISTED;
            } else {
                action = ActionType.INSIGHT_UNLISTED;
            }
           
        } else {
            // Fallback for any other edit; the tag diff is only recorded in this branch.
            action = ActionType.INSIGHT_EDIT;
            TaggableObjectDiffService.addTagEditInfoIfNeeded(existing, insight, details);
        }

        // Tags are reported after both writes so the tagging service sees the saved tag set.
        taggingService.onObjectSaved(insight.projectKey, insight.tags);
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(TaggableType.INSIGHT, insight.projectKey,
                insight.id, t.getUser(), action).withDetails(details));
    }

    /**
     * Reuses the loaded Insight object, turns it into the copy and returns it. A blank newName
     * keeps the original name, a blank newOwner keeps the original owner, and a null dashboardId
     * clears dashboardCreationId.
     */
    public Insight copy(String projectKey, String insightId, @Nullable String newName, @Nullable String dashboardId, @Nullable String newOwner)
            throws IOException, CodedException {
        Insight insight = getMandatory(projectKey, insightId);
        // Read while the object still carries the original id, so the payload comes from the
        // source insight.
        String payload = getPayload(insight);
        newName = StringUtils.isBlank(newName) ? insight.name : newName;

        Preconditions.checkArgument(insight.projectKey != null, "Original insight has no project key");

        JsonObject details = new JsonObject();
        details.addProperty("objectDisplayName", newName);

        // A copy is always reported as a creation; the extra details record which insight it came
        // from.
        ActionType action = ActionType.INSIGHT_CREATE;
        details.addProperty("copy", true);
        details.addProperty("originalObjectName", insight.name);
        details.addProperty("originalObjectId", insight.id);

        AuthCtx user = TransactionContext.retrieveWrite().getUser();

        // The new id comes from SecretKeyGenerator rather than dao.generateUniqueId. creationTag
        // is cleared and the copy always starts unlisted, whatever the original was.
        insight.id = SecretKeyGenerator.generateSmall();
        insight.creationTag = null;
        insight.listed = false;
        insight.name = newName;
        // handleCreate runs before the owner and dashboardCreationId are set, so it sees the
        // original owner.
        taggableObjectsService.handleCreate(insight);
        if (StringUtils.isNotBlank(newOwner)) {
            insight.owner = newOwner;
        }
        insight.dashboardCreationId = dashboardId;
        // Null as the previous object tells the hook this is a new object.
        customPolicyHooksRegistry.onPreObjectSave(user, null, insight);

        dao.save(insight);
        InsightHandler handler = InsightsRegistry.buildHandler(insight);
        handler.savePayload(payload, dao);

        taggingService.onObjectSaved(insight.projectKey, insight.tags);
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(TaggableType.INSIGHT, insight.projectKey,
                insight.id, user, action).withDetails(details));
        return insight;
    }

    /**
     * The pre-delete hook and handler.beforeDelete are best effort. A CodedException aborts the
     * delete, while any other failure is only logged and the record is still removed. When no
     * insight exists, dao.delete and the event still run, with no display name in the details.
     */
    public void delete(String projectKey, String id) throws IOException, CodedException {
        RWTransactionRef t = TransactionContext.retrieveWrite();

        JsonObject details = new JsonObject();

        try {
            Insight insight = dao.getOrNull(projectKey, id);
            if (insight != null) {
                customPolicyHooksRegistry.onPreObjectDelete(t.getUser(), insight);
                details.addProperty("objectDisplayName", insight.name);
                InsightHandler handler = InsightsRegistry.buildHandler(insight);
                handler.beforeDelete();
            }
        } catch (CodedException e) {
            throw e;
        } catch (Exception e) {
            logger.warn("Failed to delete insight. " + ExceptionUtils.getMessageWithCauses(e));
        }
        dao.delete(projectKey, id);

        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(TaggableType.INSIGHT, projectKey, id,
                t.getUser(), ActionType.INSIGHT_DELETE).withDetails(details));
    }

    /**
     * Goes through the full save path with creation=false, so permission checks, policy hooks and
     * a LISTED, UNLISTED or EDIT event all apply.
     */
    public void makeListed(String projectKey, String id, boolean listed) throws IOException, UnauthorizedException, CodedException {
        Preconditions.checkArgument(projectKey != null, "No project key");
        Preconditions.checkArgument(id != null, "No insight ID");
        Insight insight = getMandatory(projectKey, id);
        insight.listed = listed;
        save(insight, false, null);
    }

    /**
     * Both parts must hold: the type must be listable, and the user must be aware of the insight.
     */
    public boolean isVisibleToUser(Insight insight, AuthCtx user) throws IOException, DKUSecurityException {
        return canInsightBeListed(insight) && isUserAwareOfInsight(insight, user);
    }

    /**
     * Listed insights are known to everyone. Otherwise the user needs MODERATE_DASHBOARDS on
     * LEGACY-permission projects, or WRITE_DASHBOARDS on others, or must be the owner by
     * identifier.
     */
    public boolean isUserAwareOfInsight(Insight insight, AuthCtx user) throws IOException, DKUSecurityException {
        if (insight.listed) {
            return true;
        }
        SerializedProject project = projectsService.getOrNullUnsafe(insight.projectKey);
        if (permissionsService.hasProjectPrivilege(
                user,
                project.projectKey,
                project.permissionsVersion == PermissionsVersion.LEGACY ? ProjectLevelPrivilegeType.MODERATE_DASHBOARDS : ProjectLevelPrivilegeType.WRITE_DASHBOARDS)) {
            return true;
        }
        return Objects.equals(insight.owner, user.getIdentifier());
    }

    /**
     * These two types are never listable, regardless of the listed flag or the user.
     */
    private boolean canInsightBeListed(Insight insight) {
        return !Objects.equals(insight.type, "filters") && !Objects.equals(insight.type, "scenario_run_button");
    }

    /**
     * Checks in two stages. First, dashboard read on the project or through some workspace;
     * failing that returns false. Then each required object is checked. An insight with no
     * requirements passes as soon as the first stage does.
     */
    public boolean hasInsightReadPermission(AuthCtx authCtx, Insight insight) throws IOException, DKUSecurityException {
        SerializedProject project = projectsService.getOrNullUnsafe(insight.projectKey);

        if (!permissionsService.hasProjectPrivilege(authCtx, project.projectKey, ProjectLevelPrivilegeType.READ_DASHBOARDS) &&
                !workspacePermissionsService.isObjectReadableViaSomeWorkspace(authCtx, insight.projectKey, TaggableType.INSIGHT, insight.id)) {
            return false;
        }
        InsightHandler handler = InsightsRegistry.buildHandler(insight);
        for (InsightHandler.RequiredPermission requiredPermission : handler.getRequiredPermissions()) {
            // A PROJECT requirement returns at once with READ_CONF on the referenced project, so
            // any requirements after it in the list are not examined.
            if (requiredPermission.objectRef.objectType == TaggableType.PROJECT) {
                // Project-level insights: READ_CONF on the referenced project decides
            	logger.info("insight.type = " + insight.type);
                // Checked only when JVM assertions are enabled; it lists the types expected to
                // carry a project-level requirement.
                assert  "project_activity".equals(insight.type) ||
                        "metrics".equals(insight.type) ||
                        "data-quality".equals(insight.type) ||
                        "runnable-button".equals(insight.type) ||
                        "static_file".equals(insight.type) ||
                        "eda".equals(insight.type)
                        ;
                return permissionsService.hasProjectPrivilege(authCtx, requiredPermission.objectRef.objectId, ProjectLevelPrivilegeType.READ_CONF);
            } else if (!projectsService.hasDashboardPermission(authCtx, requiredPermission.objectRef, insight.projectKey, requiredPermission.mode)) {
                return false;
            }
        }
        return true;
    }


    /**
     * Returns DELETED for null. Returns NOT_EXPOSED as soon as any required object is unavailable
     * in the insight's project. Returns ANALYST if any available object lacks a dashboard
     * authorization for its mode, and READER otherwise. Example: two requirements, both available
     * and only the first authorized, gives ANALYST. No requirements gives READER.
     */
    public InsightAccessState getInsightAccessState(@Nullable Insight insight) throws IOException {
        if (insight == null) {
            return InsightAccessState.DELETED;
        }
        InsightAccessState ret = InsightAccessState.READER;
        InsightHandler handler = InsightsRegistry.buildHandler(insight);
        SerializedProject project = projectsService.getOrNullUnsafe(insight.projectKey);
        for (InsightHandler.RequiredPermission requiredPermission : handler.getRequiredPermissions()) {

            if (!projectsService.isObjectAvailableInProject(requiredPermission.objectRef, insight.projectKey)) {
                return InsightAccessState.NOT_EXPOSED;
            }
            if (!project.dashboardAuthorizations.hasObjectAuthorization(requiredPermission.objectRef, requiredPermission.mode)) {
                ret = InsightAccessState.ANALYST;
            }
        }
        return ret;
    }

    /**
     * READER insights are allowed for anyone. ANALYST insights need READ_CONF on the dashboard's
     * project. DELETED and NOT_EXPOSED are never allowed.
     */
    public boolean isInsightAllowedInDashboard(@Nullable Insight insight, String dashboardProjectKey, AuthCtx user)
            throws IOException, DKUSecurityException {
        InsightAccessState accessState = getInsightAccessState(insight);
        return (accessState == InsightAccessState.READER) || ((accessState == InsightAccessState.ANALYST) && permissionsService
                .hasProjectPrivilege(user, dashboardProjectKey, ProjectLevelPrivilegeType.READ_CONF));
    }

    /**
     * Builds one entry per unmet requirement, each holding only that requirement's mode. Two unmet
     * requirements on the same object with different modes therefore give two entries, not one
     * merged entry.
     */
    public List<ReaderAuthorization> getMissingReaderAuthorizations(Insight insight) throws IOException {
        List<ReaderAuthorization> ret = new ArrayList<>();
        SerializedProject project = projectsService.getMandatoryUnsafe(insight.projectKey);
        for (RequiredPermission requiredPermission : InsightsRegistry.buildHandler(insight).getRequiredPermissions()) {
            if (!project.dashboardAuthorizations.hasObjectAuthorization(requiredPermission.objectRef, requiredPermission.mode)) {
                HashSet<Mode> modes = new HashSet<>();
                modes.add(requiredPermission.mode);
                ReaderAuthorization readerAuthorization = new ReaderAuthorization(requiredPermission.objectRef, modes);
                ret.add(readerAuthorization);
            }
        }
        return ret;
    }

    /**
     * Searches only projects named by exposure rules on the source object, using the unsafe
     * listing.
     */
    public List<Insight> listForSourceUnsafe(String sourceProjectKey, TaggableType sourceType, String sourceId)
            throws IOException {
        logger.debug("Listing all insights with source " + sourceProjectKey + " " + sourceType + " " + sourceId);
        Set<String> authorizedTargetProjectKeys = listTargetProjectKeys(sourceProjectKey,
                sourceId);

        return listForSource(sourceProjectKey, sourceType, sourceId, authorizedTargetProjectKeys,
                true);
    }

    /**
     * An insight matches when any of its requirements has the same project key, type and id as the
     * source. The reference's project key is resolved with the listing project as the argument.
     * The break adds each insight at most once, even if several requirements match.
     */
    public List<Insight> listForSource(String sourceProjectKey, TaggableType sourceType, String sourceId,
            Set<String> authorizedTargetProjectKeys, boolean unsafe)
            throws IOException {
        List<Insight> ret = new ArrayList<>();
        for (String projectKey : authorizedTargetProjectKeys) {
            for (Insight insight : unsafe ? listUnsafe(projectKey) : list(projectKey)) {
                InsightHandler handler = InsightsRegistry.buildHandler(insight);
                for (InsightHandler.RequiredPermission requiredPermission : handler.getRequiredPermissions()) {
                    if (requiredPermission.objectRef.getProjectKey(projectKey).equals(sourceProjectKey)
                            && requiredPermission.objectRef.objectType.equals(sourceType)
                            && requiredPermission.objectRef.objectId.equals(sourceId)) {
                        ret.add(insight);
                        break;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Matches exposed objects by local name only, without comparing their type. Rules pointing at
     * projects that no longer exist are skipped, and the set collapses repeated targets.
     */
    public Set<String> listTargetProjectKeys(String sourceProjectKey, String sourceId) throws IOException {
        Set<String> authorizedTargetProjectKeys = new HashSet<>();
        SerializedProject sp = projectsService.getMandatoryUnsafe(sourceProjectKey);
        for (ExposedObject eo : sp.exposedObjects.objects) {
            if (sourceId.equals(eo.localName)) {
                for (Rule rule : eo.rules) {
                    if (projectsService.projectExists(rule.targetProject)) {
                        authorizedTargetProjectKeys.add(rule.targetProject);
                    }
                }
            }
        }
        return authorizedTargetProjectKeys;
    }

    /**
     * Goes through delete for each match, so every removal gets the pre-delete hook, handler
     * cleanup and its own INSIGHT_DELETE event.
     */
    public void deleteForSource(String projectKey, TaggableType type, String id) throws IOException, CodedException {
        for (Insight insight : listForSourceUnsafe(projectKey, type, id)) {
            delete(insight.projectKey, insight.id);
        }
    }

    /**
     * Expects an insight without an id; the DAO generates an id unique within the insight's
     * project.
     */
    public void setIdAndOwnerOnNewInsight(Insight insight, AuthCtx user) throws IOException {
        assert StringUtils.isBlank(insight.id);
        insight.id = dao.generateUniqueId(insight.projectKey);
        insight.owner = user.getIdentifier();
    }

    /**
     * Sets only the owner and leaves any existing id untouched.
     */
    public void setOwnerOnNewInsight(Insight insight, AuthCtx user) {
        insight.owner = user.getIdentifier();
    }

    /**
     * Builds the static-file handler directly rather than through InsightsRegistry, whatever the
     * insight's type. The caller must close the returned stream.
     */
    public InputStream streamStaticContent(Insight insight) throws IOException {
        StaticFileInsightHandler sih = new StaticFileInsightHandler(insight);
        return new FileInputStream(sih.getContentFile());
    }

    /**
     * Shared by delete, source listing and the read check for warnings, debug output and type
     * tracing.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.services.insights");
}

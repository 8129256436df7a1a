package com.daltetra.dip.server.services.catalog.internal;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.coremodel.ExposedObject;
import com.daltetra.dip.coremodel.HeadWithVersioningInfo;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowRunnable;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.discussions.Discussion;
import com.daltetra.dip.security.BasePermissions;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.ExposedObjectsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.LuceneDocBuilder;
import com.daltetra.dip.server.services.catalog.LuceneMappingsAnalyzer;
import com.daltetra.dip.timelines.TimelineItem;
import com.daltetra.dip.timelines.TimelinesService;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.workspaces.Workspace;
import com.google.common.base.Preconditions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class InternalCatalogIndexingQueueHandler extends AbstractIndexingQueueHandler {
    /**
     * Read once when the class loads, so changing the parameter takes effect only after a restart;
     * with the timeline off, documents keep the creation and version tag values.
     */
    private static final boolean INDEX_TIMELINE = ApplicationConfigurator.getParams().getBoolParam("dku.catalog.timeline.enabled", true);

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private TimelinesService timelinesService;

    @Autowired
    private ExposedObjectsService exposedObjectsService;

    @Autowired
    @Qualifier("internalMappingsAnalyzer")
    private LuceneMappingsAnalyzer internalLuceneMappingsAnalyzer;

    private IndexationCache cache = new IndexationCache();

    private Map<String, Map<String, List<String>>> synonyms;

    /**
     * Logins are returned without the "u:" prefix used in authorized_members. Additional dashboard
     * users are included whatever their permissions.
     */
    private Set<String> getDashboardReaderUsers(SerializedProject proj){
        Set<String> projectDashboarUsers = new HashSet<>();
        for (SerializedProject.AdditionalDashboardUser u : proj.additionalDashboardUsers.users) {
            projectDashboarUsers.add(u.login);
        }
        for (SerializedProject.PermissionItem p : proj.permissions) {
            if(p != null && p.user != null && PermissionsService.permissionItemIncludes(p, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS)){
                projectDashboarUsers.add(p.user);
            }
        }
        return projectDashboarUsers;
    }

    /**
     * Only items naming a group count; user items are left to getDashboardReaderUsers.
     */
    private Set<String> getDashboardReaderGroups(SerializedProject proj) {
        Set<String> projectDashboardReaders = new HashSet<>();
        for (SerializedProject.PermissionItem p : proj.permissions) {
            if(p != null && p.group != null && PermissionsService.permissionItemIncludes(p, Privileges.ProjectLevelPrivilegeType.READ_DASHBOARDS)){
                projectDashboardReaders.add(p.group);
            }
        }
        return projectDashboardReaders;
    }
    
    private void indexTimeline(TaggableObjectsService.TaggableObject taggableObject, SerializedProject project, LuceneDocBuilder doc) {
        InternalDataCatalogService.TimelineDigest timeline = getTimeline(taggableObject, project);
        String type = getIndexableTypeAsString(taggableObject);
        addEditionDataFromTimeline(doc, timeline, type);
    }

    private InternalDataCatalogService.TimelineDigest getTimeline(TaggableObjectsService.TaggableObject taggableObject, SerializedProject project) {
        // Returning null makes addEditionDataFromTimeline a no-op.
        if (!INDEX_TIMELINE) {
            return null;
        }
        return getTimelineDigest(taggableObject, project);
    }

    private boolean indexQuickShareableElement(TaggableObjectsService.TaggableObject taggableObject, LuceneDocBuilder doc)
            throws IOException {
        // The flag is both indexed and returned for the caller to use.
        boolean isQuicklyShareable = exposedObjectsService.isQuickSharingEnabled(taggableObject.getProjectKey(),
                taggableObject.getTaggableType(),
                taggableObject.getId());
        doc.addBoolean("isQuicklyShareable", isQuicklyShareable);
        return isQuicklyShareable;
    }
    
    private void indexElementExpositions(TaggableObjectsService.TaggableObject taggableObject, SerializedProject project,
            LuceneDocBuilder doc) {
        
        Set<String> usedIn = new HashSet<>();
        // Rules are matched by local name only. Targets are deduplicated: rules to A, B and A give
        // usedIn {A, B} and numUsedIn 2.
        for (ExposedObject eo : project.exposedObjects.objects) {
            if(eo.localName.equals(taggableObject.getId())) {
                for(ExposedObject.Rule rule :eo.rules) {
                    usedIn.add(rule.targetProject);
                }
            }
        }
        doc.addStrings("usedIn", usedIn);
        doc.addInt("numUsedIn", usedIn.size());
    }

    private void indexSMSpecifics(SavedModel sm, LuceneDocBuilder doc) {
        if (sm.miniTask != null) {
            doc.addString("backendType", sm.miniTask.backendType.toString());
            doc.addString("taskType", sm.miniTask.taskType.toString());
            // The cast relies on prediction mini tasks being PredictionMLTask; the prediction type
            // is indexed only for them.
            if (sm.miniTask.taskType == MLTask.MLTaskType.PREDICTION) {
                PredictionMLTask.PredictionType predictionType = ((PredictionMLTask )sm.miniTask).predictionType;
                doc.addString("predictionType", predictionType != null ? predictionType.toString() : null);
            }
        }
        doc.addString("savedModelType", sm.savedModelType.toString());
        // Set only for saved models with a proxy configuration.
        if (sm.proxyModelConfiguration != null) {
            doc.addString("externalSavedModelType", sm.proxyModelConfiguration.protocol);
        }
    }

    private InternalDataCatalogService.TimelineDigest getTimelineDigest(TaggableObjectsService.TaggableObject taggableObject, SerializedProject project)  {

        ITaggingService.TaggableType objectType = taggableObject.getTaggableType();
        String objectId = taggableObject.getId();
        String projectKey = project.projectKey;
        TaggableObjectsService.TaggableObjectRef tor = new TaggableObjectsService.TaggableObjectRef(projectKey, objectType,  objectId);
        InternalDataCatalogService.TimelineDigest timeline = new InternalDataCatalogService.TimelineDigest();
        HeadWithVersioningInfo head = cache.getCreationAndUpdateInfo(tor);

        updateCreationData(timeline, head, objectType, projectKey, objectId);
        updateModificationData(timeline, head, objectType, projectKey, objectId);
        // Project documents, and objects without versioning info or cached contributors, fall back
        // to the contributors of the whole project.
        if(objectType != ITaggingService.TaggableType.PROJECT && head != null && cache.getContributors(tor) != null){
            timeline.contributors = cache.getContributors(tor);
        }
        else{
            timeline.contributors = timelinesService.getContributors(projectKey);
        }

        return timeline;

    }

    private void updateCreationData(InternalDataCatalogService.TimelineDigest timelineDigest, HeadWithVersioningInfo head, ITaggingService.TaggableType taggableType, String projectKey, String id){
        // A createdOn of 0 counts as unknown and falls back to the first timeline item. For
        // projects that fallback is ignored, so creation data stays empty.
        if(head != null && head.createdOn != 0L){
            timelineDigest.createdOn = head.createdOn;
            timelineDigest.createdBy = head.createdBy.login;
        }
        else{
            TimelineItem timelineItem = timelinesService.getFirstForObject(taggableType, projectKey, id);
            if (timelineItem != null && taggableType != ITaggingService.TaggableType.PROJECT) {
                    timelineDigest.createdOn = timelineItem.time;
                    timelineDigest.createdBy = timelineItem.user;
            }
        }
    }

    private void updateModificationData(InternalDataCatalogService.TimelineDigest timelineDigest, HeadWithVersioningInfo head, ITaggingService.TaggableType taggableType, String projectKey, String id){
        if(head != null && head.lastModifiedOn != 0L){
            timelineDigest.lastModifiedOn =  head.lastModifiedOn;
            timelineDigest.lastModifiedBy =  head.lastModifiedBy.login;
        }
        else{
            // Unlike creation, the latest timeline item is used for projects too.
            TimelineItem timelineItem = timelinesService.getLatestForObject(taggableType, projectKey, id);
            if (timelineItem != null) {
                    timelineDigest.lastModifiedOn = timelineItem.time;
                    timelineDigest.lastModifiedBy = timelineItem.user;
            }
        }
    }

    private void addSubtypeData(LuceneDocBuilder doc, IndexableType type, String subtype) {
        // A type with no synonym entry is treated as having none. For subtype "PostgreSQL" on
        // index "dataset", type holds any synonyms, then "PostgreSQL", "dataset" and "postgresql",
        // while type_raw keeps "PostgreSQL" exactly.
        Map<String, List<String>> s = synonyms.get(type.index());
        if (s == null) {
            s = new HashMap<>();
        }
        List<String> forType = s.get(subtype);
        List<String> allTypes = new ArrayList<String>();
        if (forType != null) {
            allTypes.addAll(forType);
        }
        allTypes.add(subtype);
        allTypes.add(type.index());
        allTypes.add(subtype.toLowerCase());
        doc.addString("type_raw", subtype);
        doc.addStrings("type", allTypes);
    }

    private Set<String> getWorkspaceAuthorizedMembers(final Workspace workspace) {
        Set<String> authorizedMembers = new HashSet<>();
        // Only items granting read count; blank user or group names are skipped.
        for (BasePermissions.PermissionItem permission : workspace.permissions) {
            if (permission.read) {
                if (StringUtils.isNotBlank(permission.user)) {
                    // The "u:" and "g:" prefixes keep a user and a group with the same name apart
                    // in authorized_members.
                    authorizedMembers.add("u:" + permission.user);
                }
                if (StringUtils.isNotBlank(permission.group)) {
                    authorizedMembers.add("g:" + permission.group);
                }
            }
        }
        return authorizedMembers;
    }

    private Set<String> getObjectAuthorizedMembers(SerializedProject project, ITaggingService.TaggableType objectType,
            @Nullable String objectId) throws IOException {
        Set<String> authorizedMembers = new HashSet<>();
        addProjectPermissions(authorizedMembers, project);
        // Insights and dashboards are also visible to members who may write (legacy permissions: moderate) dashboards;
        // other objects are also visible to readers of the projects they are exposed to
        if (objectType == ITaggingService.TaggableType.INSIGHT || objectType == ITaggingService.TaggableType.DASHBOARD) {
            for (SerializedProject.PermissionItem permissionItem : project.permissions) {
                // Projects on legacy permissions grant this through MODERATE_DASHBOARDS; others
                // through WRITE_DASHBOARDS.
                if (PermissionsService.permissionItemIncludes(permissionItem,
                        project.permissionsVersion == SerializedProject.PermissionsVersion.LEGACY
                                ? Privileges.ProjectLevelPrivilegeType.MODERATE_DASHBOARDS
                                : Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS)) {
                    if (permissionItem.group != null) {
                        authorizedMembers.add("g:" + permissionItem.group);
                    }
                    if (permissionItem.user != null) {
                        authorizedMembers.add("u:" + permissionItem.user);
                    }
                }
            }
        } else if (objectId != null) {
            // Other objects are also visible to readers of each project they are exposed to,
            // matched by both name and type. With a null id, only readers of the owning project
            // are added.
            for (ExposedObject exposedObject : project.exposedObjects.objects) {
                if (exposedObject.localName.equals(objectId) && exposedObject.type.equals(objectType)) {
                    for (ExposedObject.Rule rule : exposedObject.rules) {
                        SerializedProject targetProject = projectsService.getOrNullUnsafe(rule.targetProject);
                        addProjectPermissions(authorizedMembers, targetProject);
                    }
                }
            }
        }
        return authorizedMembers;
    }

    private void addProjectPermissions(Set<String> authorizedMembers, SerializedProject project) {
        // A target project that cannot be found adds nothing, not even its owner.
        if (project == null || project.permissions == null) return;
        for (SerializedProject.PermissionItem permItem : project.permissions) {
            if (PermissionsService.permissionItemIncludes(permItem, Privileges.ProjectLevelPrivilegeType.READ_CONF)) {
                if (permItem.group != null) {
                    authorizedMembers.add("g:" + permItem.group);
                }
                if (permItem.user != null) {
                    authorizedMembers.add("u:" + permItem.user);
                }
            }
        }
        // The owner is added even without a matching permission item.
        authorizedMembers.add("u:" + project.owner);
    }

    /**
     * Unlike addEditionDataFromTimeline, existing fields are not removed first, so this suits a
     * document with no tag-based edition fields.
     */
    private void addEditionDataFromTimelineColumns(LuceneDocBuilder doc, InternalDataCatalogService.TimelineDigest timeline, String type) {
        if (timeline == null) {
            return;
        }

        doc.addString("createdBy", timeline.createdBy);
        doc.addLong("createdOn", timeline.createdOn);

        doc.addString("lastModifiedBy", timeline.lastModifiedBy);
        doc.addLong("lastModifiedOn", timeline.lastModifiedOn);

        indexUserFromTimeline(doc, timeline);
    }

    private void addEditionDataFromTimeline(LuceneDocBuilder doc, InternalDataCatalogService.TimelineDigest timeline, String type) {
        if (timeline == null) {
            return;
        }

        // Drop the fields that the timeline values replace
        if(doc.hasField("createdBy") && timeline.createdBy != null){
            doc.remove("createdBy");
        }
        // createdOn and lastModifiedOn are compared to null, so a digest can leave them unset.
        if(doc.hasField("createdOn") && timeline.createdOn !=null){
            doc.remove("createdOn");
        }
        if(doc.hasField("lastModifiedBy") && timeline.lastModifiedBy != null){
            doc.remove("lastModifiedBy");
        }
        if(doc.hasField("lastModifiedOn") && timeline.lastModifiedOn != null){
            doc.remove("lastModifiedOn");
        }
        if(doc.hasField("user") && timeline.contributors != null){
            doc.remove("user");
        }

        doc.addString("createdBy", timeline.createdBy);
        doc.addLong("createdOn", timeline.createdOn);

        doc.addString("lastModifiedBy", timeline.lastModifiedBy);
        doc.addLong("lastModifiedOn", timeline.lastModifiedOn);

        indexUserFromTimeline(doc, timeline);
    }

    private void indexUserFromTimeline(LuceneDocBuilder doc, InternalDataCatalogService.TimelineDigest timeline){
        doc.addStrings("user", timeline.contributors);
    }

    /*
     * Each discussion is stored as {"id": ..., "topic": ...}
     */
    private void addDataFromDiscussions(LuceneDocBuilder doc, List<Discussion> discussions) {
        if (discussions == null) {
            return;
        }

        List<String> discussionAuthor = new ArrayList<>();
        List<String> discussionAuthorName = new ArrayList<>();
        List<String> discussionReply = new ArrayList<>();
        JsonArray jsonDiscussions = new JsonArray();
        for (Discussion c : discussions) {
            JsonObject jsonDiscussionObject = new JsonObject();
            // A null id or topic is left out of the stored JSON rather than written as null.
            JsonUtils.addFieldIfNotNull(jsonDiscussionObject, "id", c.id);
            JsonUtils.addFieldIfNotNull(jsonDiscussionObject, "topic", c.topic);

            // Add topic to the full-text search
            doc.appendString("discussions.topic", c.topic);

            jsonDiscussions.add(jsonDiscussionObject);

            // collect participants
            for (Discussion.User u : c.users.values()) {
                // Only users who have replied count as authors, so participants who only read are
                // left out. Author and name lists stay parallel, one entry per author.
                if (u.lastReplyTime > 0) {
                    discussionAuthor.add(u.login);
                    discussionAuthorName.add(u.displayName);
                }
            }
            // collect replies texts
            for (Discussion.DiscussionReply r : c.getReplies()) {
                discussionReply.add(r.text);
            }
        }
        doc.addStrings("discussionAuthor", discussionAuthor);
        doc.addStrings("discussionAuthorName", discussionAuthorName);
        doc.addStrings("discussionReply", discussionReply);
        doc.addJson("discussions", gson.toJson(jsonDiscussions));
    }

    private Set<String> getInputs(List<? extends GraphNode> nodes, Set<GraphNode> visited) {
        Set<String> results = new HashSet<>();
        for (GraphNode n : nodes) {
            // The visited set is shared across the whole recursion, so a node reached by two paths
            // is expanded once and cycles terminate; it is marked before recursing.
            if (!visited.add(n)) { 
                continue;
            }
            // Only computables with no predecessors are reported as inputs; runnables are walked
            // through but never reported, and other node types end the walk.
            if (n instanceof FlowComputable) {
                FlowComputable flowComputable = (FlowComputable) n;
                if (flowComputable.getPredecessors().isEmpty()) {
                    results.add(flowComputable.getFullId());
                } else {
                    results.addAll(getInputs(flowComputable.getPredecessors(), visited));
                }
            } else if (n instanceof FlowRunnable) {
                results.addAll(getInputs(n.getPredecessors(), visited));
            }
        }
        return results;
    }

    private Set<String> getOutputs(List<? extends GraphNode> nodes, Set<GraphNode> visited) {
        Set<String> results = new HashSet<>();
        for (GraphNode n : nodes) {
            if (!visited.add(n)) {
                continue;
            }
            // Mirror of getInputs: a computable with no successors is a final output. For example,
            // A -> recipe -> B gives outputs {B} from A.
            if (n instanceof FlowComputable) {
                FlowComputable flowComputable = (FlowComputable) n;
                if (flowComputable.getSuccessors().isEmpty()) {
                    results.add(flowComputable.getFullId());
                } else {
                    results.addAll(getOutputs(flowComputable.getSuccessors(), visited));
                }
            } else if (n instanceof FlowRunnable) {
                results.addAll(getOutputs(n.getSuccessors(), visited));
            }
        }
        return results;
    }
    
    private void addAuthorizedMembersData(LuceneDocBuilder doc, @Nullable SerializedProject project,
            @Nullable Workspace workspace,
            @Nullable ITaggingService.TaggableType objectType, @Nullable String objectId, @Nullable Set<String> authorizedMembers)
            throws IOException {
        doc.addStrings("authorized_members",
                getAuthorizedMembers(project, workspace, objectType, objectId, authorizedMembers));
    }
    
    private void addAuthorizedMembersDataColumns(LuceneDocBuilder doc, @Nullable SerializedProject project,
            @Nullable ITaggingService.TaggableType objectType, @Nullable String objectId, @Nullable Set<String> authorizedMembers)
            throws IOException {
        doc.addStrings("authorized_members",
                getAuthorizedMembers(project, null, objectType, objectId, authorizedMembers));
    }
    
    private Set<String> getAuthorizedMembers(@Nullable SerializedProject project,
            @Nullable Workspace workspace, @Nullable ITaggingService.TaggableType objectType, @Nullable String objectId,
            @Nullable Set<String> authorizedMembers)
            throws IOException {
        // Caller-supplied members override computed ones; otherwise a workspace's own read
        // permissions take precedence over the project's.
        Preconditions.checkArgument(project != null || workspace != null, "A project or a workspace must be specified");
        if (authorizedMembers == null) {
            if (workspace != null) {
                return getWorkspaceAuthorizedMembers(workspace);
            }
            return getObjectAuthorizedMembers(project, objectType, objectId);
        } else {
            return authorizedMembers;
        }
    }

    private LuceneDocBuilder startIndexingTaggableObject(TaggableObjectsService.TaggableObject to, SerializedProject project)
            throws IOException {
        return startIndexingTaggableObject(to, project, null);
    }

    private LuceneDocBuilder startIndexingTaggableObject(TaggableObjectsService.TaggableObject to, SerializedProject project, @Nullable Set<String> authorizedMembers) throws IOException {
        String type = getIndexableTypeAsString(to);

        LuceneDocBuilder doc = LuceneDocBuilder.from(type, internalLuceneMappingsAnalyzer, InternalDataCatalogHelper.objectKey(to));
        doc.addString("id", to.getId());
        doc.addString("name", to.getDisplayName());
        doc.addString("description", to.description);
        doc.addString("shortDesc", to.shortDesc);

        doc.addStrings("tag", to.tags);
        if(project != null){
            doc.addString("projectKey", project.projectKey);
            doc.addString("projectName", project.name);
        }

        // These tag-based values are provisional: addEditionDataFromTimeline replaces them when
        // the timeline has values.
        if (to.creationTag != null) {
            doc.addString("createdBy", to.creationTag.getLastAuthor());
            doc.addLong("createdOn", to.creationTag.getLastModifiedOn());
        }

        if (to.versionTag != null) {
            doc.addString("lastModifiedBy", to.versionTag.getLastAuthor());
            doc.addLong("lastModifiedOn", to.versionTag.getLastModifiedOn());
        }

        // A workspace being indexed is passed as itself so its own permissions are used instead of
        // the project's.
        addAuthorizedMembersData(doc, project, (to instanceof Workspace) ? (Workspace) to : null, to.getTaggableType(),
                to.getId(),
                authorizedMembers);

        return doc;
    }

    private LuceneDocBuilder startIndexingTaggableListItem(TaggableObjectsService.TaggableListItem tli, TaggableObjectsService.TaggableObject to, SerializedProject project) {
        String docType = getIndexableTypeAsString(to);
        // Unlike startIndexingTaggableObject, the project must be non-null, the description is
        // filled from shortDesc, and no authorized members are added.
        LuceneDocBuilder doc = LuceneDocBuilder.from(docType, internalLuceneMappingsAnalyzer, InternalDataCatalogHelper.objectKey(to));
        doc.addString("id", tli.id);
        doc.addString("name", tli.name);
        doc.addString("description", tli.shortDesc);
        doc.addString("shortDesc", tli.shortDesc);

        doc.addStrings("tag", tli.tags);
        doc.addString("projectKey", project.projectKey);
        doc.addString("projectName", project.name);

        return doc;
    }
}

/*
 * Manages which objects a project shares with other projects and with its dashboards, by editing
 * two parts of the SerializedProject that ProjectsService loads: the exposedObjects list and the
 * dashboardAuthorizations. Each ExposedObject is matched by type and local name and holds Rules
 * naming target projects, plus a quick-sharing flag. Write methods load the project with
 * getMandatory, change those lists in place and persist the whole project with
 * projectsService.save. Read methods use the Unsafe getters and build view models: per-object
 * ObjectExposition merged into ObjectsExpositions, rules labelled with display names, usages, and
 * per-user ObjectAuthorizations. Share and unshare events go out through PubSubService, some
 * deferred until after the transaction.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.ExposedObject;
import com.daltetra.dip.coremodel.ExposedObject.ExposedObjectWithName;
import com.daltetra.dip.coremodel.ExposedObject.Rule;
import com.daltetra.dip.coremodel.ExposedObject.Rule.RuleWithName;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedProject.ProjectExposedObjects;
import com.daltetra.dip.coremodel.SerializedProject.ReaderAuthorization;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.featurestore.Usages;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicenseLimitException;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.common.collect.Sets;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Service;

/**
 * Implement project exposition of objects
 */
@Service
@Primary
public class ExposedObjectsService implements IExposedObjectsService {

    /**
     * Source of every SerializedProject read or written here; each write method does a load,
     * in-place edit and save cycle through it.
     */
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private TaggableObjectsReadService taggableObjectsReadService;
    /**
     * Event bus: publishAfterTransaction defers delivery until the enclosing transaction ends,
     * while publish sends at once.
     */
    @Autowired
    private PubSubService pubSub;
    @Autowired
    private TransactionService transactionService;


    /**
     * Key in the JSON details of OBJECT_SHARE events that carries the target project key.
     */
    public static final String PROJECT_SHARED_TO_KEY = "projectSharedTo";

    /**
     * Exposed the given objects to the given projects
     * @param toExposeByProject map of items to share by source project
     * @param destinationProjects projects to share the objects with
     * @param expositionSettings global settings for all items
     */
    @Override
    public void addObjectsExpositions(Map<String, Set<TaggableObjectsService.TaggableObjectRef>> toExposeByProject,
                                      Set<String> destinationProjects, MultiObjectsExposeSettings expositionSettings)
            throws Exception {

        // Rules are added only when at least one destination is given. The dashboard step below
        // runs on its own flag whether or not this loop runs.
        if (!destinationProjects.isEmpty()) {
            for (Map.Entry<String, Set<TaggableObjectRef>> e : toExposeByProject.entrySet()) {
                String sourceProject = e.getKey();
                Set<TaggableObjectRef> projectItems = e.getValue();
                // The overload loads and saves each source project once, for all of that project's
                // items.
                addObjectsExpositions(sourceProject, destinationProjects, projectItems);
            }
        }

        // Dashboard readership is saved separately, so a project handled by both steps is saved
        // twice.
        if (expositionSettings.dashboard) {
            for (Map.Entry<String, Set<TaggableObjectRef>> e : toExposeByProject.entrySet()) {
                String projectKey = e.getKey();
                Set<TaggableObjectRef> projectItems = e.getValue();
                makeVisibleOnDashboards(projectKey, projectItems);
            }
        }
    }

    /**
     * Edits project ACL to grant readership of given objects to dashboard
     */
    private void makeVisibleOnDashboards(String projectKey, Set<TaggableObjectRef> projectItems)
            throws IOException, LicenseLimitException, CodedException {
        SerializedProject sp = projectsService.getMandatory(projectKey);
        logger.info("Share objects on dashboards on project " + sp.projectKey);
        // All items are granted before a single save, so the project's ACL is written once per
        // call.
        for (TaggableObjectRef ref : projectItems) {
            allowItemOnDashBoard(sp, ref);
        }
        projectsService.save(sp, TaggableObjectChangedEvent.ProjectEditSubtype.EXPOSED_ONLY);
    }

    private void allowItemOnDashBoard(SerializedProject sp, TaggableObjectRef ref) {
        // The reference is built from the item's type, project and id, resolved against the
        // project whose ACL is edited. getOrSetAuthorization finds or creates the entry, and
        // makeReadable adds read access to it.
        SmartObjectRef smartObjectRef = SmartObjectRef.fromResolved(ref.type, ref.projectKey, ref.id, sp.projectKey);
        sp.dashboardAuthorizations.getOrSetAuthorization(smartObjectRef).makeReadable();
    }

    /**
     * For each item, finds or creates the matching ExposedObject and adds one Rule for each target
     * that cannot yet access it, then saves once.
     */
    @Override
    public void addObjectsExpositions(String sourceProject, Collection<String> targetProjects,
                                       Collection<TaggableObjectRef> projectItems)
            throws IOException, LicenseLimitException, CodedException {
        SerializedProject sp = projectsService.getMandatory(sourceProject);
        logger.info("Expose objects from " + sp.projectKey + " to " + targetProjects);
        for (TaggableObjectRef ref : projectItems) {
            // Matching uses the id of the resolved location, because exposed entries store only
            // the local name.
            String localName = ref.getLoc().resolved().getId();
            ExposedObject exposedObject = null;
            // Linear scan on type and local name; the first match is reused.
            for (ExposedObject eo :  sp.exposedObjects.objects) {
                if (eo.localName.equals(localName) && eo.type == ref.type) {
                    exposedObject = eo;
                    break;
                }
            }
            if (exposedObject == null) {
                // A new entry is appended only when no entry matches, so repeated calls do not
                // duplicate objects.
                exposedObject = new ExposedObject(ref.type, localName, false);
                sp.exposedObjects.objects.add(exposedObject);
            }
            for (String targetProject : targetProjects) {
                // canAccess acts as the duplicate check, so existing rules and repeated target
                // keys add nothing. Example: targets [A, A] on an object already shared to B add a
                // single rule for A. New rules keep Rule defaults; appearOnFlow is not set here,
                // unlike in updateObjectExpositions.
                if (!exposedObject.canAccess(targetProject)) {
                    Rule rule = new Rule();
                    rule.targetProject = targetProject;
                    exposedObject.rules.add(rule);
                }
            }
        }
        projectsService.save(sp, TaggableObjectChangedEvent.ProjectEditSubtype.EXPOSED_ONLY);
    }


    /**
     * Publishes one OBJECT_SHARE event per rule of the object, after the transaction, on the
     * source project. Example: rules for A and B give two events whose details hold A and B.
     */
    public void publishNewExposedObjectEvents(AuthCtx user, ExposedObject newExposedObject, String projectKey) {
        for (Rule rule : newExposedObject.rules) {
            JsonObject details = new JsonObject();
            details.addProperty(PROJECT_SHARED_TO_KEY, rule.targetProject);
            pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(
                    newExposedObject.type, projectKey, newExposedObject.localName, user, TaggableObjectChangedEvent.ActionType.OBJECT_SHARE).withDetails(details));
        }
    }

    /**
     * Publishes one SHARED_OBJECT_DELETE per rule, addressed to the target project. The object is
     * named by the full name of the source project plus its local name.
     */
    public void publishRemovedExposedObjectEvents(AuthCtx user, ExposedObject removeObject, String projectKey) {
        for (Rule rule : removeObject.rules) {
            pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(removeObject.type, rule.targetProject,
                    new AnyLoc(projectKey, removeObject.localName).getFullName(), user, TaggableObjectChangedEvent.ActionType.SHARED_OBJECT_DELETE));
        }
    }

    /**
     * Computes exposition status of objects
     */
    @Override
    public ObjectsExpositions getObjectsExpositions(Set<TaggableObjectRef> items) throws IOException {
        // One exposition per requested ref; merge later inverts this map into per-target and
        // per-mode lists.
        Map<TaggableObjectRef, ObjectExposition> expositions = new HashMap<TaggableObjectRef, ObjectExposition>();
        for (TaggableObjectRef ref : items) {
            AnyLoc loc = ref.getLoc();
            // Each ref loads its own project, so refs from several projects can be mixed in one
            // request.
            SerializedProject sp = projectsService.getMandatoryUnsafe(loc.getProjectKey());
            ObjectExposition objectExposition = new ObjectExposition();
            // Every matching entry contributes its rules, and the last match sets
            // quickSharingEnabled.
            for (ExposedObject exposedObject :  sp.exposedObjects.objects) {
                if (exposedObject != null &&
                        exposedObject.localName.equals(loc.getId()) && exposedObject.type.equals(ref.type)) {
                    objectExposition.quickSharingEnabled = exposedObject.quickSharingEnabled;
                    for (Rule rule :  exposedObject.rules) {
                        // Labels use the target's display name plus its key, for example "Sales
                        // (SALES)". A target that no longer loads becomes "SALES (deleted)" with
                        // the flag set to true.
                        SerializedProject targetProject = projectsService.getOrNullUnsafe(rule.targetProject);
                        if (targetProject != null) {
                            objectExposition.rules.add(RuleWithName.fromRule(rule, targetProject.getDisplayName() + " (" + rule.targetProject + ")", false));
                        } else {
                            objectExposition.rules.add(RuleWithName.fromRule(rule, rule.targetProject + " (deleted)", true));
                        }
                    }
                }
            }
            // allAuthorized is project-wide and is copied onto each item of that project.
            objectExposition.dashboardAllAuthorized = sp.dashboardAuthorizations.allAuthorized;
            // The first authorization whose id and type match supplies the modes. Without a match,
            // the modes stay at the empty default.
            for (ReaderAuthorization da :  sp.dashboardAuthorizations.authorizations) {
                if (da.objectRef.objectId.equals(loc.getId()) && da.objectRef.objectType.equals(ref.type)) {
                    objectExposition.dashboardAuthorizedModes = da.modes;
                    break;
                }
            }
            expositions.put(ref, objectExposition);
        }
        // Regroups the results by dashboard readability, quick sharing and target project.
        return ObjectsExpositions.merge(expositions);
    }

    /**
     * Per-user flags for one object, filled by getObjectAuthorizationsInternal. Every flag stays
     * false when the project does not load.
     */
    @UIModel
    public static class ObjectAuthorizations {

        public boolean canReadObject;

        public boolean canWriteObject;

        public boolean canManageExposedElements;

        public boolean canShareToWorkspaces;

        public boolean canPublishToDataCollections;

        public boolean isQuicklyShareable;

        public boolean isObjectSharingRequestEnabled;

        /**
         * True when the user can write the project, share to workspaces, publish to data
         * collections, or read its configuration.
         */
        public boolean directAccessOnOriginal;

    }

    /**
     * Returns the list of exposed object with proper display name that are used for Project's view
     * Adds cross-project exposition rules info
     */
    @Override
    public ProjectExposedObjects getEnrichedExposedObjects(String projectKey) throws IOException {
        // Replaces each entry of the loaded project's list, in place, with an
        // ExposedObjectWithName and returns that list holder. Nothing is saved here.
        SerializedProject sp = projectsService.getMandatory(projectKey);
        for (int i = 0; i < sp.exposedObjects.objects.size(); i++) {
            ExposedObject exposedObject = sp.exposedObjects.objects.get(i);
            // Resolves the live object by type and local name to get its display name and subtype.
            TaggableObject object = taggableObjectsReadService.getOrNullUnsafe(projectKey, exposedObject.type, exposedObject.localName);
            ExposedObjectWithName exposedObjectWithName;
            if (object != null) {
                exposedObjectWithName = ExposedObjectWithName.fromExposedObject(exposedObject, object.getDisplayName(), object.getSubtype());

                if (object.getTaggableType().equals(TaggableType.SAVED_MODEL)) {
                    // The cast to SavedModel relies on the taggable type having just been checked.
                    exposedObjectWithName.setSavedModelMLCategory((SavedModel) object);
                }
            } else {
                // Objects that no longer resolve get the local name with a "(deleted)" suffix.
                exposedObjectWithName = ExposedObjectWithName.fromExposedObject(exposedObject, exposedObject.localName + " (deleted)");
            }
            // The loop bound comes from the named copy, but each rule is read from the original at
            // the same index. This relies on both lists holding the same rules in the same order.
            for (int j = 0; j < exposedObjectWithName.rules.size(); j++) {
                Rule rule = exposedObject.rules.get(j);
                SerializedProject project = projectsService.getOrNullUnsafe(rule.targetProject);
                if (project != null) {
                    // Label format as in getObjectsExpositions; a missing target is marked deleted
                    // with the flag true.
                    exposedObjectWithName.rules.set(j, RuleWithName.fromRule(rule, project.getDisplayName() + " (" + rule.targetProject + ")", false));

                } else {
                    exposedObjectWithName.rules.set(j, RuleWithName.fromRule(rule, rule.targetProject + " (deleted)", true));
                }
            }

            // Setting at the same index keeps the original order of the exposed objects.
            sp.exposedObjects.objects.set(i, exposedObjectWithName);
        }
        return sp.exposedObjects;
    }

    /**
     * Overwrites one object's sharing with the submitted exposition and creates the entry if
     * needed. Dashboard authorizations change only for callers holding
     * MANAGE_DASHBOARD_AUTHORIZATIONS.
     */
    @Override
    public void saveObjectExposition(String sourceProjectKey, TaggableType objectType, String objectId,
                                     ObjectExposition exposition, AuthCtx authCtx) throws IOException, DKUSecurityException, LicenseLimitException, CodedException {
        SerializedProject sp = projectsService.getMandatory(sourceProjectKey);

        // Matched on local name and exact enum type; without a match, a new entry is appended
        // below.
        ExposedObject exposedObject = sp.exposedObjects.objects.stream()
                .filter(o -> o.localName.equals(objectId) && o.type == objectType)
                .findAny().orElse(null);

        if (exposedObject == null) {
            exposedObject = new ExposedObject(objectType, objectId, false);
            sp.exposedObjects.objects.add(exposedObject);
        }
        exposedObject.quickSharingEnabled = exposition.quickSharingEnabled;
        // The submitted rules list is assigned directly, replacing every existing rule rather than
        // merging.
        exposedObject.rules = exposition.rules;
        // An entry with quick sharing off and an empty rule list is dropped, so no entry remains
        // that shares nothing. A null rule list skips this removal.
        if (!exposedObject.quickSharingEnabled && exposedObject.rules != null && exposedObject.rules.isEmpty()) {
            sp.exposedObjects.objects.remove(exposedObject);
        }
        // Without the privilege, the exposure change is still saved but dashboard access is left
        // as it was.
        if (permissionsService.hasProjectPrivilege(authCtx, sourceProjectKey, Privileges.ProjectLevelPrivilegeType.MANAGE_DASHBOARD_AUTHORIZATIONS)) {
            // authorize dashboards only if permitted
            boolean found = false;

            Iterator<ReaderAuthorization> iter = sp.dashboardAuthorizations.authorizations.iterator();
            while (iter.hasNext()) {
                ReaderAuthorization dashboardAuthorization = iter.next();
                // Foreign references are skipped, so only authorizations for this project's own
                // objects are matched by id and type.
                if (dashboardAuthorization.objectRef.isForeign()) {
                    continue;
                }
                if (dashboardAuthorization.objectRef.objectId.equals(objectId) && dashboardAuthorization.objectRef.objectType.equals(objectType)) {
                    dashboardAuthorization.modes = exposition.dashboardAuthorizedModes;
                    found = true;
                    // An empty mode set removes the authorization instead of keeping a blank
                    // entry.
                    if (dashboardAuthorization.modes.isEmpty()) {
                        iter.remove();
                    }
                    break;
                }
            }
            // A new authorization is added only when there is no entry yet and at least one mode
            // is requested.
            if (!found && !exposition.dashboardAuthorizedModes.isEmpty()) {
                SmartObjectRef smartObjectRef = new SmartObjectRef(objectType, objectId);
                sp.dashboardAuthorizations.authorizations.add(new ReaderAuthorization(smartObjectRef, exposition.dashboardAuthorizedModes));
            }
            // allAuthorized applies to the whole project, so saving one object overwrites it for
            // all.
            sp.dashboardAuthorizations.allAuthorized = exposition.dashboardAllAuthorized;
        }
        projectsService.save(sp, TaggableObjectChangedEvent.ProjectEditSubtype.EXPOSED_ONLY);
    }

    @Override
    public void renameObjectAuthorizations(String projectKey, TaggableType type, String oldName, String newName)
            throws IOException, CodedException, LicenseLimitException {

        // Renames the first exposed entry that matches the old name and saves only when one was
        // found. Dashboard entries are renamed separately by renameObjectDashboardAuthorizations.
        SerializedProject sp = projectsService.getMandatory(projectKey);

        ExposedObject exposedObject = sp.exposedObjects.objects.stream()
                .filter(o -> o.type.equals(type) && o.localName.equals(oldName))
                .findAny().orElse(null);

        if (exposedObject != null) {
            exposedObject.localName = newName;
            projectsService.save(sp, TaggableObjectChangedEvent.ProjectEditSubtype.EXPOSED_ONLY);
        }
    }

    @Override
    public void updateObjectExpositions(String projectKey, TaggableType type, String objectId,
                                        Collection<String> addTargetProjectKeys, Collection<String> removedTargetProjectKeys)
            throws IOException, LicenseLimitException, CodedException {

        // Applies removals before additions, so a key in both lists ends with a rule. Example:
        // remove [A] and add [A] drops A's rule and then adds a new one with appearOnFlow true.
        SerializedProject sp = projectsService.getMandatory(projectKey);

        ExposedObject object = sp.exposedObjects.objects.stream()
                .filter(o -> o.type.equals(type) && o.localName.equals(objectId))
                .findAny().orElse(null);

        if (object != null) {
            for (String targetProjectKey : removedTargetProjectKeys) {
                // findAny removes a single rule per key; a second rule for the same target would
                // remain.
                object.rules.stream()
                        .filter(r -> r.targetProject.equals(targetProjectKey))
                        .findAny().ifPresent(value -> object.rules.remove(value));
            }

            for (String targetProjectKey : addTargetProjectKeys) {
                Rule rule = object.rules.stream()
                        .filter(r -> r.targetProject.equals(targetProjectKey))
                        .findAny().orElse(null);

                // Targets that already have a rule keep it unchanged, so their appearOnFlow is not
                // reset.
                if (rule == null) {
                    rule = new Rule();
                    rule.targetProject = targetProjectKey;
                    rule.appearOnFlow = true;
                    object.rules.add(rule);
                }
            }
        }

        // The project is saved even when no exposed entry matched.
        projectsService.save(sp, TaggableObjectChangedEvent.ProjectEditSubtype.EXPOSED_ONLY);
    }

    // Must occur inside a transaction!!!
    public void publishExposedObjectRuleChangesEvents(AuthCtx authCtx, ExposedObject oldExposedObject, ExposedObject newExposedObject, String projectKey) {
        // Rules are compared by set membership, so what counts as added or removed depends on how
        // Rule defines equality. Example: old {A, B} and new {B, C} publish a share event for C
        // and a delete event for A.
        Set<Rule> oldRules = new HashSet<>(oldExposedObject.rules);
        Set<Rule> newRules = new HashSet<>(newExposedObject.rules);
        Set<Rule> addedRules = Sets.difference(newRules, oldRules);
        for (Rule addedRule : addedRules) {
            JsonObject details = new JsonObject();
            details.addProperty(PROJECT_SHARED_TO_KEY, addedRule.targetProject);
            pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(newExposedObject.type, projectKey, newExposedObject.localName,
                    authCtx, TaggableObjectChangedEvent.ActionType.OBJECT_SHARE).withDetails(details));
        }
        Set<Rule> removedRules = Sets.difference(oldRules, newRules);
        for (Rule removedRule : removedRules) {
            // Delete events go to the target project and name the object as
            // "projectKey.localName", using the new object's type and name.
            pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(newExposedObject.type, removedRule.targetProject,
                    "%s.%s".formatted(projectKey, newExposedObject.localName), authCtx, TaggableObjectChangedEvent.ActionType.SHARED_OBJECT_DELETE));
        }
    }

    @Override
    public void renameObjectDashboardAuthorizations(String projectKey, String objectProjectKey, TaggableType objectType, String oldObjectId, String newObjectId)
            throws IOException, LicenseLimitException, CodedException {
        // Updates the dashboard authorization that points at a renamed object. Objects.equals lets
        // a null objectProjectKey match references whose project key is null.
        SerializedProject sp = projectsService.getMandatory(projectKey);
        Iterator<ReaderAuthorization> iter = sp.dashboardAuthorizations.authorizations.iterator();
        while (iter.hasNext()) {
            ReaderAuthorization dashboardAuthorization = iter.next();
            if (!Objects.equals(objectProjectKey, dashboardAuthorization.objectRef.projectKey)) {
                continue;
            }
            if (dashboardAuthorization.objectRef.objectId.equals(oldObjectId) && dashboardAuthorization.objectRef.objectType.equals(objectType)) {
                // An entry with no modes is removed instead of renamed.
                if (dashboardAuthorization.modes.isEmpty()) {
                    iter.remove();
                } else {
                    dashboardAuthorization.objectRef.objectId = newObjectId;
                }
                // Saves on the first match and stops, so at most one entry changes per call.
                projectsService.save(sp, TaggableObjectChangedEvent.ProjectEditSubtype.EXPOSED_ONLY);
                break;
            }
        }
    }

    @Override
    public InfoMessage addExposedObject(String projectKey, final TaggableType type, final String objectId, String targetProjectKey)
            throws IOException, LicenseLimitException, CodedException {
        // Shares one object with one target. Returns SUCCESS after adding a rule and saving, or
        // INFO when the target already has access.
        SerializedProject sp = projectsService.getMandatory(projectKey);

        ExposedObject exposedObject = sp.exposedObjects.objects.stream()
                .filter(o -> type == o.type && objectId.equals(o.localName))
                .findAny().orElse(null);

        if (exposedObject == null) {
            exposedObject = new ExposedObject(type, objectId, false);
            sp.exposedObjects.objects.add(exposedObject);
        }
        if (!exposedObject.canAccess(targetProjectKey)) {
            ExposedObject.Rule newRule = new ExposedObject.Rule();
            newRule.targetProject = targetProjectKey;
            newRule.appearOnFlow = true;
            exposedObject.rules.add(newRule);
            // The project is saved only on this branch; in the INFO case nothing is written.
            projectsService.save(sp, TaggableObjectChangedEvent.ProjectEditSubtype.EXPOSED_ONLY);

            return new InfoMessage(InfoMessage.Severity.SUCCESS, "Object successfully shared.", null);
        }
        return new InfoMessage(InfoMessage.Severity.INFO, "Object already shared.", null);
    }

    @Override
    public void addExposedObject(String sourceProjectKey, List<ExposedObject> objectsToExpose)
            throws IOException, LicenseLimitException, CodedException {
        // Merges incoming exposed objects into the source project by type and local name;
        // StringUtils.equals compares names null-safely.
        SerializedProject sourceProject = projectsService.getMandatory(sourceProjectKey);

        SerializedProject.ProjectExposedObjects sourceProjectExposedObjects = sourceProject.exposedObjects;

        for (ExposedObject objectToExpose : objectsToExpose) {
            boolean addNewExposedObject = true;
            for (ExposedObject sourceProjectExposedObject : sourceProjectExposedObjects.objects) {
                boolean isObjectToExposeAlreadyExposed = (objectToExpose.type == sourceProjectExposedObject.type)
                        && (StringUtils.equals(objectToExpose.localName, sourceProjectExposedObject.localName));
                if (isObjectToExposeAlreadyExposed) {
                    // For an object that is already exposed, only the first incoming rule is
                    // merged. Such an incoming object must carry at least one rule, or get(0)
                    // throws.
                    ExposedObject.Rule newExpositionRule = objectToExpose.rules.get(0);
                    boolean addNewExpositionRuleForTargetProject = true;
                    for (ExposedObject.Rule existingRule : sourceProjectExposedObject.rules) {
                        // A rule is added only if no existing rule targets the same project key.
                        boolean isAlreadyExposedForTargetProject = StringUtils.equals(newExpositionRule.targetProject, existingRule.targetProject);
                        if (isAlreadyExposedForTargetProject) {
                            addNewExpositionRuleForTargetProject = false;
                            break;
                        }
                    }
                    // When the target project already has a rule, the existing entry is kept as
                    // it is, and the object is not appended again.
                    if (addNewExpositionRuleForTargetProject) {
                        sourceProjectExposedObject.rules.add(newExpositionRule);
                    }
                    addNewExposedObject = false;
                    break;
                }
            }
            if (addNewExposedObject) {
                // Objects not yet exposed are appended as given, with all their rules.
                sourceProjectExposedObjects.objects.add(objectToExpose);
            }
        }
        sourceProject.exposedObjects = sourceProjectExposedObjects;
        // Saved with the LOCAL_SETTINGS_AND_EXPOSED_ONLY subtype, unlike most writers here.
        projectsService.save(sourceProject, TaggableObjectChangedEvent.ProjectEditSubtype.LOCAL_SETTINGS_AND_EXPOSED_ONLY);
    }

    @Override
    public void unshare(String projectKey, List<String> unexposedProjects)
            throws IOException, LicenseLimitException, CodedException {
        // Removes every rule that targets one of the listed projects, across all exposed objects.
        // Entries left without rules stay in place, no events are published, and the project is
        // always saved.
        SerializedProject sourceProject = projectsService.getMandatory(projectKey);
        for (ExposedObject sourceProjectExposedObject : sourceProject.exposedObjects.objects) {
            sourceProjectExposedObject.rules.removeIf(exposedObjectRule -> unexposedProjects.contains(exposedObjectRule.targetProject));
        }
        projectsService.save(sourceProject, TaggableObjectChangedEvent.ProjectEditSubtype.LOCAL_SETTINGS_AND_EXPOSED_ONLY);
    }

    @Override
    public void unshare(AuthCtx authCtx, Set<TaggableObjectRef> refs) throws IOException, LicenseLimitException, CodedException {
        // A null target key means rules for every target are removed.
        unshare(authCtx, refs, null);
    }

    @Override
    public void unshare(AuthCtx authCtx, Set<TaggableObjectRef> refs, String targetProjectKey)
            throws IOException, LicenseLimitException, CodedException {

        // Each ref loads its own project, so a call spanning several projects saves each one
        // separately.
        for (TaggableObjectRef ref : refs) {
            AnyLoc loc = ref.getLoc().resolved();
            SerializedProject sp = projectsService.getMandatory(loc.getProjectKey());
            boolean changed = false;
            Iterator<ExposedObject> iter = sp.exposedObjects.objects.iterator();
            while (iter.hasNext()) {
                ExposedObject exposedObject = iter.next();
                if (exposedObject.localName.equals(loc.getId()) && exposedObject.type.equals(ref.type)) {
                    Iterator<Rule> iter2 = exposedObject.rules.iterator();
                    while (iter2.hasNext()) {
                        Rule r = iter2.next();
                        // With a target key, only that target's rule is removed; otherwise every
                        // rule is removed.
                        if (targetProjectKey != null && !targetProjectKey.equals(r.targetProject)) {
                            continue;
                        }
                        iter2.remove();
                        changed = true;
                        // The delete event is published immediately, addressed to the target
                        // project and naming the object by its full location.
                        pubSub.publish(new TaggableObjectChangedEvent(exposedObject.type, r.targetProject,
                                loc.getFullName(), authCtx, TaggableObjectChangedEvent.ActionType.SHARED_OBJECT_DELETE));
                    }
                    // An entry with no rules left and quick sharing off is removed; one with quick
                    // sharing on is kept.
                    if (exposedObject.rules.isEmpty() && !exposedObject.quickSharingEnabled) {
                        iter.remove();
                        changed = true;
                    }
                }
            }
            // Saves only when a rule or entry was actually removed.
            if (changed) {
                projectsService.save(sp, TaggableObjectChangedEvent.ProjectEditSubtype.EXPOSED_ONLY);
            }
        }
    }

    @Override
    public boolean isQuickSharingEnabled(String projectKey, TaggableType objectType, String objectId) throws IOException {
        // The project may be null here; the overload treats a missing project as not quick-shared.
        SerializedProject project = projectsService.getOrNullUnsafe(projectKey);
        return isQuickSharingEnabled(project, objectType, objectId);
    }

    @Override
    public boolean isQuickSharingEnabled(SerializedProject project, TaggableType objectType, String objectId) {
        // The global general setting overrides per-object flags: when off, every object reads as
        // not quick-shared.
        if (!ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().quickSharingElementsEnabled) {
            return false;
        }
        // False when the project or a matching entry is missing; otherwise the entry's own flag.
        return project != null && project.exposedObjects.objects.stream()
                .filter(o -> o.type == objectType && o.localName.equals(objectId))
                .findAny()
                .map(o -> o.quickSharingEnabled)
                .orElse(false);

    }

    @Override
    public Set<TaggableObjectsService.TaggableObjectRef> getQuickSharedObjects(SerializedProject project, @Nullable TaggableType type) {
        // An empty set is returned for a null project or when quick sharing is off globally.
        if (project == null || !ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().quickSharingElementsEnabled) {
            return Collections.emptySet();
        }
        // A null type selects quick-shared objects of every type; refs are collected into a set.
        return project.exposedObjects.objects.stream()
                .filter(o -> (type == null || o.type == type) && o.quickSharingEnabled)
                .map(o -> new TaggableObjectRef(project.projectKey, o.type, o.localName))
                .collect(Collectors.toSet());
    }

    @Override
    public void enableQuickSharing(String projectKey, TaggableType objectType, String objectId) throws IOException, LicenseLimitException, CodedException {
        // Fails fast when quick sharing is off globally, before loading the project.
        if (!ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().quickSharingElementsEnabled) {
            throw new IllegalStateException("Quick sharing is globally disabled.");
        }
        SerializedProject project = projectsService.getMandatory(projectKey);
        ExposedObject exposedObject = project.exposedObjects.objects.stream()
                .filter(o -> o.type == objectType && o.localName.equals(objectId))
                .findFirst()
                .orElse(null);
        // A missing entry is created just to carry the flag, with no rules.
        if (exposedObject == null) {
            exposedObject = new ExposedObject(objectType, objectId, false);
            project.exposedObjects.objects.add(exposedObject);
        } else if (exposedObject.quickSharingEnabled) {
            // Enabling twice throws instead of saving again.
            throw new IllegalArgumentException("Quick sharing is already enabled on " + projectKey + "." + objectType + "." + objectId);
        }
        exposedObject.quickSharingEnabled = true;
        projectsService.save(project, TaggableObjectChangedEvent.ProjectEditSubtype.EXPOSED_ONLY);
    }

    @Override
    public ExposedObject getExposedObject(String projectKey, TaggableType objectType, String objectId) throws IOException {
        // Returns null when the project or the entry is missing.
        SerializedProject project = projectsService.getOrNullUnsafe(projectKey);
        if (project == null) {
            return null;
        }
        return project.exposedObjects.objects.stream()
                .filter(o -> o.type == objectType && o.localName.equals(objectId))
                .findAny().orElse(null);
    }


    @Override
    public void removeExposedObject(AuthCtx authCtx, String projectKey, TaggableType objectType, String objectId)
            throws CodedException, LicenseLimitException, IOException {

        SerializedProject sp = projectsService.getMandatory(projectKey);

        // Target keys are collected before removal, because the rules disappear with their entry.
        List<String> targetProjects = sp.exposedObjects.objects.stream()
                .filter(eo -> eo.type.equals(objectType) && eo.localName.equals(objectId))
                .flatMap(eo -> eo.rules.stream())
                .map(rule -> rule.targetProject)
                .toList();

        for (String targetProject : targetProjects) {
            AnyLoc sourceObjectLoc = new AnyLoc(projectKey, objectId);
            // One delete event per rule is published immediately, before the save below.
            pubSub.publish(new TaggableObjectChangedEvent(objectType, targetProject, sourceObjectLoc.getFullName(), authCtx,
                    TaggableObjectChangedEvent.ActionType.SHARED_OBJECT_DELETE));
        }

        // Every entry matching type and id is removed; the project is saved only if something was
        // removed.
        boolean changed = sp.exposedObjects.objects.removeIf(o -> o.type.equals(objectType) && o.localName.equals(objectId));
        if (changed) {
            projectsService.save(sp, TaggableObjectChangedEvent.ProjectEditSubtype.EXPOSED_ONLY);
        }
    }

    /**
     * Computes the user's flags for one object. A null precomputedCanReadObject means read access
     * is computed here; otherwise the given value is used.
     */
    private ObjectAuthorizations getObjectAuthorizationsInternal(String projectKey, String objectId,
                                                                 TaggableType objectType, AuthCtx authCtx, Boolean precomputedCanReadObject) throws IOException, DKUSecurityException {
        ObjectAuthorizations objectAuthorizations = new ObjectAuthorizations();
        SerializedProject sp = projectsService.getOrNullUnsafe(projectKey);
        if (sp != null) {
            boolean isObjectSharingRequestEnabled = projectsService.isObjectSharingRequestEnabled(sp);
            objectAuthorizations.isObjectSharingRequestEnabled = isObjectSharingRequestEnabled;
            boolean isQuickSharingEnabled = isQuickSharingEnabled(projectKey, objectType, objectId);
            objectAuthorizations.isQuicklyShareable = isQuickSharingEnabled;

            objectAuthorizations.canManageExposedElements = permissionsService.hasProjectPrivilege(
                    authCtx, sp, ProjectLevelPrivilegeType.MANAGE_EXPOSED_ELEMENTS);
            objectAuthorizations.canWriteObject = permissionsService.hasProjectPrivilege(authCtx, projectKey,
                    ProjectLevelPrivilegeType.WRITE_CONF);
            // authCtx must be a DSSAuthCtx or the cast throws. Sharing to workspaces needs both
            // the user-level permission and the project privilege.
            objectAuthorizations.canShareToWorkspaces = (((DSSAuthCtx)authCtx).getPermissions().mayShareToWorkspaces() && permissionsService.hasProjectPrivilege(
                    authCtx, sp, ProjectLevelPrivilegeType.SHARE_TO_WORKSPACES));
            objectAuthorizations.canPublishToDataCollections = (((DSSAuthCtx)authCtx).getPermissions().mayPublishToDataCollections() && permissionsService.hasProjectPrivilege(
                    authCtx, sp, ProjectLevelPrivilegeType.PUBLISH_TO_DATA_COLLECTIONS));

            // If user can share an object to workspaces or to data collections or write it, they also can access it
            // They can access it even if the object is not exposed via item sharing
            boolean impliesDirectAccessOnOriginal = objectAuthorizations.canShareToWorkspaces || objectAuthorizations.canPublishToDataCollections || objectAuthorizations.canWriteObject;
            // READ_CONF grants direct access even when none of the stronger rights apply.
            objectAuthorizations.directAccessOnOriginal = impliesDirectAccessOnOriginal || permissionsService.hasProjectPrivilege(authCtx, projectKey,
                    ProjectLevelPrivilegeType.READ_CONF);

            if (precomputedCanReadObject == null) {
                // Short-circuit: the broader read check runs only when the user has no direct
                // access.
                objectAuthorizations.canReadObject = objectAuthorizations.directAccessOnOriginal || projectsService
                        .hasAnyReadPermissionRegardlessOfContext(authCtx, projectKey, objectType, objectId);
            } else {
                objectAuthorizations.canReadObject = precomputedCanReadObject;
            }
        }
        return objectAuthorizations;
    }

    @Override
    public ObjectAuthorizations getObjectAuthorizations(String projectKey, String objectId,
                                                        TaggableType objectType, AuthCtx authCtx) throws IOException, DKUSecurityException {
        // Computes read access itself.
        return getObjectAuthorizationsInternal(projectKey, objectId, objectType, authCtx, null);
    }

    @Override
    public ObjectAuthorizations getObjectAuthorizations(String projectKey, String objectId,
                                                        TaggableType objectType, AuthCtx authCtx, boolean precomputedCanReadObject) throws IOException, DKUSecurityException {
        // Uses the caller's read result and skips that check.
        return getObjectAuthorizationsInternal(projectKey, objectId, objectType, authCtx, precomputedCanReadObject);
    }

    @Override
    public Usages getUsages(AuthCtx user, String projectKey, String objectId, TaggableType objectType)
            throws IOException, DKUSecurityException {
        // Lists the projects an object is shared to, as the user may see them. Example: rules to A
        // (accessible), B (no access, not visible) and C (deleted) give the list [A] and a count
        // of 1.
        List<Usages.Project> projectsUsingObject = new ArrayList<Usages.Project>();
        int usagesInNonAccessibleProjects = 0;
        SerializedProject sp = projectsService.getMandatoryUnsafe(projectKey);
        GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();

        for (ExposedObject exposedObject :  sp.exposedObjects.objects) {
            if (exposedObject != null && exposedObject.localName.equals(objectId) && exposedObject.type.equals(objectType)) {
                for (Rule rule :  exposedObject.rules) {
                    SerializedProject targetProject = projectsService.getOrNullUnsafe(rule.targetProject);
                    // Targets that no longer load are skipped and not counted.
                    if (targetProject != null) {
                        boolean canAccess = permissionsService.hasAnyProjectAccess(user, targetProject.projectKey);
                        if (!canAccess) {
                            // A target the user cannot access is still listed if visible, with
                            // canAccess false; otherwise it is only counted.
                            if (!projectsService.isVisible(targetProject, gs)) {
                                usagesInNonAccessibleProjects++;
                                continue;
                            }
                        }
                        // The final flag reports READ_CONF on the target project.
                        projectsUsingObject.add(new Usages.Project(targetProject.projectKey, targetProject.name, canAccess,
                                permissionsService.hasProjectPrivilege(user, targetProject.projectKey, ProjectLevelPrivilegeType.READ_CONF)));
                    }
                }
            }
        }

        Usages usages = new Usages();
        usages.projectsWithAccess = projectsUsingObject;
        usages.usagesInNonAccessibleProjects = usagesInNonAccessibleProjects;

        return usages;
    }

    @Override
    public Stream<TaggableObjectRef> getAllObjectsSharedToProjectStream(String projectKey) throws IOException {
        // The project list is loaded at call time, but filtering runs lazily as the stream is
        // consumed. The project itself is excluded, and each exposed entry that can access
        // projectKey yields one ref.
        return projectsService.listAllUnsafe().stream()
                .filter(project -> !project.projectKey.equals(projectKey))
                .flatMap(project -> project.exposedObjects.objects.stream()
                        .filter(exposedObject -> exposedObject.canAccess(projectKey))
                        .map(exposedObject -> new TaggableObjectRef(project.projectKey, exposedObject.type, exposedObject.localName))
                );
    }

    public static class MultiObjectsExposeProjectRule {
        public boolean exposeAll;
    }

    /**
     * Settings for a batch share; dashboard triggers the dashboard-readership step in
     * addObjectsExpositions.
     */
    public static class MultiObjectsExposeSettings {
        public boolean dashboard;
        public Map<String, MultiObjectsExposeProjectRule> projects;
    }

    /**
     * Objects shared to one target project, labelled with that target's display name.
     */
    public static class ProjectExposition {
        public String projectDisplayName;
        public List<TaggableObjectRef> items;
        ProjectExposition(String projectDisplayName) {
            this.projectDisplayName = projectDisplayName;
            this.items = new ArrayList<>();
        }
    }

    /**
     * Inverse view of per-object expositions: readable-on-dashboard refs, quick-shared refs, and
     * refs grouped by target project key.
     */
    public static class ObjectsExpositions {
        public List<TaggableObjectRef> dashboard = new ArrayList<>();
        public List<TaggableObjectRef> quickSharedObjects = new ArrayList<>();
        public Map<String, ProjectExposition> projects = new HashMap<>();

        public static ObjectsExpositions merge(Map<TaggableObjectRef, ObjectExposition> expositions) {
            ObjectsExpositions ret = new ObjectsExpositions();
            for (Map.Entry<TaggableObjectRef, ObjectExposition> entry : expositions.entrySet()) {
                // An object is listed for dashboards only if its modes allow reading.
                if (ReaderAuthorization.canRead(entry.getValue().dashboardAuthorizedModes)) {
                    ret.dashboard.add(entry.getKey());
                }
                if (entry.getValue().quickSharingEnabled) {
                    ret.quickSharedObjects.add(entry.getKey());
                }
                for (Rule rule : entry.getValue().rules) {
                    // The cast requires every rule to be a RuleWithName; getObjectsExpositions
                    // builds them that way.
                    RuleWithName r = (RuleWithName)rule;
                    // The first rule seen for a target creates its group and fixes its display
                    // name. Example: two objects shared to A give one group holding both refs.
                    // HashMap iteration means list order is not fixed.
                    if (ret.projects.get(rule.targetProject) == null) {
                        ret.projects.put(rule.targetProject, new ProjectExposition(r.targetProjectDisplayName));
                    }
                    ret.projects.get(rule.targetProject).items.add(entry.getKey());
                }
            }
            return ret;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.services.exposedobjects");

    /**
     * Sharing state of a single object: the output of getObjectsExpositions and the input of
     * saveObjectExposition.
     */
    @UIModel
    public static class ObjectExposition {
        public boolean quickSharingEnabled;
        public boolean dashboardAllAuthorized;
        /**
         * Defaults to an empty set, so an object with no dashboard entry reads as having no modes,
         * and isEmpty checks on it work.
         */
        public Set<ReaderAuthorization.Mode> dashboardAuthorizedModes = new HashSet<>();
        /**
         * Filled by getObjectsExpositions with RuleWithName instances, which merge relies on.
         */
        public List<Rule> rules;

        public ObjectExposition() {
            this.rules = new ArrayList<>();
        }
    }
}

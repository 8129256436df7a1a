/*
 * Spring MVC endpoints under /api/projects that read and change how a project exposes (shares) its
 * objects with other projects, plus the related quick-sharing and dashboard-authorization data.
 * Each handler resolves the calling user and checks project privileges inside a read or UI write
 * transaction. It then either reads the stored SerializedProject or delegates the change to
 * ExposedObjectsService. Writes commit the transaction explicitly, and share notifications are
 * queued through PubSubService to go out after the transaction. Two kinds of caller are handled:
 * holders of MANAGE_EXPOSED_ELEMENTS on the source project get full control. Others may only
 * quick-share objects marked for it that they can read, into projects where they hold WRITE_CONF.
 */
package com.daltetra.dip.server.controllers;

import static com.daltetra.dip.SmartObjectRef.fromResolved;
import static com.daltetra.dip.coremodel.InfoMessage.Severity.ERROR;
import static com.daltetra.dip.coremodel.InfoMessage.Severity.SUCCESS;
import static com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType.MANAGE_DASHBOARD_AUTHORIZATIONS;
import static com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType.MANAGE_EXPOSED_ELEMENTS;
import static com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType.WRITE_CONF;
import static com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent.ProjectEditSubtype.EXPOSED_ONLY;
import static com.daltetra.dip.utils.JSON.parse;
import static com.google.common.base.Preconditions.checkArgument;
import static org.apache.commons.lang.StringUtils.isNotBlank;
import static org.springframework.web.bind.annotation.RequestMethod.POST;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.ExposedObject;
import com.daltetra.dip.coremodel.ExposedObject.Rule;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedProject.ReaderAuthorization;
import com.daltetra.dip.dao.GeneralSettingsDAO.InheritableEnabledSetting;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent.ActionType;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent.ProjectEditSubtype;
import com.daltetra.dip.server.services.ExposedObjectsService;
import com.daltetra.dip.server.services.ExposedObjectsService.MultiObjectsExposeProjectRule;
import com.daltetra.dip.server.services.ExposedObjectsService.MultiObjectsExposeSettings;
import com.daltetra.dip.server.services.ExposedObjectsService.ObjectAuthorizations;
import com.daltetra.dip.server.services.ExposedObjectsService.ObjectExposition;
import com.daltetra.dip.server.services.ExposedObjectsService.ObjectsExpositions;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/api/projects")
public class ExposedObjectsController extends DIPInternalControllerBase {

    @Autowired private ProjectsService projectsService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private UIAuthService authService;
    @Autowired private TransactionService transactionService;
    @Autowired private ExposedObjectsService exposedObjectsService;
    @Autowired private FlowZonesService flowZonesService;
    @Autowired private FlowGraphService graphService;
    @Autowired private PubSubService pubSubService;

    @AuditedCall({"msgType", "project-get-exposed-objects", "projectKey", "${projectKey}"})
    @RequestMapping("/get-exposed-objects")
    public void getExposedObjects(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        // The caller must hold MANAGE_EXPOSED_ELEMENTS on the source project before the stored
        // exposed-object list is returned as-is.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, MANAGE_EXPOSED_ELEMENTS);

            SerializedProject sp = projectsService.getMandatoryUnsafe(projectKey);
            writeJSON(resp, sp.exposedObjects);
        }
    }

    /**
     * No project privilege is checked here; the service computes the authorizations for this
     * caller. The JSON is written after the read transaction has closed.
     */
    @AuditedCall({"msgType", "project-get-object-authorizations", "projectKey", "${projectKey}", "objectId", "${objectId}", "objectType", "${objectType}"})
    @RequestMapping("/get-object-authorizations")
        public void getObjectAuthorizations(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                                        @RequestParam String objectId, @RequestParam TaggableType objectType) throws Exception {
        ObjectAuthorizations objectAuthorizations;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            objectAuthorizations  = exposedObjectsService.getObjectAuthorizations(projectKey, objectId, objectType, authCtx);
        }
        writeJSON(resp, objectAuthorizations);
    }

    /**
     * Payload shared by get-enriched-exposed-objects and save-exposed-objects. On save, a null
     * sharingRequestsEnabled leaves the project's current setting untouched.
     */
    public static class EnrichedExposedObjects {
        public List<ExposedObject> objects = new ArrayList<>();
        public InheritableEnabledSetting.LocalValue sharingRequestsEnabled;
    }

    @AuditedCall({"msgType", "project-get-exposed-objects", "projectKey", "${projectKey}"})
    @RequestMapping("/get-enriched-exposed-objects")
    public void getEnrichedExposedObjects(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        EnrichedExposedObjects result;
        // The object list comes from the service's enriched view, while the sharing-requests
        // setting is read straight from the stored project settings.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            projectsService.checkPerm(authCtx, projectKey, MANAGE_EXPOSED_ELEMENTS);

            SerializedProject sp = projectsService.getMandatoryUnsafe(projectKey);
            result = new EnrichedExposedObjects();
            result.objects = exposedObjectsService.getEnrichedExposedObjects(projectKey).objects;
            result.sharingRequestsEnabled = sp.settings.sharingRequestsEnabled;
        }
        writeJSON(resp, result);
    }

    /**
     * Builds the identity used to match old and new exposed objects when diffing. The type's
     * string form, a dot, then the local name: a type printing as DATASET with name orders gives
     * DATASET.orders.
     */
    private static String createExposedObjectKeyWithType(TaggableType type, String localName) {
        return "%s.%s".formatted(type, localName);
    }

    @AuditedCall({"msgType", "project-save-exposed-objects", "projectKey", "${projectKey}"})
    @RequestMapping("/save-exposed-objects")
    public void saveExposedObjects(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                                   @RequestParam String exposedObjects) throws Exception {
        // The whole new configuration is parsed before the write transaction opens, so malformed
        // JSON fails without touching the project.
        EnrichedExposedObjects config = JSON.parse(exposedObjects, EnrichedExposedObjects.class);
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = t.getUser();
            projectsService.checkPerm(authCtx, projectKey, MANAGE_EXPOSED_ELEMENTS);
            final SerializedProject sp = projectsService.getMandatory(projectKey);
            // The previous list is read before sp is modified, so the diff below compares against
            // what was stored.
            final List<ExposedObject> oldExposedObjects = exposedObjectsService.getEnrichedExposedObjects(projectKey).objects;
            // The container is replaced, not edited. Any of its fields other than objects take the
            // defaults of a fresh instance.
            sp.exposedObjects = new SerializedProject.ProjectExposedObjects();
            sp.exposedObjects.objects = config.objects;
            if (config.sharingRequestsEnabled != null) {
                sp.settings.sharingRequestsEnabled = config.sharingRequestsEnabled;
            }
            // Collectors.toMap throws IllegalStateException if two previously stored objects yield
            // the same type.localName key.
            Map<String, ExposedObject> oldObjectsMap = oldExposedObjects.stream().collect(Collectors.toMap(eo -> createExposedObjectKeyWithType(eo.type, eo.localName), eo -> eo));

            // Each new object removes its match from the map, so the map ends up holding only
            // objects that disappeared. Example: old {DATASET.a, DATASET.b}, new {DATASET.b with
            // different rules, DATASET.c}. That gives a new-object event for c, a rule-change
            // event for b, and, in the next loop, a removal event for a. An object whose rules are
            // equal gets no event.
            for (ExposedObject newExposedObject : sp.exposedObjects.objects) {
                String exposedObjectKey = createExposedObjectKeyWithType(newExposedObject.type, newExposedObject.localName);
                ExposedObject oldExposedObject = oldObjectsMap.remove(exposedObjectKey);
                if (oldExposedObject == null) {
                    exposedObjectsService.publishNewExposedObjectEvents(authCtx, newExposedObject, projectKey);
                } else if (!oldExposedObject.rules.equals(newExposedObject.rules)) {
                    exposedObjectsService.publishExposedObjectRuleChangesEvents(authCtx, oldExposedObject, newExposedObject, projectKey);
                }
            }

            for (ExposedObject removeObject : oldObjectsMap.values()) {
                exposedObjectsService.publishRemovedExposedObjectEvents(authCtx, removeObject, projectKey);
            }

            // Events are published before the save, but all of it happens inside the same write
            // transaction and only takes effect with the commit below.
            projectsService.save(sp, EXPOSED_ONLY);

            t.commit("Updated exposed objects (project:" + projectKey + ")");
        }
    }

    /**
     * Shares one object into one target project, optionally attaching it to a flow zone there, and
     * answers with an InfoMessage instead of throwing on most refusals.
     */
    @AuditedCall({"msgType", "project-add-exposed-object", "projectKey", "${projectKey}"})
    @RequestMapping("/add-exposed-object")
    public void addExposedObject(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                                 @RequestParam TaggableType type, @RequestParam String objectId,
                                 @RequestParam String targetProjectKey,
                                 @RequestParam(required = false) @Nullable String targetZoneId) throws Exception {
        // Sharing into the source project itself is refused before any transaction is opened.
        if(projectKey.equals(targetProjectKey)) {
            writeJSON(resp, InfoMessage.fatal("Target project must be different.", null));
        } else {
            InfoMessage result;
            try (RWTransaction t = transactionService.beginWriteForUI(req)) {
                AuthCtx authCtx = t.getUser();
                // Either the project-wide MANAGE_EXPOSED_ELEMENTS privilege or the narrower
                // quick-share conditions (see canQuickShare) allow the share. Otherwise an ERROR
                // message is returned and nothing is committed.
                if(permissionsService.hasProjectPrivilege(authCtx, projectKey, MANAGE_EXPOSED_ELEMENTS)
                    || canQuickShare(authCtx, projectKey, type, objectId, targetProjectKey))
                {
                    result = exposedObjectsService.addExposedObject(projectKey, type, objectId, targetProjectKey);
                } else {
                    result = new InfoMessage(ERROR, "Insufficient privileges to share object with project " + projectKey, null);
                }
                // Only a successful share leads to the zone move, the notification and the commit.
                // On any other severity the transaction closes without a commit.
                if (result.severity == SUCCESS) {
                    // Attaching to a zone writes to the target project's flow, so WRITE_CONF on
                    // the target is required only when a zone id was given.
                    if (isNotBlank(targetZoneId)) {
                        projectsService.checkPerm(authCtx, targetProjectKey, WRITE_CONF);
                    }
                    moveObjectToZone(projectKey, type, objectId, targetProjectKey, targetZoneId);

                    JsonObject details = new JsonObject();
                    details.addProperty("projectSharedTo", targetProjectKey);
                    pubSubService.publishAfterTransaction(new TaggableObjectChangedEvent(type, projectKey, objectId, authCtx, ActionType.OBJECT_SHARE).withDetails(details));

                    t.commit("Updated exposed objects (project:" + projectKey + ")");
                }
            }
            writeJSON(resp, result);
        }

    }

    /**
     * The permission check runs in its own read transaction, and the exposition is then built in a
     * second one by the private overload.
     */
    @AuditedCall({"msgType", "project-get-exposed-objects", "projectKey", "${projectKey}"})
    @RequestMapping("/get-object-exposition")
    public void getObjectExposition(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String objectId,
                                    @RequestParam TaggableType objectType) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // Access is granted with MANAGE_EXPOSED_ELEMENTS on the project, or failing that, when
            // the service reports the caller can read the object.
            if (!permissionsService.hasProjectPrivilege(authCtx, projectKey, MANAGE_EXPOSED_ELEMENTS)
                    && !exposedObjectsService.getObjectAuthorizations(projectKey, objectId, objectType, authCtx).canReadObject) {
                throw new UnauthorizedException("Action forbidden", "project-authorization-failure");
            }
        }
        writeJSON(resp, getObjectExposition(req, projectKey, objectId, objectType));
    }

    private ObjectExposition getObjectExposition(HttpServletRequest req, String projectKey, String objectId, TaggableType objectType) throws IOException, DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            return getObjectExposition(authCtx, projectKey, objectType, objectId);
        }
    }

    /**
     * Builds the sharing view of one object for this caller: the exposure rules they may see, the
     * quick-sharing flag and the dashboard authorization. Callers open the transaction.
     */
    private ObjectExposition getObjectExposition(AuthCtx authCtx, String projectKey, TaggableType objectType, String objectId) throws IOException, DKUSecurityException {
        ObjectExposition objectExposition = new ObjectExposition();

        boolean hasManagedExposedElementsPermission = permissionsService.hasProjectPrivilege(authCtx, projectKey, MANAGE_EXPOSED_ELEMENTS);
        objectExposition.quickSharingEnabled = exposedObjectsService.isQuickSharingEnabled(projectKey, objectType, objectId);
        final SerializedProject sp = projectsService.getMandatoryUnsafe(projectKey);

        // find all (authorized) exposed object rules
        for (ExposedObject exposedObject : sp.exposedObjects.objects) {
            // Null entries in the stored list are skipped. Matching needs both the local name and
            // the type, since different object types can share an id.
            if (exposedObject != null) {
                if (exposedObject.localName.equals(objectId) && exposedObject.type.equals(objectType)) {
                    for (Rule rule : exposedObject.rules) {
                        SerializedProject targetProject = projectsService.getOrNullUnsafe(rule.targetProject);
                        // The label shows the display name and key of an existing target, e.g.
                        // Sales (SALES), or the key followed by (deleted) when the target project
                        // no longer exists.
                        String targetProjectDisplayName = targetProject != null ? targetProject.getDisplayName() + " (" + rule.targetProject + ")" : rule.targetProject + " (deleted)";
                        // Managers of the source project see every rule. Other users only see
                        // rules whose target exists and where they hold WRITE_CONF, so rules on
                        // deleted targets appear only to managers.
                        if (hasManagedExposedElementsPermission || (targetProject != null && permissionsService.hasProjectPrivilege(authCtx, targetProject.projectKey, WRITE_CONF))) {
                            objectExposition.rules.add(Rule.RuleWithName.fromRule(rule, targetProjectDisplayName, false));
                        }
                    }
                }
            }
        }

        // find dashboard authorizations
        for (ReaderAuthorization dashboardAuthorization : sp.dashboardAuthorizations.authorizations) {
            // Foreign references are ignored. Only the first matching authorization is used, and
            // its modes are copied; if none matches, dashboardAuthorizedModes keeps the default
            // from new ObjectExposition().
            if (!dashboardAuthorization.objectRef.isForeign() && dashboardAuthorization.objectRef.objectId.equals(objectId) && dashboardAuthorization.objectRef.objectType.equals(objectType)) {
                objectExposition.dashboardAuthorizedModes = dashboardAuthorization.modes;
                break;
            }
        }
        // The project-wide all-authorized flag is copied whether or not a per-object authorization
        // was found.
        objectExposition.dashboardAllAuthorized = sp.dashboardAuthorizations.allAuthorized;
        return objectExposition;
    }

    @AuditedCall({"msgType", "project-get-exposed-objects", "projectKey", "${projectKey}"})
    @RequestMapping("/get-objects-expositions")
    public void getObjectsExpositions(HttpServletRequest req, HttpServletResponse resp, @RequestParam String items) throws Exception {
        // Items arrive as a JSON array parsed into a HashSet, so duplicates collapse before any
        // check runs.
        final Set<TaggableObjectRef> parsedItems = JSON.parse(items, new TypeToken<HashSet<TaggableObjectRef>>(){});
        ObjectsExpositions objectsExpositions;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // Every item is validated before the service is called, and one failing item aborts
            // the whole request. Items from several projects need MANAGE_EXPOSED_ELEMENTS on each
            // of them.
            for (TaggableObjectRef item : parsedItems) {
                checkNotNull(item.type, "Invalid item type");
                projectsService.checkPerm(authCtx, item.projectKey, MANAGE_EXPOSED_ELEMENTS);
            }

            objectsExpositions = exposedObjectsService.getObjectsExpositions(parsedItems);
        }
        writeJSON(resp, objectsExpositions);
    }

    @AuditedCall({"msgType", "project-save-exposed-objects", "projectKey", "${projectKey}"})
    @RequestMapping("/save-object-exposition")
    public void saveObjectExposition(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                                     @RequestParam String objectId, @RequestParam TaggableType objectType,
                                     @RequestParam String objectExposition) throws Exception {
        // Parsing happens before the transaction. A null result, as from an empty payload, is
        // rejected by checkArgument with an IllegalArgumentException.
        ObjectExposition exposition = parse(objectExposition, ObjectExposition.class);
        checkArgument(exposition != null, "Empty exposed objects settings");

        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);

            final ObjectAuthorizations objectAuthorizations = exposedObjectsService.getObjectAuthorizations(projectKey, objectId, objectType, authCtx);

            // full control for users with managed exposed elements project level permission
            if (permissionsService.hasProjectPrivilege(authCtx, projectKey, MANAGE_EXPOSED_ELEMENTS)) {
                // apply changes
                exposedObjectsService.saveObjectExposition(projectKey, objectType, objectId, exposition, authCtx);
                t.commit("Updated managed shares for " + projectKey + "." + objectType + "." + objectId);
            } else {
                // check quick sharing
                if(!objectAuthorizations.isQuicklyShareable) {
                    throw new UnauthorizedException("Action forbidden", "project-authorization-failure");
                }

                // get current sharing
                final ObjectExposition existingExpositions = getObjectExposition(authCtx, projectKey, objectType, objectId);

                // enforce that the user has security rights on added/removed projects via quick share
                Set<String> existingProjects = existingExpositions.rules.stream().map(r -> r.targetProject).collect(Collectors.toSet());
                Set<String> requestedProjects = exposition.rules.stream().map(r -> r.targetProject).collect(Collectors.toSet());

                // Only the symmetric difference is acted on. Example: existing {A, B}, requested
                // {B, C} gives added {C} and removed {A}; WRITE_CONF is then checked on A and C,
                // and B is left untouched.
                Set<String> addedProjects = Sets.difference(requestedProjects, existingProjects);
                Set<String> removedProjects = Sets.difference(existingProjects, requestedProjects);

                // check WRITE_CONF rights on all added/removed target projects
                for (String addedOrRemoveProjectKey : Sets.union(addedProjects, removedProjects)) {
                    // A failed check throws and ends the request with nothing committed.
                    projectsService.checkPerm(authCtx, addedOrRemoveProjectKey, WRITE_CONF);
                    //then check READ
                    if(!objectAuthorizations.canReadObject) {
                        throw new UnauthorizedException("Action forbidden", "object-read-for-quick-sharing-failure");
                    }
                }

                // apply changes
                exposedObjectsService.updateObjectExpositions(projectKey, objectType, objectId, addedProjects, removedProjects);

                t.commit("Updated quick shares for " + projectKey + "." + objectType + "." + objectId);
            }
        }
    }

    /**
     * Adds target projects to an object's shares and/or sets its quick-sharing flag without
     * replacing existing rules. Only POST is accepted.
     */
    @AuditedCall({"msgType", "append-object-expositions", "projectKey", "${projectKey}", "objectType", "${objectType}", "objectId","${objectId}"})
    @RequestMapping(value ="/append-object-expositions", method = POST)
    public void appendObjectExposition(HttpServletRequest req, HttpServletResponse resp,
                                       @RequestParam TaggableType objectType, @RequestParam String projectKey,
                                       @RequestParam String objectId, @RequestParam(required = false) @Nullable Boolean quickShareEnabled,
                                       @RequestParam List<String> newProjectsSharedTo) throws Exception {
        Preconditions.checkNotNull(objectType, "objectType must be defined");
        Preconditions.checkNotNull(projectKey, "projectKey must be defined");
        Preconditions.checkNotNull(objectId, "objectId must be defined");
        Preconditions.checkNotNull(newProjectsSharedTo, "newProjectsSharedTo must be defined");

        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            // Collects whether either step changed the project. The save and commit happen only
            // when something did.
            boolean hasChangeToSave = false;
            final SerializedProject sp = projectsService.getMandatory(projectKey);

            if (!newProjectsSharedTo.isEmpty()) {
                final ObjectAuthorizations objectAuthorizations = exposedObjectsService.getObjectAuthorizations(projectKey, objectId, objectType, authCtx);

                // The project-level privilege is needed unless the object is both quickly
                // shareable and readable by the caller. The check throws on failure.
                if(!objectAuthorizations.isQuicklyShareable || !objectAuthorizations.canReadObject) {
                    // check project level permission
                    permissionsService.checkProjectPrivileges(authCtx, projectKey, MANAGE_EXPOSED_ELEMENTS);
                }

                // Every requested target needs WRITE_CONF, including ones the object is already
                // shared with. This loop runs before anything is changed.
                for (String newProjectSharedTo : newProjectsSharedTo) {
                    // checks that the user has the WRITE_CONF permissions
                    permissionsService.checkProjectPrivileges(authCtx, newProjectSharedTo, WRITE_CONF);
                }

                // Captures the current targets before addTargetProjects runs, so the loop below
                // can tell which targets are really new.
                final Set<String> alreadySharedTo = sp.exposedObjects.objects.stream()
                        .filter(eo -> eo != null && eo.type.equals(objectType) && eo.localName.equals(objectId))
                        .flatMap(eo -> eo.rules.stream()).map(r -> r.targetProject).collect(Collectors.toCollection(HashSet::new));

                // The boolean result of addTargetProjects is folded into the flag.
                hasChangeToSave |= sp.exposedObjects.addTargetProjects(objectType, objectId, newProjectsSharedTo);

                // add a notification for each new target project
                for (String newProjectSharedTo : newProjectsSharedTo) {
                    // HashSet.add returns false for a target already present, which skips both
                    // existing shares and repeats within the request. Example: already shared to
                    // {A}, request [A, B, B] gives exactly one OBJECT_SHARE event, for B.
                    if (!alreadySharedTo.add(newProjectSharedTo)) {
                        continue;
                    }
                    JsonObject details = new JsonObject();
                    details.addProperty("projectSharedTo", newProjectSharedTo);
                    pubSubService.publishAfterTransaction(new TaggableObjectChangedEvent(objectType, projectKey, objectId, authCtx, ActionType.OBJECT_SHARE).withDetails(details));
                }
            }

            // Null means the flag is not being changed. Any non-null value, true or false,
            // requires MANAGE_EXPOSED_ELEMENTS even if the request also added targets.
            if (quickShareEnabled != null) {
                // changing quick share needs the project level MANAGE_EXPOSED_ELEMENTS permission. Checks that the user has the permissions
                permissionsService.checkProjectPrivileges(authCtx, projectKey, MANAGE_EXPOSED_ELEMENTS);

                hasChangeToSave |= sp.exposedObjects.setQuickSharing(objectType, objectId, quickShareEnabled);
            }

            if(hasChangeToSave) {
                projectsService.save(sp, ProjectEditSubtype.EXPOSED_ONLY);
                t.commit("Updated shares for " + projectKey + "." + objectType + "." + objectId);
            }
        }

    }

    /**
     * Only holders of MANAGE_EXPOSED_ELEMENTS may switch on quick sharing; the service makes the
     * change and this handler always commits.
     */
    @AuditedCall({"msgType", "project-enable-quick-sharing", "projectKey", "${projectKey}", "objectType", "${objectType}", "objectId", "${objectId}"})
    @RequestMapping("/enable-quick-sharing")
    public void enableQuickSharing(HttpServletRequest req, HttpServletResponse resp,
                                   @RequestParam String projectKey, @RequestParam TaggableType objectType,
                                   @RequestParam String objectId) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, MANAGE_EXPOSED_ELEMENTS);

            exposedObjectsService.enableQuickSharing(projectKey, objectType, objectId);
            t.commit("Enabled quick sharing for " + projectKey + "." + objectType + "." + objectId);
        }
    }

    /**
     * Exposes a batch of objects, possibly from several source projects, to the projects marked
     * expose-all in the settings, and/or authorizes them on dashboards as the settings say.
     */
    @AuditedCall({"msgType", "project-add-exposed-objects", "projectKey", "${projectKey}", "items", "${items}", "settings", "${settings}"})
    @RequestMapping("/add-objects-expositions")
    public void addObjectsExpositions(HttpServletRequest req, HttpServletResponse resp, @RequestParam String items,
                                      @RequestParam String settings) throws Exception {
        // Both inputs are parsed before the transaction. The settings object must carry a non-null
        // projects map, or size() throws.
        final Set<TaggableObjectRef> parsedItems = JSON.parse(items, new TypeToken<HashSet<TaggableObjectRef>>(){});
        final MultiObjectsExposeSettings expositionSettings = parse(settings, MultiObjectsExposeSettings.class);

        // Collect the target projects with the 'expose all' option set
        final Set<String> destinationProjects = new HashSet<>(expositionSettings.projects.size());
        // Only entries whose rule has exposeAll set become destinations; other entries in the map
        // are not added here.
        for(Entry<String, MultiObjectsExposeProjectRule> e: expositionSettings.projects.entrySet()) {
            if(e.getValue().exposeAll) {
                destinationProjects.add(e.getKey());
            }
        }

        final Map<String, Set<TaggableObjectRef>> toExposeByProject = new HashMap<>();

        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);

            // Items are grouped by their resolved project key. Example: items p1.x, p1.y, p2.z
            // give {p1: {x, y}, p2: {z}}.
            for (TaggableObjectRef item : parsedItems) {
                AnyLoc loc = item.getLoc().resolved();
                // Permission checks run once per source project, on its first item. A missing
                // privilege on any project aborts the whole batch.
                if (toExposeByProject.get(loc.getProjectKey()) == null) {
                    // MANAGE_EXPOSED_ELEMENTS is required only when there is at least one
                    // expose-all destination. A dashboard-only request needs just
                    // MANAGE_DASHBOARD_AUTHORIZATIONS.
                    if(!destinationProjects.isEmpty()) projectsService.checkPerm(authCtx, loc.getProjectKey(), MANAGE_EXPOSED_ELEMENTS);
                    if(expositionSettings.dashboard) {
                        projectsService.checkPerm(authCtx, loc.getProjectKey(), MANAGE_DASHBOARD_AUTHORIZATIONS);
                    }
                    toExposeByProject.put(loc.getProjectKey(), new HashSet<>());
                }
                toExposeByProject.get(loc.getProjectKey()).add(item);
            }

            exposedObjectsService.addObjectsExpositions(toExposeByProject, destinationProjects, expositionSettings);

            t.commit("Updated exposed objects");
        }
    }

    /**
     * Stops sharing each item with one target project. Items the caller may not unshare are logged
     * and skipped, not rejected.
     */
    @AuditedCall({"msgType", "project-unshare", "items", "${items}"})
    @RequestMapping("/unshare")
    public void stopExposeObjects(HttpServletRequest req, HttpServletResponse resp, @RequestParam String items, @RequestParam String targetProjectKey) throws Exception {
        final Set<TaggableObjectRef> parsedItems = JSON.parse(items, new TypeToken<HashSet<TaggableObjectRef>>() {});
        final Set<TaggableObjectRef> itemsToStopSharing = new HashSet<>();

        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx authCtx = authService.getMandatoryUser(req);

            for (TaggableObjectRef item : parsedItems) {
                AnyLoc loc = item.getLoc().resolved();
                // Managers of the item's resolved project may always unshare. Otherwise the
                // quick-share conditions against the target project must hold.
                if(permissionsService.hasProjectPrivilege(authCtx, loc.getProjectKey(), MANAGE_EXPOSED_ELEMENTS)) {
                    itemsToStopSharing.add(item);
                } else if(canQuickShare(authCtx, item.projectKey, item.type, item.id, targetProjectKey)) {
                    itemsToStopSharing.add(item);
                } else {
                    logger.info("Not enough privilege to stop sharing object " + loc + " from project " + targetProjectKey);
                }
            }

            // The service is only called for a non-empty set, but the commit below runs even when
            // every item was skipped.
            if(!itemsToStopSharing.isEmpty()) {
                exposedObjectsService.unshare(authCtx, itemsToStopSharing, targetProjectKey);
            }

            t.commit("Updated exposed objects");
        }
    }

    /**
     * True only when quick sharing is enabled on the object, the caller has WRITE_CONF on the
     * target project and can read the object. The authorizations are fetched first, even when the
     * later checks make them unnecessary.
     */
    private boolean canQuickShare(AuthCtx authCtx, String projectKey, TaggableType objectType, String objectId, String targetProjectKey) throws IOException, DKUSecurityException {
        ObjectAuthorizations objectAuthorizations = exposedObjectsService.getObjectAuthorizations(projectKey, objectId, objectType, authCtx);

        return exposedObjectsService.isQuickSharingEnabled(projectKey, objectType, objectId) &&
                permissionsService.hasProjectPrivilege(authCtx, targetProjectKey, WRITE_CONF) &&
                objectAuthorizations.canReadObject;
    }

    /**
     * A no-op for a null or blank zone id. Otherwise it builds a reference to the source object as
     * seen from the target project and attaches it to that zone.
     */
    private void moveObjectToZone(String projectKey, TaggableType type, String objectId, String targetProjectKey,
                                  String targetZoneId) throws IOException {
        if (isNotBlank(targetZoneId)) {
            final SmartObjectRef smartObjectRef = fromResolved(type, projectKey, objectId, targetProjectKey);
            flowZonesService.attachObjectToZone(targetZoneId, targetProjectKey, smartObjectRef, false);
            // The flow graph cache is cleared so later graph reads reflect the new zone
            // membership.
            graphService.invalidateCache();
        }
    }

    /**
     * Used by stopExposeObjects to log items skipped for lack of privileges.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.projects.controller");
}

/*
 * Moves, shares or unshares a list of flow objects with respect to one flow zone. execute first
 * calls prepare inside a read transaction to check write permission, resolve the zone, normalize
 * and validate each object and, for MOVE, record each object's current zone. It then opens a write
 * transaction as the logged-in user, dispatches on the operation, invalidates the project's flow
 * graph cache and commits. PreparedRequest carries the zone, the refs and the zone ids from the
 * read phase to the write phase. Any exception from either phase reaches the caller as
 * CobuildToolValidationException, carrying the original message.
 */
package com.daltetra.dip.server.cobuild.tools.flow;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.ProjectFlowGraph;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.google.gson.JsonObject;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The tool is generic over Request and Result; META builds fresh handlers, and the autowired
 * services below are used only through execute and its helpers.
 */
public class CobuildManageFlowZoneObjectsTool extends CobuildTool<CobuildManageFlowZoneObjectsTool.Request, CobuildManageFlowZoneObjectsTool.Result> {

    /**
     * Name under which META exposes the tool; the request is validated against the Request record.
     */
    public static final String TOOL_NAME = "manage_flow_zone";

    /**
     * Selects both the validation applied in prepare and which of the three write methods execute
     * calls.
     */
    public enum Operation {
        MOVE,
        SHARE,
        UNSHARE
    }

    /**
     * The Jakarta constraints require an operation, a non-blank zone id and a non-empty list whose
     * elements are validated as well. The JsonSchemaDoc texts describe the tool to its caller.
     */
    public record Request(
            @JsonSchemaDoc("Operation to perform on the listed objects. Use SHARE only when the user explicitly asked for sharing. Otherwise use MOVE.")
            @NotNull Operation operation,

            @JsonSchemaDoc("Destination zone for MOVE and SHARE, or source zone for UNSHARE. Must be a flow zone id from the current project.")
            @NotBlank String zoneId,

            @JsonSchemaDoc("Flow objects to mutate in the target zone. For MOVE, DSS always keeps a recipe and all of its outputs in the same zone, so moving a recipe or moving any one of its outputs automatically moves that whole recipe/output group. When that happens, the recipe inputs remain in their own zones but become visible in the destination zone as shared inputs. Those input datasets cannot be unshared from that zone while the recipe still uses them there.")
            @NotEmpty @Valid List<RequestObject> objects
    ) {}

    /**
     * Mutable holder for one requested object; normalizeObjectRef trims id and projectKey and
     * treats blank values as missing.
     */
    public static class RequestObject {
        @JsonSchemaDoc("Type of the DSS object to move, share, or unshare. Must be a flow-zone compatible object type. Recipes are only allowed for MOVE: recipes can never be shared or unshared to zones. Datasets that are used as recipe inputs in a zone cannot be unshared from that zone while those recipes still use them there.")
        @NotNull public ITaggingService.TaggableType type;

        @JsonSchemaDoc("Object id. For datasets and recipes this is the object name.")
        @NotBlank public String id;

        @JsonSchemaDoc("Optional source project key for a shared object. Defaults to the current project.")
        @Nullable public String projectKey;
    }

    /**
     * impactedObjects and note are filled only by a MOVE that carried other objects along; SHARE
     * and UNSHARE always leave both null and report the requested list as the changed list.
     */
    public record Result(
            Operation operation,
            String zoneId,
            String zoneName,
            List<ObjectRef> requestedObjects,
            List<ObjectRef> changedObjects,
            @Nullable List<ObjectRef> impactedObjects,
            List<String> updatedZoneIds,
            @Nullable String note) {
    }

    /**
     * Plain serializable reference returned to the caller; toTaggableObjectRef converts it back
     * for change notifications.
     */
    public record ObjectRef(
            String projectKey,
            ITaggingService.TaggableType type,
            String id) {
    }

    /**
     * Static descriptor the tool framework reads for name, description, request type, required
     * privileges, profile checks and permission group; buildHandler returns a new instance on each
     * call.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Move flow objects between Flow zones, share objects to another zone, or unshare them from a zone. Use SHARE only when the user explicitly asked for sharing, otherwise use MOVE. Recipes can be moved, but recipes cannot be shared or unshared to zones. DSS always keeps a recipe and all of its outputs in the same flow zone. This is enforced behavior: moving the recipe, or moving any one of its outputs, always moves that whole recipe/output group. It is not possible to keep a recipe output in a different zone from its recipe. When a recipe or one of its outputs is moved, that recipe's input datasets remain in their own zones but become shared to the destination zone as inputs. Those input datasets cannot be unshared from that zone while the recipe still uses them there.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            // WRITE_CONF is declared here and also checked again explicitly in prepare against the
            // context project.
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            // The user's licensed profile must allow writing project content.
            return List.of(profile -> profile.mayWriteProjectContent);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition() {
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildManageFlowZoneObjectsTool();
        }
    };

    /**
     * Builds a translated progress label at three levels of detail: one named object, several
     * objects sharing one type, or a mixed list. Each branch passes an English fallback plus named
     * parameters to translate.
     */
    @Override
    public String activityDescription(ToolExecutionContext context, Request request) {
        String target = request.zoneId();
        int count = request.objects().size();
        // With a single object the label names it, e.g. a DATASET "sales" moved to "z1" reads
        // "Moving <type label> sales to zone z1".
        if (count == 1) {
            RequestObject object = request.objects().get(0);
            String objectType = object.type.toHumanReadableString();
            String objectLabel = "%s %s".formatted(objectType, object.id);
            return switch (request.operation()) {
                case MOVE -> translate(context,
                        "COBUILD.ACTIVITY.MANAGE_FLOW_ZONE_OBJECTS_MOVE_SINGLE",
                        "Moving %s to zone %s".formatted(objectLabel, target),
                        "object", objectLabel,
                        "zone", target);
                case SHARE -> translate(context,
                        "COBUILD.ACTIVITY.MANAGE_FLOW_ZONE_OBJECTS_SHARE_SINGLE",
                        "Sharing %s to zone %s".formatted(objectLabel, target),
                        "object", objectLabel,
                        "zone", target);
                case UNSHARE -> translate(context,
                        "COBUILD.ACTIVITY.MANAGE_FLOW_ZONE_OBJECTS_UNSHARE_SINGLE",
                        "Unsharing %s from zone %s".formatted(objectLabel, target),
                        "object", objectLabel,
                        "zone", target);
            };
        }

        // getUniqueType returns null when the list mixes types, which sends the request to the
        // generic "objects" label below.
        ITaggingService.TaggableType uniqueType = getUniqueType(request.objects());
        if (uniqueType != null) {
            // Pluralization only appends "s" to the readable type name, e.g. three datasets give
            // "Moving 3 <type label>s to zone z1".
            String objectTypeLabel = pluralizeType(uniqueType);
            return switch (request.operation()) {
                case MOVE -> translate(context,
                        "COBUILD.ACTIVITY.MANAGE_FLOW_ZONE_OBJECTS_MOVE_TYPED",
                        "Moving %d %s to zone %s".formatted(count, objectTypeLabel, target),
                        "count", count,
                        "objectType", objectTypeLabel,
                        "zone", target);
                case SHARE -> translate(context,
                        "COBUILD.ACTIVITY.MANAGE_FLOW_ZONE_OBJECTS_SHARE_TYPED",
                        "Sharing %d %s to zone %s".formatted(count, objectTypeLabel, target),
                        "count", count,
                        "objectType", objectTypeLabel,
                        "zone", target);
                case UNSHARE -> translate(context,
                        "COBUILD.ACTIVITY.MANAGE_FLOW_ZONE_OBJECTS_UNSHARE_TYPED",
                        "Unsharing %d %s from zone %s".formatted(count, objectTypeLabel, target),
                        "count", count,
                        "objectType", objectTypeLabel,
                        "zone", target);
            };
        }

        // A non-empty list reaching here has at least two objects, so the suffix is "s"; only an
        // empty list would give the singular "object".
        return switch (request.operation()) {
            case MOVE -> translate(context,
                    "COBUILD.ACTIVITY.MANAGE_FLOW_ZONE_OBJECTS_MOVE_MULTI",
                    "Moving %d object%s to zone %s".formatted(count, count > 1 ? "s" : "", target),
                    "count", count,
                    "pluralSuffix", count > 1 ? "s" : "",
                    "zone", target);
            case SHARE -> translate(context,
                    "COBUILD.ACTIVITY.MANAGE_FLOW_ZONE_OBJECTS_SHARE_MULTI",
                    "Sharing %d object%s to zone %s".formatted(count, count > 1 ? "s" : "", target),
                    "count", count,
                    "pluralSuffix", count > 1 ? "s" : "",
                    "zone", target);
            case UNSHARE -> translate(context,
                    "COBUILD.ACTIVITY.MANAGE_FLOW_ZONE_OBJECTS_UNSHARE_MULTI",
                    "Unsharing %d object%s from zone %s".formatted(count, count > 1 ? "s" : "", target),
                    "count", count,
                    "pluralSuffix", count > 1 ? "s" : "",
                    "zone", target);
        };
    }

    /**
     * Reports every changed object and every touched zone as updated. Zone ids are always wrapped
     * as FLOW_ZONE refs in the context project, even though changed objects may belong to other
     * projects.
     */
    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        List<CobuildTaggableObjectChange> changes = new ArrayList<>();
        for (ObjectRef object : result.changedObjects()) {
            changes.add(CobuildTaggableObjectChange.updated(toTaggableObjectRef(object)));
        }
        for (String zoneId : result.updatedZoneIds()) {
            changes.add(CobuildTaggableObjectChange.updated(new TaggableObjectsService.TaggableObjectRef(
                    context.projectKey(),
                    ITaggingService.TaggableType.FLOW_ZONE,
                    zoneId)));
        }
        return changes;
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // Only a hash of the zone id goes into the tracking event, never the raw id or object
        // names.
        params.addProperty("zoneh", CobuildToolUtils.dkuHashCode(request.zoneId()));
        return new CobuildWt1Event("cobuild-flow-zone-manage-objects", params);
    }

    @Autowired
    private FlowZonesService flowZonesService;

    @Autowired
    private FlowGraphService flowGraphService;

    @Autowired
    private TaggableObjectsReadService taggableObjectsReadService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private TransactionService transactionService;

    /**
     * prepare runs before the write transaction opens, so every permission, existence and type
     * check finishes before anything is modified.
     */
    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        PreparedRequest prepared = prepare(context, request);

        try (RWTransaction tx = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            // The switch is exhaustive over Operation, so adding a new constant forces a new
            // branch here.
            Result result = switch (request.operation()) {
                case MOVE -> moveObjects(context, prepared);
                case SHARE -> shareObjects(context, prepared);
                case UNSHARE -> unshareObjects(context, prepared);
            };
            // The cached project graph is dropped inside the transaction before commit; without
            // this, later reads such as findConsumingRecipeInZone could see the old zone layout.
            flowGraphService.invalidateCache(context.projectKey());
            // Commit message example: MOVE of three refs to zone z1 gives "move 3 flow object(s)
            // for zone z1", after the Cobuild prefix.
            tx.commit(withCobuildCommitPrefix("%s %d flow object(s) for zone %s".formatted(
                    request.operation().name().toLowerCase(),
                    prepared.objectRefs().size(),
                    prepared.zone().getId())));
            return result;
        } catch (Exception e) {
            throw new CobuildToolValidationException(e.getMessage());
        }
    }

    /**
     * Resolves and checks everything in one read transaction and returns the data execute needs.
     * Each object is validated in order and the first failure aborts the whole request.
     */
    private PreparedRequest prepare(ToolExecutionContext context, Request request) throws Exception {
        try (Transaction ignored = transactionService.beginRead()) {
            projectsService.checkPerm(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // The zone must resolve in the context project; its resolved id, not the raw request
            // value, is used from here on.
            Zone zone = CobuildToolUtils.resolveZoneByIdUnsafe(context.projectKey(), request.zoneId(), taggableObjectsReadService);

            List<TaggableObjectsService.TaggableObjectRef> refs = new ArrayList<>(request.objects().size());
            // Insertion-ordered and duplicate-free; the destination zone comes first. For example,
            // moving two objects from zone A to B gives [B, A].
            Set<String> updatedZoneIds = new LinkedHashSet<>();
            updatedZoneIds.add(zone.getId());
            for (RequestObject requestObject : request.objects()) {
                // Normalization comes before the type check so that a missing type or blank id
                // fails with its own message.
                TaggableObjectsService.TaggableObjectRef ref = normalizeObjectRef(context.projectKey(), requestObject);
                validateTypeForOperation(request.operation(), ref.type);
                // Existence is checked against the normalized project key and id, so an object in
                // another project is looked up there.
                if (taggableObjectsReadService.getOrNullUnsafe(ref) == null) {
                    throw new CobuildToolValidationException("Object '%s' of type %s was not found in project %s.".formatted(
                            ref.id,
                            ref.type,
                            ref.projectKey));
                }
                // The caller needs read access to the object itself, which matters when it comes
                // from another project.
                projectsService.failIfNoReadAccess(context.authCtx(), ref, context.projectKey());
                // Only UNSHARE of a dataset has an extra rule; it is checked now so nothing is
                // written if any dataset is still used in the zone.
                validateOperationSpecificConstraints(context.projectKey(), request.operation(), zone, ref);
                refs.add(ref);
                // For MOVE the source zone is also reported as updated. A blank zone id from
                // retrieveZone is skipped rather than reported.
                if (request.operation() == Operation.MOVE) {
                    String currentZoneId = flowZonesService.retrieveZone(context.projectKey(), ref);
                    if (StringUtils.isNotBlank(currentZoneId)) {
                        updatedZoneIds.add(currentZoneId);
                    }
                }
            }

            return new PreparedRequest(zone, refs, updatedZoneIds);
        } catch (CobuildToolValidationException e) {
            throw e;
        } catch (Exception e) {
            throw new CobuildToolValidationException(e.getMessage());
        }
    }

    /**
     * Attaches each requested object to the destination zone and gathers what the service reports
     * as affected. Both sets are insertion-ordered, so an object reached twice, e.g. a recipe and
     * its output both requested, is listed once.
     */
    private Result moveObjects(ToolExecutionContext context, PreparedRequest prepared) throws Exception {
        Set<ObjectRef> changedObjects = new LinkedHashSet<>();
        Set<ObjectRef> impactedObjects = new LinkedHashSet<>();

        for (TaggableObjectsService.TaggableObjectRef objectRef : prepared.objectRefs()) {
            SmartObjectRef smartObjectRef = toSmartObjectRef(context.projectKey(), objectRef);
            // The requested object is added first so it keeps its place even when the service also
            // returns it as impacted.
            changedObjects.add(toObjectRef(objectRef));
            for (TaggableObjectsService.TaggableObjectRef impacted : flowZonesService.attachObjectToZoneWithImpacts(
                    prepared.zone().getId(),
                    context.projectKey(),
                    smartObjectRef,
                    false)) {
                ObjectRef impactedObject = toObjectRef(impacted);
                // Everything the service returns counts as changed, including the requested object
                // when it appears in the list.
                changedObjects.add(impactedObject);
                // Only objects other than the requested one count as side effects of the move
                if (!Objects.equals(impacted.id, objectRef.id)
                        || impacted.type != objectRef.type
                        || !Objects.equals(impacted.projectKey, objectRef.projectKey)) {
                    impactedObjects.add(impactedObject);
                }
            }
        }

        // The explanatory note is attached only when at least one extra object moved, so a plain
        // move returns a null note.
        String note = impactedObjects.isEmpty()
                ? null
                : "DSS enforces that a recipe and all of its outputs stay in the same flow zone, so moving the recipe or any one of its outputs automatically moves that whole recipe/output group. The moved recipe's input datasets remain in their own zones but become shared to the destination zone as inputs.";

        // impactedObjects is null rather than an empty list when nothing extra moved, matching the
        // Nullable field in Result.
        return new Result(
                Operation.MOVE,
                prepared.zone().getId(),
                prepared.zone().getName(),
                toObjectRefs(prepared.objectRefs()),
                new ArrayList<>(changedObjects),
                impactedObjects.isEmpty() ? null : new ArrayList<>(impactedObjects),
                new ArrayList<>(prepared.updatedZoneIds()),
                note);
    }

    /**
     * Shares each requested object to the zone one by one, inside the caller's transaction. No
     * side effects are tracked, so the changed list equals the requested list. updatedZoneIds
     * holds only the destination zone.
     */
    private Result shareObjects(ToolExecutionContext context, PreparedRequest prepared) throws Exception {
        for (TaggableObjectsService.TaggableObjectRef objectRef : prepared.objectRefs()) {
            flowZonesService.shareObjectToZone(prepared.zone().getId(), context.projectKey(), toSmartObjectRef(context.projectKey(), objectRef));
        }

        return new Result(
                Operation.SHARE,
                prepared.zone().getId(),
                prepared.zone().getName(),
                toObjectRefs(prepared.objectRefs()),
                toObjectRefs(prepared.objectRefs()),
                null,
                new ArrayList<>(prepared.updatedZoneIds()),
                null);
    }

    /**
     * Removes each object's share from the zone, in request order. Datasets still consumed there
     * were already rejected in prepare. This service call takes the project key before the zone
     * id, the reverse of shareObjectToZone.
     */
    private Result unshareObjects(ToolExecutionContext context, PreparedRequest prepared) throws Exception {
        for (TaggableObjectsService.TaggableObjectRef objectRef : prepared.objectRefs()) {
            flowZonesService.unshareObjectFromZone(context.projectKey(), prepared.zone().getId(), toSmartObjectRef(context.projectKey(), objectRef));
        }

        return new Result(
                Operation.UNSHARE,
                prepared.zone().getId(),
                prepared.zone().getName(),
                toObjectRefs(prepared.objectRefs()),
                toObjectRefs(prepared.objectRefs()),
                null,
                new ArrayList<>(prepared.updatedZoneIds()),
                null);
    }

    /**
     * Trims id and project key, rejects a missing type or id, and defaults the project to the
     * context project. The returned project key and id come from the AnyLoc resolution rather than
     * the raw strings.
     */
    private TaggableObjectsService.TaggableObjectRef normalizeObjectRef(String contextProjectKey, RequestObject requestObject) {
        String id = StringUtils.trimToNull(requestObject.id);
        String projectKey = StringUtils.trimToNull(requestObject.projectKey);
        if (requestObject.type == null) {
            throw new CobuildToolValidationException("Missing object type.");
        }
        if (id == null) {
            throw new CobuildToolValidationException("Missing object id.");
        }

        AnyLoc loc = AnyLoc.resolveSmart(projectKey != null ? projectKey : contextProjectKey, id);
        return new TaggableObjectsService.TaggableObjectRef(
                loc.getProjectKey(),
                requestObject.type,
                loc.getId());
    }

    /**
     * Accepts flow items plus GENAI_EVALUATION_STORE. Recipes are allowed only for MOVE; sharing
     * or unsharing one fails here with an explanatory message.
     */
    private void validateTypeForOperation(Operation operation, ITaggingService.TaggableType type) {
        if (!isSupportedFlowZoneType(type)) {
            throw new CobuildToolValidationException("Type %s is not supported for Flow zone operations.".formatted(type));
        }
        if ((operation == Operation.SHARE || operation == Operation.UNSHARE) && type == ITaggingService.TaggableType.RECIPE) {
            throw new CobuildToolValidationException("Recipes can be moved between zones, but they cannot be shared or unshared to zones.");
        }
    }

    /**
     * Guards UNSHARE of a dataset: it fails if a recipe in the same zone reads that dataset, since
     * the share exists for that recipe. Every other operation and type returns at once.
     */
    private void validateOperationSpecificConstraints(
            String contextProjectKey,
            Operation operation,
            Zone zone,
            TaggableObjectsService.TaggableObjectRef objectRef) throws Exception {
        if (operation != Operation.UNSHARE) {
            return;
        }
        if (objectRef.type != ITaggingService.TaggableType.DATASET) {
            return;
        }

        FlowRecipe consumingRecipe = findConsumingRecipeInZone(contextProjectKey, zone.getId(), objectRef);
        if (consumingRecipe != null) {
            throw new CobuildToolValidationException(
                    "Dataset '%s' cannot be unshared from zone '%s' because it is an input of recipe '%s' in that zone. When a recipe or one of its outputs is moved, DSS keeps the recipe inputs in their own zones but shares them to the recipe's zone automatically.".formatted(
                            objectRef.id,
                            zone.getName(),
                            consumingRecipe.getName()));
        }
    }

    /**
     * Looks up the dataset in the cached project flow graph and returns the first successor recipe
     * whose zone matches zoneId, or null. A dataset absent from the graph, or used only by recipes
     * in other zones, yields null.
     */
    @Nullable
    private FlowRecipe findConsumingRecipeInZone(
            String contextProjectKey,
            String zoneId,
            TaggableObjectsService.TaggableObjectRef datasetRef) throws Exception {
        ProjectFlowGraph projectGraph = flowGraphService.getProjectGraphUnsafe(contextProjectKey);
        // The graph is keyed by full id relative to the context project, so a dataset from another
        // project is found under its qualified id.
        FlowComputable datasetNode = projectGraph.getComputable(
                toSmartObjectRef(contextProjectKey, datasetRef).getFullId(contextProjectKey));
        if (datasetNode == null) {
            return null;
        }

        for (GraphNode successor : datasetNode.getSuccessors()) {
            if (successor instanceof FlowRecipe recipe) {
                // The recipe's zone is read from the same graph, using the recipe's own project
                // key relative to the context project.
                Zone recipeZone = projectGraph.getZone(SmartObjectRef.fromResolved(
                        ITaggingService.TaggableType.RECIPE,
                        recipe.getProjectKey(),
                        recipe.getName(),
                        contextProjectKey));
                // Recipes with no zone in the graph are skipped; only an exact zone id match
                // counts.
                if (recipeZone != null && Objects.equals(recipeZone.getId(), zoneId)) {
                    return recipe;
                }
            }
        }

        return null;
    }

    /**
     * Null-safe, so a missing type is reported as unsupported instead of throwing.
     */
    private boolean isSupportedFlowZoneType(ITaggingService.TaggableType type) {
        return type != null && (type.isFlowItem() || type == ITaggingService.TaggableType.GENAI_EVALUATION_STORE);
    }

    /**
     * Returns the single type shared by all objects, or null for mixed types or an empty list. For
     * example, [DATASET, DATASET] gives DATASET, and [DATASET, RECIPE] gives null on the second
     * element.
     */
    @Nullable
    private ITaggingService.TaggableType getUniqueType(List<RequestObject> objects) {
        ITaggingService.TaggableType uniqueType = null;
        for (RequestObject object : objects) {
            if (uniqueType == null) {
                uniqueType = object.type;
            } else if (uniqueType != object.type) {
                return null;
            }
        }
        return uniqueType;
    }

    /**
     * Naive English plural: the readable name plus "s", used only for the activity label.
     */
    private String pluralizeType(ITaggingService.TaggableType type) {
        return type.toHumanReadableString() + "s";
    }

    /**
     * The context project key lets the SmartObjectRef tell local objects apart from objects in
     * other projects.
     */
    private SmartObjectRef toSmartObjectRef(String contextProjectKey, TaggableObjectsService.TaggableObjectRef objectRef) {
        return SmartObjectRef.fromResolved(objectRef.type, objectRef.projectKey, objectRef.id, contextProjectKey);
    }

    private static ObjectRef toObjectRef(TaggableObjectsService.TaggableObjectRef objectRef) {
        return new ObjectRef(objectRef.projectKey, objectRef.type, objectRef.id);
    }

    /**
     * Returns an unmodifiable list in the same order as the prepared refs.
     */
    private static List<ObjectRef> toObjectRefs(List<TaggableObjectsService.TaggableObjectRef> refs) {
        return refs.stream().map(CobuildManageFlowZoneObjectsTool::toObjectRef).toList();
    }

    /**
     * Inverse of toObjectRef, used when reporting changed objects to the framework.
     */
    private static TaggableObjectsService.TaggableObjectRef toTaggableObjectRef(ObjectRef objectRef) {
        return new TaggableObjectsService.TaggableObjectRef(objectRef.projectKey(), objectRef.type(), objectRef.id());
    }

    /**
     * Output of the read phase: the resolved zone, the normalized refs in request order, and the
     * zone ids to report as updated.
     */
    private record PreparedRequest(
            Zone zone,
            List<TaggableObjectsService.TaggableObjectRef> objectRefs,
            Set<String> updatedZoneIds) {
    }
}

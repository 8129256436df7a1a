/*
 * Lists the Flow objects of one zone in the current project, as a cobuild tool. META declares the
 * tool's name, description, READ_CONF privilege and read capability, and builds a new handler.
 * getLifecycleActivities builds the start and completion messages. execute runs in a read
 * transaction: it checks the privilege, resolves the zone, adds the default zone's implicit items,
 * and merges the owned items with the shared ones, deduplicated by type, project and id. Each kept
 * reference is turned into an item with a display name, and foreign objects get an access check
 * first.
 */
package com.daltetra.dip.server.cobuild.tools.flow;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.dao.ZonesDAO;
import com.daltetra.dip.exceptions.ForbiddenObjectException;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;

import jakarta.validation.constraints.NotBlank;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildListObjectsInZoneTool extends CobuildTool<CobuildListObjectsInZoneTool.Request, CobuildListObjectsInZoneTool.Result> {

    public static final String TOOL_NAME = "list_objects_in_zone";

    /**
     * Every constant except ALL must match a TaggableType constant by name, because toTaggableType
     * uses valueOf(name()); a constant without a match would throw IllegalArgumentException when
     * converted.
     */
    public enum ObjectTypeFilter {
        ALL,
        DATASET,
        RECIPE,
        SAVED_MODEL,
        MODEL_EVALUATION_STORE,
        GENAI_EVALUATION_STORE,
        MANAGED_FOLDER,
        STREAMING_ENDPOINT,
        LABELING_TASK,
        RETRIEVABLE_KNOWLEDGE;

        /**
         * Null stands for no type filter, so ALL maps to null; for example, RECIPE maps to
         * TaggableType.RECIPE.
         */
        ITaggingService.@Nullable TaggableType toTaggableType() {
            return this == ALL ? null : ITaggingService.TaggableType.valueOf(name());
        }
    }

    /**
     * A null objectType is read as ALL through effectiveObjectType, both here and in the activity
     * label.
     */
    public record Request(
            @JsonSchemaDoc("Id of the Flow zone to inspect.")
            @NotBlank String zoneId,
            @JsonSchemaDoc("Optional Flow object type filter. Defaults to ALL. Use this to list only datasets, only recipes, only saved models, and so on.")
            @Nullable ObjectTypeFilter objectType
    ) {
        @NotBlank
        public String zoneId() {
            return zoneId;
        }
    }

    /**
     * name is null when the display name is blank or equal to the id, and stays the raw id when
     * enrichment fails. sharedOnly is true only for objects found in the zone's shared list but
     * not in its items.
     */
    public record ZoneObjectItem(
            String smartId,
            @Nullable String name,
            String type,
            boolean sharedOnly,
            boolean isForeign
    ) {
    }

    /**
     * count always equals objects.size(). objectType is the effective filter name, so it is "ALL"
     * when the request gave none.
     */
    public record Result(
            List<ZoneObjectItem> objects,
            String zoneId,
            String zoneName,
            String objectType,
            int count
    ) {
    }

    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "List Flow objects contained in a specific Flow zone of the current project, including both objects that belong to the zone and objects that are shared to it. By default it lists all object kinds in the zone, and it can also be filtered to a specific type such as DATASET, RECIPE, or SAVED_MODEL. In the result, sharedOnly means the object is shared to the zone instead of owned by it, while isForeign means the object belongs to another project.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(p -> p.mayReadProjectContent);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildListObjectsInZoneTool();
        }
    };

    @Autowired private TransactionService transactionService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private TaggableObjectsReadService taggableObjectsReadService;
    @Autowired private FlowZonesService flowZonesService;
    @Autowired private ZonesDAO zonesDAO;
    @Autowired private ProjectsService projectsService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) throws Exception {
        String zoneName;
        // The zone name is only used for the activity label. Any failure falls back to the raw id,
        // so building the label never aborts the tool.
        try (var ignored = transactionService.beginRead()) {
            zoneName = CobuildToolUtils.resolveZoneByIdUnsafe(context.projectKey(), request.zoneId, taggableObjectsReadService).getName();
        } catch (Exception e) {
            logger.warnV("Unable to resolve zone id '%s'", request.zoneId);
            zoneName = request.zoneId;
        }
        var objectType = effectiveObjectType(request);
        String objectLabel;
        // Label choice: ALL gives the translated "objects". Any other type first tries the plural
        // key with an empty default, then the singular key with pluralize as its default. For
        // DATASET that means TAGGABLE_TYPE.DATASET.PLURAL, then TAGGABLE_TYPE.DATASET.
        if (ObjectTypeFilter.ALL == objectType) {
            objectLabel = translate(context, "COBUILD.OBJECT_TYPE_FILTER.ALL", "objects");
        } else {
            objectLabel = translate(context, "TAGGABLE_TYPE." + objectType + ".PLURAL", "");
            if (StringUtils.isEmpty(objectLabel)) {
                objectLabel = translate(context, "TAGGABLE_TYPE." + objectType, pluralize(objectType));
            }
        }
        // objectLabel is assigned more than once, so it is copied into an effectively final
        // variable that the completion lambda can capture.
        var label = objectLabel;
        // The start message uses the pre-resolved zone name. The completion message uses the zone
        // name, id and count from the Result instead.
        return createDescriptionLifecycle(
                translate(context,
                        "COBUILD.ACTIVITY.LIST_OBJECTS_IN_ZONE.STARTED",
                        "**Inspecting** %s in zone [%s](FLOW_ZONE:%s.%s)".formatted(label, zoneName, context.projectKey(), request.zoneId),
                        "object", label,
                        "zone", zoneName,
                        "zoneId", request.zoneId,
                        "projectKey", context.projectKey()
                ),
                result -> translate(context,
                        "COBUILD.ACTIVITY.LIST_OBJECTS_IN_ZONE.COMPLETED",
                        "**Inspected** %s in zone [%s](FLOW_ZONE:%s.%s) (total: %d)".formatted(label, result.zoneName(), context.projectKey(), result.zoneId(), result.count()),
                        "object", label,
                        "zone", result.zoneName(),
                        "zoneId", result.zoneId(),
                        "projectKey", context.projectKey(),
                        "count", result.count()
                )
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        // This read-only tool reports no analytics event.
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        var objectType = effectiveObjectType(request);

        try (var ignored = transactionService.beginRead()) {
            // The privilege is checked here as well as in META, inside the same transaction as the
            // read.
            permissionsService.checkProjectPrivileges(
                    context.authCtx(),
                    context.projectKey(),
                    Privileges.ProjectLevelPrivilegeType.READ_CONF
            );

            // Whitespace-only ids become null here and are rejected, even if the @NotBlank check
            // was passed.
            var normalizedZoneId = StringUtils.trimToNull(request.zoneId);
            if (normalizedZoneId == null) {
                throw new CobuildToolValidationException("Missing flow zone.");
            }
            // A missing zone is an error, except for the id "default", which is built in memory
            // with Zone.newDefaultZone instead of being loaded.
            Zone zone = zonesDAO.getOrNull(context.projectKey(), normalizedZoneId);
            if (zone == null) {
                if ("default".equals(normalizedZoneId)) {
                    zone = Zone.newDefaultZone(context.projectKey());
                } else {
                    throw new CobuildToolValidationException("Zone id '%s' not found in project %s.".formatted(normalizedZoneId, context.projectKey()));
                }
            }
            // Include the items that implicitly belong to the default zone
            flowZonesService.addImplicitItemsToDefaultZone(zone);

            // LinkedHashMap keeps insertion order, so owned items come before shared ones. The key
            // makes sure each object appears once.
            Map<String, ZoneObjectItem> objectsByKey = new LinkedHashMap<>();
            var requestedType = objectType.toTaggableType();
            for (SmartObjectRef ref : zone.getItems()) {
                // requestedType is null only for ALL, so with no filter nothing is skipped.
                if (requestedType != null && requestedType != ref.objectType) {
                    continue;
                }
                // put means a repeated owned reference replaces the earlier value but keeps its
                // original position.
                objectsByKey.put(objectKey(context.projectKey(), ref), toZoneObjectItem(context, ref, false));
            }
            for (SmartObjectRef ref : zone.getShared()) {
                if (requestedType != null && requestedType != ref.objectType) {
                    continue;
                }
                // putIfAbsent means an object that is both owned and shared keeps its owned entry,
                // with sharedOnly false.
                objectsByKey.putIfAbsent(objectKey(context.projectKey(), ref), toZoneObjectItem(context, ref, true));
            }
            // List.copyOf returns an unmodifiable snapshot, and its size becomes count.
            var objects = List.copyOf(objectsByKey.values());
            return new Result(objects, zone.getId(), zone.getName(), objectType.name(), objects.size());
        }
    }

    private static ObjectTypeFilter effectiveObjectType(Request request) {
        return request.objectType() == null ? ObjectTypeFilter.ALL : request.objectType();
    }

    /**
     * Appends "s" to the type's human-readable form. Null or ALL gives "objects".
     */
    private static String pluralize(ObjectTypeFilter objectType) {
        if (objectType != null) {
            var taggableType = objectType.toTaggableType();
            if (taggableType != null) {
                return taggableType.toHumanReadableString() + "s";
            }
        }
        return "objects";
    }

    /**
     * The key joins the object type, the project from ref.getProjectKey(contextProjectKey) and the
     * id with "|". For example, dataset orders in project P gives DATASET|P|orders.
     */
    private static String objectKey(String contextProjectKey, SmartObjectRef ref) {
        return ref.objectType.name() + "|" + ref.getProjectKey(contextProjectKey) + "|" + ref.objectId;
    }

    private ZoneObjectItem toZoneObjectItem(ToolExecutionContext context, SmartObjectRef ref, boolean sharedOnly) throws Exception {
        // The raw id is the fallback name and is kept whenever anything below throws.
        String name = ref.objectId;
        try {
            if (ref.isForeign()) {
                // Foreign objects must pass a read-use access check before enrichment. A refusal
                // surfaces as ForbiddenObjectException and is caught below.
                projectsService.failIfNoTaggableObjectReadUseAccess(
                        context.authCtx(),
                        ref.objectType,
                        new AnyLoc(ref.projectKey, ref.objectId),
                        context.projectKey()
                );
            }
            var enrichedRef = taggableObjectsReadService.enrichSmartObjectRef(ref, context.projectKey());
            // A display name that is blank or identical to the id gives a null name, so name is
            // only set when it adds something.
            name = !StringUtils.isBlank(enrichedRef.objectDisplayName) && !enrichedRef.objectDisplayName.equals(ref.objectId)
                    ? enrichedRef.objectDisplayName
                    : null;
        } catch (ForbiddenObjectException e) {
            // Both failure paths only log, and the item is still returned with the raw id as its
            // name.
            logger.warn("Foreign Flow-zone object is no longer shared: " + ref, e);
        } catch (Exception e) {
            logger.warn("Unable to enrich Flow-zone object: " + ref, e);
        }
        return new ZoneObjectItem(
                ref.getSmartName(),
                name,
                ref.objectType.name(),
                sharedOnly,
                ref.isForeign()
        );
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.tools.listobjectsinzone");
}

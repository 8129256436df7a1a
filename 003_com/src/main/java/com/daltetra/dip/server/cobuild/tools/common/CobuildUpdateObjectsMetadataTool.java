/*
 * Cobuild tool that updates descriptions, short descriptions and tags on taggable objects of the
 * current project. A request holds update operations, each applying one change set to a list of
 * object references. Both the validation annotations and execute require each operation to set at
 * least one field and not mix tags with addTags or removeTags. execute rejects objects whose id
 * resolves to another project, then, in one write transaction, checks WRITE_CONF, passes every
 * object to CobuildObjectMetadataService and commits once. The returned metadata feeds the
 * updated-object list and the usage event.
 */
package com.daltetra.dip.server.cobuild.tools.common;

import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.util.AnyLoc;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.gson.JsonObject;

import jakarta.validation.Valid;
import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildUpdateObjectsMetadataTool extends CobuildTool<CobuildUpdateObjectsMetadataTool.Request, CobuildUpdateObjectsMetadataTool.Result> {

    public static final String TOOL_NAME = "update_objects_metadata";

    /**
     * Only objectId is checked for belonging to the current project; objectType is passed through
     * to the metadata service unchanged.
     */
    public record ObjectRef(
            @NotNull ITaggingService.TaggableType objectType,
            @JsonSchemaDoc("Object ID in the current project. Updating objects from another project is not supported.")
            @NotBlank String objectId) {
    }

    /**
     * The checks below treat only null as absent, so an empty string or empty set still counts as
     * a provided update. The same values apply to every object in objects.
     */
    public record Update(
            @JsonSchemaDoc("Objects receiving this metadata update.")
            @NotEmpty List<@Valid ObjectRef> objects,
            @JsonSchemaDoc("Updated long description. Omit to leave unchanged. Use an empty string to clear it.")
            @Nullable String description,
            @JsonSchemaDoc("Updated short description. Omit to leave unchanged. Use an empty string to clear it.")
            @Nullable String shortDesc,
            @JsonSchemaDoc("Complete replacement tag list. Omit to preserve existing tags. Cannot be combined with addTags or removeTags.")
            @Nullable Set<String> tags,
            @JsonSchemaDoc("Tags to add while preserving existing tags. Adding an existing tag has no effect.")
            @Nullable Set<String> addTags,
            @JsonSchemaDoc("Tags to remove while preserving all other tags. Removal wins when a tag is also present in addTags.")
            @Nullable Set<String> removeTags) {

        @JsonIgnore
        @AssertTrue(message = "At least one metadata update must be provided for each object.")
        public boolean isMetadataUpdateProvided() {
            return description != null || shortDesc != null || tags != null || addTags != null || removeTags != null;
        }

        @JsonIgnore
        @AssertTrue(message = "tags cannot be combined with addTags or removeTags.")
        public boolean isTagUpdateUnambiguous() {
            // Allows tags alone, or any mix of addTags and removeTags. For example, tags plus
            // addTags fails, while addTags plus removeTags passes.
            return tags == null || (addTags == null && removeTags == null);
        }
    }

    /**
     * Operations are processed in list order. An object named in two operations is updated twice
     * and appears twice in the result.
     */
    public record Request(
            @JsonSchemaDoc("Metadata update operations to apply. Each operation can target several objects sharing the same change. All operations are applied atomically.")
            @NotEmpty List<@Valid Update> updates) {
    }

    public record Result(List<CobuildObjectMetadataService.Metadata> objects) {
    }

    /**
     * Static descriptor giving the tool name, the request class, the WRITE_CONF project privilege,
     * the profile capability to write project content and the edit_project permission group. Each
     * buildHandler call creates a new handler.
     */
    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Update common metadata for one or more taggable DSS project objects. Group objects sharing the same changes in one update operation. Omitted fields remain unchanged; use tags to replace all tags, or addTags/removeTags for incremental changes. Empty strings or empty tag arrays clear values. Use the zone metadata tools for flow zones.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of(profile -> profile.mayWriteProjectContent);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            // Returns the same permission group for any request, so request may be null.
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildUpdateObjectsMetadataTool();
        }
    };

    @Autowired
    private CobuildObjectMetadataService metadataService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private TransactionService transactionService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) throws Exception {
        return createDescriptionLifecycle(
                translate(context, "COBUILD.ACTIVITY.UPDATE_OBJECTS_METADATA.STARTED", "**Updating** objects metadata"),
                result -> translate(context, "COBUILD.ACTIVITY.UPDATE_OBJECTS_METADATA.COMPLETED", "**Updated** objects metadata"));
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        // Builds one updated-object change per result entry from the context's project key,
        // keeping result order, duplicates included.
        return result.objects().stream()
                .map(metadata -> CobuildTaggableObjectChange.updated(
                        CobuildObjectMetadataService.toTaggableObjectRef(context.projectKey(), metadata)))
                .toList();
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        // The event records the result count, duplicates included, and a hash of the updates
        // list's record string form instead of the objects themselves.
        JsonObject params = new JsonObject();
        params.addProperty("count", result.objects().size());
        params.addProperty("objectsh", CobuildToolUtils.dkuHashCode(request.updates().toString()));
        return new CobuildWt1Event("cobuild-objects-metadata-save", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Re-checks the two record rules across all operations before anything is written. It
        // throws on the first failing rule with the same message as its annotation.
        if (request.updates().stream().anyMatch(update -> !update.isMetadataUpdateProvided())) {
            throw new CobuildToolValidationException("At least one metadata update must be provided for each object.");
        }
        if (request.updates().stream().anyMatch(update -> !update.isTagUpdateUnambiguous())) {
            throw new CobuildToolValidationException("tags cannot be combined with addTags or removeTags.");
        }
        // Every object reference is checked before the transaction opens, so one foreign id
        // rejects the whole request with no object updated. The project key comes from
        // AnyLoc.resolveSmart applied to the id and the current project.
        for (Update update : request.updates()) {
            for (ObjectRef object : update.objects()) {
                AnyLoc loc = AnyLoc.resolveSmart(context.projectKey(), object.objectId());
                if (!context.projectKey().equals(loc.getProjectKey())) {
                    throw new CobuildToolValidationException(
                            "Cannot update foreign object %s '%s'; object metadata updates must target objects in project %s."
                                    .formatted(object.objectType(), object.objectId(), context.projectKey()));
                }
            }
        }

        // The commit is reached only after every object update has returned. An exception from the
        // permission check or any update skips it, and the try closes the transaction uncommitted.
        try (RWTransaction transaction = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            projectsService.checkPerm(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            List<CobuildObjectMetadataService.Metadata> updatedObjects = new ArrayList<>();
            for (Update update : request.updates()) {
                for (ObjectRef object : update.objects()) {
                    // Each call gets the operation's full field set plus the conversation and run
                    // ids from the context; the returned metadata is collected in call order.
                    updatedObjects.add(metadataService.update(
                            context.authCtx(),
                            context.projectKey(),
                            new CobuildObjectMetadataService.ObjectRef(object.objectType(), object.objectId()),
                            update.description(),
                            update.shortDesc(),
                            update.tags(),
                            update.addTags(),
                            update.removeTags(),
                            context.conversationId(),
                            context.runId()));
                }
            }
            transaction.commit("updated metadata for %d object(s)".formatted(updatedObjects.size()));
            // Returns an unmodifiable copy, so the result does not share the working list.
            return new Result(List.copyOf(updatedObjects));
        }
    }
}

/*
 * Updates the editable metadata of one flow zone: name, color, description, short description and
 * tags. META requires WRITE_CONF, the write-content capability and the edit_project permission
 * group. execute validates the request, then in a write transaction as the logged-in user checks
 * the privilege, loads the zone and applies only the fields that were given. It then saves the
 * zone, invalidates the flow graph cache, commits, and returns the zone's resulting state.
 * getUpdatedObjects reports the zone as changed, and getWt1Event sends a hashed zone id.
 */
package com.daltetra.dip.server.cobuild.tools.flow;

import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotBlank;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildUpdateZoneMetadataTool extends CobuildTool<CobuildUpdateZoneMetadataTool.Request, CobuildUpdateZoneMetadataTool.Result> {

    public static final String TOOL_NAME = "update_zone_metadata";

    /**
     * For every optional field, null means leave unchanged. An empty string or empty list clears
     * description, shortDesc or tags, but a blank zoneName or color is rejected in execute.
     */
    public record Request(
            @JsonSchemaDoc("Zone to update. Must be a flow zone id from the current project.") @NotBlank String zoneId,
            @JsonSchemaDoc("Updated display name for the zone. Omit to leave unchanged.") @Nullable String zoneName,
            @JsonSchemaDoc("Updated hex color for the zone. Omit to leave unchanged.") @Nullable String color,
            @JsonSchemaDoc("Updated long description. Omit to leave unchanged. Use an empty string to clear it.") @Nullable String description,
            @JsonSchemaDoc("Updated short description shown in compact UI contexts. Omit to leave unchanged. Use an empty string to clear it.") @Nullable String shortDesc,
            @JsonSchemaDoc("Updated zone tags. Omit to leave unchanged. Use an empty array to clear tags.") @Nullable List<String> tags
    ) {
        @JsonIgnore
        @AssertTrue(message = "At least one of zoneName, color, description, shortDesc, or tags must be provided.")
        public boolean isMetadataUpdateProvided() {
            return zoneName != null || color != null || description != null || shortDesc != null || tags != null;
        }

        @NotBlank
        public String zoneId() {
            return zoneId;
        }
    }

    /**
     * description and shortDesc are never null here, only empty strings, and tags is an empty list
     * when the zone has none.
     */
    public record Result(String zoneId, String zoneName, String color, String description, String shortDesc, List<String> tags) {}

    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Update the editable properties of an existing flow zone: name, color, long description, short description shown in compact UI contexts, and tags.";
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
            return List.of(p -> p.mayWriteProjectContent);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            // The permission group is the same for every request, so the request argument, which
            // may be null, is not used.
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildUpdateZoneMetadataTool();
        }
    };

    @Autowired private FlowZonesService flowZonesService;
    @Autowired private FlowGraphService flowGraphService;
    @Autowired private ProjectsService projectsService;
    @Autowired private TaggableObjectsReadService taggableObjectsReadService;
    @Autowired private TransactionService transactionService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) throws Exception {
        // The label is resolved before the update and reused in the completion message, so a
        // rename still shows the old label there.
        var zone = getZoneLabel(context, request.zoneId());
        return createDescriptionLifecycle(
                translate(context,
                        "COBUILD.ACTIVITY.UPDATE_ZONE_METADATA.STARTED",
                        "**Updating** metadata for zone [%s](FLOW_ZONE:%s.%s)".formatted(zone, context.projectKey(), request.zoneId()),
                        "zone", zone,
                        "zoneId", request.zoneId(),
                        "projectKey", context.projectKey()
                ),
                result -> translate(context,
                        "COBUILD.ACTIVITY.UPDATE_ZONE_METADATA.COMPLETED",
                        "**Updated** metadata for zone [%s](FLOW_ZONE:%s.%s)".formatted(zone, context.projectKey(), request.zoneId()),
                        "zone", zone,
                        "zoneId", request.zoneId(),
                        "projectKey", context.projectKey()
                )
        );
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        // Exactly one change is reported: the FLOW_ZONE ref built from the context project and the
        // result's zone id.
        return List.of(
                CobuildTaggableObjectChange.updated(new TaggableObjectsService.TaggableObjectRef(context.projectKey(), ITaggingService.TaggableType.FLOW_ZONE, result.zoneId))
        );
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        var params = new JsonObject();
        // Only a hash of the zone id is sent, under the property "zoneh".
        params.addProperty("zoneh", CobuildToolUtils.dkuHashCode(result.zoneId));
        return new CobuildWt1Event("cobuild-flow-zone-metadata-save", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Trimming turns " Sales " into "Sales" and "  " into null. Null inputs stay null without
        // trimming.
        var zoneName = request.zoneName() != null ? StringUtils.trimToNull(request.zoneName()) : null;
        var color = request.color() != null ? StringUtils.trimToNull(request.color()) : null;

        // A supplied value that trims to null was blank rather than omitted, so it is an error
        // instead of a no-op.
        if (request.zoneName() != null && zoneName == null) {
            throw new CobuildToolValidationException("Zone name cannot be blank.");
        }
        if (request.color() != null && color == null) {
            throw new CobuildToolValidationException("Zone color cannot be blank.");
        }
        // This repeats the @AssertTrue rule so execute also rejects an empty update by itself.
        if (!request.isMetadataUpdateProvided()) {
            throw new CobuildToolValidationException("At least one of zoneName, color, description, shortDesc, or tags must be provided.");
        }

        try (var transaction = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            // The privilege is checked again inside the write transaction, before the zone is
            // read.
            projectsService.checkPerm(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            Zone zone;
            try {
                // The FLOW_ZONE lookup result is cast to Zone. A missing zone is turned into a
                // validation error that names the id and the project.
                zone = (Zone) taggableObjectsReadService.getMandatory(context.projectKey(), ITaggingService.TaggableType.FLOW_ZONE, request.zoneId());
            } catch (NotFoundException e) {
                throw new CobuildToolValidationException("Flow zone '%s' not found in project %s".formatted(request.zoneId(), context.projectKey()));
            }

            // Only supplied fields are written. Name and color use their trimmed values.
            if (zoneName != null) {
                zone.setName(zoneName);
            }
            if (color != null) {
                zone.setColor(color);
            }
            // description and shortDesc are stored untrimmed, so an empty string is saved as is
            // and clears the field.
            if (request.description() != null) {
                zone.description = request.description();
            }
            if (request.shortDesc() != null) {
                zone.shortDesc = request.shortDesc();
            }
            if (request.tags() != null) {
                // The tags are copied into a new ArrayList, so the zone does not hold the
                // request's list.
                zone.tags = new ArrayList<>(request.tags());
            }

            // The steps run in order: save through flowZonesService, drop the cached flow graph
            // for the project, then commit with a message naming the zone.
            flowZonesService.edit(context.projectKey(), zone, context.authCtx());
            flowGraphService.invalidateCache(context.projectKey());
            transaction.commit("updated metadata for flow zone %s".formatted(zone.getId()));
            // The result is built from the edited zone object, so it shows unchanged fields
            // alongside the new ones.
            return toResult(zone);
        }
    }

    /**
     * Null description and shortDesc become "", and null tags become an empty list. The tags are
     * copied into an unmodifiable list.
     */
    private static Result toResult(Zone zone) {
        return new Result(
                zone.getId(),
                zone.getName(),
                zone.getColor(),
                StringUtils.defaultString(zone.description),
                StringUtils.defaultString(zone.shortDesc),
                zone.tags == null ? List.of() : List.copyOf(zone.tags)
        );
    }

    /**
     * Any failure, including an unknown zone, falls back to the raw id, so building the label
     * never aborts the tool.
     */
    private String getZoneLabel(ToolExecutionContext context, String zoneId) {
        try (var ignored = transactionService.beginRead()) {
            var zone = CobuildToolUtils.resolveZoneByIdUnsafe(context.projectKey(), zoneId, taggableObjectsReadService);
            return CobuildToolUtils.formatZoneLabel(zone);
        } catch (Exception e) {
            return zoneId;
        }
    }
}

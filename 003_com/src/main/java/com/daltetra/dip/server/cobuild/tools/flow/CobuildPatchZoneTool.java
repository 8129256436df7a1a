/*
 * Updates a flow zone's name, color and/or description on behalf of a Cobuild run. execute first
 * trims and validates the optional fields outside any transaction. Inside one write transaction it
 * then rechecks WRITE_CONF, resolves the zone by id, tags it with the conversation and run ids,
 * and applies only the supplied fields. It saves through FlowZonesService, drops the project's
 * cached flow graph and commits. The returned Result and getUpdatedObjects both describe the zone
 * as saved, so callers see the final values even for fields left unchanged.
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
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.RWTransaction;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildPatchZoneTool extends CobuildTool<CobuildPatchZoneTool.Request, CobuildPatchZoneTool.Result> {

    public static final String TOOL_NAME = "patch_zone";

    /**
     * Gates the tool on WRITE_CONF project privilege and a licensed profile whose
     * mayWriteProjectContent is true; buildHandler returns a new handler instance on every call.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Update a Flow zone's name, color, and/or description in the current project. The target zone must be identified by zone id.";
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
        public CobuildToolPermissionDefinition getToolPermissionDefinition() {
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildPatchZoneTool();
        }
    };

    /**
     * A null optional field means keep the current value; zoneId is the only field that must be
     * present and non-blank.
     */
    public record Request(
            @JsonSchemaDoc("Zone to update. Must be a flow zone id from the current project.")
            @NotBlank
            String zoneId,
            @JsonSchemaDoc("Optional new display name for the zone. Omit to keep the current name.") @Nullable String newName,
            @JsonSchemaDoc("Optional new hex color for the zone. Omit to keep the current color.") @Nullable String newColor,
            @JsonSchemaDoc("Optional new description for the zone. Omit to keep the current description. Pass an empty string to clear the description.")
            @Nullable String newDescription) {
    }

    /**
     * Carries the zone's values after the edit, so a call that changes only the color still
     * returns the current name and description.
     */
    public record Result(String zoneId, String zoneName, String color, @Nullable String description) {
    }

    @Autowired
    private FlowZonesService flowZonesService;

    @Autowired
    private FlowGraphService flowGraphService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private TaggableObjectsReadService taggableObjectsReadService;

    @Autowired
    private TransactionService transactionService;

    @Override
    public String activityDescription(ToolExecutionContext context, Request request) {
        return translate(
                context,
                "COBUILD.ACTIVITY.PATCH_ZONE",
                "Updating flow zone %s".formatted(request.zoneId()),
                "zone",
                request.zoneId()
        );
    }

    /**
     * Reports the one zone as updated, keyed by project, the FLOW_ZONE type and the id taken from
     * the result rather than the request.
     */
    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result) {
        return List.of(CobuildTaggableObjectChange.updated(
                new TaggableObjectsService.TaggableObjectRef(
                        context.projectKey(),
                        ITaggingService.TaggableType.FLOW_ZONE,
                        result.zoneId()
                )
        ));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        return new CobuildWt1Event("cobuild-flow-zone-save");
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // trimToNull turns "  Teal " into "Teal" and "   " into null; the raw request values are
        // kept so that omitted and blank input can be told apart below.
        String newName = request.newName() != null ? StringUtils.trimToNull(request.newName()) : null;
        String newColor = request.newColor() != null ? StringUtils.trimToNull(request.newColor()) : null;
        String newDescription = request.newDescription() != null ? StringUtils.trimToNull(request.newDescription()) : null;

        // A name that was sent but is blank after trimming is rejected instead of being treated as
        // omitted; the color gets the same rule.
        if (request.newName() != null && newName == null) {
            throw new CobuildToolValidationException("Zone name cannot be blank.");
        }
        if (request.newColor() != null && newColor == null) {
            throw new CobuildToolValidationException("Zone color cannot be blank.");
        }
        // This tests the raw request fields, so a request holding only newDescription "" passes:
        // it is a request to clear the description.
        if (request.newName() == null && request.newColor() == null && request.newDescription() == null) {
            throw new CobuildToolValidationException("At least one of newName, newColor, or newDescription must be provided.");
        }

        // Any exception thrown before tx.commit leaves the try block with the transaction closed
        // uncommitted.
        try (RWTransaction tx = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            // The privilege is checked again here, inside the transaction, even though META
            // already declares WRITE_CONF.
            projectsService.checkPerm(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            Zone zone = CobuildToolUtils.resolveZoneById(context.projectKey(), request.zoneId(), taggableObjectsReadService);
            // The Cobuild tag is put on the zone object before it is passed to
            // flowZonesService.edit.
            TaggableObjectsService.CobuildTags.markAsUpdatedByCobuild(zone, context.conversationId(), context.runId());
            if (newName != null) {
                zone.setName(newName);
            }
            if (newColor != null) {
                zone.setColor(newColor);
            }
            // The raw value decides whether the description changes: "" or "  " trims to null and
            // clears it, "Sales " becomes "Sales", and null leaves it as it is.
            if (request.newDescription() != null) {
                zone.description = newDescription;
            }

            flowZonesService.edit(context.projectKey(), zone, context.authCtx());

            // Runs after the edit so that later reads rebuild the flow graph instead of using a
            // cached copy that holds the old zone data.
            flowGraphService.invalidateCache(context.projectKey());

            tx.commit(withCobuildCommitPrefix("patched flow zone %s".formatted(zone.getId())));

            // Built from the zone object after the edit, not from the request.
            return new Result(zone.getId(), zone.getName(), zone.getColor(), zone.description);
        }
    }
}

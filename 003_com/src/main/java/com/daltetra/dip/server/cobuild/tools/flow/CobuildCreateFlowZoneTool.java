/*
 * Creates a named flow zone in the caller's project when a cobuild tool call asks for one. META
 * gives the framework the tool's name, description, privilege checks, profile checks and
 * permission group, and its buildHandler returns a new handler object on each call. execute trims
 * the request and fills in a default color. Then, inside one write transaction, it checks
 * WRITE_CONF, creates the zone, invalidates the flow graph cache and commits. The returned Result
 * supplies the completion activity link and the created-object notification.
 */
package com.daltetra.dip.server.cobuild.tools.flow;

import static com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType.WRITE_CONF;
import static com.daltetra.dip.server.services.ITaggingService.TaggableType.FLOW_ZONE;

import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildTaggableObjectChange;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.FlowZonesService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicensedProfile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildCreateFlowZoneTool
    extends CobuildTool<CobuildCreateFlowZoneTool.Request, CobuildCreateFlowZoneTool.Result>
{

    public static final String TOOL_NAME = "create_flow_zone";
    /**
     * Used when the requested color is null, empty or whitespace-only after trimming.
     */
    private static final String DEFAULT_ZONE_COLOR = "#D1D8DA";

    public record Request(
        @JsonSchemaDoc("""
            Name of the flow zone to create in the current project.""")
        @NotBlank String zoneName,
        @JsonSchemaDoc("""
            Optional hex color for the flow zone, for example '#5BAE3D'. Defaults to a neutral DSS zone color when omitted.""")
        @Nullable String color
    ) {
        /**
         * Overrides the record accessor only so that NotBlank sits on the accessor method as well
         * as on the component.
         */
        @Override
        @NotBlank
        public String zoneName() {
            return zoneName;
        }
    }

    public record Result(
        String zoneId,
        String zoneName,
        String color) {
    }

    /**
     * buildHandler returns a new instance each time, so the injected fields below belong to a
     * single handler object and are not shared through META.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<Request, Result>() {

        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return """
                Create a new Flow zone in the current project. Use this when the user explicitly wants a new named zone in the Flow. Supports specifying a custom color for the zone.""";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(WRITE_CONF);
        }

        @Override
        public List<Predicate<LicensedProfile>> requiredUserProfileCapabilities() {
            // Besides WRITE_CONF on the project, the user's licensed profile must allow writing
            // project content.
            return List.of(profile -> profile.mayWriteProjectContent);
        }

        @Override
        public CobuildToolPermissionDefinition getToolPermissionDefinition(
            @Nullable Request request) {
            return CobuildPermissionGroups.definitionForGroup("edit_project");
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildCreateFlowZoneTool();
        }
    };

    @Autowired
    private FlowZonesService flowZonesService;

    @Autowired
    private FlowGraphService flowGraphService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private TransactionService transactionService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(
        ToolExecutionContext context,
        Request request) {
        // The started message shows the requested name untrimmed. The completed message uses the
        // stored zone's name and id to build a FLOW_ZONE link in the form projectKey.zoneId.
        return createDescriptionLifecycle(
            translate(context, "COBUILD.ACTIVITY.CREATE_FLOW_ZONE.STARTED", "**Creating** flow zone %s".formatted(request.zoneName()),
                "name", request.zoneName()),
            result -> translate(context, "COBUILD.ACTIVITY.CREATE_FLOW_ZONE.COMPLETED",
                "**Created** flow zone [%s](FLOW_ZONE:%s.%s)".formatted(result.zoneName(), context.projectKey(), result.zoneId()),
                "name", result.zoneName(), "zoneId", result.zoneId(), "projectKey", context.projectKey()));
    }

    @Override
    public List<CobuildTaggableObjectChange> getUpdatedObjects(ToolExecutionContext context, Result result)
    {
        // Reports the new zone as a created taggable object, using the id read from the zone after
        // creation.
        return List.of(CobuildTaggableObjectChange.created(new TaggableObjectRef(context.projectKey(), FLOW_ZONE, result.zoneId())));
    }

    @Override
    public CobuildWt1Event getWt1Event(
        ToolExecutionContext context,
        Request request,
        Result result) {
        return new CobuildWt1Event("cobuild-flow-zone-create");
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // trimToNull maps null, empty and whitespace-only values to null, so "  Sales " becomes
        // "Sales" and "   " counts as missing.
        String zoneName = StringUtils.trimToNull(request.zoneName());
        String color = StringUtils.trimToNull(request.color());

        // A name that is empty after trimming stops the call before any transaction is opened.
        if (zoneName == null) {
            throw new CobuildToolValidationException("Missing flow zone name.");
        }

        if (color == null) {
            color = DEFAULT_ZONE_COLOR;
        }

        // The permission check, creation, cache invalidation and commit all run in one write
        // transaction opened as the logged-in user. If any step throws, commit is never reached.
        try (RWTransaction tx = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            projectsService.checkPerm(context.authCtx(), context.projectKey(), WRITE_CONF);
            // The id is passed as null. Result reads zone.getId() after create, so the returned id
            // is whatever create leaves on this object.
            var zone = new Zone(null, zoneName, color, context.projectKey());
            flowZonesService.create(context.projectKey(), zone, context.authCtx());
            // Runs after creation, so cached flow graph data for the project is dropped only once
            // the new zone exists.
            flowGraphService.invalidateCache(context.projectKey());
            // The commit message carries the trimmed zone name.
            tx.commit("created flow zone %s".formatted(zoneName));
            return new Result(zone.getId(), zone.getName(), zone.getColor());
        } catch (Exception e) {
            // Every exception, including a failed permission check, is rethrown as a validation
            // exception that keeps only the original message.
            throw new CobuildToolValidationException(e.getMessage());
        }
    }

}

/*
 * Reads a flow zone's editable properties (name, color, long and short descriptions, tags) for a
 * cobuild tool call. The requested zone id is resolved twice. The first time is for the start
 * activity message, where any failure falls back to showing the raw id. The second is in execute,
 * inside a read transaction after a READ_CONF check, where a missing zone becomes a validation
 * error. toResult replaces null descriptions with empty strings and null tags with an empty list.
 * The tracking event carries only a hash of the zone id.
 */
package com.daltetra.dip.server.cobuild.tools.flow;

import static com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType.READ_CONF;
import static com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils.dkuHashCode;
import static com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils.resolveZoneByIdUnsafe;
import static com.daltetra.dip.server.services.ITaggingService.TaggableType.FLOW_ZONE;

import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicensedProfile;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildGetZoneMetadataTool
    extends CobuildTool<CobuildGetZoneMetadataTool.Request, CobuildGetZoneMetadataTool.Result>
{

    public static final String TOOL_NAME = "get_zone_metadata";

    public record Request(
        @JsonSchemaDoc("""
            Zone to read. Must be a flow zone id from the current project.""")
        @NotBlank String zoneId)
    {
        /**
         * Overrides the record accessor only so that NotBlank sits on the accessor method as well
         * as on the component.
         */
        @Override
        @NotBlank
        public String zoneId() {
            return zoneId;
        }
    }

    public record Result(
        String zoneId,
        String zoneName,
        String color,
        String description,
        String shortDesc,
        List<String> tags)
    {
    }

    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<Request, Result>() {

        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return """
                Return the editable properties of a flow zone: name, color, long description, short description shown in compact UI contexts, and tags.""";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(READ_CONF);
        }

        @Override
        public List<Predicate<LicensedProfile>> requiredUserProfileCapabilities() {
            // Pairs with READ_CONF: the user's licensed profile must allow reading project
            // content.
            return List.of(profile -> profile.mayReadProjectContent);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildGetZoneMetadataTool();
        }
    };

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private TaggableObjectsReadService taggableObjectsReadService;

    @Autowired
    private TransactionService transactionService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(
        ToolExecutionContext context,
        Request request) throws Exception {
        // The zone may be unknown at this point. Any exception during resolution is logged and the
        // raw id is shown instead, so the start message is built for any id.
        String zoneName;
        try (Transaction ignored = transactionService.beginRead()) {
            // Uses its own read transaction, separate from the one in execute.
            zoneName = resolveZoneByIdUnsafe(context.projectKey(), request.zoneId, taggableObjectsReadService).getName();
        } catch (Exception e) {
            logger.warnV("Unable to resolve zone id '%s'", request.zoneId);
            zoneName = request.zoneId;
        }

        // Only a start message is supplied; no completion message is built from the Result.
        return createTransientLifecycle(
            translate(context, "COBUILD.ACTIVITY.GET_ZONE_METADATA.STARTED",
                "**Reading** metadata for flow zone [%s](FLOW_ZONE:%s.%s)".formatted(zoneName, context.projectKey(), request.zoneId()),
                "zone", zoneName, "zoneId", request.zoneId(), "projectKey", context.projectKey()));
    }

    @Override
    public CobuildWt1Event getWt1Event(
        ToolExecutionContext context,
        Request request,
        Result result) {
        JsonObject params = new JsonObject();
        // Sends a hash of the stored zone's id under "zoneh" instead of the id itself.
        params.addProperty("zoneh", dkuHashCode(result.zoneId()));
        return new CobuildWt1Event("cobuild-flow-zone-metadata-read", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        try (Transaction ignored = transactionService.beginRead()) {
            projectsService.checkPerm(context.authCtx(), context.projectKey(), READ_CONF);
            // The object found for the FLOW_ZONE type is cast to Zone. A null return means no zone
            // with this id exists in the current project.
            Zone zone = (Zone) taggableObjectsReadService.getOrNullUnsafe(context.projectKey(), FLOW_ZONE, request.zoneId());
            if (zone == null) {
                // The exception leaves the try-with-resources block, so the read transaction is
                // closed as it propagates.
                throw new CobuildToolValidationException(
                    "Flow zone '%s' not found in project %s".formatted(request.zoneId(), context.projectKey()));
            }
            return toResult(zone);
        }
    }

    /**
     * Null description and shortDesc become empty strings, and tags become an unmodifiable copy or
     * an empty list, so those three Result fields are never null.
     */
    private static Result toResult(Zone zone) {
        return new Result(
            zone.getId(),
            zone.getName(),
            zone.getColor(),
            StringUtils.defaultString(zone.description),
            StringUtils.defaultString(zone.shortDesc),
            zone.tags == null ? List.of() : List.copyOf(zone.tags));
    }

    /**
     * Used only for the fallback warning in getLifecycleActivities.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.tools.listobjectsinzone");
}

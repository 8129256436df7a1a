/*
 * Defines a tool that reads common metadata for a list of taggable project objects. META gives the
 * tool's name, description and request class, its required READ_CONF privilege and user-profile
 * capability, and returns a new handler instance from buildHandler. execute opens a read
 * transaction and checks project-level READ_CONF. Then, for each reference in request order, it
 * resolves the location, checks read access and reads metadata through
 * CobuildObjectMetadataService. getWt1Event reports the result count and a hash of the requested
 * objects.
 */
package com.daltetra.dip.server.cobuild.tools.common;

import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.google.gson.JsonObject;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildGetObjectsMetadataTool extends CobuildTool<CobuildGetObjectsMetadataTool.Request, CobuildGetObjectsMetadataTool.Result> {
    public static final String TOOL_NAME = "get_objects_metadata";

    /**
     * objectId is resolved with AnyLoc.resolveSmart against the context project, and the metadata
     * is read from the project key of the resolved location.
     */
    public record ObjectRef(
            @NotNull ITaggingService.TaggableType objectType,
            @NotBlank String objectId
    ) {
    }

    /**
     * NotEmpty requires at least one reference, and Valid applies the ObjectRef constraints to
     * each element.
     */
    public record Request(
            @JsonSchemaDoc("Objects whose metadata should be read. Use a one-item list for a single object. Agents use the SAVED_MODEL object type. Use the zone metadata tools for flow zones.")
            @NotEmpty List<@Valid ObjectRef> objects
    ) {
    }

    public record Result(List<CobuildObjectMetadataService.Metadata> objects) {
    }

    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Read common metadata for one or more taggable project objects: name, subtype, description, short description, and tags. Use the zone metadata tools for flow zones.";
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
            // Besides the project privilege, the user's licensed profile must allow reading
            // project content.
            return List.of(profile -> profile.mayReadProjectContent);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildGetObjectsMetadataTool();
        }
    };

    @Autowired private CobuildObjectMetadataService metadataService;
    @Autowired private ProjectsService projectsService;
    @Autowired private TransactionService transactionService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(
            ToolExecutionContext context,
            Request request
    ) throws Exception {
        // The lifecycle is transient and carries only a translated start message, with the given
        // English text as fallback for the key.
        return createTransientLifecycle(translate(
                context,
                "COBUILD.ACTIVITY.GET_OBJECTS_METADATA.STARTED",
                "**Reading** objects metadata"
        ));
    }

    @Override
    public CobuildWt1Event getWt1Event(
            ToolExecutionContext context,
            Request request,
            Result result
    ) {
        JsonObject params = new JsonObject();
        // count equals the number of requested objects, because every reference either adds one
        // result or makes execute throw.
        params.addProperty("count", result.objects().size());
        // The event carries a hash of the request list's string form rather than the object ids
        // themselves.
        params.addProperty("objectsh", CobuildToolUtils.dkuHashCode(request.objects().toString()));
        return new CobuildWt1Event("cobuild-objects-metadata-read", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        try (Transaction T = transactionService.beginRead()) {
            // The project-level check runs before any per-object check. A failure on any object
            // throws and abandons the whole request, so no partial result is returned.
            projectsService.checkPerm(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
            List<CobuildObjectMetadataService.Metadata> objects = new ArrayList<>();
            for (ObjectRef ref : request.objects()) {
                AnyLoc loc = AnyLoc.resolveSmart(context.projectKey(), ref.objectId());
                // Access is checked per object using its type and resolved location, so a
                // reference into another project is checked against that location.
                projectsService.failIfNoTaggableObjectReadUseAccess(context.authCtx(), ref.objectType(), loc, context.projectKey());
                objects.add(metadataService.read(
                        loc.getProjectKey(),
                        new CobuildObjectMetadataService.ObjectRef(ref.objectType(), loc.getId())
                ));
            }
            // List.copyOf returns an unmodifiable copy, so later changes to the working list
            // cannot reach the result.
            return new Result(List.copyOf(objects));
        }
    }
}

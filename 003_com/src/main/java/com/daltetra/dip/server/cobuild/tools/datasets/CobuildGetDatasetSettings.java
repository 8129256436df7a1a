/*
 * Returns a dataset's stored settings as one JSON object. getLifecycleActivities resolves the
 * requested name against the tool context and builds a started-only activity message. execute
 * checks read access and loads the serialized dataset in one read transaction, replaces null
 * descriptions with empty strings, serializes with HTML unescaping, then strips
 * probableNumberOfRecords from formatParams. getWt1Event sends only a hash of the requested name,
 * and META supplies the name, description, request class, required privilege and profile
 * capability, plus a factory for handler instances.
 */
package com.daltetra.dip.server.cobuild.tools.datasets;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildGetDatasetSettings extends CobuildTool<CobuildGetDatasetSettings.Request, CobuildGetDatasetSettings.Result> {
    public static final String TOOL_NAME = "get_dataset_settings";

    @Autowired private TransactionService transactionService;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private ProjectsService projectsService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) throws Exception {
        // The resolved id and project key feed both the markdown link in the default text and the
        // named translation parameters.
        AnyLoc datasetLoc = resolveSmartItem(context, request.datasetName);
        String datasetId = datasetLoc.getId();
        String datasetProjectKey = datasetLoc.getProjectKey();
        // A transient lifecycle is given only the started message; no completion callback is
        // passed, unlike the description lifecycle used for column analysis.
        return createTransientLifecycle(
                translate(context, "COBUILD.ACTIVITY.GET_DATASET_SETTINGS.STARTED", "**Reading** dataset [%s](DATASET:%s.%s) settings".formatted(datasetId, datasetProjectKey, datasetId), "dataset", datasetId, "projectKey", datasetProjectKey));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // Only the hashed dataset name goes into the event, never the raw name.
        params.addProperty("dataseth", CobuildToolUtils.dkuHashCode(request.datasetName));
        return new CobuildWt1Event("cobuild-dataset-settings-read", params);
    }

    public record Request(
            @JsonSchemaDoc("Name of the dataset in DSS.")
            @NotBlank
            String datasetName) { }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // The context project key is both the default for resolving the name and the context
        // passed to the access check.
        AnyLoc datasetLoc = AnyLoc.resolveSmart(context.projectKey(), request.datasetName);
        SerializedDataset sd;
        // The access check and the lookup share one read transaction, which closes at the end of
        // the try; all later steps work on the in-memory object.
        try (var ignored = transactionService.beginRead()) {
            // Runs before the lookup, so a failing check ends execute before any settings are
            // read.
            projectsService.failIfNoDatasetReadUseAccess(context.authCtx(), datasetLoc, context.projectKey());

            sd = datasetsDAO.getOrNull(datasetLoc);
        }

        // A missing dataset becomes a validation exception that names both the id and the project
        // key.
        if (sd == null) {
            throw new CobuildToolValidationException("Dataset '" + datasetLoc.getId() + "' not found in project " + datasetLoc.getProjectKey());
        }

        // Make sure that these properties are never null
        sd.description = sd.description == null ? "" : sd.description;
        // The loaded object is modified in place, so the serialized JSON always carries both
        // properties as strings.
        sd.shortDesc = sd.shortDesc == null ? "" : sd.shortDesc;

        // Serialization happens first and sanitizing second, so removal works on the parsed JSON
        // tree, not on the Java object.
        return new Result(sanitizeForToolOutput(toUnescapedJsonObject(sd)));
    }

    public record Result(JsonObject value) { }

    // ------------------------------------------------------------------------------------------------------------------

    /** Removes fields in settings which should not be exposed in the tool output to Cobuild */
    static JsonObject sanitizeForToolOutput(JsonObject settings) {
        // Both conditions are needed: getAsJsonObject throws on a non-object value, and a missing
        // key is skipped. The object is changed in place and returned.
        if (settings.has("formatParams") && settings.get("formatParams").isJsonObject()) {
            settings.getAsJsonObject("formatParams").remove("probableNumberOfRecords");
        }
        return settings;
    }

    /**
     * Serializes the dataset settings with HTML unescaping and parses them back as a JSON object.
     */
    public static JsonObject toUnescapedJsonObject(SerializedDataset datasetSettings) {
        // checkNotNull throws NullPointerException with this message when parsing yields null.
        return Preconditions.checkNotNull(JSON.parse(JSON.prettyUnescapeHtml(datasetSettings), JsonObject.class), "Could not serialize dataset settings as JSON object");
    }

    // ------------------------------------------------------------------------------------------------------------------

    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {

        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return """
                    Return the full raw settings of a dataset as JSON, exactly as stored on disk. \
                    Includes top-level metadata, connection, format, schema, partitioning, sampling, and all other configuration.\
                    """;
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            // Callers need the READ_CONF project privilege.
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            // The licensed profile must allow reading project content.
            return List.of(p -> p.mayReadProjectContent);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            // Every call returns a new instance; this constructor does not set the @Autowired
            // fields.
            return new CobuildGetDatasetSettings();
        }
    };
}

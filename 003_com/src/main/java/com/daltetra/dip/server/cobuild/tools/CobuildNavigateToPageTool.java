/*
 * Turns a requested page kind and object id into a client navigation state name, plus a JSON
 * object of state parameters for the browser to move to. execute resolves the project key,
 * requires a non-blank id for every kind except FLOW, and then a switch picks the state name and
 * adds the parameters for that kind. Most cases copy the id as given. Model details parse the id,
 * webapps look up their name through WebAppsToolService, and zones are checked or resolved by name
 * inside a read transaction in validateZoneId. Bad input is reported as
 * CobuildToolValidationException.
 */
package com.daltetra.dip.server.cobuild.tools;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.coremodel.Zone;
import com.daltetra.dip.dao.ZonesDAO;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.common.WebAppsToolService;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotNull;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildNavigateToPageTool extends CobuildTool<CobuildNavigateToPageTool.Request, CobuildNavigateToPageTool.Result> {
    private static final String TOOL_NAME = "navigate_to_page";

    /**
     * execute trims projectKey and id, but uses agentVersionId exactly as given.
     */
    public static record Request(
        @JsonSchemaDoc("Type of the page to navigate to.")
        @NotNull PageType pageType,

        @JsonSchemaDoc("Defaults to the current project if omitted.")
        @Nullable String projectKey,

        @JsonSchemaDoc("ID of the object to navigate to. Ignored when `pageType` is `FLOW`, required otherwise.")
        @Nullable String id,

        @JsonSchemaDoc("Required when `pageType` is `AGENT_VERSION`.")
        @Nullable String agentVersionId
    ) {
        public @NotNull PageType pageType() {
            return pageType;
        }
    }

    /**
     * displayName fills the activity message, and the JsonSchemaDoc text tells the caller which id
     * each kind expects.
     */
    public enum PageType {
        @JsonSchemaDoc("Agent version page. Set `id` to the agent id and `agentVersionId` to the version id.")
        AGENT_VERSION("agent version"),

        @JsonSchemaDoc("Dashboard page. Set `id` to the dashboard id.")
        DASHBOARD("dashboard"),

        @JsonSchemaDoc("Dataset Explore page. Set `id` to the dataset name or full dataset name.")
        DATASET_EXPLORE("dataset explore page"),

        @JsonSchemaDoc("Project Flow view. Do not provide `id`.")
        FLOW("Flow"),

        @JsonSchemaDoc("Jupyter notebook page. Set `id` to the notebook id.")
        JUPYTER_NOTEBOOK("Jupyter notebook"),

        @JsonSchemaDoc("Prediction model report page. Set `id` to the full model id.")
        ML_TASK_PREDICTION_MODEL_DETAILS("ML task prediction model details"),

        @JsonSchemaDoc("Recipe page. Set `id` to the recipe name.")
        RECIPE("recipe"),

        @JsonSchemaDoc("Webapp page. Set `id` to the webapp id.")
        WEB_APP("webapp"),

        @JsonSchemaDoc("Flow zone view. Set `id` to the Flow zone id.")
        FLOW_ZONE("zone");

        private final String displayName;

        PageType(String displayName) {
            this.displayName = displayName;
        }
    }

    public static record Result(
        String navigateStateName,
        JsonObject navigateStateParams
    ) {
    }

    /**
     * Requires READ_CONF on the project and a licensed profile that may read project content;
     * buildHandler returns a fresh handler on each call.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<Request, Result>() {
        @Override public String toolName() { return TOOL_NAME; }

        @Override public String description() {
            return "Navigates the user's browser to a specific page in DSS. Only call this tool when user requested it.";
        }

        @Override public Class<Request> requestClass() { return Request.class; }

        @Override
        public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        @Override
        public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            return List.of((Predicate<LimitsStatusComputer.LicensedProfile>) (licensedProfile) -> licensedProfile.mayReadProjectContent);
        }

        @Override public CobuildTool<Request, Result> buildHandler() { return new CobuildNavigateToPageTool(); }
    };

    @Autowired private WebAppsToolService webAppsToolService;
    @Autowired private TransactionService transactionService;
    @Autowired private ZonesDAO zonesDAO;

    @Override
    public String activityDescription(ToolExecutionContext context, Request request) throws Exception {
        // The untranslated fallback already has the display name formatted in, and the page
        // argument lets a translation insert it too. Example: DASHBOARD gives "Navigating to
        // dashboard".
        return translate(context, "COBUILD.ACTIVITY.NAVIGATE_TO_PAGE", "Navigating to %s".formatted(request.pageType().displayName),
                "page", request.pageType().displayName);
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        return CobuildWt1Event.NO_EVENT;
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Example: projectKey " P1 " becomes "P1", while null or blank uses the context's project.
        // The key is added to stateParams before the switch, so every state carries it.
        String projectKey = StringUtils.isNotBlank(request.projectKey()) ? StringUtils.trim(request.projectKey()) : context.projectKey();
        JsonObject stateParams = new JsonObject();
        stateParams.addProperty("projectKey", projectKey);
        PageType pageType = request.pageType();
        // Trimming null yields null, so a missing id on FLOW stays null and is never read.
        String id = StringUtils.trim(request.id());
        // Past this check, every case except FLOW can use id without a null check.
        if (pageType != PageType.FLOW && StringUtils.isBlank(id)) {
            throw new CobuildToolValidationException("id is required for pageType " + pageType);
        }
        String stateName;
        switch (pageType) {
            // FLOW and FLOW_ZONE share this state name; only the zoneId parameter tells them
            // apart.
            case FLOW -> stateName = "projects.project.flow";
            case DASHBOARD -> {
                stateName = "projects.project.dashboards.dashboard.view";
                stateParams.addProperty("dashboardId", id);
            }
            case DATASET_EXPLORE -> {
                // A dotted id is a full dataset name, possibly from another project
                if (id.contains(".")) {
                    // Example: "OTHER.customers" is sent as datasetFullName to the foreign dataset
                    // state, while "customers" is sent as datasetName.
                    stateName = "projects.project.foreigndatasets.dataset.explore";
                    stateParams.addProperty("datasetFullName", id);
                } else {
                    stateName = "projects.project.datasets.dataset.explore";
                    stateParams.addProperty("datasetName", id);
                }
            }
            case RECIPE -> {
                stateName = "projects.project.recipes.recipe";
                stateParams.addProperty("recipeName", id);
            }
            case JUPYTER_NOTEBOOK -> {
                stateName = "projects.project.notebooks.jupyter_notebook";
                stateParams.addProperty("notebookId", id);
            }
            case ML_TASK_PREDICTION_MODEL_DETAILS -> {
                stateName = "projects.project.analyses.analysis.ml.predmltask.model.report";
                // The analysis and ML task ids come from the parsed id, and the unparsed id is
                // also kept as fullModelId.
                FullModelId fmi = FullModelId.parse(id);
                stateParams.addProperty("analysisId", fmi.getTaskLoc().analysisId);
                stateParams.addProperty("mlTaskId", fmi.getTaskLoc().mlTaskId);
                stateParams.addProperty("fullModelId", id);
            }
            case AGENT_VERSION -> {
                // agentVersionId is checked only here, because no other kind uses it.
                if (StringUtils.isBlank(request.agentVersionId())) {
                    throw new CobuildToolValidationException("agentVersionId is required for pageType " + pageType);
                }
                stateName = "projects.project.savedmodels.savedmodel.agent.design";
                stateParams.addProperty("smId", id);
                // Built as "S-", then project key, agent id and version id joined by dashes.
                // Example: project P1, id ag1 and version v2 give S-P1-ag1-v2.
                stateParams.addProperty("fullModelId", "S-" + projectKey + "-" + id + "-" + request.agentVersionId());
            }
            case WEB_APP -> {
                stateName = "projects.project.webapps.webapp.view";
                stateParams.addProperty("webAppId", id);
                // The webapp is looked up so the state carries its name alongside its id; any
                // exception from getWebApp propagates out of execute.
                stateParams.addProperty("webAppName", webAppsToolService.getWebApp(projectKey, id).name);
            }
            case FLOW_ZONE -> {
                stateName = "projects.project.flow";
                // The value stored is the resolved zone id, which differs from the given id when a
                // zone name was supplied.
                stateParams.addProperty("zoneId", validateZoneId(projectKey, id));
            }
            // Never reached with the current constants, since each PageType has a case. It also
            // lets the compiler treat stateName as definitely assigned after the switch.
            default -> throw new CobuildToolValidationException("Unsupported pageType: " + pageType);
        }

        Result result = new Result(stateName, stateParams);
        return result;
    }

    /**
     * Returns id unchanged when it is an existing zone id; otherwise it treats id as a zone name
     * and returns that zone's id when exactly one zone matches. With zero or several matches, it
     * logs and throws a validation error that lists every zone's id and name, so the caller can
     * retry with a valid value. Example: two zones both named Prep make "Prep" fail, while a
     * unique zone named Prep resolves to its id.
     */
    private String validateZoneId(String projectKey, String id) throws IOException {
        try (Transaction ignored = transactionService.beginRead()) {
            Zone zone = zonesDAO.getOrNullUnsafe(projectKey, id);
            if (zone != null) {
                return id;
            }
            // Not a zone id: accept it as a zone name if exactly one zone has it
            List<Zone> zones = zonesDAO.listUnsafe(projectKey);
            // Objects.equals also handles zones whose name is null without throwing.
            List<Zone> matchingZones = zones.stream().filter(z -> Objects.equals(id, z.getName())).toList();
            if (matchingZones.size() == 1) {
                return matchingZones.get(0).getId();
            } else {
                JsonArray array = new JsonArray();
                zones.stream().map(z -> {
                    JsonObject json = new JsonObject();
                    json.addProperty("id", z.getId());
                    json.addProperty("name", z.getName());
                    return json;
                }).forEach(array::add);
                String errorMessage = "Invalid zone Id: \"%s\". The zones in the project are the following: %s".formatted(id, JSON.json(array));
                logger.warn(errorMessage);
                throw new CobuildToolValidationException(errorMessage);
            }
        }
    }

    /**
     * Used only for the warning logged when a zone id cannot be resolved.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.tools.navigatetopage");
}

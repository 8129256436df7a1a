/*
 * Returns the saved chart definitions of one dataset, either the charts named by ID or every chart
 * when no IDs are given. META advertises the tool name, the required READ_CONF project privilege
 * and the profile capability, and it builds a new handler instance. Before running, the handler
 * builds a start-activity message that names either the IDs or the dataset. It also emits a
 * telemetry event that carries only a hash of the dataset name. execute loads the dataset's
 * explore settings inside a read transaction, picks the charts, then turns each one into cleaned
 * JSON.
 */
package com.daltetra.dip.server.cobuild.tools.charts;

import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.common.CobuildChartDefParser;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ExploresService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildGetDatasetChartsTool extends CobuildTool<CobuildGetDatasetChartsTool.Request, CobuildGetDatasetChartsTool.Result> {

    public static final String TOOL_NAME = "get_dataset_charts";

    /**
     * A null or empty chartIds list means all charts of the dataset; any non-empty list restricts
     * the result to those IDs.
     */
    public record Request(
            @JsonSchemaDoc("Dataset name") @NotBlank String datasetName,
            @JsonSchemaDoc("Optional saved chart IDs") List<String> chartIds
    ) {
    }

    public record Result(String datasetName, JsonArray chartDefs) {
    }

    /**
     * Static descriptor for the tool; each call to buildHandler creates a separate handler
     * instance.
     */
    public static final CobuildTool.CobuildToolMeta<Request, Result> META = new CobuildTool.CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Return saved chart definitions for a dataset. If chart IDs are known, send them.";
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
            return List.of(profile -> profile.mayReadProjectContent);
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildGetDatasetChartsTool();
        }
    };

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ExploresService exploresService;

    @Autowired
    private IPermissionsService permissionsService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        String activityStartedDescription;
        // Uses the same non-empty test as execute, so the message matches what gets fetched: one
        // ID "a1" gives "chart a1", two IDs give "charts a1, a2". The formatted text is the
        // fallback passed to translate, along with the count and joined IDs.
        if (request.chartIds() != null && !request.chartIds().isEmpty()) {
            int count = request.chartIds().size();
            activityStartedDescription = translate(context,
                    "COBUILD.ACTIVITY.GET_DATASET_CHARTS.STARTED",
                    "**Getting** information on %s %s".formatted(count == 1 ? "chart" : "charts",
                            count == 1 ? request.chartIds().get(0) : String.join(", ", request.chartIds())),
                    "count", count, "chart", String.join(", ", request.chartIds()));
        } else {
            // The dataset is resolved only in the all-charts branch, where its ID and project key
            // are needed for the DATASET link in the message.
            AnyLoc datasetLoc = resolveSmartItem(context, request.datasetName());
            String datasetId = datasetLoc.getId();
            String datasetProjectKey = datasetLoc.getProjectKey();
            activityStartedDescription = translate(context,
                    "COBUILD.ACTIVITY.GET_DATASET_CHARTS_ALL.STARTED",
                    "**Getting** information on all charts in [%s](DATASET:%s.%s)".formatted(datasetId, datasetProjectKey, datasetId),
                    "dataset", datasetId, "projectKey", datasetProjectKey);
        }
        return createTransientLifecycle(activityStartedDescription);
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        JsonObject params = new JsonObject();
        // The raw dataset name is not sent; the event gets only its hash, under "dataseth".
        params.addProperty("dataseth", CobuildToolUtils.dkuHashCode(request.datasetName()));
        return new CobuildWt1Event("cobuild-chart-read", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        List<ChartDef> chartDefs;
        // The read transaction covers the privilege check and the settings load and is closed
        // before any JSON conversion.
        try (Transaction ignored = transactionService.beginRead()) {
            // Checks READ_CONF on the context project again at run time, separately from the
            // privileges listed in META.
            permissionsService.checkProjectPrivileges(context.authCtx(), context.projectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
            DatasetExploreSettings exploreSettings = exploresService.get(context.projectKey(), request.datasetName());
            if (request.chartIds() != null && !request.chartIds().isEmpty()) {
                // IDs are normalized before the lookup by ID in the explore settings.
                chartDefs = CobuildDatasetChartUtils.requireChartDefsByIds(
                        exploreSettings,
                        request.datasetName(),
                        CobuildDatasetChartUtils.normalizeChartIds(request.chartIds()));
            } else {
                chartDefs = CobuildDatasetChartUtils.listChartDefs(exploreSettings);
            }
        } catch (CobuildToolValidationException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure becomes a validation error that keeps the cause text, e.g. "Cannot
            // load charts for dataset 'sales': <message>".
            throw new CobuildToolValidationException("Cannot load charts for dataset '" + request.datasetName() + "': " + e.getMessage());
        }
        // Each ChartDef is serialized to a JsonObject and cleaned, keeping list order; an empty
        // chart list yields an empty array.
        JsonArray filteredChartDefs = new JsonArray();
        for (ChartDef chartDef : chartDefs) {
            filteredChartDefs.add(CobuildChartDefParser.cleanChartDef(JSON.toJsonObject(chartDef)));
        }
        return new Result(request.datasetName(), filteredChartDefs);
    }
}

/*
 * Spring service for geographic join recipes that parses payloads, suggests conditions for the
 * last join, and tests whether a dataset can replace a virtual input. loadParams parses the JSON,
 * expands project variables in the post-filter, then sets each virtual input's name from the
 * recipe input its index points to. suggestJoinConditions and testVirtualInputReplacement both
 * build a JobActivity from the recipe's sample subgraph to read dataset schemas.
 */
package com.daltetra.dip.dataflow.exec.geojoin;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.joinlike.JoinInputDescBase;
import com.daltetra.dip.dataflow.exec.joinlike.JoinLikeRecipeUtils;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService;
import com.daltetra.dip.server.recipes.ServiceUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GeoJoinRecipeService {
    @Autowired
    protected DatasetsDAO datasetsDAO;

    @Autowired
    protected VariablesService variablesService;

    @Autowired
    private GenericRecipesValidationService validationService;

    @Autowired
    private TransactionService transactionService;

    /**
     * Only geo-typed columns are joinable, and any pair of geo columns is suggested a DWITHIN
     * condition with value 100.
     */
    private static class GeoJoinConditionsSuggester extends JoinLikeRecipeUtils.JoinConditionsSuggester<GeoJoinRecipePayloadParams.MatchingCondition, GeoJoinRecipePayloadParams.JoinDesc> {
        @Override
        protected boolean isJoinableColumn(SchemaColumn schemaColumn) {
            return schemaColumn.getType().isGeo();
        }

        @Override
        protected Optional<GeoJoinRecipePayloadParams.MatchingCondition> suggestedMatchDesc(SchemaColumn col1, SchemaColumn col2) {
            // A missing column on either side yields no suggestion.
            if (col1 == null || col2 == null) {
                return Optional.empty();
            }
            if (col1.getType().isGeo() && col2.getType().isGeo()) {
                return Optional.of(new GeoJoinRecipePayloadParams.MatchingCondition(GeoJoinRecipePayloadParams.MatchingType.DWITHIN, 100d));
            }
            return Optional.empty();
        }
    }

    public List<GeoJoinRecipePayloadParams.MatchingCondition> suggestJoinConditions(SerializedRecipe sr, String payload) throws Exception {
        FlowRecipe fr = new FlowRecipe(sr);

        JobActivity activity = new JobActivity(validationService.getSampleSubgraph(fr));

        GeoJoinRecipePayloadParams params = loadParams(payload, sr);

        // Consider the last join
        GeoJoinRecipePayloadParams.JoinDesc join = params.joins.get(params.joins.size() - 1);

        // Access the input datasets of the join
        String datasetFullName1 = params.virtualInputs.get(join.table1).name;
        String datasetFullName2 = params.virtualInputs.get(join.table2).name;
        Dataset dataset1 = ServiceUtils.getDataset(activity, datasetsDAO, datasetFullName1);
        Dataset dataset2 = ServiceUtils.getDataset(activity, datasetsDAO, datasetFullName2);
        Schema schema1 = dataset1.getSchema();
        Schema schema2 = dataset2.getSchema();

        return new GeoJoinConditionsSuggester().computeSuggestions(join, schema1, schema2);
    }

    private GeoJoinRecipePayloadParams resolveDatasetsName(GeoJoinRecipePayloadParams params, SerializedRecipe sr) {
        // Names follow flat input order, each ref resolved against the recipe's project key, so
        // virtual input indexes map straight onto this list.
        List<String> datasets = new ArrayList<>(sr.getFlatInputs().size());
        for (SerializedRecipe.RecipeInput in : sr.getFlatInputs()) {
            AnyLoc loc = AnyLoc.resolveSmart(sr.projectKey, in.ref);
            datasets.add(loc.getFullName());
        }
        // With no virtual inputs the params are returned unchanged.
        if (params.virtualInputs != null) {
            for (JoinInputDescBase vi : params.virtualInputs) {
                // With two flat inputs, valid indexes are 0 and 1; index 2 or -1 throws.
                if (vi.index < 0 || vi.index >= datasets.size()) {
                    throw ErrorContext.iae("Recipes inputs are incorrect. Input index: " + vi.index);
                }
                vi.name = datasets.get(vi.index);
            }
        }
        return params;
    }

    public GeoJoinRecipePayloadParams loadParams(String payload, SerializedRecipe sr) {
        GeoJoinRecipePayloadParams params = JSON.parse(payload, GeoJoinRecipePayloadParams.class);
        // A payload that parses to null fails here with a NullPointerException carrying "Empty
        // params".
        Preconditions.checkNotNull(params, "Empty params");
        expandParams(params, sr.getProjectKey());
        return resolveDatasetsName(params, sr);
    }

    private void expandParams(GeoJoinRecipePayloadParams params, String projectKey) {
        VariablesContext vc = variablesService.getForProject(projectKey);
        // Only the post-filter is expanded with project variables; pre-filters are left as parsed.
        FilterDescUtils.expand(params.postFilter, vc);
    }

    private static void checkPreFilterDesc(int virtualInputIndex, GeoJoinRecipePayloadParams params, JoinLikeRecipeUtils.InputReplacementTestResult ret, Schema newSchema) throws Exception {
        // The pre-filter of the input being replaced is validated against the candidate schema.
        FilterDesc preFilter = params.virtualInputs.get(virtualInputIndex).preFilter;
        JoinLikeRecipeUtils.checkPreFilterDescUtil(ret, newSchema, preFilter);
    }

    public JoinLikeRecipeUtils.InputReplacementTestResult testVirtualInputReplacement(SerializedRecipe sr, String payload, int virtualInputIndex, SerializedDataset newInput) throws Exception {
        GeoJoinRecipeHelper helper = new GeoJoinRecipeHelper();
        GeoJoinRecipePayloadParams params;

        // Params and input datasets are loaded inside the read transaction; the checks below run
        // after it closes and only inspect the candidate schema and the loaded params.
        try (Transaction t = transactionService.beginRead()) {
            JobActivity activity = new JobActivity(validationService.getSampleSubgraph(new FlowRecipe(sr)));
            params = helper.loadParams(payload, sr);
            helper.initInputDatasets(activity, params, null, false);
        }

        JoinLikeRecipeUtils.InputReplacementTestResult ret = new JoinLikeRecipeUtils.InputReplacementTestResult();

        try {
            Schema newSchema = newInput.getSchema();
            // An empty schema gives a single warning and skips all other checks.
            if (JoinLikeRecipeUtils.checkSchemaEmptiness(newSchema)) {
                ret.warn("Dataset schema is empty");
                return ret;
            }
            // Each check adds warnings to ret; an exception from any of them becomes one more
            // warning instead of propagating, while failures while loading params still throw.
            checkPresenceOfGeospatialColumns(ret, newSchema);
            JoinLikeRecipeUtils.checkJoinColumns(virtualInputIndex, params.joins, ret, newSchema);
            JoinLikeRecipeUtils.checkSelectedColumns(virtualInputIndex, params.getSelectedColumns(), ret, newSchema);
            checkPreFilterDesc(virtualInputIndex, params, ret, newSchema);
        } catch (Exception e) {
            ret.warn("Failed to complete check: " + ExceptionUtils.getMessageWithCauses(e));
        }

        return ret;
    }

    private void checkPresenceOfGeospatialColumns(JoinLikeRecipeUtils.InputReplacementTestResult ret, Schema newSchema) {
        boolean containsGeoSpatialColumn = false;
        for (SchemaColumn c : newSchema.columns) {
            // The scan stops at the first geo column; the warning is added only when none is
            // found.
            if (c.getType().isGeo()) {
                containsGeoSpatialColumn = true;
                break;
            }
        }

        if (!containsGeoSpatialColumn) {
            ret.warn("Dataset has no geospatial column, won't be able to do a geojoin.");
        }
    }
}

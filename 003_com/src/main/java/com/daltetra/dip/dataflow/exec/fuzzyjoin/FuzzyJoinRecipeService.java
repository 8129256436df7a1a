/*
 * Suggests matching conditions for a fuzzy join, and checks whether a replacement dataset would
 * still fit the columns a recipe payload uses. suggestJoinConditions reads the schemas of the two
 * inputs of the last join and hands them to a private subclass of the shared join-like suggester.
 * That subclass picks a distance type for each column pair from the column types, and ranks
 * non-exact pairs ahead of exact ones. testVirtualInputReplacement loads the params inside a read
 * transaction, then checks the new schema outside it, and reports problems as warnings instead of
 * exceptions.
 */
package com.daltetra.dip.dataflow.exec.fuzzyjoin;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipePayloadParams.DistanceType;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipePayloadParams.FuzzyMatchDesc;
import com.daltetra.dip.dataflow.exec.fuzzyjoin.FuzzyJoinRecipePayloadParams.MatchingCondition;
import com.daltetra.dip.dataflow.exec.joinlike.ColumnSuggestionWithDistance;
import com.daltetra.dip.dataflow.exec.joinlike.JoinLikeRecipeUtils;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService;
import com.daltetra.dip.server.recipes.ServiceUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.ExceptionUtils;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FuzzyJoinRecipeService {

    @Autowired
    private GenericRecipesValidationService validationService;

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private TransactionService transactionService;

    /**
     * Only the last entry of params.joins gets suggestions, so a payload with no joins fails at
     * the get call. table1 and table2 are indexes into virtualInputs, which give the dataset names
     * that are resolved against the sample subgraph of the recipe.
     */
    public List<FuzzyJoinRecipePayloadParams.MatchingCondition> suggestJoinConditions(SerializedRecipe sr, String payload) throws Exception {
        FlowRecipe fr = new FlowRecipe(sr);
        JobActivity activity = new JobActivity(validationService.getSampleSubgraph(fr));

        FuzzyJoinRecipePayloadParams params = new FuzzyJoinRecipeHelper().loadParams(payload, sr);
        FuzzyJoinRecipePayloadParams.JoinDesc join = params.joins.get(params.joins.size() - 1);

        String datasetFullName1 = params.virtualInputs.get(join.table1).name;
        String datasetFullName2 = params.virtualInputs.get(join.table2).name;

        Dataset dataset1 = ServiceUtils.getDataset(activity, datasetsDAO, datasetFullName1);
        Dataset dataset2 = ServiceUtils.getDataset(activity, datasetsDAO, datasetFullName2);

        Schema schema1 = dataset1.getSchema();
        Schema schema2 = dataset2.getSchema();

        return new FuzzyJoinConditionsSuggester().computeSuggestions(join, schema1, schema2);
    }

    /**
     * Plugs fuzzy distance types into the generic join suggester by overriding how a pair of
     * columns is matched and ranked.
     */
    private static class FuzzyJoinConditionsSuggester extends JoinLikeRecipeUtils.JoinConditionsSuggester<FuzzyJoinRecipePayloadParams.MatchingCondition, FuzzyJoinRecipePayloadParams.JoinDesc> {

        @Override
        protected List<ColumnSuggestionWithDistance<FuzzyJoinRecipePayloadParams.MatchingCondition>> buildColumnSuggestionsWithDistance(Schema schema1, Schema schema2) {
            // peek changes each suggestion in place before sorting, so the ranking sees the
            // adjusted distances. Dividing by 1.5 favours pairs with a fuzzy distance type. A
            // Levenshtein pair at 3.0 becomes 2.0 and sorts ahead of an exact pair at 2.5. The
            // sort is ascending, so the lowest distance comes first.
            return super.buildColumnSuggestionsWithDistance(schema1, schema2).stream()
                    .peek(mc -> {
                        if (mc.suggestedMatchDesc.isPresent()) {
                            MatchingCondition matchingCondition = mc.suggestedMatchDesc.get();
                            FuzzyMatchDesc fuzzyMatchDesc = matchingCondition.fuzzyMatchDesc;
                            if (fuzzyMatchDesc.distanceType != DistanceType.EXACT) {
                                mc.distance = mc.distance / COMPARABLE_TYPE_BONUS;
                            }
                        }
                    })
                    .sorted(Comparator.comparingDouble(o -> o.distance))
                    .collect(Collectors.toList());
        }

        /**
         * Divisor, not a multiplier. A larger value pulls fuzzy-typed pairs further toward the
         * front of the ranking.
         */
        private static final double COMPARABLE_TYPE_BONUS = 1.5;

        @Override
        protected Optional<MatchingCondition> suggestedMatchDesc(SchemaColumn col1, SchemaColumn col2) {
            // A missing column on either side yields no suggestion at all. Any pair of types not
            // covered below, such as a string against a geopoint, falls through to EXACT with 0.0
            // as the second argument. Matching types get 1.0.
            if (col1 == null || col2 == null) {
                return Optional.empty();
            } else if (col1.getType().isNumeric() && col2.getType().isNumeric()) {
                //accept any match type between numerical columns, Euclidean is a good default
                return Optional.of(new MatchingCondition(new FuzzyMatchDesc(DistanceType.EUCLIDEAN, 1.0)));
            } else if (col1.getType() == Type.STRING && col2.getType() == Type.STRING) {
                //accept any match type between string columns, levenshtein is a good default
                return Optional.of(new MatchingCondition(new FuzzyMatchDesc(DistanceType.LEVENSHTEIN, 1.0)));
            } else if (col1.getType() == Type.GEOPOINT && col2.getType() == Type.GEOPOINT) {
                return Optional.of(new MatchingCondition(new FuzzyMatchDesc(DistanceType.GEO, 1.0)));
            } else {
                return Optional.of(new MatchingCondition(new FuzzyMatchDesc(DistanceType.EXACT, 0.0)));
            }
        }
    }

    /**
     * Only the loading of params and input datasets runs under the read transaction, and
     * exceptions there propagate to the caller. Every later failure is turned into a warning on
     * the result.
     */
    public JoinLikeRecipeUtils.InputReplacementTestResult testVirtualInputReplacement(SerializedRecipe sr, String payload, int virtualInputIndex, SerializedDataset newInput) throws Exception {
        FuzzyJoinRecipeHelper helper = new FuzzyJoinRecipeHelper();
        FuzzyJoinRecipePayloadParams params;
        try (Transaction t = transactionService.beginRead()) {
            JobActivity activity = new JobActivity(validationService.getSampleSubgraph(new FlowRecipe(sr)));
            params = helper.loadParams(payload, sr);
            helper.initInputDatasets(activity, params);
        }

        JoinLikeRecipeUtils.InputReplacementTestResult ret = new JoinLikeRecipeUtils.InputReplacementTestResult();

        try {

            Schema newSchema = newInput.getSchema();

            // An empty schema makes the column checks meaningless, so the method returns after
            // this single warning.
            if (JoinLikeRecipeUtils.checkSchemaEmptiness(newSchema)) {
                ret.warn("Dataset schema is empty");
                return ret;
            }

            // Both checks look only at columns bound to virtualInputIndex and add their findings
            // to ret.
            JoinLikeRecipeUtils.checkJoinColumns(virtualInputIndex, params.joins, ret, newSchema);
            JoinLikeRecipeUtils.checkSelectedColumns(virtualInputIndex, params.getSelectedColumns(), ret, newSchema);

        } catch (Exception e) {
            ret.warn("Failed to complete check: " + ExceptionUtils.getMessageWithCauses(e));
        }

        return ret;
    }
}

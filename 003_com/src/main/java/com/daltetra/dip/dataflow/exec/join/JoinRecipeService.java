/*
 * Backs two editing aids for join recipes: suggesting equality conditions for a join from its two
 * inputs' schemas, and testing whether a new dataset could replace a virtual input. Suggestions
 * pair columns whose lower-cased, normalized names are equal, first with strict type equality and,
 * if that finds nothing, with looser type comparison, capped at five. The replacement test loads
 * params and input datasets inside a read transaction, then checks joins, selected columns and the
 * pre-filter against the new schema, turning any failure into a warning on the result.
 */
package com.daltetra.dip.dataflow.exec.join;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.joinlike.ColumnDesc;
import com.daltetra.dip.dataflow.exec.joinlike.JoinLikeRecipeUtils;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.server.recipes.GenericRecipesValidationService;
import com.daltetra.dip.server.recipes.ServiceUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.text.StringNormalizer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.ExceptionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JoinRecipeService {
    @Autowired
    private GenericRecipesValidationService validationService;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private TransactionService transactionService;

    public List<JoinRecipePayloadParams.MatchingCondition> suggestJoinConditions(SerializedRecipe sr, String payload) throws Exception {
        FlowRecipe fr = new FlowRecipe(sr);
        // The activity built from a sample subgraph is what ServiceUtils.getDataset uses below to
        // resolve each input dataset by full name.
        JobActivity activity = new JobActivity(validationService.getSampleSubgraph(fr));
        
        JoinRecipePayloadParams params = new JoinRecipeHelper().loadParams(payload, sr);
        
        // Only the last join in the list is examined.
        JoinRecipePayloadParams.JoinDesc join = params.joins.get(params.joins.size() - 1);
        String datasetFullName1 = params.virtualInputs.get(join.table1).name;
        String datasetFullName2 = params.virtualInputs.get(join.table2).name;
        Dataset dataset1 = ServiceUtils.getDataset(activity, datasetsDAO, datasetFullName1);
        Dataset dataset2 = ServiceUtils.getDataset(activity, datasetsDAO, datasetFullName2);
        Schema schema1 = dataset1.getSchema();
        Schema schema2 = dataset2.getSchema();
        
        List<JoinRecipePayloadParams.MatchingCondition> suggestions = computeSuggestions(join, schema1, schema2, true);
        // If strict type equality finds no pair, the search is repeated with looser type matching.
        if(suggestions.isEmpty()) {
            suggestions = computeSuggestions(join, schema1, schema2, false);
        }
        return suggestions;
    }
    private static List<JoinRecipePayloadParams.MatchingCondition> computeSuggestions(JoinRecipePayloadParams.JoinDesc join, Schema schema1, Schema schema2, boolean strictTypeEquality) {
        return computeSuggestions(join.table1, join.table2, schema1, schema2, strictTypeEquality);
    }

    /**
     * Scans schema1 in order and, for each column, every schema2 column with a matching normalized
     * name and compatible type, emitting an EQ condition for each pair; for example, "Id" in
     * schema1 pairs with "ID" in schema2 because both lower-case to "id".
     */
    public static List<JoinRecipePayloadParams.MatchingCondition> computeSuggestions(int table1, int table2, Schema schema1, Schema schema2, boolean strictTypeEquality) {
        List<JoinRecipePayloadParams.MatchingCondition> suggestions = new ArrayList<>();
        for (SchemaColumn col1 : schema1.columns){
            List<SchemaColumn> col = getColumnsRegardlessOfAccents(schema2, col1.getName());
            for (SchemaColumn col2 : col){
                if(JoinLikeRecipeUtils.sameType(col1, col2, strictTypeEquality)){
                    ColumnDesc cd1 = new ColumnDesc();
                    cd1.name = col1.getName();
                    cd1.table = table1;
                    ColumnDesc cd2 = new ColumnDesc();
                    cd2.name = col2.getName();
                    cd2.table = table2;
                    JoinRecipePayloadParams.MatchingCondition c = new JoinRecipePayloadParams.MatchingCondition();
                    c.column1 = cd1;
                    c.column2 = cd2;
                    c.type = JoinRecipePayloadParams.MatchingType.EQ;
                    suggestions.add(c);
                    
                    // Stops scanning schema2 once five suggestions exist; the check after the
                    // inner loop then stops the scan of schema1 as well.
                    if(suggestions.size() >= 5) break;
                }
            }
            if(suggestions.size() >= 5) break;
        }
        return suggestions;
    }
    
    private static void checkPreFilterDesc(int virtualInputIndex, JoinRecipePayloadParams params,
            JoinLikeRecipeUtils.InputReplacementTestResult ret, Schema newSchema) throws Exception {
        FilterDesc preFilter = params.virtualInputs.get(virtualInputIndex).preFilter;
        JoinLikeRecipeUtils.checkPreFilterDescUtil(ret, newSchema, preFilter);
    }

    /**
     * Returns every column whose normalized, lower-cased name equals that of the lookup name, so
     * several columns can match; a null name yields an empty list. Locale.ENGLISH keeps
     * lower-casing independent of the default locale.
     */
    private static List<SchemaColumn> getColumnsRegardlessOfAccents(Schema schema, String name) {
        List<SchemaColumn> schemaColumns = new ArrayList<>();
        if (name != null) {
            String normalizedLookupName = StringNormalizer.normalize(name.toLowerCase(Locale.ENGLISH));
            for (SchemaColumn col : schema.getColumns()) {
                String normalizedColName = StringNormalizer.normalize(col.getName().toLowerCase(Locale.ENGLISH));
                if (StringUtils.equals(normalizedColName, normalizedLookupName)) {
                    schemaColumns.add(col);
                }
            }
        }
        return schemaColumns;
    }

    /**
     * Each check appends its findings to ret. An empty new schema returns early with only that
     * warning.
     */
    public JoinLikeRecipeUtils.InputReplacementTestResult testVirtualInputReplacement(SerializedRecipe sr, String payload, int virtualInputIndex, SerializedDataset newInput) throws Exception {
        JoinRecipeHelper helper = new JoinRecipeHelper();
        JoinRecipePayloadParams params;
        try (Transaction t = transactionService.beginRead()) {
            JobActivity activity = new JobActivity(validationService.getSampleSubgraph(new FlowRecipe(sr)));
            params = helper.loadParams(payload, sr);
            // Datasets are loaded as for a non-built-in engine, with no dialect and case-sensitive
            // names.
            helper.initInputDatasets(activity, params, false, null, false);
        }
        JoinLikeRecipeUtils.InputReplacementTestResult ret = new JoinLikeRecipeUtils.InputReplacementTestResult();
        
        try {
            Schema newSchema = newInput.getSchema();
            
            if (JoinLikeRecipeUtils.checkSchemaEmptiness(newSchema)) {
                ret.warn("Dataset schema is empty");
                return ret;
            }
            
            JoinLikeRecipeUtils.checkJoinColumns(virtualInputIndex, params.joins, ret, newSchema);
            JoinLikeRecipeUtils.checkSelectedColumns(virtualInputIndex, params.getSelectedColumns(), ret, newSchema);
            checkPreFilterDesc(virtualInputIndex, params, ret, newSchema);
            
        } catch(Exception e){
            ret.warn("Failed to complete check: "+ ExceptionUtils.getMessageWithCauses(e));
            return ret;
        }
        
        return ret;
    }

    protected static Logger logger = Logger.getLogger("dku.recipe.join");
}

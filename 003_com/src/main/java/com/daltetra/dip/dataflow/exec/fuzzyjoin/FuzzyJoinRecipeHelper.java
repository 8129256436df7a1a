/*
 * Prepares fuzzy join parameters for use: it parses the JSON payload, maps each virtual input onto
 * the recipe's declared inputs, loads the input datasets, and makes aliases unique or prefixed.
 * Call loadParams first, since it fills each input's name and alias. initInputDatasets then looks
 * datasets up by that name and keeps them in datasetsMap, which the schema computer reads later.
 * initAliases then rewrites aliases in place on the same params object.
 */
package com.daltetra.dip.dataflow.exec.fuzzyjoin;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.joinlike.ColumnDesc;
import com.daltetra.dip.dataflow.exec.joinlike.JoinInputDescBase;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.ServiceUtils;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class FuzzyJoinRecipeHelper {
    @Autowired private DatasetsDAO datasetsDAO;

    Map<String, Dataset> datasetsMap;

    public FuzzyJoinRecipeHelper() {
        // Instances are built with new rather than by Spring, so the DAO field is injected here.
        SpringUtils.getInstance().autowire(this);
    }

    public void initInputDatasets(JobActivity activity, FuzzyJoinRecipePayloadParams params) throws IOException{
        Preconditions.checkNotNull(params, "No params");
        Preconditions.checkNotNull(params.virtualInputs, "No inputs");
        datasetsMap = new HashMap<>();
        // Datasets are keyed by full name, so two inputs pointing at the same dataset share one
        // map entry.
        for (JoinInputDescBase vi : params.virtualInputs) {
            Dataset source = ServiceUtils.getDataset(activity, datasetsDAO, vi.name);
            logger.trace(() -> "Register dataset " + vi.name + " : " + JSON.log(source));
            datasetsMap.put(vi.name, source);
        }
        // Runs after the map is complete because selected columns are resolved against these
        // datasets.
        params.resolveSelectedColumns(datasetsMap, false);
    }

    public FuzzyJoinRecipePayloadParams loadParams(String payload, SerializedRecipe sr) {
        FuzzyJoinRecipePayloadParams params = JSON.parse(payload, FuzzyJoinRecipePayloadParams.class);
        Preconditions.checkNotNull(params, "Empty parameters");
        resolveDatasetNames(params, sr);
        return params;
    }

    public void initAliases(FuzzyJoinRecipePayloadParams params) {
        unicizeTableAliases(params);
        computeColumnAliases(params);
    }

    private void resolveDatasetNames(FuzzyJoinRecipePayloadParams params, SerializedRecipe sr) {
        List<String> datasets = getDatasets(sr);
        for (int i = 0; i < params.virtualInputs.size(); i++) {
            JoinInputDescBase vi = params.virtualInputs.get(i);
            // vi.index is a position in the recipe's flat input list; with two inputs, for
            // example, index 2 or -1 is rejected.
            if (vi.index < 0 || vi.index >= datasets.size()) {
                throw ErrorContext.iae("Recipes inputs are incorrect. Input index: " + vi.index);
            }
            DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveFull(datasets.get(vi.index));
            // The full name is the datasetsMap key, and the short name becomes the table alias,
            // replacing any alias the payload held.
            vi.name = loc.getFullName();
            vi.alias = loc.getName();
        }
    }

    private List<String> getDatasets(SerializedRecipe sr) {
        List<String> datasets = new ArrayList<>(sr.getFlatInputs().size());
        for (SerializedRecipe.RecipeInput in : sr.getFlatInputs()) {
            // References resolve relative to the recipe's project, and the list keeps
            // getFlatInputs order so it lines up with vi.index.
            AnyLoc loc = AnyLoc.resolveSmart(sr.projectKey, in.ref);
            datasets.add(loc.getFullName());
        }
        return datasets;
    }

    private void unicizeTableAliases(FuzzyJoinRecipePayloadParams params) {
        Set<String> usedNames = new HashSet<>(params.virtualInputs.size());
        for (JoinInputDescBase inputDesc : params.virtualInputs) {
            String newTableId, tableId;
            tableId = StringUtils.isNotBlank(inputDesc.alias) ? inputDesc.alias : inputDesc.name;
            int n = 2;
            // Comparison is case-insensitive and the first free suffix from _2 upward is appended:
            // aliases orders, Orders, orders become orders, Orders_2, orders_3.
            for (newTableId = tableId; usedNames.contains(newTableId.toLowerCase()); newTableId = tableId
                    + "_" + n++){
            }
            inputDesc.alias = newTableId;
            usedNames.add(newTableId.toLowerCase());
        }
    }

    private void computeColumnAliases(FuzzyJoinRecipePayloadParams params) {
        if (params.getSelectedColumns() != null) {
            for (ColumnDesc cd : params.getSelectedColumns()) {
                // Only blank aliases get a default; cd.table indexes virtualInputs, and a prefix
                // cust turns column id into cust_id.
                if (StringUtils.isBlank(cd.alias)) {
                    cd.alias = cd.name;
                    JoinInputDescBase id = params.virtualInputs.get(cd.table);
                    if (StringUtils.isNotBlank(id.prefix)) {
                        cd.alias = id.prefix + "_" + cd.alias;
                    }
                }
            }
        }
    }

    static final DKULogger logger = DKULogger.getLogger("dku.recipes.fuzzyjoin.helper");
}

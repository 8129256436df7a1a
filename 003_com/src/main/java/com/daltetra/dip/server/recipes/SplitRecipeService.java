/*
 * Turns a split recipe's JSON payload into SplitRecipePayloadParams and prepares it for use.
 * Project variables are substituted into the pre-filter, computed columns and filter splits.
 * Duplicate split values are rejected, split filters are switched on, and each split's output
 * index becomes a full dataset name. Both loadParams overloads run these steps in the same order;
 * they differ only in where output names come from: a job's target datasets or the serialized
 * recipe's outputs. The service also builds output schemas from the input schema plus computed
 * columns, and formats shares as fixed-width hex strings.
 */
package com.daltetra.dip.server.recipes;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SerializedRecipe.RecipeOutput;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.split.SplitRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.split.SplitRecipePayloadParams.FilterSplitDesc;
import com.daltetra.dip.dataflow.exec.split.SplitRecipePayloadParams.GenericSplitDesc;
import com.daltetra.dip.dataflow.exec.split.SplitRecipePayloadParams.Mode;
import com.daltetra.dip.dataflow.exec.split.SplitRecipePayloadParams.ShareSplitDesc;
import com.daltetra.dip.dataflow.exec.split.SplitRecipePayloadParams.ValueSplitDesc;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.datasets.SchemaUtils;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SplitRecipeService {
    /**
     * Supplies the per-project variables context used when expanding filters and computed columns.
     */
    @Autowired
    private VariablesService variablesService;
    /**
     * Used only to load the first target dataset in getFirstOutputDataset.
     */
    @Autowired
    protected DatasetsDAO datasetsDAO;

    public static final String NULL_COALESCE = "__dku_null__";
    /**
     * Width in hex digits of the strings produced by shareToHexString.
     */
    public static final int NUM_LAST_DIGITS_HASH = 4;

    public SplitRecipePayloadParams loadParams(String payload, JobActivity activity, String projectKey) {
        SplitRecipePayloadParams params = JSON.parse(payload, SplitRecipePayloadParams.class);
        // A null parse result stops loading here with a NullPointerException carrying "Empty
        // params", before any step touches the fields.
        Preconditions.checkNotNull(params, "Empty params");
        expandParams(params, projectKey);
        validateParams(params);
        initFilters(params);
        // Runs last, so every earlier step has already worked on the split lists that now get
        // their outputDatasetFullName filled in place.
        resolveDatasetNames(params, activity);
        return params;
    }

    public SplitRecipePayloadParams loadParams(String payload, SerializedRecipe sr) {
        SplitRecipePayloadParams params = JSON.parse(payload, SplitRecipePayloadParams.class);
        Preconditions.checkNotNull(params, "Empty params");
        expandParams(params, sr.getProjectKey());
        validateParams(params);
        initFilters(params);
        resolveDatasetNames(params, sr);
        return params;
    }

    /*
     * Check for duplicate split values
     */
    private void validateParams(SplitRecipePayloadParams params) {
        Set<String> usedValues = new HashSet<>();
        // Only VALUES mode is checked. Values are compared with String equality through the set,
        // so two null values also count as duplicates.
        if (params.mode == Mode.VALUES) {
            for (ValueSplitDesc split : params.valueSplits) {
                if (usedValues.contains(split.value)) {
                    throw ErrorContext.iae("Duplicate value for split: " + split.value);
                }
                usedValues.add(split.value);
            }
        }
    }

    /*
     * Force enabled to true on all split filters.
     */
    private void initFilters(SplitRecipePayloadParams params) {
        // The flags are set on the parsed objects in place. RANGE splits keep their filters in
        // rangeSplits rather than filterSplits, so each list is handled under its own mode.
        if (params.mode == Mode.FILTERS) {
            for (FilterSplitDesc split : params.filterSplits) {
                split.filter.enabled = true;
            }
        }
        if (params.mode == Mode.RANGE) {
            for (FilterSplitDesc split : params.rangeSplits) {
                split.filter.enabled = true;
            }
        }
    }

    private void expandParams(SplitRecipePayloadParams params, String projectKey) {
        VariablesContext vc = variablesService.getContext(projectKey);
        FilterDescUtils.expand(params.preFilter, vc);
        FilterDescUtils.expand(params.computedColumns, vc);
        // filterSplits are expanded whatever the mode; null entries and entries without a filter
        // are skipped rather than failing.
        if (params.filterSplits != null) {
            for (FilterSplitDesc fs : params.filterSplits) {
                if (fs == null || fs.filter == null) {
                    continue;
                }
                FilterDescUtils.expandExpressionIfNeeded(fs.filter, vc);
            }
        }
    }

    public boolean isColumnInSchemaOrComputedColumns(String column, SplitRecipePayloadParams params,
            Dataset inputDataset) {
        // Always includes computed columns, ignoring writeComputedColumnsInOutput, so a column
        // that exists only as a computed column is still found.
        Schema inputAndComputedColumnsSchema = getInputAndComputedColumnsBaseSchema(inputDataset, params, true);
        return inputAndComputedColumnsSchema != null && inputAndComputedColumnsSchema.getColumn(column) != null;
    }

    public Schema getOutputSchema(Dataset inputDataset, SplitRecipePayloadParams params, boolean lowerCaseColumnsNames) {
        Schema schema = getBaseOutputSchema(inputDataset, params);
        // Lower-cases the schema just built from getBaseOutputSchema, not the input dataset's
        // schema object.
        if (lowerCaseColumnsNames)
            SchemaUtils.lowerCase(schema);
        return schema;
    }

    /**
     * Computed columns are included only if writeComputedColumnsInOutput is set.
     */
    public Schema getBaseOutputSchema(Dataset inputDataset, SplitRecipePayloadParams params) {
        return getInputAndComputedColumnsBaseSchema(inputDataset, params, params.writeComputedColumnsInOutput);
    }

    public Schema getInputAndComputedColumnsBaseSchema(Dataset inputDataset, SplitRecipePayloadParams params,
            boolean withComputedColumns) {
        Schema outputSchema = inputDataset.getSchema().getCopy();

        // Computed columns are appended after the input columns in list order. A blank name or a
        // null type fails the whole schema build with an error naming the column.
        if (params.hasComputedColumns() && withComputedColumns) {
            for (ComputedColumn var : params.computedColumns) {
                if (StringUtils.isBlank(var.name)) {
                    throw ErrorContext.ice("Computed column has no name");
                }
                if (var.type == null) {
                    throw ErrorContext.icef("Computed column '%s' has no type", var.name);
                }
                outputSchema.addColumn(var.name, Type.forName(var.type));
            }
        }

        return outputSchema;
    }

    public Dataset getFirstOutputDataset(JobActivity activity) throws IOException {
        List<? extends FlowComputable> targets = activity.getSubgraph().getTargets();
        // Relies on the first target being a FlowDataset; with no targets, get(0) throws
        // IndexOutOfBoundsException.
        FlowDataset firsTarget = (FlowDataset) targets.get(0);
        return firsTarget.getMandatory(datasetsDAO);
    }

    private void resolveDatasetNames(SplitRecipePayloadParams params, JobActivity activity) {
        // With no mode, no split gets an output name and defaultOutputDataset is left untouched.
        if (params.mode == null) {
            return;
        }
        List<FlowDataset> datasets = activity.getSubgraph().getTargetsDatasets();
        List<String> datasetFullNames = Lists.newArrayList();
        for (FlowDataset dataset : datasets) {
            // List order follows the subgraph's target order, and a split's outputIndex is a
            // position in this list.
            DatasetLoc loc = DatasetLocUtils.resolveFull(dataset.getFullName());
            datasetFullNames.add(loc.getFullName());
        }
        resolveDatasetNames(params, datasetFullNames);
    }

    private void resolveDatasetNames(SplitRecipePayloadParams params, SerializedRecipe sr) {
        if (params.mode == null) {
            return;
        }
        List<String> datasetFullNames = Lists.newArrayList();
        for (RecipeOutput in : sr.getFlatOutputs()) {
            // Refs are resolved against the recipe's own project key, so a ref without a project
            // is taken as belonging to that project.
            AnyLoc loc = AnyLoc.resolveSmart(sr.projectKey, in.ref);
            datasetFullNames.add(loc.getFullName());
        }
        resolveDatasetNames(params, datasetFullNames);
    }

    private void resolveDatasetNames(SplitRecipePayloadParams params, List<String> datasetFullNames) {
        if (params.mode == null) {
            return;
        }
        switch (params.mode) {
        case FILTERS:
            for (FilterSplitDesc split : params.filterSplits) {
                resolveDatasetName(split, datasetFullNames);
            }
            break;
        case VALUES:
            for (ValueSplitDesc split : params.valueSplits) {
                resolveDatasetName(split, datasetFullNames);
            }
            break;
        case RANDOM:
            for (ShareSplitDesc split : params.randomSplits) {
                resolveDatasetName(split, datasetFullNames);
            }
            break;
        case RANDOM_COLUMNS:
            for (ShareSplitDesc split : params.randomColumnsSplits) {
                resolveDatasetName(split, datasetFullNames);
            }
            break;
        case CENTILE:
            for (ShareSplitDesc split : params.centileSplits) {
                resolveDatasetName(split, datasetFullNames);
            }
            break;
        case RANGE:
            for (FilterSplitDesc split : params.rangeSplits) {
                resolveDatasetName(split, datasetFullNames);
            }
            break;
        default:
            throw new Error("Unreachable");
        }
        // A negative index means no default output. An index at or past the list size throws
        // IndexOutOfBoundsException from List.get, not the argument error used for splits.
        if (params.defaultOutputIndex >= 0) {
            params.defaultOutputDataset = datasetFullNames.get(params.defaultOutputIndex);
        }
    }

    private void resolveDatasetName(GenericSplitDesc split, List<String> datasets) {
        // For example, with 3 outputs an outputIndex of 3 fails with "Invalid output index: 3.
        // Recipe has 3 outputs.", while 0 to 2 pick a name.
        if (split.outputIndex >= datasets.size()) {
            throw ErrorContext.iaef("Invalid output index: %s. Recipe has %s outputs.", split.outputIndex,
                    datasets.size());
        }

        if (split.outputIndex >= 0) {
            split.outputDatasetFullName = datasets.get(split.outputIndex);
        } else {
            // Any negative index leaves the split without an output dataset name.
            split.outputDatasetFullName = null;
        }
    }

    /**
     * Maps a share given as a percentage onto 0 to 65535 (16^4 - 1) and prints it as at least four
     * lower-case hex digits, zero-padded. For example, 50 gives floor(50 * 65535 / 100) =
     * floor(32767.5) = 32767, which prints as "7fff". 100 gives "ffff" and 0 gives "0000". Shares
     * above 100 yield more than four digits.
     */
    public static String shareToHexString(float share) {
        return String.format("%04x",
                (int) Math.floor(share * (Math.pow(16, NUM_LAST_DIGITS_HASH) - 1) / 100));
    }

}

/*
 * Works out the output schema of a vertical-stack recipe and the SQL that stacks its inputs.
 * loadParams turns a payload into params: it parses the JSON, expands project variables in every
 * filter, and fills each virtual input's dataset name from the recipe inputs by position.
 * getOutputSchema builds columns according to the merge mode, may append an origin column, may
 * lower-case names, and then lines partitioning columns up with the target dataset. The
 * context-aware generateSQL gathers sources, that schema and partition restrictions from a job
 * activity. It then calls the context-agnostic overload, which does the work through
 * VStackQueryGenerator.
 */
package com.daltetra.dip.dataflow.exec.vstack;

import com.daltetra.dip.coremodel.ComplexType;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.MultiEngineRecipeRunner;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.ManagedDatasetsHelper;
import com.daltetra.dip.datasets.SchemaUtils;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VStackRecipeService
{
    @Autowired protected DatasetsDAO datasetsDAO;
    @Autowired protected VariablesService variablesService;


    // Context
    public String generateSQL(JobActivity activity, SQLDialect dialect, VStackRecipePayloadParams params,
            boolean ignorePartitioning) throws IOException {
        // The cast requires the activity's subgraph to be a RecipeRunnableSubgraph.
        RecipeRunnableSubgraph subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
        Map<String, Dataset> sources = new HashMap<>();
        for (FlowDataset fdSource : subgraph.getSourceDatasets()) {
            Dataset source = fdSource.getMandatory(datasetsDAO);
            // Sources are keyed by full name; the query generator receives this map.
            sources.put(source.getFullName(), source);
        }
        // The schema is computed with original column case, since the lowerCaseColumnsNames
        // argument is false.
        Schema outputSchema = getOutputSchema(activity, params, false);
        Map<String, List<Partition>> sourcePartitions = new HashMap<>();
        Map<String, PartitioningScheme> sourcePartitionSchemes = new HashMap<>();

        // Adds the info for filtering source partitions
        PartitioningScheme targetPartitionScheme = null;
        // When ignorePartitioning is true, both partition maps stay empty and the target scheme
        // stays null, so the generated SQL has no partition filters.
        if (!ignorePartitioning) {
            if (MultiEngineRecipeRunner.shouldSpecifySourcePartitionInWhereClause(dialect, params.engineParams)) {
                for (FlowDataset fdSource : activity.getSubgraph().getSourceDatasets()) {
                    Dataset source = fdSource.getMandatory(datasetsDAO);
                    List<Partition> parts = activity.getSubgraph().getSourcePartitions(fdSource);
                    // A source is restricted only when its partition list is non-empty, its first
                    // partition is neither "all" nor the non-partitioned marker, and the dataset
                    // itself is partitioned. Only the first partition is checked. A source with no
                    // partition list, or whose first entry is "all", is read in full.
                    if (parts != null && parts.size() > 0 && !parts.get(0).isAll() && !parts.get(0).isNP() && source.getPartitioningSchema().isPartitioned()) {
                        sourcePartitionSchemes.put(source.getFullName(), source.getPartitioningSchema());
                        sourcePartitions.put(source.getFullName(), parts);
                    }
                }
            }

            // Adds the pre-filtering on output dataset
            Dataset outputDS = activity.getSubgraph().getSingleTargetDataset().getMandatory(datasetsDAO);
            // The target partitioning scheme is passed on only when the output dataset's
            // partitioning columns must appear in its schema; otherwise it stays null.
            if (DatasetInspector.arePartitioningColumnsMandatoryInSchema(outputDS)) {
                targetPartitionScheme = outputDS.getPartitioningSchema();
            }
        }

        return generateSQL(sources, outputSchema, params, dialect, sourcePartitionSchemes, sourcePartitions, targetPartitionScheme);
    }

    // Context agnostic
    public String generateSQL(Map<String,Dataset> sources, Schema outputSchema, VStackRecipePayloadParams params,
            SQLDialect dialect, Map<String,PartitioningScheme> sourcePartitionSchemes, Map<String, List<Partition>> sourcePartitions,
            PartitioningScheme targetPartitionScheme) throws IOException {
        // The generator receives a throwaway Dataset whose only content is the output schema.
        VStackQueryGenerator sqlGenerator = new VStackQueryGenerator(params, sources, new Dataset().withSchema(outputSchema));
        sqlGenerator.setPartitioning(sourcePartitionSchemes, sourcePartitions, targetPartitionScheme);
        return sqlGenerator.generateSQL(dialect);
    }

    // Generates the full SQL query without any partition filtering
    public String generateSQLIgnorePartitioning(Map<String,Dataset> sources, Schema outputSchema, VStackRecipePayloadParams params, SQLDialect dialect) throws IOException {
        // Passing null for all three partitioning arguments turns off both source and target
        // partition handling.
        return generateSQL(sources, outputSchema, params, dialect, null, null, null);
    }

    /* Returns the output schema, including the optional dataset origin column.
     * The schema is built according to the merge mode.
     */
    @SuppressWarnings("incomplete-switch")
    public Schema getOutputSchema(JobActivity activity, VStackRecipePayloadParams params, boolean lowerCaseColumnsNames) throws IOException {

        // A missing mode is rejected before any lookup is made.
        if (params.mode == null)
            throw ErrorContext.iae("Merge 'mode' parameter must be set");

        List<FlowDataset> sources = activity.getSubgraph().getSourceDatasets();
        // Only the first target dataset is used, for the final partitioning adjustment.
        FlowDataset fdTarget = (FlowDataset) activity.getSubgraph().getTargetsDatasets().get(0);

        Schema outputSchema = null;

        // Modes without a case leave outputSchema null, which then fails the null check after the
        // switch.
        switch(params.mode) {
        case UNION:
            // The first source's schema is the starting value, and each later schema is merged
            // into it with SchemaUtils.union, in source order.
            for (FlowDataset fdSource : sources) {
                Schema s = fdSource.getMandatory(datasetsDAO).getSchema();
                if (s == null)
                    throw ErrorContext.iaef("Cannont compute schema union with empty-schema dataset '%s'", fdSource.getFullName());
                if (outputSchema == null) {
                    outputSchema = s;
                } else {
                    outputSchema = SchemaUtils.union(outputSchema, s);                    
                }
            }
            break;

        case INTERSECT:
            // This works like UNION, but it folds with SchemaUtils.intersect, so every source
            // schema must be present.
            for (FlowDataset fdSource : sources) {
                Schema s = fdSource.getMandatory(datasetsDAO).getSchema();
                if (s == null)
                    throw ErrorContext.iaef("Cannont compute schema intersection with empty-schema dataset '%s'", fdSource.getFullName());
                if (outputSchema == null) {
                    outputSchema = s;
                } else {
                    outputSchema = SchemaUtils.intersect(outputSchema, s);
                }
            }
            break;

        case FROM_DATASET:
            // The reference dataset name is resolved relative to the recipe's project, so it may
            // name a dataset in this project or a qualified one.
            String projectKey = ((RecipeRunnableSubgraph)activity.getSubgraph()).getRecipe().getProjectKey();
            DatasetLocUtils.DatasetLoc datasetLoc = DatasetLocUtils.resolveSmart(projectKey, params.copySchemaFromDatasetWithName);
            SerializedDataset refDataset = datasetsDAO.getMandatory(datasetLoc);
            outputSchema = refDataset.getSchema();
            break;

        case FROM_INDEX: {
            // The schema starts empty, so each selected name appends one column. Its type is the
            // common type of the column at that position across all virtual inputs. Example: the
            // names ["x","y"] give x typed from position 0 and y typed from position 1.
            outputSchema = new Schema();
            List<SchemaColumn> currentColumns = outputSchema.getColumns();

            int index = 0;
            for (String columnName: params.selectedColumns) {
                if (index >= outputSchema.getColumns().size()) {
                    // this is a "new column", we have to create it
                    outputSchema.addColumn(commonTypeIndex(params.virtualInputs, sources, index).newColumn(columnName));
                }
                currentColumns.get(index).setName(columnName);
                index += 1;
            }
            break;
        }

        case REMAP: {
            // This works like FROM_INDEX, but each input supplies its column through columnsMatch
            // at that position, found by name.
            outputSchema = new Schema();
            List<SchemaColumn> currentColumns = outputSchema.getColumns();

            int index = 0;
            for (String columnName: params.selectedColumns) {
                if (index >= outputSchema.getColumns().size()) {
                    outputSchema.addColumn(commonTypeRemap(params.virtualInputs, sources, index).newColumn(columnName));
                }
                currentColumns.get(index).setName(columnName);
                index += 1;
            }
            break;
        }

        case CUSTOM:
            outputSchema = new Schema();
            if (params.selectedColumns == null || params.selectedColumns.size() == 0)
                throw ErrorContext.iae("Empty list of selected columns");

            // The map holds the type for each column name across all sources. When a name appears
            // in several sources, the last source wins. Example: if source A has id:int and source
            // B has id:string, the type of id is string.
            Map<String,Type> types = new HashMap<String,Type>();
            for (FlowDataset fdSource : sources) {
                Schema s = fdSource.getMandatory(datasetsDAO).getSchema();
                if (s == null)
                    throw ErrorContext.iaef("Cannont compute custom schema with empty-schema dataset '%s'", fdSource.getFullName());
                for (SchemaColumn column : s.columns) {
                    types.put(column.getName(), column.getType());
                }
            }
            for (String columnName: params.selectedColumns) {
                Type type = types.get(columnName);
                // A selected column must exist in at least one source.
                if (type == null)
                    throw ErrorContext.iaef("Unknown column name: '%s'", columnName);
                outputSchema.addColumn(columnName, types.get(columnName));
            }

            break;
        }

        // This is reached by modes without a case, or by FROM_DATASET when the reference dataset
        // has no schema.
        if (outputSchema == null)
            throw ErrorContext.iae("Output schema is null");

        if (params.addOriginColumn) {
            if (StringUtils.isBlank(params.originColumnName))
                throw ErrorContext.iae("Origin column name is empty");
            // The origin column is appended as a STRING after the merged columns, so it comes
            // after any columns the mode produced.
            outputSchema.addColumn(params.originColumnName, Type.STRING);
        }

        if (lowerCaseColumnsNames)
            SchemaUtils.lowerCase(outputSchema);

        // add/remove partitioning columns from output
        Dataset targetDataset = fdTarget.getMandatory(datasetsDAO);
        // Partitioning columns are added to or removed from the computed schema to match the
        // target dataset's current schema.
        ManagedDatasetsHelper.doTheUglyPartitioningDance(targetDataset, outputSchema, targetDataset.getSchema());

        return outputSchema;
    }

    /**
     * Folds the types of the column at the given position across all virtual inputs, using
     * commonSuperType. Each input's source is taken by its index in the subgraph's source list.
     * Inputs with too few columns are skipped. Example: if input 0 has 3 columns and input 1 has
     * 2, position 2 takes its type from input 0 alone. When no input has that position, the result
     * is STRING.
     */
    private ComplexType commonTypeIndex(List<VStackRecipePayloadParams.InputDesc> virtualInputs, List<FlowDataset> sources, int index) throws IOException {
        ComplexType commonType = null;
        for (VStackRecipePayloadParams.InputDesc virtualInput : virtualInputs) {
            Schema schema = sources.get(virtualInput.index).getMandatory(datasetsDAO).getSchema();
            List<SchemaColumn> columns = schema.getColumns();

            if (index < columns.size()) {
                ComplexType thisType = ComplexType.fromColumn(columns.get(index));
                if (commonType == null) {
                    commonType = thisType;
                } else {
                    commonType = commonType.commonSuperType(thisType);
                }
            }
        }
        
        if (commonType == null) {
            return new ComplexType(Type.STRING);
        } else {
            return commonType;
        }
    }

    /**
     * For each virtual input, columnsMatch at the given position names a source column. The first
     * column whose name matches exactly gives its type to the fold. Inputs with a shorter
     * columnsMatch, or naming no existing column, are skipped. When every input is skipped, the
     * result is STRING.
     */
    private ComplexType commonTypeRemap(List<VStackRecipePayloadParams.InputDesc> virtualInputs, List<FlowDataset> sources, int index) throws IOException {
        ComplexType commonType = null;
        for (VStackRecipePayloadParams.InputDesc virtualInput : virtualInputs) {
            Schema schema = sources.get(virtualInput.index).getMandatory(datasetsDAO).getSchema();
            List<SchemaColumn> columns = schema.getColumns();

            if (index < virtualInput.columnsMatch.size()) {
                String targetName = virtualInput.columnsMatch.get(index);
                for (SchemaColumn column : columns) {
                    if (column.getName().equals(targetName)) {
                        ComplexType thisType = ComplexType.fromColumn(column);
                        if (commonType == null) {
                            commonType = thisType;
                        } else {
                            commonType = commonType.commonSuperType(thisType);
                        }
                        break;
                    }
                }
            }
        }
        
        if (commonType == null) {
            return new ComplexType(Type.STRING);
        } else {
            return commonType;
        }
    }

    // make sure to have Dataset name in virtualInput fields
    private VStackRecipePayloadParams resolveDatasetsName(VStackRecipePayloadParams params, SerializedRecipe sr) {
        // Names follow the order of the recipe's flat inputs, so a virtual input's index refers to
        // that order.
        List<String> datasets = new ArrayList<>(sr.getFlatInputs().size());
        for (SerializedRecipe.RecipeInput in : sr.getFlatInputs()) {
            AnyLoc loc = AnyLoc.resolveSmart(sr.projectKey, in.ref);
            datasets.add(loc.getFullName());
        }

        if (params.virtualInputs != null) {
            for (VStackRecipePayloadParams.InputDesc vi : params.virtualInputs) {
                // An index outside the input list fails the whole load instead of leaving that
                // input unnamed. The params object is changed in place and also returned.
                if (vi.index >= 0 && vi.index < datasets.size()) {
                    vi.name = datasets.get(vi.index);
                } else {
                    throw ErrorContext.iae("Recipes inputs are incorrect. Input index: " + vi.index);
                }
            }
        }
        return params;
    }

    /**
     * The order matters: parse, check for null, expand variables, then resolve names. A payload
     * that parses to null stops at the precondition.
     */
    public VStackRecipePayloadParams loadParams(String payload, SerializedRecipe sr) {
        VStackRecipePayloadParams params = JSON.parse(payload, VStackRecipePayloadParams.class);
        Preconditions.checkNotNull(params, "Empty params");
        expandParams(params, sr.getProjectKey());
        return resolveDatasetsName(params, sr);
    }

    private void expandParams(VStackRecipePayloadParams params, String projectKey) {
        // Variables come from the project's context. Expansion rewrites each virtual input's
        // pre-filter and also the shared post-filter.
        VariablesContext vc = variablesService.getContext(projectKey);
        if (params.virtualInputs != null) {
            for (VStackRecipePayloadParams.InputDesc vi : params.virtualInputs) {
                FilterDescUtils.expand(vi.preFilter, vc);
            }
        }
        FilterDescUtils.expand(params.postFilter, vc);
    }
}

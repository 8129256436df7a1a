package com.daltetra.dip.server.services.catalog.internal;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.datacollections.DataCollection;
import com.daltetra.dip.dataflow.ComputableFromRefService;
import com.daltetra.dip.dataflow.exec.computedcolumn.ComputedColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.dataflow.exec.geojoin.GeoJoinRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.join.JoinRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.joinlike.JoinInputDescBase;
import com.daltetra.dip.dataflow.exec.pivot.PivotRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.sort.SortRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.split.SplitRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.topn.TopNRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.vstack.VStackRecipePayloadParams;
import com.daltetra.dip.dataflow.exec.window.WindowRecipePayloadParams;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowModelEvaluationStore;
import com.daltetra.dip.recipes.CodeRecipeParams;
import com.daltetra.dip.recipes.shaker.ShakerRecipeParams;
import com.daltetra.dip.searchnotebooks.SearchNotebook;
import com.daltetra.dip.security.BasePermissions;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.JupyterUtils;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.LuceneDocBuilder;
import com.daltetra.dip.server.services.catalog.LuceneIndexManager;
import com.daltetra.dip.server.services.catalog.LuceneMappingsAnalyzer;
import com.daltetra.dip.shaker.model.GroupScriptStep;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.processors.expr.CreateColumnWithGREL;
import com.daltetra.dip.shaker.processors.expr.FilterAndFlagOnCustomFormulaResult;
import com.daltetra.dip.shaker.processors.expr.GrokProcessor;
import com.daltetra.dip.shaker.processors.transform.visualif.VisualIfDesc;
import com.daltetra.dip.shaker.processors.transform.visualif.VisualIfRule;
import com.daltetra.dip.shaker.processors.udf.PythonParameter;
import com.daltetra.dip.sqlnotebooks.SQLNotebook;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Builds the Lucene documents for the internal catalog: recipes, Jupyter, SQL and search
 * notebooks, and data collections. Each index method logs and swallows its own failure, so one bad
 * object never stops the others from being indexed.
 */
public class InternalCatalogIndexingQueueHandler extends AbstractIndexingQueueHandler {

    @Autowired
    private ComputableFromRefService computableFromRefService;

    @Autowired
    @Qualifier("internalMappingsAnalyzer")
    private LuceneMappingsAnalyzer internalLuceneMappingsAnalyzer;

    @Autowired
    @Qualifier("internalIndexManager")
    private LuceneIndexManager internalIndexManager;

    /**
     * Read once, when the class loads, from the comma-separated "dku.catalog.ignoredProjects"
     * setting, so a change only applies after a restart. Entries are matched exactly against
     * project keys.
     */
    private static final Set<String> ignoredProjects = new HashSet<String>(ApplicationConfigurator.getParams().getCSVParamAsList("dku.catalog.ignoredProjects"));

    private void indexRecipe(SerializedRecipe recipe, SerializedProject project, String payload) {
        // Recipes of ignored projects return before any document is started, so nothing about them
        // reaches the index. Only this recipe method checks the set.
        if (ignoredProjects.contains(project.projectKey)) return;

        // Any exception below, including a payload that fails to parse, skips
        // finishIndexingTaggableObject, so the recipe is logged and left out of the index.
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(recipe, project);

            List<String> listCodeScripts = new ArrayList<>();
            // The two instanceof tests run before the recipe.type comparisons, so a code or
            // prepare recipe never falls into a visual branch. Recipe types that match no branch
            // add no code, but their inputs and outputs are still indexed.
            if(recipe.params instanceof CodeRecipeParams){
                // code recipe
                if (StringUtils.isNotBlank(payload)) {
                    // A code recipe's payload is its script, stored as-is. A blank payload adds
                    // nothing.
                    listCodeScripts.add(payload);
                }
            } else if(recipe.params instanceof ShakerRecipeParams){
                // prepare recipe
                SerializedShakerScript params = JSON.parse(payload, SerializedShakerScript.class);
                listCodeScripts.addAll(getScriptStepsCodeExpressions(params.steps));
            } else if(recipe.type.equals("grouping")){
                // Each visual recipe keeps its filters and formulas in its own payload class. Only
                // the parts listed in a branch become searchable code.
                GroupingRecipePayloadParams params = JSON.parse(payload, GroupingRecipePayloadParams.class);
                listCodeScripts.addAll(getFilterExpressions(params.preFilter));
                listCodeScripts.addAll(getFilterExpressions(params.postFilter));
                listCodeScripts.addAll(getComputedColumnsExpressions(params.computedColumns));
                listCodeScripts.addAll(getCustomExpressionsForGroupingRecipe(params.values));
            } else if(recipe.type.equals("topn")){
                TopNRecipePayloadParams params = JSON.parse(payload, TopNRecipePayloadParams.class);
                listCodeScripts.addAll(getFilterExpressions(params.preFilter));
                listCodeScripts.addAll(getComputedColumnsExpressions(params.computedColumns));
            } else if(recipe.type.equals("pivot")){
                PivotRecipePayloadParams params = JSON.parse(payload, PivotRecipePayloadParams.class);
                listCodeScripts.addAll(getFilterExpressions(params.preFilter));
                listCodeScripts.addAll(getComputedColumnsExpressions(params.computedColumns));
            } else if(recipe.type.equals("vstack")){
                VStackRecipePayloadParams params = JSON.parse(payload, VStackRecipePayloadParams.class);
                // Each stacked input's own pre-filter is collected first, then the filter applied
                // after stacking.
                for(VStackRecipePayloadParams.InputDesc vInput : params.virtualInputs){
                    listCodeScripts.addAll(getFilterExpressions(vInput.preFilter));
                }
                listCodeScripts.addAll(getFilterExpressions(params.postFilter));
            } else if(recipe.type.equals("window")) {
                WindowRecipePayloadParams params = JSON.parse(payload, WindowRecipePayloadParams.class);
                listCodeScripts.addAll(getFilterExpressions(params.preFilter));
                listCodeScripts.addAll(getFilterExpressions(params.postFilter));
                listCodeScripts.addAll(getComputedColumnsExpressions(params.computedColumns));
                listCodeScripts.addAll(getCustomExpressionsForWindowRecipe(params.values));
            } else if(recipe.type.equals("split")){
                SplitRecipePayloadParams params = JSON.parse(payload, SplitRecipePayloadParams.class);
                listCodeScripts.addAll(getFilterExpressions(params.preFilter));
                listCodeScripts.addAll(getComputedColumnsExpressions(params.computedColumns));
                // Each split condition is indexed as its own expression, after the shared
                // pre-filter and computed columns.
                for(SplitRecipePayloadParams.FilterSplitDesc filterSplit : params.filterSplits){
                    listCodeScripts.addAll(getFilterExpressions(filterSplit.filter));
                }
            } else if(recipe.type.equals("sort")){
                SortRecipePayloadParams params = JSON.parse(payload, SortRecipePayloadParams.class);
                listCodeScripts.addAll(getFilterExpressions(params.preFilter));
                listCodeScripts.addAll(getComputedColumnsExpressions(params.computedColumns));
            } else if(recipe.type.equals("join")){
                JoinRecipePayloadParams params = JSON.parse(payload, JoinRecipePayloadParams.class);
                // Per-input pre-filters and computed columns come first, then the post-join ones.
                // The geojoin branch below adds no post-join computed columns.
                for(JoinInputDescBase virtualInput: params.virtualInputs){
                    listCodeScripts.addAll(getFilterExpressions(virtualInput.preFilter));
                    listCodeScripts.addAll(getComputedColumnsExpressions(virtualInput.computedColumns));
                }
                listCodeScripts.addAll(getFilterExpressions(params.postFilter));
                listCodeScripts.addAll(getComputedColumnsExpressions(params.computedColumns));
            } else if(recipe.type.equals("geojoin")){
                GeoJoinRecipePayloadParams params = JSON.parse(payload, GeoJoinRecipePayloadParams.class);
                for(JoinInputDescBase virtualInput: params.virtualInputs){
                    listCodeScripts.addAll(getFilterExpressions(virtualInput.preFilter));
                    listCodeScripts.addAll(getComputedColumnsExpressions(virtualInput.computedColumns));
                }
                listCodeScripts.addAll(getFilterExpressions(params.postFilter));
            }
            // The "code" field is only written when at least one non-blank expression was found.
            // Otherwise the field is absent.
            if(!listCodeScripts.isEmpty())
                doc.addStrings("code", listCodeScripts);

            JsonArray jsonInputs = new JsonArray();
            for( Map.Entry<String, SerializedRecipe.InputRole> role : recipe.getInputsUnsafe().entrySet()){
                for(SerializedRecipe.RecipeInput recipeInput : role.getValue().items){
                    JsonObject jsonInputElement = new JsonObject();
                    jsonInputElement.addProperty("role", role.getKey());
                    jsonInputElement.addProperty("name", recipeInput.ref);
                    try {
                        // If the type lookup for one input throws, that input is still listed with
                        // its role and name, just without "type", and indexing continues.
                        FlowComputable flowComputable = computableFromRefService.get(recipe.getProjectKey(), recipeInput.ref);
                        jsonInputElement.addProperty("type", flowComputable.getType().name());
                    } catch (Exception e) {
                        logger.warnV("Unable to find a recipe input type for computable %s: %s", recipeInput.ref, ExceptionUtils.getMessageWithCauses(e));
                    }
                    jsonInputs.add(jsonInputElement);
                }
            }
            // Always written, even when the recipe has no inputs, in which case the value is "[]".
            doc.addJson("inputs", gson.toJson(jsonInputs));

            JsonArray jsonOutputs = new JsonArray();
            for( Map.Entry<String, SerializedRecipe.OutputRole> role : recipe.getOutputsUnsafe().entrySet()){
                for(SerializedRecipe.RecipeOutput recipeOutput : role.getValue().items){
                    String name = recipeOutput.ref;
                    String type = null;
                    String id = null;
                    try {
                        FlowComputable flowComputable = computableFromRefService.get(recipe.getProjectKey(), recipeOutput.ref);
                        type = flowComputable.getType().name();
                        // For a model evaluation store output, the displayed name becomes the
                        // store's name instead of the ref, and its id is added. If the lookup
                        // throws, the output keeps the ref as its name and gets no id. It also has
                        // no type, unless the type was already set before the failure.
                        if(flowComputable instanceof FlowModelEvaluationStore) {
                            FlowModelEvaluationStore flowComputableMES = (FlowModelEvaluationStore) flowComputable;
                            name = flowComputableMES.getModelEvaluationStore().name;
                            id = flowComputableMES.getModelEvaluationStore().id;
                        }
                    } catch (Exception e) {
                        logger.warnV("Unable to find a recipe output type for computable %s: %s", recipeOutput.ref, ExceptionUtils.getMessageWithCauses(e));
                    }

                    JsonObject jsonOutputElement = new JsonObject();
                    jsonOutputElement.addProperty("role", role.getKey());
                    jsonOutputElement.addProperty("name", name);
                    if (type !=null) {
                        jsonOutputElement.addProperty("type", type);
                    }
                    if(id != null){
                        jsonOutputElement.addProperty("id", id);
                    }
                    jsonOutputs.add(jsonOutputElement);
                }
            }
            doc.addJson("outputs", gson.toJson(jsonOutputs));

            addSubtypeData(doc, IndexableType.RECIPE, recipe.getType());

            finishIndexingTaggableObject(recipe, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index recipe " + recipe.getFullId(), e);
        }
    }

    /**
     * Only group and processor steps are read. A group's steps are read in order and the group is
     * flattened into the same list. Any other step kind contributes nothing.
     */
    private List<String> getScriptStepsCodeExpressions(List<ScriptStep> scriptStepList) {
        List<String> codeExpressions = new ArrayList<>();
        for(ScriptStep step : scriptStepList){
            if(step instanceof GroupScriptStep){
                GroupScriptStep groupScriptStep = (GroupScriptStep) step;
                for(ProcessorScriptStep processorScriptStep : groupScriptStep.steps){
                    codeExpressions.addAll(getProcessorScriptStepCodeExpressions(processorScriptStep));
                }
            } else if(step instanceof ProcessorScriptStep){
                ProcessorScriptStep processorScriptStep = (ProcessorScriptStep) step;
                codeExpressions.addAll(getProcessorScriptStepCodeExpressions(processorScriptStep));
            }
        }

        return codeExpressions;
    }

    /**
     * Only custom-formula filters, formula columns, Python steps, Grok patterns and visual-if
     * rules carry code. Every other processor yields an empty list.
     */
    private List<String> getProcessorScriptStepCodeExpressions(ProcessorScriptStep processorScriptStep) {
        List<String> codeExpressions = new ArrayList<>();
        if(processorScriptStep.params instanceof FilterAndFlagOnCustomFormulaResult.Parameter){
            String expression = ((FilterAndFlagOnCustomFormulaResult.Parameter) processorScriptStep.params).expression;
            addValueInListIfNotBlank(expression, codeExpressions);
        } else if(processorScriptStep.params instanceof CreateColumnWithGREL.Parameter){
            String expression = ((CreateColumnWithGREL.Parameter) processorScriptStep.params).expression;
            addValueInListIfNotBlank(expression, codeExpressions);
        } else if(processorScriptStep.params instanceof PythonParameter){
            String expression = ((PythonParameter) processorScriptStep.params).pythonSourceCode;
            addValueInListIfNotBlank(expression, codeExpressions);
        } else if(processorScriptStep.params instanceof GrokProcessor.Parameter){
            String expression = ((GrokProcessor.Parameter) processorScriptStep.params).grokPattern;
            addValueInListIfNotBlank(expression, codeExpressions);
        } else if(processorScriptStep.params instanceof VisualIfRule.Parameter){
            VisualIfDesc visualIfDesc = ((VisualIfRule.Parameter) processorScriptStep.params).visualIfDesc;
            // The order is: the "if" actions, then every "else if" branch in order, then the
            // "else" actions. Blank formulas are skipped.
            for(VisualIfDesc.Action action: visualIfDesc.ifThen.actions){
                addValueInListIfNotBlank(action.formula, codeExpressions);
            }
            for(VisualIfDesc.Action action: visualIfDesc.elseIfThens.stream().map((e) -> e.actions).flatMap(Collection::stream).toList()){
                addValueInListIfNotBlank(action.formula, codeExpressions);
            }
            for(VisualIfDesc.Action action: visualIfDesc.elseActions){
                addValueInListIfNotBlank(action.formula, codeExpressions);
            }
        }

        return codeExpressions;
    }

    /**
     * The result can be a fixed-size list built by Arrays.asList, so callers must only read it or
     * addAll from it, never add to it. A filter with no raw expression, or a blank one, gives an
     * empty list.
     */
    List<String> getFilterExpressions(FilterDesc filterDesc) {
        String preFilterExpression = FilterDescUtils.getRawExpression(filterDesc);
        if(StringUtils.isNotBlank(preFilterExpression)){
            return Arrays.asList(preFilterExpression);
        }
        return new ArrayList<>();
    }

    /**
     * A null list of values gives an empty result. Only values with a non-blank custom expression
     * are kept.
     */
    private List<String> getCustomExpressionsForGroupingRecipe(List<GroupingRecipePayloadParams.GroupingValue> groupingValues) {
        List<String> listCustomExpressions = new ArrayList<>();
        if(groupingValues != null){
            for(GroupingRecipePayloadParams.GroupingValue colValue: groupingValues){
                addValueInListIfNotBlank(colValue.customExpr, listCustomExpressions);
            }
        }
        return listCustomExpressions;
    }

    private List<String> getCustomExpressionsForWindowRecipe(List<WindowRecipePayloadParams.WindowValue> groupingValues) {
        List<String> listCustomExpressions = new ArrayList<>();
        if(groupingValues != null){
            for(WindowRecipePayloadParams.WindowValue colValue: groupingValues){
                addValueInListIfNotBlank(colValue.customExpr, listCustomExpressions);
            }
        }
        return listCustomExpressions;
    }

    /**
     * A null list gives an empty result. Columns with a blank expression are skipped.
     */
    private List<String> getComputedColumnsExpressions(List<ComputedColumn> computedColumns) {
        List<String> listComputedColExpr = new ArrayList<>();
        if(computedColumns != null){
            for(ComputedColumn computedCol: computedColumns){
                addValueInListIfNotBlank(computedCol.expr, listComputedColExpr);
            }
        }
        return listComputedColExpr;
    }

    /**
     * Null, empty and whitespace-only values are all dropped, so the index never holds empty code
     * strings.
     */
    private static void addValueInListIfNotBlank(String newValue, Collection<String> list){
        if(StringUtils.isNotBlank(newValue)){
            list.add(newValue);
        }
    }

    private void indexJupyterNotebook(JupyterUtils.JupyterNotebookListEntry notebook, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(notebook, project);

            doc.addString("language", notebook.language);
            doc.addString("dataset", notebook.analyzedDataset);
            doc.addString("recipe", notebook.associatedRecipe);

            addSubtypeData(doc, IndexableType.NOTEBOOK, ITaggingService.TaggableType.JUPYTER_NOTEBOOK.toString());

            // "Python" and "R" map to lowercase type values. Any other language string, including
            // null, is appended unchanged.
            if ("Python".equals(notebook.language)) {
                doc.appendString("type", "python");
            } else if ("R".equals(notebook.language)) {
                doc.appendString("type", "r");
            } else {
                doc.appendString("type", notebook.language);
            }

            finishIndexingTaggableObject(notebook, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index Jupyter notebook " + notebook.getFullId(), e);
        }
    }

    /**
     * Data collections belong to no project, so this bypasses the taggable start/finish helpers.
     * It keys the document by the object ref and pushes it straight to the internal index.
     */
    private void indexDataCollection(DataCollection dataCollection, TaggableObjectsService.TaggableObjectRef tor) {
        try {
            String objectKey = InternalDataCatalogHelper.objectKey(tor);
            LuceneDocBuilder doc = LuceneDocBuilder.from(IndexableType.DATA_COLLECTION.index(), internalLuceneMappingsAnalyzer, objectKey);
            doc.addString("name", dataCollection.displayName);
            doc.addString("description", dataCollection.description);
            doc.addStrings("tag", dataCollection.tags);
            doc.addString("id", dataCollection.id);
            doc.addStrings("authorized_members", getDataCollectionAuthorizedMembers(dataCollection));
            doc.addString("color", dataCollection.color);
            pushToIndex(doc, internalIndexManager);
        } catch (Exception e) {
            logger.error("Failed to index Data Collection " + dataCollection.getId(), e);
        }
    }

    /**
     * Groups are stored with the prefix "g:" and users with "u:". For example, a group "data"
     * becomes "g:data". A permission item naming both a group and a user adds both entries. The
     * set drops duplicates across items.
     */
    private Set<String> getDataCollectionAuthorizedMembers(DataCollection dataCollection) {
        Set<String> authorizedMembers = new HashSet<>();
        for(BasePermissions.PermissionItem permissionItem: dataCollection.permissions){
            if(permissionItem.group != null){
                authorizedMembers.add("g:" + permissionItem.group);
            }
            if(permissionItem.user != null){
                authorizedMembers.add("u:" + permissionItem.user);
            }
        }
        return authorizedMembers;
    }

    private void indexSQLNotebook(SQLNotebook notebook, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(notebook, project);

            // SQL notebooks always index the fixed language "SQL". Nothing is read from the
            // notebook for this field.
            doc.addString("language", "SQL");

            addSubtypeData(doc, IndexableType.NOTEBOOK, ITaggingService.TaggableType.SQL_NOTEBOOK.toString());

            finishIndexingTaggableObject(notebook, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index SQL notebook " + notebook.getFullId(), e);
        }
    }

    private void indexSearchNotebook(SearchNotebook notebook, SerializedProject project) {
        try {
            LuceneDocBuilder doc = startIndexingTaggableObject(notebook, project);

            // Search notebooks always index this fixed language value, whatever the notebook
            // holds.
            doc.addString("language", "ES_QUERY_STRING");

            addSubtypeData(doc, IndexableType.NOTEBOOK, ITaggingService.TaggableType.SEARCH_NOTEBOOK.toString());

            finishIndexingTaggableObject(notebook, project, doc);
        } catch (Exception e) {
            logger.error("Failed to index Search notebook " + notebook.getFullId(), e);
        }
    }

}

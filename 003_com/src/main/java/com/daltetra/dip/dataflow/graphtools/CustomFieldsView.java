/*
 * Maps every dataset, managed folder, saved model, recipe, labeling task and retrievable knowledge
 * in a project to its value for one selected custom field, for display on the flow graph.
 * getFlowState parses the selected field from the JSON options and rebuilds the state while
 * keeping the focused node ids. computeState reads all objects in a read transaction; an object
 * lacking the field gets the SELECT default declared for its type, or null. With no field
 * selected, the map is empty. setFocus replaces the focus set, computing the state first if
 * needed.
 */
package com.daltetra.dip.dataflow.graphtools;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.graph.utils.GraphIds;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class CustomFieldsView extends AbstractFlowTool.FlowView {

    public CustomFieldsView(AuthCtx authCtx, String projectKey) {
        super(authCtx, projectKey);
    }

    @Autowired
    private CustomFieldsService customFieldsService;

    private CustomFieldsViewState state;
    /**
     * Starts with no selected field, so a computeState call before any getFlowState produces an
     * empty map.
     */
    private CustomFieldsViewOptions options = new CustomFieldsViewOptions();

    @Override
    public synchronized AbstractFlowTool.FlowState getFlowState(JsonObject jsonOptions) throws Exception {
        // A null parse result leaves the options from the previous call in place, so the selected
        // field carries over to this refresh.
        CustomFieldsViewOptions opts = JSON.parse(jsonOptions, CustomFieldsViewOptions.class);
        if (opts != null) {
            this.options = opts;
        }

        // The focus is saved and restored because computeState replaces state with one whose focus
        // is empty.
        if (this.state != null) {
            Collection<String> currentFocus = this.state.focused;
            computeState();
            this.state.focused = currentFocus;
        } else {
            computeState();
        }
        return this.state;
    }

    @Override
    public synchronized CustomFieldsViewState computeState() throws Exception {
        state = new CustomFieldsViewState();
        // isBlank treats null, empty and whitespace-only names alike. In that case no transaction
        // is opened and the map stays empty.
        if (StringUtils.isBlank(options.selectedCustomField)) {
            state.valueByNode = new HashMap<>();
        } else {
            try (Transaction t = transactionService.beginRead()) {
                state.valueByNode = getCustomFieldsNodeMap(projectKey, options.selectedCustomField);
            }
        }
        return state;
    }

    @Override
    public synchronized void setFocus(Collection<String> focused) throws Exception {
        if (state == null)
            computeState();
        if (focused == null) {
            state.focused = new HashSet<>();
        } else {
            state.focused = focused;
        }
    }

    public class CustomFieldsViewState implements AbstractFlowTool.FlowState {
        /**
         * Each value is the object's own stored field value or its type's default, and may be null
         * when neither exists.
         */
        Map<String, Object> valueByNode = new HashMap<>();
        public CustomFieldsViewOptions options;
        public Collection<String> focused = new HashSet<>();
    }

    public class CustomFieldsViewOptions {
        String selectedCustomField;
    }

    /**
     * Each object type is read in turn. Its default is looked up once before that type's loop, and
     * an object's own value always wins over the default. For example, with field owner selected,
     * a dataset without an owner entry maps to the SELECT default declared for DATASET, or to null
     * if there is none.
     */
    private Map<String,Object> getCustomFieldsNodeMap(String projectKey, String selectedCustomField) throws IOException, InterruptedException {
        Map<String, Object> nodeMap = new HashMap<>();

        // Repeats the blank check from computeState, so a direct call with a blank name returns an
        // empty map without touching the DAOs.
        if(StringUtils.isNotBlank(selectedCustomField)) {
            Map<String, List<CustomFieldsService.PluginComponentCustomFields>> customFieldsMap = customFieldsService.getCustomFieldsMap();

            // Datasets
            Object dsDefaultValue = getDefaultValue(customFieldsMap, ITaggingService.TaggableType.DATASET, selectedCustomField);
            for (SerializedDataset sds : datasetsDAO.listUnsafe(projectKey)) {
                // Checked once per object in every loop, so a cancelled computation can leave
                // between objects of any type.
                FutureProgressState.checkInterrupt();
                nodeMap.put(GraphIds.forDataset(sds.projectKey, sds.name), sds.customFields.has(selectedCustomField) ? sds.customFields.get(selectedCustomField) : dsDefaultValue);
            }

            // Managed Folders
            Object mfDefaultValue = getDefaultValue(customFieldsMap, ITaggingService.TaggableType.MANAGED_FOLDER, selectedCustomField);
            for (ManagedFolder mf : managedFolderDAO.listUnsafe(projectKey)) {
                FutureProgressState.checkInterrupt();
                nodeMap.put(GraphIds.forManagedFolder(projectKey, mf.id),
                        mf.customFields.has(selectedCustomField) ? mf.customFields.get(selectedCustomField) : mfDefaultValue);
            }

            // Saved Models
            Object smDefaultValue = getDefaultValue(customFieldsMap, ITaggingService.TaggableType.SAVED_MODEL, selectedCustomField);
            for (SavedModel sm : savedModelsDAO.listUnsafe(projectKey)) {
                FutureProgressState.checkInterrupt();
                nodeMap.put(GraphIds.forSavedModel(projectKey, sm.id),
                        sm.customFields.has(selectedCustomField) ? sm.customFields.get(selectedCustomField) : smDefaultValue);
            }

            // Recipes
            Object srDefaultValue = getDefaultValue(customFieldsMap, ITaggingService.TaggableType.RECIPE, selectedCustomField);
            for (SerializedRecipe sr : recipesDAO.listUnsafe(projectKey)) {
                FutureProgressState.checkInterrupt();
                // Recipe node ids are built from the recipe name alone, unlike the other types,
                // which pass the project key too.
                nodeMap.put(GraphIds.forRecipe(sr.name),
                        sr.customFields.has(selectedCustomField) ? sr.customFields.get(selectedCustomField) : srDefaultValue);
            }

            // Labeling tasks
            Object ltDefaultValue = getDefaultValue(customFieldsMap, ITaggingService.TaggableType.LABELING_TASK, selectedCustomField);
            for (LabelingTask lt : labelingTasksDAO.listUnsafe(projectKey)) {
                FutureProgressState.checkInterrupt();
                nodeMap.put(GraphIds.forLabelingTask(projectKey, lt.id),
                        lt.customFields.has(selectedCustomField) ? lt.customFields.get(selectedCustomField) : ltDefaultValue);
            }

            // Retrievable knowledge
            Object rkDefaultValue = getDefaultValue(customFieldsMap, ITaggingService.TaggableType.RETRIEVABLE_KNOWLEDGE, selectedCustomField);
            for (RetrievableKnowledge rk : retrievableKnowledgeDAO.listUnsafe(projectKey)) {
                FutureProgressState.checkInterrupt();
                nodeMap.put(GraphIds.forRetrievableKnowledge(projectKey, rk.id),
                        rk.customFields.has(selectedCustomField) ? rk.customFields.get(selectedCustomField) : rkDefaultValue);
            }
        }

        return nodeMap;
    }

    /**
     * Looks up the definitions registered under the type's enum name and returns the default of
     * the first SELECT definition named cfName, scanning components and their fields in list
     * order. For example, TaggableType.RECIPE is looked up under the key RECIPE. A null map, an
     * absent key or no matching SELECT field all return null.
     */
    private Object getDefaultValue(Map<String, List<CustomFieldsService.PluginComponentCustomFields>> customFieldsMap, ITaggingService.TaggableType taggableType, String cfName){
        if(customFieldsMap != null && customFieldsMap.containsKey(taggableType.name())){
            for(CustomFieldsService.PluginComponentCustomFields compCF : customFieldsMap.get(taggableType.name())){
                for(ParamDesc cf : compCF.customFields){
                    // Only SELECT fields supply a default; a field of another type with the same
                    // name is passed over.
                    if(cf.type == ParamDesc.Type.SELECT && cf.name.equals(cfName)){
                        return cf.defaultValue;
                    }
                }
            }
            return null;
        }else{
            return null;
        }
    }
}

/*
 * Flow view that finds which datasets have columns with given names and maps each dataset's graph
 * id to the names that matched. getFlowState parses the options, lowercases the searched names
 * unless the search is case sensitive, and recomputes while keeping the current focus.
 * computeState reads the project's datasets plus the ones returned by getExposedDatasets inside a
 * read transaction, then matches their schema columns. The public methods are synchronized because
 * they share one state object and the options field.
 */
package com.daltetra.dip.dataflow.graphtools;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.graph.utils.GraphIds;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class ColumnUsageView extends AbstractFlowTool.FlowView {
    
    public ColumnUsageView(AuthCtx authCtx, String projectKey) {
        super(authCtx, projectKey);
        // One state instance is created here and reused, so every getFlowState call returns this
        // same object after it has been refilled.
        this.state = new ColumnUsageViewState();
    }
    
    
    @Autowired
    private TransactionService transactionService;
    
    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private DatasetsDAO datasetsDAO;
    
    /**
     * When columnNames is null, computeState leaves the state as it is.
     */
    public static class ColumnUsageOptions {
        public List<String> columnNames;
        public boolean caseSensitive = false;
    }
    
    /**
     * valueByNode maps a dataset's graph id to its matched column names; lastColumnDoesntExist
     * stays true when no dataset matched during the last search.
     */
    private static class ColumnUsageViewState implements AbstractFlowTool.FlowState {
        public Map<String, Set<String>> valueByNode = new HashMap<>();
        public Collection<String> focused = new HashSet<>();
        boolean lastColumnDoesntExist;

    }
    
    private final ColumnUsageViewState state;
    private ColumnUsageOptions options = new ColumnUsageOptions();
    @Override
    public synchronized AbstractFlowTool.FlowState getFlowState(JsonObject jsonOptions) throws Exception {
        // The options are replaced on every call; for a case-insensitive search the names are
        // lowercased once here, e.g. ["Price"] becomes ["price"].
        options = JSON.parse(jsonOptions, ColumnUsageOptions.class);
        if (options != null && !options.caseSensitive && options.columnNames != null) {
            options.columnNames = options.columnNames.stream().map(name -> name.toLowerCase()).collect(Collectors.toList());
        }
        // The focus is saved before recomputing and put back afterwards, so it survives the
        // recomputation.
        Collection<String> currentFocus = state.focused;
        computeState();
        state.focused = currentFocus;
        return state;
    }

    
    @Override
    public synchronized void setFocus(Collection<String> focused) throws Exception {
        // A null focus becomes an empty set.
        state.focused = focused == null ? new HashSet<String>() : focused;
    }
    
    @Override
    public synchronized ColumnUsageViewState computeState() throws Exception {
        
        // Without names to search, the values from the previous search are kept and returned
        // unchanged.
        if (options.columnNames == null) {
            return state;
        }
        
        final Set<SerializedDataset> serializedDatasets;
        try(Transaction t = transactionService.beginRead()) {
            // Collecting into a set drops duplicate entries when the same dataset is returned by
            // both lookups.
            serializedDatasets = new HashSet<>(datasetsDAO.listUnsafe(projectKey));
            for (DatasetLocUtils.DatasetLoc datasetLoc : projectsService.getExposedDatasets(projectKey)) {
                serializedDatasets.add(datasetsDAO.getMandatoryUnsafe(datasetLoc));
            }
        }
        
        state.valueByNode.clear();
        state.lastColumnDoesntExist = true;
        for (SerializedDataset sd : serializedDatasets) {
            // Checked once per dataset, so cancelling the future stops the scan between datasets.
            FutureProgressState.checkInterrupt();
            // The original column names are kept; e.g. with the list ["price"] and no case
            // sensitivity, a column named "Price" matches and "Price" is stored.
            Set<String> matchingColumnNames = sd.getSchema().columns.stream().map(SchemaColumn::getName).filter(c -> options.columnNames.contains(options.caseSensitive ? c : c.toLowerCase())).collect(Collectors.toSet());
            if (!matchingColumnNames.isEmpty()) {
                state.lastColumnDoesntExist = false;
                String datasetId = GraphIds.forDataset(sd.projectKey, sd.name);
                // Matches are added to any set already stored for the node. The map is cleared
                // before the loop, so entries from earlier calls do not remain.
                if (state.valueByNode.containsKey(datasetId)) {
                    state.valueByNode.get(datasetId).addAll(matchingColumnNames);
                } else {
                    state.valueByNode.put(datasetId, matchingColumnNames);
                }
            }
        }
        return state;
    }


}

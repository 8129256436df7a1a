package com.daltetra.dip.datasets.consistency;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.input.formats.csv.CSVFormatExtractor;
import com.daltetra.dip.server.SpringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks that a CSV dataset read or written by a Hive recipe of the flow has a format Hive can
 * handle: Hive's delimited text format has no quoting, so only the quote-free CSV styles work (see
 * HiveSchemaHandler.getRowFormat).
 */
public class HiveCSVFormatChecker {
    private Dataset dataset;
    private final FlowDataset fds;

    /**
     * @param dataset the dataset of fds, or null to load it
     * @param fds the dataset in the flow graph, with its neighbour recipes
     */
    public HiveCSVFormatChecker(Dataset dataset, FlowDataset fds) {
        this.dataset = dataset;
        this.fds = fds;
    }

    public void cheapCheck(InfoMessage.InfoMessages result) throws IOException {
        List<GraphNode> neighbours = new ArrayList<>(fds.getPredecessors());
        neighbours.addAll(fds.getSuccessors());
        List<String> hiveRecipes = new ArrayList<>();
        for (GraphNode node : neighbours) {
            if (node instanceof FlowRecipe && "hive".equals(((FlowRecipe) node).getType())) {
                hiveRecipes.add(((FlowRecipe) node).getName());
            }
        }
        if (hiveRecipes.isEmpty()) {
            return;
        }
        if (dataset == null) {
            dataset = fds.getMandatory(SpringUtils.getBean(DatasetsDAO.class));
        }
        if (!CSVFormatExtractor.META.getType().equals(dataset.getFormatType())) {
            return;
        }
        CSVFormatConfig config = dataset.getFormatParamsAs(CSVFormatConfig.class);
        if (config.style != CSVFormatConfig.CSVStyle.ESCAPE_ONLY_NO_QUOTE && config.style != CSVFormatConfig.CSVStyle.NO_ESCAPE_NO_QUOTE) {
            result.withWarning(DatasetCodes.WARN_DATASET_USED_FOR_HIVE_BAD_CSV_FORMAT,
                    "Dataset is used by Hive recipe(s) " + String.join(", ", hiveRecipes) + " but its CSV quoting style (" + config.style
                    + ") is not supported by Hive: use a style without quoting");
        }
    }
}

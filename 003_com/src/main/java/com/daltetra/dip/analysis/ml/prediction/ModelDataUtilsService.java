/*
 * Applies sorting and filtering to an in-memory table and computes detailed facets for a single
 * column. applyFiltersAndSorts changes the table in place and stores the filter and facet results
 * on the given TableWithReport. getDetailedColumnAnalysis always builds an alphanumeric facet. It
 * adds an array facet or a numerical analysis depending on the column's selected type.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.shaker.analysis.NumericalVariableAnalyzer;
import com.daltetra.dip.shaker.facet.AlphanumFacetBuilder;
import com.daltetra.dip.shaker.facet.ArrayFacetBuilder;
import com.daltetra.dip.shaker.facet.FacetUtils;
import com.daltetra.dip.shaker.filter.FilterRequest;
import com.daltetra.dip.shaker.filter.FilteringExecutor;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.shaker.server.MemScriptRunner;
import com.daltetra.dip.shaker.server.TableSortingService;
import com.daltetra.dip.shaker.types.JSONArrayMeaning;
import com.daltetra.dip.utils.DKULogger;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ModelDataUtilsService {

    @Autowired
    private TableSortingService sortingService;

    /**
     * Sorting is prepared before filtering runs. A null sorting or a null filter request skips
     * that step, and with no filter request the filters and facets fields of twr are left
     * unchanged.
     */
    public void applyFiltersAndSorts(MemScriptRunner.TableWithReport twr, FilterRequest filters, List<SerializedShakerScript.TableSorting> sorting) throws Exception {
        if (sorting != null) {
            logger.info("Sorting table");
            sortingService.prepareSorting(sorting, twr.table);
        }
        if (filters != null) {
            FilteringExecutor executor = new FilteringExecutor(filters);
            logger.info("Refreshing filtering/faceting");
            executor.execute(twr.table);
            twr.filters = executor.getFilterResult();
            twr.facets = executor.getFaceting();
            logger.info("done");
        }
    }

    // Compute the facets of a given column
    public DataService.ColumnDetailedAnalysis getDetailedColumnAnalysis(MemTable table, SerializedShakerScript ss, String column, int alphanumMaxResults ) {
        DataService.ColumnDetailedAnalysis ret = new DataService.ColumnDetailedAnalysis();
        MemColumn cd = table.column(column);
        FacetUtils.Sort facetSort = FacetUtils.Sort.COUNT;

        ret.alphanumFacet = new AlphanumFacetBuilder().build(table, facetSort, alphanumMaxResults, cd);
        // The array facet is added only when the meaning's class is exactly JSONArrayMeaning,
        // because getClass() equality excludes subclasses. A column with no selected type gets
        // only the alphanumeric facet.
        if (cd.selectedType != null && cd.selectedType.type.getClass() == JSONArrayMeaning.class) {
            ret.arrayFacet = new ArrayFacetBuilder().build(table, facetSort, alphanumMaxResults, cd);
        }
        // The numerical analysis runs only for columns whose selected type reports isDouble().
        if (cd.selectedType != null && cd.selectedType.type.isDouble()) {
            NumericalVariableAnalyzer analyzer = new NumericalVariableAnalyzer(40);
            analyzer.niceBounds = false;
            analyzer.analyse(table, column, null);
            analyzer.compute();
            ret.numericalAnalysis = analyzer.getOut();
        }
        return ret;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.modellikedata");
}

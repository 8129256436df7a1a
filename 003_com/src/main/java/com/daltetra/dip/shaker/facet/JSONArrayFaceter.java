/*
 * Base for facets over columns whose cells hold arrays of items; subclasses parse a cell into
 * items and map each item to a string value. observe counts, over the selected rows, each value's
 * total occurrences and the number of rows that contain it. It keeps the values sorted by
 * occurrences, optionally capped at maxResults. compute then sets the column and filter type on
 * the same FilterFacet and returns it.
 */
package com.daltetra.dip.shaker.facet;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.pivot.backend.model.FilterFacet;
import com.daltetra.dip.shaker.filter.Faceter;
import com.daltetra.dip.shaker.filter.FilterRequest;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;

public abstract class JSONArrayFaceter<T> extends Faceter {
    protected final int maxResults;
    protected final FilterRequest.FilterType filterType;
    protected final FilterFacet filterFacet = new FilterFacet();
    protected int skippedRows = 0;

    protected JSONArrayFaceter(String column, FilterRequest.FilterType filterType, int maxResults) {
        this.column = column;
        this.maxResults = maxResults;
        this.filterType = filterType;
    }

    protected JSONArrayFaceter(String column, FilterRequest.FilterType filterType) {
        this.column = column;
        this.filterType = filterType;
        // -1 means there is no cap on the number of values.
        this.maxResults = -1;
    }

    protected abstract List<T> parseColumnArray(String rawColumnContentStr);

    protected abstract String extractFacetValue(T item);

    @Override
    protected void observe(MemTable table, Column col, boolean[] filters) {
        CountMap<String> counts = new CountMap<>();
        CountMap<String> rowCounts = new CountMap<>();
        for(int rowIdx = 0; rowIdx < table.rows.size(); rowIdx++) {
            // filters is indexed by raw row position, deleted rows included, and must be non-null.
            if(filters[rowIdx]) {
                String rawColumnContentStr = table.rows.get(rowIdx).get(col);

                List<T> items = parseColumnArray(rawColumnContentStr);
                // A row whose cell parses to null or to an empty list is counted as skipped and
                // adds nothing.
                if (CollectionUtils.isEmpty(items)) {
                    skippedRows++;
                    continue;
                }

                // counts adds every occurrence, while rowCounts adds each value once per row. A
                // row with categories [a, a, b] adds 2 to a and 1 to b in counts, but 1 to each in
                // rowCounts.
                items.forEach(bbox -> counts.inc(extractFacetValue(bbox)));

                items
                        .stream()
                        .map(this::extractFacetValue)
                        .distinct()
                        .forEach(rowCounts::inc);

                // The value list is rebuilt after each contributing row, so once the loop ends it
                // reflects all rows. Every value in counts also has a row count, because both maps
                // gain the same keys.
                Stream<FilterFacet.Val> valuesStream = counts
                        .getMap()
                        .entrySet()
                        .stream()
                        .map(fieldValueCount -> {
                            String fieldValue = fieldValueCount.getKey();
                            int count = fieldValueCount.getValue().intValue();
                            int rowCount = rowCounts.getMap().get(fieldValue).intValue();
                            return new FilterFacet.Val(fieldValue, count, rowCount);
                        })
                        .sorted((fieldVal1, fieldVal2) -> -Long.compare(fieldVal1.count, fieldVal2.count));

                if (maxResults > -1) {
                    valuesStream = valuesStream.limit(maxResults);
                }

                filterFacet.values = valuesStream.collect(Collectors.toList());
                // count is the number of distinct values, even when the list is capped.
                filterFacet.count = counts.size();
            }
        }
    }

    @Override
    public FilterFacet compute() {
        filterFacet.column = column;
        filterFacet.type = filterType;
        return filterFacet;
    }

    public int getNumSkippedRows() {
        return skippedRows;
    }
}

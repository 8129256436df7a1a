/*
 * Sorts an in-memory table's rows by an ordered list of sort keys. Each key is compared in turn
 * until one differs. Blank values are handled specially, numeric types compare as doubles and
 * other types compare as strings.
 */
package com.daltetra.dip.shaker.server;

import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class TableSortingService {

    /**
     * An empty sort list leaves the table unchanged. Sort keys whose column is not found are
     * dropped silently, and the remaining keys keep their order. Collections.sort is stable, so
     * rows that tie on every key keep their original relative order.
     */
    public void prepareSorting(final List<SerializedShakerScript.TableSorting> sorting, MemTable table) {
        if (sorting.size() == 0) {
            return;
        }

        final List<MemColumn> columns = Lists.newArrayList();
        final List<Boolean> ascending = Lists.newArrayList();
        for (SerializedShakerScript.TableSorting s : sorting) {
            MemColumn column = table.getColumn(s.column);
            if (column != null) {
                columns.add(column);
                ascending.add(s.ascending);
            }
        }

        // The rows are sorted in a copy, and the copy then replaces table.rows.
        ArrayList<MemRow> rowsToSort = Lists.newArrayList(table.rows);
        Collections.sort(rowsToSort, new Comparator<MemRow>() {
            public int compare(MemRow a, MemRow b) {
                for (int i = 0; i < columns.size(); i++) {
                    MemColumn column = columns.get(i);

                    String va = a.get(column);
                    String vb = b.get(column);

                    int cmp;
                    // In ascending order, blanks go after non-blank values; two blanks tie.
                    // Example: values "b", "", "a" sort as "a", "b", "". The sign flip below moves
                    // blanks first in descending order.
                    if (StringUtils.isBlank(va) || StringUtils.isBlank(vb)) {
                        if (StringUtils.isBlank(va)) {
                            if (StringUtils.isBlank(vb)) {
                                cmp = 0;
                            } else {
                                cmp = 1;
                            }
                        } else {
                            cmp = -1;
                        }
                    } else {
                        // Numeric types compare by parsed double value, so "10" sorts after "9".
                        // Other types use String.compareTo, which is case-sensitive and orders by
                        // character code.
                        if (column.selectedType.type.isDouble()) {
                            double ca = column.selectedType.type.doubleValue(va);
                            double cb = column.selectedType.type.doubleValue(vb);
                            cmp = Double.compare(ca, cb);
                        } else {
                            cmp = va.compareTo(vb);
                        }
                    }

                    if (!ascending.get(i)) {
                        cmp = -cmp;
                    }

                    if (cmp != 0) {
                        return cmp;
                    }
                }
                return 0;
            }
        });

        table.rows = rowsToSort;
    }
}

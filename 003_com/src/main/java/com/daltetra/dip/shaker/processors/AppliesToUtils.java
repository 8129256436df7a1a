/*
 * Picks the columns of a MemTable that a processor acts on, by the params' appliesTo mode: one
 * named column, a named list, names matching a regex, or every column.
 */
package com.daltetra.dip.shaker.processors;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Processor;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class AppliesToUtils {
    public static List<Column> getColumnsForMemTable(final AppliesToProcessor.AppliesToParams params, MemTable table) {
        switch (params.appliesTo) {
        case SINGLE_COLUMN:
            // Only the first entry of params.columns is read; an empty list makes get(0) throw.
            return Lists.newArrayList(table.column(params.columns.get(0), Processor.ProcessorRole.INPUT_COLUMN));
        case COLUMNS:
            List<Column> columnList = new ArrayList<Column>();
            for (String col : params.columns) {
                // Columns come back in the listed order, and a name listed twice yields that
                // column twice.
                columnList.add(table.column(col, Processor.ProcessorRole.INPUT_COLUMN));
            }
            return columnList;
        case PATTERN:
            final Pattern p = Pattern.compile(params.appliesToPattern);
            return FluentIterable.from(table.columns()).filter(new Predicate<Column>() {
                @Override
                public boolean apply(Column column) {
                    // matches() needs the whole name to fit, so pattern "a" skips column "ab".
                    return p.matcher(column.getName()).matches();
                }
            }).toList();
        case ALL:
            return Lists.newArrayList(table.columns());
        default:
            throw new Error("unreachable");
        }
    }
}

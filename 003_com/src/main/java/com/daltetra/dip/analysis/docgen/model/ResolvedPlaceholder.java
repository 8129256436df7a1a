/*
 * Models a placeholder after resolution: its name, its PlaceholderType and a value whose Java type
 * depends on the subclass. Three nested subclasses fix the value type to a string, a table of
 * object rows, or a DomElementsExport target.
 */
package com.daltetra.dip.analysis.docgen.model;

import com.daltetra.dip.analysis.docgen.transform.PlaceholderType;
import com.daltetra.dip.graphicsexport.charts.model.DomElementsExport;

import java.util.List;

public abstract class ResolvedPlaceholder<T> {

    public ResolvedPlaceholder(final String name, final PlaceholderType type, final T value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public final String name;
    public final PlaceholderType type;
    public final T value;

    public static class ResolvedPlaceholderString extends ResolvedPlaceholder<String> {
        public ResolvedPlaceholderString(final String name, final PlaceholderType type, final String value) {
            super(name, type, value);
        }
    }

    /**
     * Each inner list is one row; cells are typed Object, so columns with different types fit in
     * one table.
     */
    public static class ResolvedPlaceholderTable extends ResolvedPlaceholder<List<List<Object>>> {
        public ResolvedPlaceholderTable(final String name, final PlaceholderType type, final List<List<Object>> value) {
            super(name, type, value);
        }
    }

    /**
     * The value is a DomElementsExport target rather than text or table data.
     */
    public static class ResolvedPlaceholderPuppeteer extends ResolvedPlaceholder<DomElementsExport.Target> {
        public ResolvedPlaceholderPuppeteer(final String name, final PlaceholderType type, final DomElementsExport.Target value) {
            super(name, type, value);
        }
    }
}

/*
 * Holds the cells of one row as they are gathered for writing. Each cell is either a primitive,
 * with a string value and a type, or an array, with a JsonArray and the type of its items. Adding
 * a cell whose name equals "time", ignoring case, sets timeColumnAdded. The allTypesOk flag starts
 * true and is not changed here.
 */
package com.daltetra.dip.datasets.sql.treasuredata;

import com.daltetra.dip.datasets.Type;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RowData {

    public static final String TIME_COLUMN_NAME = "time";
    public final List<Cell> cells = new ArrayList<>();
    public boolean allTypesOk = true;
    public boolean timeColumnAdded = false;

    public void add(Cell cell) {
        cells.add(cell);
        // Names are already lowercased by the Cell constructor, so "TIME" and "Time" both match
        // here.
        if (TIME_COLUMN_NAME.equalsIgnoreCase(cell.name)) {
            timeColumnAdded = true;
        }
    }

    public void addAll(List<Cell> cells) {
        cells.forEach(this::add);
    }

    /**
     * The factory methods leave the unused fields null: primitives have no array or item type, and
     * arrays have no string value.
     */
    public static class Cell {

        public final String name;
        public final String value;
        public final Type type;
        public final JsonArray array;
        public final Type arrayItemType;

        public static Cell primitive(String name, String value, Type type) {
            return new Cell(name, value, type, null, null);
        }

        public static Cell array(String name, JsonArray array, Type arrayItemType) {
            return new Cell(name, null, Type.ARRAY, array, arrayItemType);
        }

        private Cell(String name, String value, Type type, JsonArray array, Type arrayItemType) {
            // Locale.ROOT keeps lowercasing the same whatever the default locale is, so name
            // matching does not vary between machines.
            this.name = name.toLowerCase(Locale.ROOT);
            this.value = value;
            this.type = type;
            this.array = array;
            this.arrayItemType = arrayItemType;
        }
    }
}

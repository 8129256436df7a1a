/*
 * Holds a serializable set of table-coloring settings: a scheme, a list of columns with per-column
 * filter rules, a single column or value, a value-coloring mode and coloring groups. Fields are
 * public and mutable, and each list starts empty rather than null.
 */
package com.daltetra.dip.input;

import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.datasets.ColoringDefinition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TableColoring implements Serializable {
    /**
     * Defaults to MEANING_AND_STATUS, so a newly built instance carries that scheme until a caller
     * sets another.
     */
    public ColoringDefinition.TableColoringScheme scheme = ColoringDefinition.TableColoringScheme.MEANING_AND_STATUS;
    
    public List<String> individualColumns = new ArrayList<>();
    public List<ColoringDefinition.ColumnRules> individualColumnsRules = new ArrayList<>();
    public String singleColumn;
    public String singleValue;
    
    /**
     * Defaults to HASH.
     */
    public ColoringDefinition.ValueColoringMode valueColoringMode = ColoringDefinition.ValueColoringMode.HASH;
    public List<ColoringDefinition.ColoringGroup> coloringGroups = new ArrayList<>();
    
    public static enum TableColoringScheme {
        MEANING_AND_STATUS,
        FILL_ONLY,
        INDIVIDUAL_COLUMNS_VALUES,
        INDIVIDUAL_COLUMNS_RULES,
        ALL_COLUMNS_VALUES,
        SINGLE_COLUMN_VALUES,
        SINGLE_COLUMN_RULES,
        SINGLE_VALUE_HIGHLIGHT,
    }
    

    public static enum ValueColoringMode {
        HASH,
        RANK,
    }
    
    public static class ColumnRules implements Serializable {
        public String column;
        public List<FilterDesc> rulesDesc;
        
        /**
         * The list is stored by reference, so later changes to the caller's list show through
         * here.
         */
        public ColumnRules(String column, List<FilterDesc> rulesDesc) {
            super();
            this.column = column;
            this.rulesDesc = rulesDesc;
        }
    }
}

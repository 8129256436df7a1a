/*
 * Base card that holds several variables and can list their names.
 */
package com.daltetra.dip.eda.worksheets.cards;

import com.daltetra.dip.eda.worksheets.models.Variable;

import java.util.ArrayList;
import java.util.List;

public abstract class MultivariateCard extends Card {

    public List<Variable> columns;

    /**
     * Names come out in column order with duplicates kept, and a null columns list throws
     * NullPointerException.
     */
    List<String> getColumnNames() {
        List<String> columnNames = new ArrayList<>();
        for (Variable column : columns) {
            columnNames.add(column.name);
        }
        return columnNames;
    }

}

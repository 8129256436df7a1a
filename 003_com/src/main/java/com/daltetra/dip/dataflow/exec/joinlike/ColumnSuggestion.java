/*
 * Pairs a left and a right schema column as one suggested match, held in public mutable fields.
 */
package com.daltetra.dip.dataflow.exec.joinlike;

import com.daltetra.dip.coremodel.SchemaColumn;

public class ColumnSuggestion {

    public ColumnSuggestion(SchemaColumn leftCol, SchemaColumn rightCol){
        this.leftCol= leftCol;
        this.rightCol = rightCol;
    }
    public SchemaColumn leftCol;
    public SchemaColumn rightCol;

}

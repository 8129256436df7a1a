/*
 * A row split that can also report the Schema of its rows.
 */
package com.daltetra.dip.input.row;

import com.daltetra.dip.coremodel.Schema;

public abstract class RowsInputSplitWithSchema extends RowsInputSplit {
    public abstract Schema getSchema();
}

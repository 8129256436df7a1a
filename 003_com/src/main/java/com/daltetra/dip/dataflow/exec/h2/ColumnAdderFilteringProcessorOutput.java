/*
 * Base for a row filter that can append columns to the CSV dump: by default it adds none and
 * ignores the column factory, so subclasses override both.
 */
package com.daltetra.dip.dataflow.exec.h2;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.FilteringProcessorOutput;

import java.util.Collections;
import java.util.List;

public abstract class ColumnAdderFilteringProcessorOutput extends FilteringProcessorOutput {

    public List<SchemaColumn> addedColumns() {
        return Collections.emptyList();
    }

    public void withColumnFactory(ColumnFactory cf) {

    }
}

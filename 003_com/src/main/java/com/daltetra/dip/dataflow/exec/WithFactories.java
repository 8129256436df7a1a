package com.daltetra.dip.dataflow.exec;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.RowFactory;

/** Determined and injected by a runner */
public interface WithFactories {
    /**
     * Both factories are chosen by the runner, not by the runnable.
     */
    void setFactories(ColumnFactory columnFactory, RowFactory rowFactory);
}

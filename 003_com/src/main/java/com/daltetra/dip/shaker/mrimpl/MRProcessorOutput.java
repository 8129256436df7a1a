/*
 * Ends a processing chain inside a Hadoop mapper. Each emitted row is wrapped together with its
 * column and row factories and written to the mapper context, and a running count of written rows
 * is kept.
 */
package com.daltetra.dip.shaker.mrimpl;

import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.SinkProcessorOutput;
import com.daltetra.dip.shaker.mrimpl.formats.RowWithFactories;

import org.apache.hadoop.mapreduce.Mapper;

class MRProcessorOutput extends SinkProcessorOutput {

    private final Mapper.Context context;
    private final RowFactory rowFactory;
    private final ColumnFactory columnFactory;

    private long writtenRows = 0;

    public MRProcessorOutput(Mapper.Context context, ColumnFactory columnFactory, RowFactory rowFactory) {
        this.context = context;
        this.columnFactory = columnFactory;
        this.rowFactory = rowFactory;
    }

    @Override
    public void emitRow(Row row) throws Exception {
        RowWithFactories mrRow = new RowWithFactories(columnFactory, rowFactory, row);
        // The row is written with a null key, so the row alone is the output record.
        context.write(null, mrRow);
        // The count goes up only after the write returns, so a failed write is not counted.
        writtenRows++;
    }

    public long getWrittenRows() {
        return writtenRows;
    }

}

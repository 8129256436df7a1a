/*
 * Contract for turning an SQS message body into a row, where init supplies the factories and
 * schema before any deserialize call.
 */
package com.daltetra.dip.streaming.endpoints.sqs;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;

public interface SQSFormatDeserializer {
    void init(ColumnFactory cf, RowFactory rf, Schema schema);

    Row deserialize(String record);
}

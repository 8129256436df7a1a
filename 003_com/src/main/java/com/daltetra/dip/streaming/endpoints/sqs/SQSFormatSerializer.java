/*
 * Contract for turning a row into an SQS message body, configured once through init before
 * serialize.
 */
package com.daltetra.dip.streaming.endpoints.sqs;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;

public interface SQSFormatSerializer {
    void init(ColumnFactory cf, Schema schema);

    String serialize(Row row);
}

/*
 * Contract for a record format on the read side: it names the Kafka deserializer class to put in
 * the consumer settings, is initialised with the factories and the read schema, and then writes
 * each decoded key or value object into an output row.
 */
package com.daltetra.dip.streaming.endpoints.kafka;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

public interface KafkaFormatDeserializer {
    void init(ColumnFactory cf, RowFactory rf, Schema readSchema);

    List<String> columnNamesForSchema(Schema readSchema);

    List<SchemaColumn> getSchemaColumns(Schema readSchema);

    String getKafkaDeserializer();

    void deserialize(Object kafkaObject, Row outRow) throws IOException;

    Schema fetchSchema(Properties props, String topic, boolean isKey) throws Exception;
}

/*
 * Write-side counterpart of the deserializer contract: after init with a column factory and
 * schema, it turns each row into the object passed to the Kafka serializer class it names.
 */
package com.daltetra.dip.streaming.endpoints.kafka;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;

import java.io.IOException;
import java.util.List;

public interface KafkaFormatSerializer {
    void init(ColumnFactory cf, Schema readSchema);

    List<String> columnNamesForSchema(Schema readSchema);

    List<SchemaColumn> getSchemaColumns(Schema readSchema);

    String getKafkaSerializer();

    Object serialize(Row inRow) throws IOException;
}

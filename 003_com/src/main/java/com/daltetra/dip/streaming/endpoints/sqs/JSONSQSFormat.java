/*
 * Adapts the generic JSON line format to SQS message bodies, turning one message string into one
 * row and one row into one string. Both classes delegate to the StringBasedFormats JSON line
 * deserializer or serializer built in init. So init must run before deserialize or serialize, or
 * those calls dereference a null field.
 */
package com.daltetra.dip.streaming.endpoints.sqs;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.streaming.endpoints.StringBasedFormats;
import com.daltetra.dip.utils.DKULogger;

public class JSONSQSFormat {
    private static DKULogger logger = DKULogger.getLogger("dku.streaming.sqs.json");


    public static class JSONSQSFormatParams {

    }


    public static class JSONSQSFormatDeserializer implements SQSFormatDeserializer {
        private final JSONSQSFormatParams params;
        private RowFactory rf;
        private StringBasedFormats.JSONLineFormatDeserializer deserializer;

        public JSONSQSFormatDeserializer(JSONSQSFormatParams params) {
            this.params = params;
        }

        @Override
        public void init(ColumnFactory cf, RowFactory rf, Schema schema) {
            this.rf = rf;
            // The schema is not passed on here, so the deserializer is built from the column
            // factory alone.
            this.deserializer = new StringBasedFormats.JSONLineFormatDeserializer(cf, null);
        }

        @Override
        public Row deserialize(String record) {
            // A fresh row is taken from the factory on every call, so returned rows are not reused
            // between records.
            Row row = rf.row();
            deserializer.deserialize(record, row);
            return row;
        }

    }

    public static class JSONSQSFormatSerializer implements SQSFormatSerializer {
        private final JSONSQSFormatParams params;
        private StringBasedFormats.JSONLineFormatSerializer serializer;

        public JSONSQSFormatSerializer(JSONSQSFormatParams params) {
            this.params = params;
        }

        @Override
        public void init(ColumnFactory cf, Schema schema) {
            this.serializer = new StringBasedFormats.JSONLineFormatSerializer(cf, schema, null);
        }

        @Override
        public String serialize(Row row) {
            return serializer.serialize(row);
        }

    }
}

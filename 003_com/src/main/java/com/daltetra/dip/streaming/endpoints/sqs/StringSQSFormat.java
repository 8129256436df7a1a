/*
 * Maps SQS message text to rows and back through one named column. The deserializer makes a new
 * row for each record and fills it with a StringBasedFormats single-value deserializer. The
 * serializer turns a row back into a string with the matching single-value serializer. Both
 * classes must have init called before use, because their delegates are built there.
 */
package com.daltetra.dip.streaming.endpoints.sqs;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.streaming.endpoints.StringBasedFormats;

public class StringSQSFormat {

    public static class StringSQSFormatParams {
        /**
         * Names the one column that holds the whole message string, on both read and write.
         */
        public String columnName;
    }

    public static class StringSQSFormatDeserializer implements SQSFormatDeserializer {
        private final StringSQSFormatParams params;
        private RowFactory rf;
        private StringBasedFormats.SingleValueFormatDeserializer deserializer;

        public StringSQSFormatDeserializer(StringSQSFormatParams params) {
            this.params = params;
        }

        @Override
        public void init(ColumnFactory cf, RowFactory rf, Schema schema) {
            this.rf = rf;
            // Until init runs, rf and deserializer are null, so deserialize would fail.
            this.deserializer = new StringBasedFormats.SingleValueFormatDeserializer(cf, params.columnName);
        }

        @Override
        public Row deserialize(String record) {
            // A fresh row per record, so rows returned by earlier calls are not overwritten.
            Row row = rf.row();
            deserializer.deserialize(record, row);
            return row;
        }
    }

    public static class StringSQSFormatSerializer implements SQSFormatSerializer {
        private final StringSQSFormatParams params;
        private StringBasedFormats.SingleValueFormatSerializer serializer;

        public StringSQSFormatSerializer(StringSQSFormatParams params) {
            this.params = params;
        }

        @Override
        public void init(ColumnFactory cf, Schema schema) {
            // serialize relies on this delegate, so init has to come first.
            this.serializer = new StringBasedFormats.SingleValueFormatSerializer(cf, params.columnName);
        }

        @Override
        public String serialize(Row row) {
            return serializer.serialize(row);
        }
    }

}

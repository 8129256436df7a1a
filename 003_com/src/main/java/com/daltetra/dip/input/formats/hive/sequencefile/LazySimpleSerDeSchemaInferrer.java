package com.daltetra.dip.input.formats.hive.sequencefile;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datasets.Type;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Writable;

/**
 * Infers the schema of sampled LazySimpleSerDe rows: each row is text whose fields are separated
 * by the serde's field delimiter. Like RC files, the columns get 1-based position names and are
 * typed STRING; their count is the largest field count of the sample.
 */
public class LazySimpleSerDeSchemaInferrer {

    private final String fieldDelimiter;

    public LazySimpleSerDeSchemaInferrer(SequenceFileFormatConfig config) {
        this.fieldDelimiter = String.valueOf(getFieldDelimiter(config.getSerdeProperties()));
    }

    /**
     * "field.delim" wins over "serialization.format". A numeric value is a byte code ("1" is the
     * Hive default \001), any other value gives its first character.
     */
    static char getFieldDelimiter(Map<String, String> serdeProperties) {
        String delim = serdeProperties.getOrDefault("field.delim", serdeProperties.get("serialization.format"));
        if (delim == null || delim.isEmpty()) {
            return '\001';
        }
        try {
            return (char) Byte.parseByte(delim);
        } catch (NumberFormatException e) {
            return delim.charAt(0);
        }
    }

    public Schema detect(List<Writable> rows) {
        int nbCols = 0;
        for (Writable row : rows) {
            String line;
            if (row instanceof BytesWritable) {
                BytesWritable bw = (BytesWritable) row;
                line = new String(bw.getBytes(), 0, bw.getLength(), StandardCharsets.UTF_8);
            } else {
                line = row.toString();
            }
            nbCols = Math.max(nbCols, line.split(Pattern.quote(fieldDelimiter), -1).length);
        }
        Schema schema = new Schema();
        for (int i = 0; i < nbCols; i++) {
            schema.addColumn("col_" + (i + 1), Type.STRING);
        }
        return schema;
    }
}

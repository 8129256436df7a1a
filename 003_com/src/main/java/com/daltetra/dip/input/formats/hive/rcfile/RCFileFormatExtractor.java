/*
 * Reads Hive RCFile data through Hive's RCFileInputFormat. The record reader gets a LongWritable
 * key and a value object built from the serde's serialized class. inferSchema does not use the
 * file's column types: it reads only the column count stored in the file metadata and makes every
 * column a string.
 */
package com.daltetra.dip.input.formats.hive.rcfile;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.input.formats.hive.HiveFormatExtractor;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.io.RCFile;
import org.apache.hadoop.hive.ql.io.RCFileInputFormat;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.RecordReader;

public class RCFileFormatExtractor extends HiveFormatExtractor<RCFileFormatConfig> {

    public RCFileFormatExtractor(RCFileFormatConfig config) {
        super(config);
    }

    @Override
    public InputFormat<Writable, Writable> createInputFormat() {
        return (InputFormat) new RCFileInputFormat();
    }

    @Override
    public Writable getKey(Object serde, RecordReader<Writable, Writable> recordReader) {
        // Returns a fresh key on each call and ignores both arguments.
        return new LongWritable();
    }

    @Override
    public Writable getValue(Object serde, RecordReader<Writable, Writable> recordReader) {
        try {
            // Any failure to create the value is rethrown as an unchecked exception, for example a
            // class with no accessible no-argument constructor.
            return (Writable) serdeAccessUtils.getSerializedClass(serde).newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Unable to instanciate value class", e);
        }
    }

    @Override
    protected Schema inferSchema(FileSystem fs, Path hdfsPath) throws IOException {
        Schema schema = new Schema();

        Configuration configuration = new Configuration();
        RCFile.Reader reader = new RCFile.Reader(fs, hdfsPath, configuration);
        try {
            SequenceFile.Metadata metadata = reader.getMetadata();
            // The count is parsed as a decimal integer, so a non-numeric value throws
            // NumberFormatException. The finally block still closes the reader.
            int nbCols = Integer.parseInt(metadata.get(new Text("hive.io.rcfile.column.number")).toString());
            for (int i = 0; i < nbCols; i++) {
                // Names start at one: a count of 3 gives col_1, col_2 and col_3, all STRING, and a
                // count of 0 gives an empty schema.
                schema.addColumn("col_" + (i + 1), Type.STRING);
            }
        } finally {
            reader.close();
        }

        return schema;
    }
}

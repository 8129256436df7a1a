/*
 * Reads Hive sequence files: keys come as fresh BytesWritable objects and values as new instances
 * of the class the configured serde serializes to. Schema inference opens the file directly,
 * samples its first rows into separate value objects and infers column types from them. Only the
 * LazySimpleSerDe gets a schema this way; any other serde gives none.
 */
package com.daltetra.dip.input.formats.hive.sequencefile;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.input.formats.hive.HiveFormatExtractor;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.RecordReader;
import org.apache.hadoop.mapred.SequenceFileInputFormat;

public class SequenceFileFormatExtractor extends HiveFormatExtractor<SequenceFileFormatConfig> {
	
	public SequenceFileFormatExtractor(SequenceFileFormatConfig config) {
		super(config);
	}

	@Override
	public InputFormat<Writable, Writable> createInputFormat() {
		return new SequenceFileInputFormat<Writable, Writable>();
	}

	@Override
	public Writable getKey(Object serde, RecordReader<Writable,Writable> recordReader) {
		return new BytesWritable();
	}

	@Override
	public Writable getValue(Object serde, RecordReader<Writable,Writable> recordReader) {
		try {
			// Reflection builds the value object, and any failure, such as a class with no
			// no-argument constructor, is rethrown unchecked.
			return (Writable) serdeAccessUtils.getSerializedClass(serde).newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Unable to instanciate value class", e);
		}
	}

	@Override
	protected Schema inferSchema(FileSystem fs, Path hdfsPath) throws Exception {
		SequenceFileFormatConfig config = getConfig();
		Object serde = Class.forName(config.getSerdeClass()).newInstance();
		Configuration configuration = new Configuration();
		// The counter is decremented after each add and the loop stops once it is below zero, so
		// at most 101 rows are kept: after the first row it is 99, and after the 101st it is -1.
		int nbRowsToCollect = 100;
		List<Writable> rows = new ArrayList<Writable>();
		try (SequenceFile.Reader reader = new SequenceFile.Reader(fs, hdfsPath, configuration)) {
			Writable writableValue = (Writable) serdeAccessUtils.getSerializedClass(serde).newInstance();
			Writable writableKey = (Writable) reader.getKeyClass().newInstance();
			while(reader.next(writableKey, writableValue)) {
				rows.add(writableValue);
				if (--nbRowsToCollect < 0) break;
				// The reader fills the value in place, so each row needs its own instance
				writableValue = (Writable) serdeAccessUtils.getSerializedClass(serde).newInstance();
			}
		}

		// For any other serde the method returns null, so the rows read above go unused.
		if (config.getSerdeClass().equals("org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe")) {
			LazySimpleSerDeSchemaInferrer inferrer = new LazySimpleSerDeSchemaInferrer(config);
			return inferrer.detect(rows);			
		} else {
			return null;
		}
	}
}

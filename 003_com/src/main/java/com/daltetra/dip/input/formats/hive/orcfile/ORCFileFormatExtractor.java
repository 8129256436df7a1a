/*
 * Reads ORC files through Hive's OrcInputFormat and checks that the record reader produces the key
 * and value types ORC uses. Schemas come from the ORC file's own metadata through
 * ORCFileSchemaDetector, either for a given file system path or for the first stream of an input
 * split. The config's temporal mode is passed on to that detector.
 */
package com.daltetra.dip.input.formats.hive.orcfile;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datasets.fs.HDFSProvider;
import com.daltetra.dip.input.formats.SplitBasedFixedSchemaDetector;
import com.daltetra.dip.input.formats.hive.HiveFormatExtractor;
import com.daltetra.dip.input.stream.EnrichedInputStream;
import com.daltetra.dip.input.stream.StreamsInputSplit;
import com.daltetra.dip.utils.ErrorContext;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.io.orc.OrcInputFormat;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.InputFormat;
import org.apache.hadoop.mapred.RecordReader;

public class ORCFileFormatExtractor extends HiveFormatExtractor<ORCFileFormatConfig> implements SplitBasedFixedSchemaDetector {

	public ORCFileFormatExtractor(ORCFileFormatConfig config) {
		super(config);
	}
	
		
	@Override
	public InputFormat<Writable, Writable> createInputFormat() {
		// The raw cast is needed because OrcInputFormat's declared key and value types are not the
		// Writable pair the base extractor expects.
		return (InputFormat) new OrcInputFormat();
	}

	@Override
	public Writable getKey(Object serde, RecordReader<Writable, Writable> recordReader) {
		Writable key = recordReader.createKey();
		// ORC readers produce NullWritable keys, so any other key type means the reader is not an
		// ORC one, and it fails early with both classes named in the message.
		if (!(key instanceof NullWritable)) {
			throw new RuntimeException("Expected NullWritable, got " +  key.getClass() + " recordReader is " + recordReader.getClass());
		}
		return key;
	}

	@Override
	public Writable getValue(Object serde, RecordReader<Writable, Writable> recordReader) {
		Writable value = recordReader.createValue();
		if (!"org.apache.hadoop.hive.ql.io.orc.OrcStruct".equals(value.getClass().getCanonicalName())) {
			throw new RuntimeException("Expected OrcStruct, got " +  value.getClass() + " recordReader is " + recordReader.getClass());
		}
		return value;
	}
	
	@Override
	protected Schema inferSchema(FileSystem fs, Path hdfsPath) throws IOException {
		ORCFileSchemaDetector detector = new ORCFileSchemaDetector();
		return detector.detect(getConfig(), fs, hdfsPath);
	}

	@Override
	public Schema detectSchema(StreamsInputSplit splitStream) throws Exception {
		// Only the first stream of the split is used to detect the schema, and an empty split
		// yields null rather than an error.
		EnrichedInputStream eis = splitStream.nextStream();
		if (eis == null) return null;
		// The detector needs a Hadoop FileSystem and Path, which only HDFS streams expose, so
		// other streams are rejected.
		if (!(eis instanceof HDFSProvider.HDFSInputStream)) {
			throw ErrorContext.iae("This format not supported on non-HDFS datasets");
		}
		Path hdfsPath = ((HDFSProvider.HDFSInputStream)eis).getFSPath();
		FileSystem fs = ((HDFSProvider.HDFSInputStream)eis).getFS();		
		return new ORCFileSchemaDetector().detect(getConfig(), fs, hdfsPath); 
	}	
}

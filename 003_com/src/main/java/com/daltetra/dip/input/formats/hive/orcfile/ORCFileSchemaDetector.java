/*
 * Builds a Schema from an ORC file's own metadata. It opens an ORC reader on the path and converts
 * the reader's top-level object inspector, cast to a struct inspector, applying the config's
 * temporal mode to date columns.
 */
package com.daltetra.dip.input.formats.hive.orcfile;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.input.formats.hive.serde.SchemaConverter;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.io.orc.OrcFile;
import org.apache.hadoop.hive.ql.io.orc.Reader;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;

public class ORCFileSchemaDetector {
	public Schema detect(ORCFileFormatConfig config, FileSystem fs, Path hdfsPath) throws IOException {
		Reader reader = OrcFile.createReader(fs, hdfsPath);
		SchemaConverter converter = new SchemaConverter(config.readTemporalMode);
		return converter.buildSchema((StructObjectInspector)reader.getObjectInspector());
	}
}

/*
 * Adds Avro settings, a null-field flag and a compression choice, to the inherited
 * compressible-format parameters.
 */
package com.daltetra.dip.formats.avro;

import com.daltetra.dip.input.formats.CompressibleFormatParams;

public class AvroFormatConfig extends CompressibleFormatParams {
	public enum AvroCompressionMethod {
		NONE, DEFLATE_1, DEFLATE_5, DEFLATE_9, SNAPPY
	}

	public boolean representsNullFields;
	/**
	 * Starts as NONE, so Avro compression stays off unless set.
	 */
	public AvroCompressionMethod avroCompressionMethod = AvroCompressionMethod.NONE;
}

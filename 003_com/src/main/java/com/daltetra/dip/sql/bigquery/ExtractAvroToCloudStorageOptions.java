/*
 * Extract options preset to the AVRO format, permitting four compression types: none, GZIP,
 * DEFLATE and SNAPPY.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.HashSet;

public class ExtractAvroToCloudStorageOptions extends ExtractToCloudStorageOptions{
	public ExtractAvroToCloudStorageOptions() {
		// Each construction builds a fresh mutable set, so changing one instance's set leaves
		// other instances alone.
		allowedCompressionTypes = new HashSet<>(Arrays.asList(
				ExtractCompressionType.NONE,
				ExtractCompressionType.GZIP,
				ExtractCompressionType.DEFLATE,
				ExtractCompressionType.SNAPPY));

		destinationFormat = ExtractDestinationFormat.AVRO;
	}

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}

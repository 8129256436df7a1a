/*
 * Extract options preset to CSV, allowing only no compression or GZIP, plus a single-character
 * field delimiter.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.HashSet;

public class ExtractCsvToCloudStorageOptions extends ExtractToCloudStorageOptions {
	/**
	 * Left unset, it holds the char default of zero, which Gson still writes out.
	 */
	public char fieldDelimiter;

	public ExtractCsvToCloudStorageOptions() {
		allowedCompressionTypes = new HashSet<>(Arrays.asList(
				ExtractCompressionType.NONE,
				ExtractCompressionType.GZIP));

		destinationFormat = ExtractDestinationFormat.CSV;
	}

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}

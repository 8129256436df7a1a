/*
 * Extract options preset to newline-delimited JSON, allowing only no compression or GZIP; each
 * instance gets its own allowed set.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.HashSet;

public class ExtractJsonToCloudStorageOptions extends ExtractToCloudStorageOptions{
	public ExtractJsonToCloudStorageOptions() {
		allowedCompressionTypes = new HashSet<>(Arrays.asList(
				ExtractCompressionType.NONE,
				ExtractCompressionType.GZIP));

		destinationFormat = ExtractDestinationFormat.NEWLINE_DELIMITED_JSON;
	}

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}

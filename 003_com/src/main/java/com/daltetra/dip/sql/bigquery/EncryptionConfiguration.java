/*
 * Wraps a single key name string and prints it as JSON.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

public class EncryptionConfiguration {
	public String kmsKeyName;

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}

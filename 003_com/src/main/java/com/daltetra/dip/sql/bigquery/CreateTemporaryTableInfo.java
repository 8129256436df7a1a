/*
 * Describes a temporary table by schema, optional prefix and expiration time, built through the of
 * factories, which reject a null schema with a NullPointerException.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.common.base.Preconditions;
import com.google.gson.Gson;

public class CreateTemporaryTableInfo {
	public String prefix;
	public Schema schema;
	/**
	 * Primitive, so it stays 0 unless assigned; neither factory sets it.
	 */
	public long expirationTime;

	public static CreateTemporaryTableInfo of(Schema schema) {
		return of(schema, null);
	}

	public static CreateTemporaryTableInfo of(Schema schema, String prefix) {
		Preconditions.checkNotNull(schema, "schema cannot be null.");
		CreateTemporaryTableInfo result = new CreateTemporaryTableInfo();
		result.prefix = prefix;
		result.schema = schema;
		return result;
	}

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}

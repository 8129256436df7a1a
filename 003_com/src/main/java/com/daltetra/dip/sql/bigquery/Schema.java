/*
 * Holds a mutable list of field descriptions. Equality and hashing use that list, toString prints
 * it as JSON, and toSchema converts it to the BigQuery client Schema field by field, keeping the
 * order.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.common.base.Objects;
import com.google.common.collect.Lists;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class Schema {
	
	public List<Field> fields  = new ArrayList<>();
	
	public static Schema of(Field ...fields) {
		Schema r = new Schema();
		// Copies the varargs into a new mutable list, so Schema.of() gives an empty one.
		r.fields = Lists.newArrayList(fields);
		return r;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Schema schema = (Schema) o;
		return Objects.equal(fields, schema.fields);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(fields);
	}

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
	
	public com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Schema toSchema() {
        return com.daltetra.dss.shadelibgcp.com.google.cloud.bigquery.Schema.of(fields.stream().map(Field::toField).collect(Collectors.toList()));
    }
}

/*
 * Holds an ordered list of field-name strings used for clustering.
 */
package com.daltetra.dip.sql.bigquery;

import java.util.List;

public class Clustering {
	public List<String> fields;
}

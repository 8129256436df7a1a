/*
 * Enumerates the two create-disposition values, CREATE_IF_NEEDED and CREATE_NEVER.
 */
package com.daltetra.dip.sql.bigquery;

public enum CreateDisposition {
	CREATE_IF_NEEDED, CREATE_NEVER
}

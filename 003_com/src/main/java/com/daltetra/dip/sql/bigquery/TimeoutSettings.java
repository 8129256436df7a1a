/*
 * Connection and read timeouts in milliseconds, each starting at -1.
 */
package com.daltetra.dip.sql.bigquery;

public class TimeoutSettings {
	public int connectionTimeoutInMs = -1;
	public int readTimeoutInMs = -1;
}

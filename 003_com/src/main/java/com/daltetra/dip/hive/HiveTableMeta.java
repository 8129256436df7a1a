/*
 * Mutable holder of four public fields: mgt starts false, and the three strings start null.
 */
package com.daltetra.dip.hive;

public class HiveTableMeta {
	public boolean mgt = false;
	public String fmt, part, loc;
}

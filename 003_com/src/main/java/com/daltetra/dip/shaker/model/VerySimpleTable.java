/*
 * A small in-memory table of strings: a list of column names plus rows, where newRow appends an
 * empty row to the table and the row's chained with calls append cell values in order.
 */
package com.daltetra.dip.shaker.model;

import java.util.ArrayList;
import java.util.List;

public class VerySimpleTable
{

	public VerySimpleTable()
	{
	}

	/**
	 * The caller's list is kept as-is, not copied, and replaces the default empty list.
	 */
	public VerySimpleTable(List<String> colNames)
	{
		this.colNames = colNames;
	}

	public List<String>			colNames	= new ArrayList<String>();
	public List<Row>			rows		= new ArrayList<Row>();

	public VerySimpleTable.Row newRow()
	{
		VerySimpleTable.Row row = new VerySimpleTable.Row();
		rows.add(row);
		return row;
	}

	public static class Row
	{

		/**
		 * Returns this row so that calls can be chained, as in newRow().with("a").with("b").
		 */
		public Row with(String v)
		{
			data.add(v);
			return this;
		}

		public List<String>	data	= new ArrayList<String>();
	}
}

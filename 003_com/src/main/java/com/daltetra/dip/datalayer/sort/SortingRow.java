package com.daltetra.dip.datalayer.sort;

import com.daltetra.dip.datalayer.CellData;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.utils.NotImplementedException;

import java.util.List;
import java.util.Map;

/**
 * Read-only snapshot of selected column values. Every mutator throws NotImplementedException.
 */
public class SortingRow implements Row {

	private final Map<String, Integer> columnIndices;
    private final String[] values;
	
	/**
	 * Index i in columnIndices must map the name of columns.get(i). The map is stored as given and
	 * can be shared between rows.
	 */
	public SortingRow(Row row, List<Column> columns, Map<String, Integer> columnIndices) {
		this.columnIndices = columnIndices;
		values = new String[columns.size()];
		for (int i = 0; i < values.length; i++) {
			values[i] = row.get(columns.get(i));
		}
	}

	@Override
	public RowContext getRowContext() {
		throw new NotImplementedException();
	}
	
	@Override
	public void put(Column key, String value) {
		throw new NotImplementedException();
	}
	
	@Override
	public void put(Column key, int value) {
		throw new NotImplementedException();
	}
	
	@Override
	public void put(Column key, long value) {
		throw new NotImplementedException();
	}
	
	@Override
	public void put(Column key, double value) {
		throw new NotImplementedException();
	}
	
	@Override
	public void put(Column key, boolean value) {
		throw new NotImplementedException();
	}
	
	@Override
	public Row with(Column key, String value) {
		throw new NotImplementedException();
	}

	@Override
	public Row with(Column key, int value) {
		throw new NotImplementedException();
	}

	@Override
	public Row with(Column key, long value) {
		throw new NotImplementedException();
	}

	@Override
	public Row with(Column key, double value) {
		throw new NotImplementedException();
	}

	@Override
	public Row with(Column key, boolean value) {
		throw new NotImplementedException();
	}

	@Override
	public void delete(Column key) {
		throw new NotImplementedException();
	}
	
	@Override
	public void delete() {
		throw new NotImplementedException();
	}
	
	@Override
	public boolean isDeleted() {
		throw new NotImplementedException();
	}
	
    @Override
    public Row with(ColumnFactory cf, String key, String value) {
		throw new NotImplementedException();
    }
    
	/**
	 * Returns the value for the specified key, or null if the key is not found in the row.
	 * @param column Column
	 * @return string value, possibly empty, or null if the key is not found
	 */
	@Override
	public String get(Column column) {
        // Lookup is by column name, so a Column from another factory with the same name finds the
        // value.
        final String columnName = column.getName();
        if (columnIndices.containsKey(columnName)) {
        	return values[columnIndices.get(columnName)];
        }
        return null;
    }
	
	/**
	 * Returns the value for the specified key, or the default value if the value is null or the key is not found in the row.
	 * @param cd Column
	 * @param defaultValue If the actual value is null
	 * @return string value, possibly empty, or the default value if the value is null or the key is not found
	 */
	@Override
    public String get(Column cd, String defaultValue) {
        final String v = get(cd);
        return v == null ? defaultValue : v;
    }
    
	/**
	 * Returns whether the value for the specified key is null.
	 * If the key does not exist, the method also returns true.
	 * @param cd Column
	 * @return True if the value is null.
	 */
	@Override
    public boolean empty(Column cd) {
        return get(cd) == null;
    }

	@Override
    public void get(Column cd, CellData buf) {
        final String data = get(cd);
        // Null and empty both leave the buffer reset.
        if (data == null || data.length() == 0) {
            buf.reset();
        } else {
            buf.set(data.toCharArray(), 0, data.length());
        }
    }
    
	@Override
    public double getAsDoubleOrNaN(Column cd)
    {
        // A null value throws inside parseDouble and is returned as NaN, like unparsable text.
        try { return Double.parseDouble(get(cd)); }
        catch (Exception e) { return Double.NaN; }
    }

	/**
	 * Rough heap estimate: 64 bytes for the row, 4 per slot, and 40 plus 2 per char for each
	 * non-null string. Values "abc" and null give 64 + 4 + 46 + 4 = 118.
	 */
	public long getMemoryUsed() {

		long used = 64;
        final int ptrSize = 4;
        final int stringObjectBytes = 40;
        final int charBytes = 2;

		for (String value : values) {
        	used += ptrSize;
        	if (value != null) {
            	used += stringObjectBytes + charBytes*value.length();
        	}
        }

        return used;
	}

	/**
	 * Returns the internal array; writes to it change this row.
	 */
	public String[] getValues() {
		return values;
	}

}

/*
 * Creates named columns on demand and keeps each name unique. A map from name to column gives fast
 * lookup, while a list holds the order in which columns() reports them. The column, columnAfter
 * and columnBefore methods return an existing column unchanged, or create one and place it at the
 * end or next to a neighbour. The move methods reorder only the map, rebuilding its insertion
 * order. Renaming a column through its setName rekeys the map, because the inner column class
 * calls back into the factory.
 */
package com.daltetra.dip.datalayer.semiimpl;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Processor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Column factory that holds columns and keeps a list of them
 * If columns become known at runtime (eg parameter freebies), they
 * can be added to the list (in switcher order or any other way).
 */
public class SemiKnownColumnFactory implements ColumnFactory {
	private List<SemiKnownColumn> list = new ArrayList<SemiKnownColumn>();
	
	private Map<String, SemiKnownColumn> map = new LinkedHashMap<>();

	@Override
	public synchronized Column column(String name) {
		// An existing name returns the same column object, so repeated calls never add a second
		// entry to either structure.
		SemiKnownColumn col = map.get(name);
		if (col == null) {
			col = new SemiKnownColumn();
			col.name = name;

			list.add(col);
			map.put(name, col);
		}
		return col;
	}
	
	/**
	 * The role is ignored, so this behaves exactly as column(name).
	 */
	public synchronized Column column(String name, Processor.ProcessorRole role) { return column(name); }

	public synchronized Column getColumn(String name) {
		return map.get(name);
	}
	
	@Override
	public synchronized SemiKnownColumn columnAfter(String before, String name) {
		SemiKnownColumn col = map.get(name);
		if (col == null) {
			col = new SemiKnownColumn();
			col.name = name;

			// Example: with list [a,b,c], columnAfter("a","x") finds a at index 0 and inserts at
			// 1, giving [a,x,b,c]. An unknown before name appends at the end instead.
			SemiKnownColumn bc = map.get(before);
			if (bc != null) {
				int i = list.indexOf(bc);
				list.add(i + 1, col);
			} else {
				list.add(col);
			}
			map.put(name, col);
		}
		return col;
	}
	
	@Override
	public synchronized SemiKnownColumn columnAfter(String before, String name, Processor.ProcessorRole role) { return columnAfter(before, name); }

	public synchronized Column columnBefore(String after, String name) {
		// A null anchor is handed to column(name), which appends.
		if (after == null) 
			return column(name);
		
		SemiKnownColumn col = map.get(name);
		if (col == null) {
			col = new SemiKnownColumn();
			col.name = name;

			SemiKnownColumn afterCol = map.get(after);
			if (afterCol != null) {
				// Inserting at the anchor's own index shifts the anchor right, so with list [a,b],
				// columnBefore("b","x") gives [a,x,b].
				int i = list.indexOf(afterCol);
				list.add(i, col);
			} else {
				list.add(col);
			}
			map.put(name, col);
		}
		return col;
	}
	
	public Column columnBefore(String after, String name, Processor.ProcessorRole role) { return columnBefore(after, name); }
	
	/**
	 * Returns the column that follows colname in the list, or null when the name is unknown or is
	 * the last one.
	 */
	public Column getColumnAfter(String colname) {
		SemiKnownColumn col = map.get(colname);
		if (col != null) {
			int i = list.indexOf(col);
			if (i + 1 < list.size()) {
				return list.get(i + 1);
			}
		}
		return null;
	}

	public synchronized void moveAtStart(String name) {
		// Clearing and re-adding is how a LinkedHashMap changes position, since put on a key that
		// is still present keeps its old slot.
		SemiKnownColumn sc = map.remove(name);
		if (sc != null) {
			Map<String, SemiKnownColumn> copyMap = new LinkedHashMap<>(map);
			map.clear();
			map.put(name, sc);
			map.putAll(copyMap);
			//No change to "list"
		}
	}
	
	public synchronized void moveAtEnd(String name) {
		SemiKnownColumn sc = map.remove(name);
		if (sc != null) {
			Map<String, SemiKnownColumn> copyMap = new LinkedHashMap<>(map);
			map.clear();
			map.putAll(copyMap);
			map.put(name, sc);
			//No change to "list"
		}
	}
	
	public synchronized void moveBefore(String otherName, String name) {
		if (map.containsKey(otherName)) {
			SemiKnownColumn sc = map.remove(name);
			if (sc != null) {
				Map<String, SemiKnownColumn> copyMap = new LinkedHashMap<>(map);
				map.clear();
				// Replays the old entries and places name just ahead of otherName. For example,
				// map order a,b,c with moveBefore("a","c") is rebuilt as c,a,b.
				for (Map.Entry<String, SemiKnownColumn> entry : copyMap.entrySet()) {
					if (entry.getKey().equals(otherName)) {
						map.put(name, sc);
					}
					map.put(entry.getKey(), entry.getValue());	
				}
			}
		}
	}
	
	public synchronized void moveAfter(String otherName, String name) {
		if (map.containsKey(otherName)) {
			SemiKnownColumn sc = map.remove(name);
			if (sc != null) {
				Map<String, SemiKnownColumn> copyMap = new LinkedHashMap<>(map);
				map.clear();
				// Same replay, but name lands right after otherName, so a,b,c with
				// moveAfter("a","c") gives a,c,b.
				for (Map.Entry<String, SemiKnownColumn> entry : copyMap.entrySet()) {
					map.put(entry.getKey(), entry.getValue());
					if (entry.getKey().equals(otherName)) {
						map.put(name, sc);
					}
				}
			}
		}
	}
	
	public synchronized void deleteColumn(String name) {
	}

	/**
	 * Only the map key changes. The list holds the column object itself, so its position there
	 * stays the same.
	 */
	synchronized void renameColumn(SemiKnownColumn col, String name) {
		map.remove(col.getName());
		col.name = name;
		map.put(name, col);
	}
	
	/**
	 * Non-static, so that setName can reach the factory's renameColumn and keep the map key in
	 * step with the name.
	 */
	private class SemiKnownColumn extends Column {
		private String name;
		@Override
		public String getName() {return name;}
		
		@Override
		public SemiKnownColumn setName(String name) {
			renameColumn(this, name);
			return this;
		}

		@Override
		public String toString() {
			return "[SKC:" + this.name + "]";
		}
	}

	@Override
	public synchronized Iterable<Column> columns() {
		// Returns a fresh copy of the list, so later additions do not change what a caller is
		// iterating.
		List<Column> out = new ArrayList<Column>();
		out.addAll(list);
		return out;
	}

}

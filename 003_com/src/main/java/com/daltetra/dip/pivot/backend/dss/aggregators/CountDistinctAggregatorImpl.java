/*
 * Keeps, for each destination cell, the set of distinct values seen, with separate stores for
 * doubles and strings. It raises the cell's count in data each time a new value enters a set.
 * readValues replays one cell's set to a visitor. The handleString, handleDouble and endRead
 * callbacks let this object act as such a visitor itself: it collects the values and writes the
 * set's size into the cell at the end.
 */
package com.daltetra.dip.pivot.backend.dss.aggregators;

import gnu.trove.iterator.TDoubleIterator;
import gnu.trove.set.hash.TDoubleHashSet;

import java.io.IOException;
import java.util.HashSet;

public class CountDistinctAggregatorImpl extends FlushableAggregatorImpl<TDoubleHashSet, HashSet<String>> {
	
	public CountDistinctAggregatorImpl(double[] tensor, long[] tensorNonNulls, String column, int passNumber) {
		super(tensor, tensorNonNulls, column, passNumber);
	}
	
	public CountDistinctAggregatorImpl(double[] tensor, long[] tensorNonNulls, String column) {
		super(tensor, tensorNonNulls, column);
	}
	
	@Override
	public boolean handle(double x, int destKey, boolean setNonNull) throws IOException {
		boolean handled = super.handle(x, destKey, setNonNull);
		// Only values the parent accepted are recorded, and a repeated value leaves data
		// unchanged. Example: handling 3.0, 3.0 and 5.0 for cell 2 raises data[2] by 2.
		if (handled) {
			TDoubleHashSet unique = doubleStore.computeIfAbsent(destKey, k -> new TDoubleHashSet()); 
			if (unique.add(x)) {
				data[destKey]++;
			}
		}
		return handled;
	}
	
	@Override
	public boolean handle(double x, int destKey) throws IOException {
		return handle(x, destKey, true);
	}
	
	@Override
	public boolean handle(Object x, int destKey, boolean setNonNull) throws IOException {
	    boolean handled = super.handle(x, destKey, setNonNull);
		if (handled) {
			HashSet<String> unique = stringStore.computeIfAbsent(destKey, k -> new HashSet<String>());
			// Objects are compared by their string form, so the number 1 and the string "1" count
			// as one value when both arrive through this method.
			String xAsString = x.toString();
			if (unique.add(xAsString)) {
				data[destKey]++;
			}
		}
		return handled;
	}
	
	@Override
	public boolean handle(Object x, int destKey) throws IOException {
		return handle(x, destKey, true);
	}
	
	@Override
	public void readValues(int destKey, FlushableAggregator.Visitor visitor) throws IOException {
		// The string store takes priority: doubles are replayed only when no strings were stored,
		// and the parent's reader is used when both stores are empty. A cell with no set produces
		// no visitor calls.
		if (stringStore == null || stringStore.isEmpty()) {
			if (doubleStore == null || doubleStore.isEmpty()) {
			    super.readValues(destKey, visitor);
			} else {
				TDoubleHashSet store = doubleStore.get(destKey);
				if (store == null) {
				    return;
				}
				visitor.beginRead(destKey, store.size());
				TDoubleIterator it = store.iterator();
				double d;
				while (it.hasNext()) {
					d = it.next();
					visitor.handleDouble(d);
				}
				visitor.endRead(destKey);
			}
		} else {
			HashSet<String> store = stringStore.get(destKey);
			if (store == null) {
			    return;
			}
			visitor.beginRead(destKey, store.size());
			for(String e: store) {
				visitor.handleString(e);
			}
			visitor.endRead(destKey);
		}
	}

	@Override
	public void handleString(String str) {
		// The first string switches collection to strings and drops any collected doubles;
		// handleDouble does the reverse.
		if (stringValues == null) {
			stringValues = new HashSet<String>();
			doubleValues = null;
		}
		((HashSet<String>)stringValues).add(str);
	}

	@Override
	public void handleDouble(double d) {
		if (doubleValues == null) {
			doubleValues = new TDoubleHashSet();
			stringValues = null;
		}
		doubleValues.add(d);
	}
	
	@Override
	public void endRead(int destKey) {
		if (doubleValues != null) {
			data[destKey] = ((TDoubleHashSet)doubleValues).size();
		} else if (stringValues != null) {
			data[destKey] = ((HashSet<String>)stringValues).size();
		}
	}
}

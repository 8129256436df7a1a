/*
 * An ArrayList that stores nothing and only counts what is added. size reports that count and
 * clear resets it, while the backing list stays empty, so get and iteration see no elements.
 */
package com.daltetra.hproxy.server.utils;

import java.util.ArrayList;
import java.util.Collection;

public class FakeArrayList<T> extends ArrayList<T> {
	private static final long serialVersionUID = -4891452897264639726L;
	private int fakeSize = 0;
	
	@Override
	public void add(int index, T element) {
		fakeSize++;
	}

	@Override
	public boolean add(T e) {
		fakeSize++;
		return true;
	}

	@Override
	public boolean addAll(Collection<? extends T> c) {
		fakeSize += c.size();
		return false;
	}

	@Override
	public boolean addAll(int index, Collection<? extends T> c) {
		fakeSize += c.size();
		return false;
	}

	@Override
	public int size() {
		return fakeSize;
	}

	@Override
	public void clear() {
		fakeSize = 0;
	}
}

/*
 * Reuses StringBuilders: allocate hands out a pooled or new handle, and closing it, e.g. via
 * try-with-resources, empties its builder and returns it to the pool.
 */
package com.daltetra.dip.formats.avro;

import java.util.ArrayList;
import java.util.List;

public class StringBuilderPool {
	private final List<StringBuilderHandle> freeBuilders = new ArrayList<StringBuilderHandle>();

	public StringBuilderHandle allocate() {
		if (freeBuilders.isEmpty()) {
			return new StringBuilderHandle();
		}
		// Removing from the end shifts no elements and reuses the most recently closed handle
		// first.
		return freeBuilders.remove(freeBuilders.size() - 1);
	}

	public class StringBuilderHandle implements AutoCloseable {
		private final StringBuilder ref = new StringBuilder();

		public StringBuilder get() {
			return ref;
		}

		@Override
		public void close() {
			// Clearing keeps the builder's capacity, so the next holder starts empty without
			// reallocating.
			ref.setLength(0);
			freeBuilders.add(this);
		}
	}
}

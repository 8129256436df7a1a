/*
 * Returns the stream the implementation builds from a given input stream.
 */
package com.daltetra.dip.fs;

import java.io.InputStream;

public interface StreamEnricher {

	public InputStream enrich(InputStream inputStream);

}

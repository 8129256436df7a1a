/*
 * Outcome of a file enumeration: success flag, error, whether the prefix exists, and the listed
 * paths.
 */
package com.daltetra.dip.fs;

public interface FSEnumerationResult {

	public boolean isSuccessful();

	public boolean enumerationPrefixExists();

	public Throwable getError();

	public Iterable<FSPath> getPaths();

}

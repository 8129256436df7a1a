/*
 * Turns a path string into a URI string, by a mapping the implementation chooses.
 */
package com.daltetra.dip.fs;

public interface PathToURIConverter {

	String convertPathToURI(String path);
	
}

/*
 * Two directory-level operations on a path string; either may fail with an IOException or a
 * DKUSecurityException.
 */
package com.daltetra.dip.fs;

import com.daltetra.dip.exceptions.DKUSecurityException;

import java.io.IOException;

public interface DirectoryAware {

	void makeEmpty(String file) throws IOException, DKUSecurityException;
	
	void ensureDirectory(String file) throws IOException, DKUSecurityException;
	
}

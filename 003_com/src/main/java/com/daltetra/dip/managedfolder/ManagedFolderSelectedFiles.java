/*
 * Describes a selection of managed-folder files and resolves it to an FSEnumerationResult through
 * a given FSProvider. The two factories return anonymous implementations: one for a whole folder,
 * and one for an explicit list of files and folders. Each listFiles call queries the provider
 * anew.
 */
package com.daltetra.dip.managedfolder;

import com.daltetra.dip.datasets.fs.AbstractFSEnumerationResult;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSEnumerationResult;
import com.daltetra.dip.fs.FSEnumerationSettings;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.fs.FSPathOrDirectory;
import com.daltetra.dip.fs.FSProvider;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.stream.Stream;

public interface ManagedFolderSelectedFiles {

	/**
	 * Enumerates the path recursively with default settings.
	 */
	static ManagedFolderSelectedFiles wholeFolder(String path) {
		return new ManagedFolderSelectedFiles() {
			@Override
			public String describeForLogging() {
				return "all files";
			}
			
			@Override
            public FSEnumerationResult listFiles(FSProvider fsProvider) throws CodedException, IOException, DKUSecurityException {
                return fsProvider.enumerateRecursive(path, new FSEnumerationSettings());
            }
		};
	}


	
	/**
	 * Output keeps input order with no deduplication, so a file listed alone and also inside a
	 * listed folder appears twice. An empty list gives a successful empty result.
	 */
	static ManagedFolderSelectedFiles childFilesAndSubFolders(List<String> paths) {
		return new ManagedFolderSelectedFiles() {
			@Override
			public String describeForLogging() {
				return paths.size() + " files and/or folders";
			}
			
			@Override
			public FSEnumerationResult listFiles(FSProvider fsProvider) throws CodedException, IOException, DKUSecurityException {
				Stream.Builder<FSPath> fsPaths = Stream.builder();
				for (String path : paths) {
					try {
						FSPathOrDirectory stat = fsProvider.stat(path);
						if (stat == null) {
							// FileNotFoundException is an IOException, so the first catch below
							// rethrows it rather than returning a failed result.
							throw new FileNotFoundException("File does not exist with path: " + path);
						} else if (stat.isDirectory) {
							var enumerationResult = fsProvider.enumerateRecursive(path, new FSEnumerationSettings());
							// Paths gathered so far are dropped.
							if (!enumerationResult.isSuccessful()) {
								return enumerationResult; // the whole operation is considered failed if one folder fails
							}
							enumerationResult.getPaths().forEach(fsPaths::add);
						} else {
							fsPaths.add(stat);
						}
					} catch (CodedException | IOException | DKUSecurityException e) {
						throw e;
					} catch (Exception e) {
						// Only exceptions outside the three declared types, such as runtime ones,
						// become a failed enumeration result.
						return new AbstractFSEnumerationResult(e);
					}
				}
				return new AbstractFSEnumerationResult(fsPaths.build().toList());
			}
		};
	}
	
	public String describeForLogging();
	
    public FSEnumerationResult listFiles(FSProvider fsProvider) throws CodedException, IOException, DKUSecurityException;
    
}

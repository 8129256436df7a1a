package com.daltetra.dip.fs;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.input.stream.EnrichedInputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * File system access addressed by string paths. Closing it releases any open connection.
 */
public interface FSProvider  extends AutoCloseable {

	/**
	 * browse some file or directory
	 * @param target file or directory to browse, "/" means the root of the FSProvider
	 * @param strategy whether the target is expected to be a file, a directory or either
	 * @return the browsed path
	 */
	FSBrowsePath browse(String target, FSBrowseStrategy strategy) throws IOException, DKUSecurityException, CodedException;

	/**
	 * Recursive listing of target, shaped by settings.
	 */
	FSEnumerationResult enumerateRecursive(String target, FSEnumerationSettings settings) throws IOException, CodedException, DKUSecurityException;

	/**
	 * stat a single file
	 * @param target file to stat
	 * @return stat info or directory marker
	 */
	FSPathOrDirectory stat(String target) throws IOException, CodedException, DKUSecurityException;

	/**
	 * open a single file for reading
	 * @param target file to open
	 * @return stream on the file content
	 */
	EnrichedInputStream read(String target) throws IOException, CodedException, DKUSecurityException;

	/**
	 * open a single file for writing
	 * @param target file to open
	 */
	OutputStream write(String target) throws IOException, CodedException, DKUSecurityException;

	/**
	 * set lastModified attribute
	 * @param target
	 * @throws IOException
	 */
	void setLastModified(String target, long time) throws IOException, CodedException, DKUSecurityException;
	
	/**
	 * removal of a whole directory
	 */
	void deleteRecursive(String target) throws IOException, CodedException, DKUSecurityException;
	
	/**
	 * removal of a whole directory, with hints on what the target is
	 */
	default void deleteRecursiveWithSettings(String target, DeleteRecursiveSettings settings) throws IOException, CodedException, DKUSecurityException {
		deleteRecursive(target);
	}

	/**
	 * Hints for deleteRecursiveWithSettings
	 */
	class DeleteRecursiveSettings {
		/** The target is a directory prefix, never a single file */
		public boolean cannotBeASingleFile;
	}

	/**
	 * whether a file or directory stands at target
	 */
	default boolean exists(String target) throws IOException, CodedException, DKUSecurityException {
		return stat(target) != null;
	}

	/**
	 * deletion of a file
	 * @param target File name
	 */
	boolean deleteFile(String target) throws IOException, CodedException, DKUSecurityException;
	
	/**
	 * deletion of a directory
	 * @param target Directory name to delete
	 */
	boolean deleteDirectory(String target) throws IOException, CodedException, DKUSecurityException;
	
	/**
	 * move a directory
	 */
	void moveDirectory(String from, String to) throws IOException, CodedException, DKUSecurityException;

	/**
	 * move a single file
	 */
	void moveFile(String from, String to) throws IOException, CodedException, DKUSecurityException;
	
	/**
	 * close any open connection
	 */
	@Override
	void close() throws IOException;

	
	/**
	 * Whether a browsed target is expected to be a file, a directory or either.
	 */
	enum FSBrowseStrategy {
		FILE_OR_DIRECTORY,
		FILE,
		DIRECTORY
	}
	
	/**
	 * Access details for this provider; canWrite is passed through to say whether write access is
	 * asked for.
	 */
	Map<String,String> getAccessInfo(boolean canWrite) throws IOException, CodedException, DKUSecurityException;
}

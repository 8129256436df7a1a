/*
 * Declares storage operations for ProjectFolder objects, adding save and delete by string id, each
 * able to throw IOException.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.coremodel.ProjectFolder;

import java.io.IOException;

public interface ProjectFoldersDAO extends IGlobalDAO<ProjectFolder> {
	void save(ProjectFolder folder) throws IOException;

	void delete(String id) throws IOException;
}

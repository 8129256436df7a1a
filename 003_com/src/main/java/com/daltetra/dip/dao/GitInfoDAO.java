/*
 * Declares fetching GitInfo by id with a createIfAbsent flag, plus setup and removal.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.git.GitInfo;

import java.io.IOException;

public interface GitInfoDAO {
	public GitInfo getOrNull(String id, boolean createIfAbsent) throws IOException;
	public void setup(GitInfo info) throws IOException;
	public void remove(String id) throws IOException;

}

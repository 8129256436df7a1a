/*
 * Holds the serializable parameters of a Twitter dataset: its connection, the readiness flag and
 * an output path.
 */
package com.daltetra.dip.datasets.twitter;

import com.daltetra.dip.datasets.DatasetHandler;

import java.util.ArrayList;
import java.util.List;

public class TwitterDatasetConfig implements DatasetHandler.DatasetParams {
    private static final long serialVersionUID = -1;
	public String connection;
	public boolean notReadyIfEmpty;
	
	public String path;
	/**
	 * Starts empty rather than null, so callers can iterate it without a check.
	 */
	public List<String> keywords = new ArrayList<String>();

	@Override
	public String getConnection() {
		return this.connection;
	}

	@Override
	public boolean isNotReadyIfEmpty() {
		return this.notReadyIfEmpty;
	}	
}

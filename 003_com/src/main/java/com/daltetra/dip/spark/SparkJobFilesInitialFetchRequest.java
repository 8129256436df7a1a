/*
 * Plain data holder with public fields for one fetch request: server connection details, an
 * execution id and three lists of paths.
 */
package com.daltetra.dip.spark;

import java.util.ArrayList;
import java.util.List;

public class SparkJobFilesInitialFetchRequest {
	public String serverHost;
	public String serverPort;
	public String serverKind;
	public String serverProtocol;
	public String serverCert;
	public String apiTicket;
	public String executionId;
	/**
	 * The three path lists start empty, not null, so callers can add to them directly.
	 */
	public List<String> pathsToFetch = new ArrayList<>();
	public List<String> pathsToDistribute = new ArrayList<>();
	public List<String> pathsToPyDistribute = new ArrayList<>();
	
}

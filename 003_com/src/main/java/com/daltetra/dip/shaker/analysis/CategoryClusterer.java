package com.daltetra.dip.shaker.analysis;

import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.shaker.text.Clusterer;
import com.daltetra.dip.shaker.text.NGramClusterer;
import com.daltetra.dip.shaker.text.SetBasedClusterer;
import com.daltetra.dip.utils.DKULogger;

import java.util.List;
import java.util.Set;

/**
 * Feeds the non-empty values of one column into a clusterer, then reads back the groups. Call
 * clusterize before getClusters.
 */
public class CategoryClusterer {
	public class CategoryClusters {
		public boolean timedOut;
		public String[][] values;
	}
	
	private final static boolean multithreaded = true;
	Clusterer clusterer;
	float radius;
	int timeOut;
	int ngramsBlockSize;
	
	public CategoryClusterer(boolean setBased, float radius, int timeOut, int blockSize) {
		ngramsBlockSize = blockSize;
		this.radius = radius;
		this.timeOut = timeOut;
		
		// setBased picks a SetBasedClusterer. Otherwise an n-gram clusterer is used, which takes
		// blockSize.
		if (setBased) {
			clusterer = new SetBasedClusterer(multithreaded);
		} else {
			clusterer = new NGramClusterer(multithreaded, ngramsBlockSize);
		}
	}
	
	public void clusterize(MemTable mt, String columnName) {
		logger.debug("Begin populating clusterer");
		
		MemColumn cd = mt.column(columnName);
		
		for(MemRow mr : mt.rows) {
			// Deleted rows, null values and empty strings never reach the clusterer.
			if(mr.isDeleted()) continue;
			String val = mr.get(cd);
			if(val == null || val.equals("")) {
				continue;
			}
			clusterer.populate(val);
		}
		
		// endPopulate must follow the last populate call and come before clustering.
		clusterer.endPopulate();
		logger.debug("End populating clusterer");
	}
	
	public CategoryClusters getClusters() {
		logger.debug("Begin clustering");
		
		List<Set<String>> results = clusterer.getClusters(radius, timeOut);
		CategoryClusters res = new CategoryClusters();
		// timedOut tells whether the clusterer stopped early, so values may hold only part of the
		// result.
		res.timedOut = clusterer.hasTimedOut();
		res.values = new String[results.size()][];

		int i = 0;
		for(Set<String> r : results) {
			// Each result set becomes one array row, filled in that set's iteration order.
			res.values[i] = new String[r.size()];
			int j = 0;
			for(String e: r) {
				res.values[i][j] = e;
				j++;
			}
			i++;
		}
		
		logger.debug("End clustering");
		
		return res;
	}
	
	private static DKULogger logger = DKULogger.getLogger("dip.shaker.analysis.clusterer");
}

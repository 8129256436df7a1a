/*
 * Enforces a Hadoop cluster size limit for community licenses. Other licenses return at once. For
 * a community license, the task tracker count reported by a JobClient built from a default JobConf
 * is compared with COMMUNITY_EDITION_MAX_HADOOP_NODES.
 */
package com.daltetra.dip.hadoop;

import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.license.LicenseStatusService;

import org.apache.hadoop.mapred.ClusterStatus;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.log4j.Logger;

public class HadoopLicensingUtils {
	public static void checkHadoopLicensing(LicenseStatusService.LicensingStatus ls) {
	    if (!ls.community) return;

	    try {
	    	JobClient jobClient = new JobClient(new JobConf());
	    	ClusterStatus cs = jobClient.getClusterStatus();
	        // With the limit at 3, a cluster reporting 3 task trackers passes and one reporting 4
	        // triggers the restriction.
	        if (cs.getTaskTrackers() > COMMUNITY_EDITION_MAX_HADOOP_NODES) {
	            throw new LicenseRestrictionException("This DSS does not support Hadoop clusters with more than " + 
	            		COMMUNITY_EDITION_MAX_HADOOP_NODES + " nodes");
	        }
	    } catch (Exception e) {
	    	logger.warn("Could not check Hadoop cluster size", e);
	    }
	}

	private static Logger logger = Logger.getLogger("dku.licensing");
    public static final int COMMUNITY_EDITION_MAX_HADOOP_NODES = 3;
}

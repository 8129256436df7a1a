package com.daltetra.hproxy.sandbox.hive.common;

import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.session.SessionState;

/**
 * Session state whose hive history can be dropped.
 */
public class CleanableSessionState extends SessionState {

    public CleanableSessionState(HiveConf conf) {
        super(conf);
    }

    /**
     * Clearing the reference lets the session run without a Hive history.
     */
    public void destroyHiveHistory() {
        this.hiveHist = null; 
    }

}

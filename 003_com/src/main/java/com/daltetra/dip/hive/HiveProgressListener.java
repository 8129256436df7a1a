/*
 * Callback for overall progress and the current job's position among nbJobs.
 */
package com.daltetra.dip.hive;

public interface HiveProgressListener {

    void progressChanged(double in);

    void jobChanged(int i, int nbJobs);

}

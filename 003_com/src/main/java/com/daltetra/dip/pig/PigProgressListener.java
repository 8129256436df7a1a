/*
 * Callback for job progress, given as a fraction such as 0.42 for 42%.
 */
package com.daltetra.dip.pig;

public interface PigProgressListener {
	
	public void progressChanged(double progress);
	
}

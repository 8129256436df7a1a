package com.daltetra.dip.dataflow.exec;

import java.io.IOException;

/**
 * An interface to implement by handlers that are interested in being notified when a periodic
 * task executes
 */
public interface PeriodicObserver {
	/**
	 * Called each time the periodic task fires.
	 */
	public void onInterval() throws IOException;
	/**
	 * Called when the task ends; success tells whether it succeeded.
	 */
	public void onEnd(boolean success) throws IOException;
}

/*
 * Pauses the calling thread for milliseconds configured per condition name in debugsleep.json
 * under DIP_HOME, but only when DSS_DEV is set and that file exists. The file is reread on every
 * call, so edits apply at once.
 */
package com.daltetra.dip.debug;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class DebugSleeper {
	
	private static File file() {
		return new File(System.getenv("DIP_HOME") + "/debugsleep.json");
	}
	
	private static boolean isEnabled() {
		return System.getenv("DSS_DEV") != null && file().isFile();
	}

	public static void sleepUninterruptible(String condition) {
		if (!isEnabled()) {
			return;
		}
		Map<String, Double> mapContent = null;
		try {
			mapContent = JSON.parseFile(file(), Map.class);
		} catch (IOException e) {
			logger.warn("Failed to sleep", e);
			return;
		}
		// An absent condition means no sleep; a value of 1500.7 is truncated to 1500 ms by the
		// long cast.
		Double sleepTime = mapContent.get(condition);
		if (sleepTime != null) {
			logger.infoV("Sleeping for %d ms (condition: %s)", (long) sleepTime.doubleValue(), condition);
			DKUtils.unsafeSleep((long) sleepTime.doubleValue());
		}
	}
	
	private static DKULogger logger = DKULogger.getLogger("dku.debug");
}

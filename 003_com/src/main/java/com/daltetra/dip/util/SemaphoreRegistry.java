/*
 * Keeps one fair semaphore per name, created on first request and reused afterwards.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.DKUApp;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class SemaphoreRegistry {
	
	private static Map<String, Semaphore> map = new HashMap<>();
	
	/**
	 * The class-wide lock makes lookup and insert atomic. A later defaultPermits value for an
	 * existing name is ignored.
	 */
	synchronized public static Semaphore forName(String name, int defaultPermits) {
		if (map.containsKey(name)) {
			return map.get(name);
		}
		
		// Example: name "x" reads "dku.semaphores.x.permits".
		int permits = DKUApp.getParams().getIntParam("dku.semaphores." + name + ".permits", defaultPermits);
		Semaphore sem = new Semaphore(permits, true);
		map.put(name, sem);
		return sem;
	}
}

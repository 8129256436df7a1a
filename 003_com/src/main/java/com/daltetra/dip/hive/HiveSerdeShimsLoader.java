/*
 * Picks one HiveSerdeShims implementation by trying a fixed list of class names in order, then
 * caches it in a static field. The first get() triggers the load, and later calls return the
 * cached instance.
 */
package com.daltetra.dip.hive;

import com.daltetra.dip.CodedRuntimeException;

import org.apache.log4j.Logger;

public class HiveSerdeShimsLoader {
	/**
	 * Order sets precedence: the first class that loads and instantiates wins, so the default
	 * shims are tried only after the Hive3 one fails.
	 */
	private static final String[] shimsClasses = new String[]{
			"com.daltetra.dip.hive.shims.Hive3SerdeShims",
			"com.daltetra.dip.hive.shims.HiveDefaultSerdeShims"
	};
	
	private static HiveSerdeShims shims = null;
	
	private static void load() {
		for (String className : shimsClasses) {
			try {
				Class<?> clazz = Class.forName(className);
				shims = (HiveSerdeShims) clazz.newInstance();
				return;
			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
				logger.warn("Unable to laod shims " + className);
			}
		}
		// Reached only when every class failed; shims stays null, so the next get() retries the
		// whole list.
		throw new CodedRuntimeException(HiveCodes.ERR_HIVE_SERDE_CLASS_NOT_AVAILABLE, "unable to load shims for hive");
	}
	
	public static HiveSerdeShims get() {
		if (shims == null) {
			load();
		}
		return shims;
	}
	
	private static Logger logger = Logger.getLogger("dip.hive.shims");
}
